/*
 * A live wallpaper that draws one bitmap scaled to the wallpaper surface. The engine waits for
 * onSurfaceChanged to learn the surface size, loads the wall drawable at that size if it holds no
 * bitmap, and draws it. Becoming visible redraws the frame. Destroying the surface drops the
 * bitmap, so the next surface change reloads it. bitmapLock keeps a load and a draw from using the
 * bitmap at the same time.
 */
package com.torneto.crackscreen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class CrackScreenWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    private class WallpaperEngine extends Engine{

        private Paint paint;

        public WallpaperEngine() {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(10);
        }

        private Bitmap wallpaper;

        private void loadWallpaper()
        {
            synchronized (bitmapLock)
            {
                // BitmapScaler receives the current surface size, so onSurfaceChanged must set
                // viewWidth and viewHeight before calling this.
                wallpaper = BitmapScaler.loadScaledBitmap(getResources(), R.drawable.wall, viewWidth, viewHeight);
            }
            drawFrame();
        }

        private void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                // lockCanvas returns null while the surface is not ready. The frame is then
                // skipped, and unlock runs only for a canvas that was actually locked.
                c = holder.lockCanvas();
                synchronized (bitmapLock) {
                    if (c != null) {
                        if (wallpaper!=null)
                            c.drawBitmap(wallpaper, 0, 0, paint);
                    }
                }
            } finally {
                if (c != null)
                    holder.unlockCanvasAndPost(c);
            }
        }

        private int viewWidth;
        private int viewHeight;
        private Object bitmapLock = new Object();

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            viewWidth = width;
            viewHeight = height;
            // Loads only when no bitmap is held. Later size changes on the same surface keep the
            // current bitmap.
            if (wallpaper==null)
             loadWallpaper();

            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            wallpaper = null;
            // Ask for a GC.
            System.gc();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Hiding needs no work; the frame is redrawn when the wallpaper shows again.
            if (visible)
            {
                drawFrame();
            }
        }
    }
}
