// Stand-in for Google's WebRTC engine (native, cannot run on a JVM): one statistics report of a connection.
package org.webrtc;

public class StatsReport {
}
