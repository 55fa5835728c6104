// Stand-in for Google's WebRTC engine (native, cannot run on a JVM): a real SurfaceView that counts the frames it renders between init() and release().
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    private boolean initialized;
    private RendererCommon.RendererEvents events;
    private int frameCount;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        this.events = events;
        initialized = true;
    }

    // Scaling and mirroring only change how pixels are drawn, and no pixels are drawn on a JVM.
    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setMirror(boolean mirror) {
    }

    public synchronized void release() {
        initialized = false;
    }

    // Frames that arrive before init() or after release() are dropped.
    @Override
    public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
        if (initialized && frameCount++ == 0 && events != null) {
            events.onFirstFrameRendered();
        }
        VideoRenderer.renderFrameDone(frame);
    }

    public synchronized int getFrameCount() {
        return frameCount;
    }
}
