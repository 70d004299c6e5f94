/*
 * Checks PhotoUtils under Robolectric. It covers the start and end texture windows for a photo
 * placed in a rect under each animation type, and the reference counting and pruning of the static
 * bitmap cache. It also covers the sample size chosen for decoding, and the saving and loading of
 * preferences, with the fallback for unknown values. Window arrays hold the start window at index
 * 0 and the end window at index 1.
 */
package com.cysarex.photoWall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.cysarex.photoWall.PhotoLayouter.TextureRectAnimType;
import com.cysarex.photoWall.PhotoUtils.BitmapCache;
import com.cysarex.photoWall.PhotoUtils.CachedBitmap;
import com.cysarex.photoWall.PhotoUtils.IncorrectUsageException;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences.AnimationSpeedPreference;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences.UsePhotosFromPreference;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences.ViewTypePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** Texture windows, the bitmap cache, decoding sizes and the preferences file */
@RunWith(RobolectricTestRunner.class)
public class PhotoUtilsTest {

    private static float[][] windows(int _bitmapWidth, int _bitmapHeight, float _rectWidth, float _rectHeight,
            TextureRectAnimType _type) {
        Bitmap bitmap = Bitmap.createBitmap(_bitmapWidth, _bitmapHeight, Bitmap.Config.ARGB_8888);
        // Only the bitmap's size matters here, not its pixels.
        return PhotoUtils.getBitmapTextureWindowData(bitmap, _rectWidth, _rectHeight, _type);
    }

    /** A window in TextureRect's corner order: left bottom, right bottom, left top, right top */
    private static float[] window(float _left, float _top, float _right, float _bottom) {
        return new float[] { _left, _bottom, _right, _bottom, _left, _top, _right, _top };
    }

    @Test
    public void textureWindowsFitThePhotoIntoTheRect() {
        float[] whole = window(0, 0, 1, 1);
        // A null bitmap gives the whole texture, 0..1 on both axes.
        float[][] none = PhotoUtils.getBitmapTextureWindowData(null, 400, 400, TextureRectAnimType.STILL);
        assertArrayEquals(whole, none[0], 0.0f);
        // NONE also uses the whole texture whatever the rect's shape.
        assertArrayEquals(whole, windows(1000, 500, 400, 400, TextureRectAnimType.NONE)[1], 0.0f);

        // Still: scaled to cover the rect, the middle shows
        float[][] still = windows(1000, 500, 400, 400, TextureRectAnimType.STILL);
        // 1000x500 scaled to the rect's height is 800 wide, so 400/800 of the width shows, centred
        // from 0.25 to 0.75; the end window is the same because nothing moves.
        assertArrayEquals(window(0.25f, 0, 0.75f, 1), still[0], 1e-4f);
        assertArrayEquals(still[0], still[1], 0.0f);

        // Fade out: from 1.35 times zoomed in to the whole height
        float[] zoomed = window(610 / 1620f, 140 / 1080f, 1010 / 1620f, 940 / 1080f);
        float[] full = window(1 / 3f, 0, 2 / 3f, 1);
        float[][] fadeOut = windows(1200, 800, 400, 800, TextureRectAnimType.FADE_OUT);
        assertArrayEquals(zoomed, fadeOut[0], 1e-4f);
        assertArrayEquals(full, fadeOut[1], 1e-4f);
        // FADE_IN runs FADE_OUT in reverse, and FIT_TO_FRAME starts at the zoomed window.
        float[][] fadeIn = windows(1200, 800, 400, 800, TextureRectAnimType.FADE_IN);
        assertArrayEquals(full, fadeIn[0], 1e-4f);
        assertArrayEquals(zoomed, fadeIn[1], 1e-4f);
        assertArrayEquals(zoomed, windows(1200, 800, 400, 800, TextureRectAnimType.FIT_TO_FRAME)[0], 1e-4f);

        // Slide: a landscape photo scaled to 1.5 rect widths, the window moving left to right
        float[][] slide = windows(1600, 1200, 800, 600, TextureRectAnimType.SLIDE);
        // 1600x1200 scaled to 1.5 × 800 = 1200 wide is 900 high: the window is 800/1200 = 2/3
        // wide, and 600/900 high centred from 1/6 to 5/6, moving from left 0 to left 1/3.
        assertArrayEquals(window(0, 1 / 6f, 2 / 3f, 5 / 6f), slide[0], 1e-4f);
        assertArrayEquals(window(1 / 3f, 1 / 6f, 1, 5 / 6f), slide[1], 1e-4f);
    }

