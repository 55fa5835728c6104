// Stand-in for Google's WebRTC engine (native, cannot run on a JVM): the encoding parameters of an RtpSender.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public Integer maxBitrateBps;
    }

    public final List<Encoding> encodings = new ArrayList<>();
}
