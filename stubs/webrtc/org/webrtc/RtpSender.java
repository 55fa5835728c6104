// Stand-in for Google's WebRTC engine (native, cannot run on a JVM): sends one local track; keeps its single encoding's bitrate cap.
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;
    private Integer maxBitrateBps;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public synchronized RtpParameters getParameters() {
        RtpParameters parameters = new RtpParameters();
        RtpParameters.Encoding encoding = new RtpParameters.Encoding();
        encoding.maxBitrateBps = maxBitrateBps;
        parameters.encodings.add(encoding);
        return parameters;
    }

    public synchronized boolean setParameters(RtpParameters parameters) {
        maxBitrateBps = parameters.encodings.get(0).maxBitrateBps;
        return true;
    }
}