    @Test
    public void bitmapCacheCountsReferencesAndPrunesUnusedBitmaps() {
        CachedBitmap photo = PhotoUtils.getCachedBitmap("default0");
        assertSame(photo, PhotoUtils.getCachedBitmap("default0"));
        // Two lookups of one name give one object holding two references; one release leaves it
        // cached.
        assertEquals(2, photo.referenceCount);
        photo.releaseReference();
        assertTrue(cached(photo));

        // Pruning waits while it is disabled (retained photos)
        BitmapCache.setCanPrune(false);
        photo.releaseReference();
        assertTrue(cached(photo));
        BitmapCache.setCanPrune(true);
        PhotoUtils.getCachedBitmap("default1").releaseReference();
        // Pruning resumes only once another bitmap has been fetched and released; by then
        // default0, at zero references, is gone and getBitmap on it throws.
        assertFalse(cached(photo));
        assertThrows(IncorrectUsageException.class, photo::getBitmap);

        // Black is never pruned; a photo that can't be loaded is not cached
        CachedBitmap black = PhotoUtils.getCachedBitmap("black");
        black.releaseReference();
        assertTrue(cached(black));
        // A file that can't be loaded gives null and adds no entry.
        assertNull(PhotoUtils.getCachedBitmap("/mnt/photowall-test/missing.png"));
        // Only black is left: default1 was released to zero and pruned as well.
        assertEquals(1, BitmapCache.getCache().size());
        BitmapCache.releaseCache();
    }

    private static boolean cached(CachedBitmap _bitmap) {
        // Each getCache is paired with a releaseCache, with the lookup done between the two.
        boolean retVal = BitmapCache.getCache().contains(_bitmap);
        BitmapCache.releaseCache();
        return retVal;
    }

    @Test
    public void sampleSizeKeepsDecodedPhotosNearHalfAMegapixel() {
        // 4000x3000 divided by 8 and 8000x6000 divided by 16 both decode at 500x375, 2048x2048
        // divided by 4 decodes at 512x512, and a small photo keeps its full size.
        int[][] cases = { { 4000, 3000, 8 }, { 2048, 2048, 4 }, { 8000, 6000, 16 }, { 300, 200, 1 } };
        for (int[] c : cases) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outWidth = c[0];
            options.outHeight = c[1];
            assertEquals(c[2], PhotoUtils.computeSampleSize(options));
        }
    }

    @Test
    public void preferencesAreSavedAndLoadedBack() {
        ArrayList<String> photos = new ArrayList<String>(Arrays.asList("/mnt/sdcard/a.jpg", "/mnt/sdcard/b.jpg"));
        PhotoUtils.savePreferencesToFile(new PhotoWallPreferences(UsePhotosFromPreference.GALLERY,
                new PhotoWallPreferences.GalleryPhotosPreference(photos), AnimationSpeedPreference.SLOW_ANIMATION_SPEED,
                ViewTypePreference.THREE_VIEW, 42));
        PhotoWallPreferences loaded = PhotoUtils.loadPreferencesFromFile();
        assertEquals(UsePhotosFromPreference.GALLERY, loaded.usePhotosFrom);
        assertEquals(photos, loaded.galleryPhotos.getPhotoStringList());
        assertEquals(AnimationSpeedPreference.SLOW_ANIMATION_SPEED, loaded.animationSpeed);
        assertEquals(ViewTypePreference.THREE_VIEW, loaded.viewType);
        assertEquals(42, loaded.folderID);

        // Unknown values give the defaults; known ones match in any case
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("usePhotosFrom", "Elsewhere").putString("viewType", "Grid")
                .putString("animationSpeed", "fast").commit();
        loaded = PhotoUtils.loadPreferencesFromFile();
        assertEquals(UsePhotosFromPreference.DEFAULT, loaded.usePhotosFrom);
        assertEquals(ViewTypePreference.MOSAIC_VIEW, loaded.viewType);
        assertEquals(AnimationSpeedPreference.FAST_ANIMATION_SPEED, loaded.animationSpeed);
    }
}
