/*
 * Checks three parts of the renderer under Robolectric: the interpolation curves, how a
 * TextureAnimation maps the page fraction into its own window, and reference counting in the
 * texture cache. The cache is taken from a renderer that a Host has set up, so it starts from a
 * real surface size.
 */
package com.cysarex.photoWall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cysarex.wallpaper.gleswallpaper.GLES20Renderer.AnimationInfo;
import com.cysarex.wallpaper.gleswallpaper.GLES20Renderer.CachedTexture;
import com.cysarex.wallpaper.gleswallpaper.GLES20Renderer.Interpolator;
import com.cysarex.wallpaper.gleswallpaper.GLES20Renderer.TextureAnimation;
import com.cysarex.wallpaper.gleswallpaper.GLES20Renderer.TextureCache;
import com.cysarex.wallpaper.gleswallpaper.GLES20Renderer.TextureInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The animation curves and the texture cache of the renderer */
@RunWith(RobolectricTestRunner.class)
public class GLES20RendererTest {

    @Test
    public void curvesRunBetweenTheirEndsWithoutJumps() {
        Interpolator sigmoid = Interpolator.CIRCULAR_SIGMOID;
        // Inputs outside 0..1 must give exactly the end values, hence the zero tolerance on both.
        assertEquals(0.0f, sigmoid.interpolate(-1.0f), 0.0f);
        assertEquals(0.5f, sigmoid.interpolate(0.5f), 1e-4f);
        assertEquals(1.0f, sigmoid.interpolate(2.0f), 0.0f);
        // The curve must be continuous at 0.35 and at 0.65: values a hair either side may differ
        // by at most 1e-3.
        for (float x : new float[] { 0.35f, 0.65f }) {
            assertEquals(sigmoid.interpolate(x - 1e-4f), sigmoid.interpolate(x + 1e-4f), 1e-3f);
        }
        // The dip falls from full alpha to about 0.718 in the middle and comes back
        Interpolator dip = Interpolator.CIRCULAR_SIGMOID_DIP;
        assertEquals(1.0f, dip.interpolate(0.0f), 1e-4f);
        assertEquals(0.7179f, dip.interpolate(0.5f), 1e-4f);
        assertEquals(1.0f, dip.interpolate(1.0f), 1e-4f);
        // LINEAR_REVERSE gives 1 - x, so 0.25 maps to 0.75.
        assertEquals(0.75f, Interpolator.LINEAR_REVERSE.interpolate(0.25f), 0.0f);
        assertEquals(1.0f, Interpolator.CONSTANT_FULL.interpolate(0.0f), 0.0f);
    }

    @Test
    public void textureAnimationProgressesWithinItsWindow() {
        TextureInfo[] textures = { new TextureInfo(3, new float[8]), new TextureInfo(4, new float[8]) };
        AnimationInfo info = new AnimationInfo();
        // The window starts at fraction 0.2 and lasts 0.5, so it covers 0.2 to 0.7 of the page.
        TextureAnimation animation = new TextureAnimation(0.2f, 0.5f, textures, Interpolator.LINEAR_REVERSE);
        // Progress is (fraction - 0.2) / 0.5 held within 0..1: 0.1 gives 0, 0.45 gives 0.5 and 0.9
        // gives 1, and the alpha follows LINEAR_REVERSE as 1 - progress.
        float[][] fractionToProgress = { { 0.1f, 0.0f }, { 0.45f, 0.5f }, { 0.9f, 1.0f } };
        for (float[] f : fractionToProgress) {
            animation.animate(info, f[0]);
            assertEquals(f[1], info.textureInterpolationValue, 1e-6f);
            assertEquals(1.0f - f[1], info.alphaValue, 1e-6f);
        }
        assertSame(textures[0], info.firstTextureInfo);
        assertSame(textures[1], info.secondTextureInfo);

        // With a zero-length window the progress is expected to be full, 1, even at fraction 0,
        // not a quotient of zero by zero.
        new TextureAnimation(0.2f, 0.0f, textures, Interpolator.LINEAR).animate(info, 0.0f);
        assertEquals(1.0f, info.textureInterpolationValue, 0.0f);
    }

    @Test
    public void textureCacheSharesTexturesUntilTheirLastReference() {
        TextureCache cache = new Host().renderer.getTextureCache();
        PhotoUtils.CachedBitmap photo = PhotoUtils.getCachedBitmap("default1");
        CachedTexture texture = cache.tryGetFromCache(photo);
        // The same photo returns the same CachedTexture, which now holds two references; the first
        // release keeps it, and the second removes it and clears its texture info.
        assertSame(texture, cache.tryGetFromCache(photo));
        texture.releaseReference();
        assertTrue(cache.contains(texture));
        texture.releaseReference();
        assertFalse(cache.contains(texture));
        assertNull(texture.getTextureInfo());

        // No bitmap: a placeholder without texture, left out of the cache
        CachedTexture placeholder = cache.tryGetFromCache(null);
        assertNull(placeholder.getTextureInfo());
        assertFalse(cache.contains(placeholder));

        // Black stays when unused
        CachedTexture black = cache.tryGetFromCache(PhotoUtils.getCachedBitmap("black"));
        // Black stays cached with its texture even at zero references.
        black.releaseReference();
        assertTrue(cache.contains(black));
        assertNotNull(black.getTextureInfo());
    }
}
