/*
 * Renders the engine of CrackScreenWallpaperService onto a 200 by 300 bitmap and reads the pixels
 * back, with native graphics mode making the drawing real.
 */
package com.torneto.crackscreen;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/** The live wallpaper draws the wall image at the surface's size. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

  /** A surface on a bitmap: the engine's own surface has no window here. */
  private static final class BitmapSurfaceHolder extends BaseSurfaceHolder {
    /**
     * Every lockCanvas returns a canvas on this one bitmap, so whatever the engine draws can be
     * read back after posting.
     */
    final Bitmap surface = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
    /**
     * Counts unlockCanvasAndPost calls, one per finished frame.
     */
    int posted;

    @Override public Canvas lockCanvas() { return new Canvas(surface); }
    /**
     * The dirty rectangle is ignored, and the whole bitmap is drawn on.
     */
    @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
    @Override public void unlockCanvasAndPost(Canvas canvas) { posted++; }
    @Override public void onUpdateSurface() { }
    @Override public void onRelayoutContainer() { }
    @Override public boolean onAllowLockCanvas() { return true; }
    @Override public boolean isCreating() { return false; }
    @Override public void setKeepScreenOn(boolean screenOn) { }
  }

  @Test
  public void wallImageIsScaledToTheSurfaceAndDrawn() throws Exception {
    WallpaperService.Engine engine = Robolectric.buildService(CrackScreenWallpaperService.class).create().get().onCreateEngine();
    BitmapSurfaceHolder holder = new BitmapSurfaceHolder();
    // The engine's surface holder field is replaced by reflection, so its frames go to the bitmap.
    Field own = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
    own.setAccessible(true);
    own.set(engine, holder);

    // One surface change draws one frame; the same color at opposite corners shows the image fills
    // the whole 200 by 300 surface.
    engine.onSurfaceChanged(holder, 0, 200, 300);
    assertEquals(1, holder.posted);
    int wall = Color.rgb(0x55, 0x66, 0x77);
    assertEquals(wall, holder.surface.getPixel(0, 0));
    assertEquals(wall, holder.surface.getPixel(199, 299));

    // Becoming visible draws a second frame.
    engine.onVisibilityChanged(true);
    assertEquals(2, holder.posted);
  }
}
