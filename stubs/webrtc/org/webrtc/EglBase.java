// Stand-in for Google's WebRTC engine (native, cannot run on a JVM): an EGL context handle; nothing is drawn here.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
