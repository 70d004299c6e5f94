/*
 * Turns each GL frame into a draw or a clear, chosen by shouldDraw, and then advances the timeline
 * by the uptime measured since the previous frame. Drawing comes before forwarding, so a frame
 * always shows the state from before that frame's time step. The only state kept is the previous
 * frame's time, so the very first frame forwards by zero.
 */
package com.cysarex.wallpaper.base;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base renderer of a wallpaper. Each frame draws, then forwards the timeline by the time passed
 * since the previous frame.
 */
public abstract class BaseRenderer implements GLSurfaceView.Renderer {

    /** Time of the previous frame in milliseconds, -1 before the first frame */
    private long lastFrameTime = -1;

    /**
     * Draws one frame.
     */
    public abstract void onDraw(GL10 _gl);

    /**
     * @return true if the frame is to be drawn, false if it is only cleared
     */
    public abstract boolean shouldDraw();

    public abstract void clearSurface(GL10 _gl);

    /**
     * @param _deltaTimeMilliseconds time passed since the previous frame
     */
    public abstract void tryForwardingTimeline(float _deltaTimeMilliseconds);

    /**
     * Draws before forwarding: a reset left pending is applied by onDraw before a new page is
     * built.
     */
    @Override
    public void onDrawFrame(GL10 _gl) {
        if (shouldDraw()) {
            onDraw(_gl);
        } else {
            clearSurface(_gl);
        }

        long now = SystemClock.uptimeMillis();
        // With frames at uptimes 1000 and 1016 the second one forwards by 16 ms; the first gives 0
        // rather than the whole uptime, because lastFrameTime is still -1.
        float deltaTime = (lastFrameTime < 0) ? 0.0f : (float) (now - lastFrameTime);
        lastFrameTime = now;

        tryForwardingTimeline(deltaTime);
    }
}
