/*
 * Lets a wallpaper engine render with a GLSurfaceView that is never put in a window. The view's
 * getHolder is redirected to the engine's surface holder, so the view draws on the wallpaper
 * surface. The engine turns visibility changes into the view's pause and resume, and its own
 * destruction into stopping the view's GL thread. A subclass engine calls setRenderer once after
 * construction, then setRenderMode if it needs one.
 */
package com.cysarex.wallpaper.gleswallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Wallpaper service whose engines draw with OpenGL ES 2.0 on their own surface.
 */
public abstract class GLES20WallpaperService extends WallpaperService {

    /**
     * Engine hosting a GLSurfaceView that draws on the engine's surface.
     */
    public class GLES20Engine extends Engine {

        /**
         * Uses the engine's surface holder. The view registers itself on it, so the engine's
         * surface created, changed and destroyed calls go on to the view.
         */
        class WallpaperGLSurfaceView extends GLSurfaceView {

            WallpaperGLSurfaceView(Context _context) {
                super(_context);
            }

            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }

            // Stops the GL thread
            void onDestroy() {
                super.onDetachedFromWindow();
            }
        }

        private final WallpaperGLSurfaceView glSurfaceView;

        public GLES20Engine() {
            super();
            // GLES20WallpaperService.this is the enclosing service, which serves as the view's
            // Context.
            glSurfaceView = new WallpaperGLSurfaceView(GLES20WallpaperService.this);
        }

        /**
         * Asks for an OpenGL ES 2.0 context and hands the renderer on to the view.
         */
        protected void setRenderer(GLSurfaceView.Renderer _renderer) {
            // The client version has to be set before setRenderer, because GLSurfaceView fixes its
            // EGL context factory when the renderer is given.
            glSurfaceView.setEGLContextClientVersion(2);
            glSurfaceView.setRenderer(_renderer);
        }

        protected void setRenderMode(int _renderMode) {
            // GLSurfaceView accepts a render mode only after setRenderer has started its GL
            // thread, so this must follow setRenderer.
            glSurfaceView.setRenderMode(_renderMode);
        }

        public void onPause() {
            glSurfaceView.onPause();
        }

        public void onResume() {
            glSurfaceView.onResume();
        }

        @Override
        public void onVisibilityChanged(boolean _visible) {
            super.onVisibilityChanged(_visible);
            // A hidden wallpaper pauses the GL thread, so no frames are drawn while it is not
            // visible; showing it again resumes drawing.
            if (_visible) {
                onResume();
            } else {
                onPause();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            glSurfaceView.onDestroy();
        }
    }
}
