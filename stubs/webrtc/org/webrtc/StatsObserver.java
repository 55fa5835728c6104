// Stand-in for Google's WebRTC engine (native, cannot run on a JVM): receives the reports of PeerConnection.getStats.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
