/*
 * Checks PhotoLayouter under Robolectric: the page type a fresh page gets for the preferences and
 * the photos found, and how a follow-on page keeps the previous type and photos. It also checks
 * how a follow-on page spreads its layouts' animation starts over its time. Finally it checks the
 * pixel rects that layout types take on several screen sizes, from tuned tables or an equal split.
 * Photos written under Host.DIR and SD_DIR are deleted after each test.
 */
package com.cysarex.photoWall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.cysarex.photoWall.PhotoLayouter.LayoutData;
import com.cysarex.photoWall.PhotoLayouter.LayoutType;
import com.cysarex.photoWall.PhotoLayouter.Page;
import com.cysarex.photoWall.PhotoLayouter.PageType;
import com.cysarex.photoWall.PhotoUtils.IncorrectUsageException;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences.UsePhotosFromPreference;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences.ViewTypePreference;
import com.cysarex.photoWall.PhotoUtils.Rect;
import com.cysarex.wallpaper.gleswallpaper.GLES20Renderer.ScreenParams;
import com.cysarex.wallpaper.gleswallpaper.GLES20Renderer.ScreenParams.ScreenOrientation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Page types, page building and the grid spans of the layouts */
@RunWith(RobolectricTestRunner.class)
public class PhotoLayouterTest {

    @After
    public void deletePhotos() {
        Host.deletePhotos();
    }

    private static void assertFreshPageTypes(PhotoWallPreferences _prefs, PageType... _expected) {
        for (PageType expected : _expected) {
            // The same arguments give a different type on each call, so the layouter keeps state
            // between calls; no previous type, no photos, time 0.
            assertEquals(expected, PhotoLayouter.getNewPage(null, null, 0.0f, _prefs).getPageType());
        }
    }

    @Test
    public void freshPagesCycleWithinThePhotosFound() throws Exception {
        // Default photos in mosaic view cycle through four types and come back to FADE_7 on the
        // fifth call.
        assertFreshPageTypes(Host.preferences(UsePhotosFromPreference.DEFAULT, ViewTypePreference.MOSAIC_VIEW),
                PageType.FADE_7, PageType.SPIN_7, PageType.SLIDE_6, PageType.CUBE_7, PageType.FADE_7);

        // Two photos: no SPIN or CUBE page needs fewer than three
        PhotoWallPreferences two = Host.preferences(UsePhotosFromPreference.GALLERY, ViewTypePreference.MOSAIC_VIEW,
                Host.photo(Host.DIR + "a.png", 8, 8, 0), Host.photo(Host.DIR + "b.png", 8, 8, 0));
        assertFreshPageTypes(two, PageType.SLIDE_2, PageType.FADE_2, PageType.SLIDE_2);

        // A gallery photo on an SD card that is not ready gives the spinner, and FADE follows it
        PhotoWallPreferences onCard = Host.preferences(UsePhotosFromPreference.GALLERY, ViewTypePreference.MOSAIC_VIEW,
                Host.photo(Host.SD_DIR + "c.png", 8, 8, 0));
        PhotoWall.setMounted(false);
        assertFreshPageTypes(onCard, PageType.SPINNER);
        // The card is marked mounted again within the test, which the FADE_1 check relies on.
        PhotoWall.setMounted(true);
        assertFreshPageTypes(onCard, PageType.FADE_1);
    }

    @Test
    public void nextPageContinuesThePreviousTypeAndPhotos() {
        PhotoWallPreferences prefs = Host.preferences(UsePhotosFromPreference.DEFAULT, ViewTypePreference.MOSAIC_VIEW);
        String[] photos = { "default3", "default4", "default5" };
        // Previous type SPIN_3 with three photos, starting at time 2.
        Page page = PhotoLayouter.getNewPage(PageType.SPIN_3, photos, 2.0f, prefs);
        assertEquals(PageType.SPIN_3, page.getPageType());
        assertArrayEquals(photos, page.getCurrentPhotoUris());

        // The page spans one unit of time; the second half of its layouts starts later
        float[] animStarts = { 0.0f, 0.2f + 0.8f / 3, 0.2f + 0.8f * 2 / 3 };
        // Every layout spans time 2 to 3; animation starts go 0, then 0.2 + 0.8·i/3 for i = 1 and
        // 2, about 0.467 and 0.733, and the last one ends at 1.
        for (int i = 0; i < 3; i++) {
            LayoutData item = page.getLayoutDataItems().get(i);
            assertEquals(2.0f, item.getStart(), 0.0f);
            assertEquals(3.0f, item.getEnd(), 0.0f);
            assertEquals(animStarts[i], item.getAnimStart(), 1e-6f);
        }
        assertEquals(1.0f, page.getLayoutDataItems().get(2).getAnimEnd(), 1e-6f);

        // SPIN_4 with only three photos throws IncorrectUsageException.
        assertThrows(IncorrectUsageException.class,
                () -> PhotoLayouter.getNewPage(PageType.SPIN_4, photos, 2.0f, prefs));
    }

    private static void assertRect(float[] _expected, LayoutType _layoutType, ScreenParams _screen) {
        Rect rect = _layoutType.getScreenRectData(_screen).getAbsoluteRectData();
        // Absolute pixel values are compared exactly, so any change in rounding shows up.
        assertArrayEquals(_expected, new float[] { rect.left, rect.top, rect.width, rect.height }, 0.0f);
    }

    @Test
    public void gridSpansUseTheTableOrTheEqualSplit() {
        // Hand-tuned 600x1024 rows: 146 x 5, 147 x 2
        ScreenParams table = new ScreenParams(600, 1024, ScreenOrientation.PORTRAIT);
        // FADE_7_1 takes the full width and three 146 rows, 438; FADE_7_7 starts below five rows,
        // 146 × 5 = 730, and covers the two 147 rows, 294, over the right two 200-pixel columns.
        assertRect(new float[] { 0, 0, 600, 438 }, LayoutType.FADE_7_1, table);
        assertRect(new float[] { 200, 730, 400, 294 }, LayoutType.FADE_7_7, table);
        // The same screen turned: the landscape table
        assertRect(new float[] { 0, 0, 410, 600 }, LayoutType.FADE_7_1,
                new ScreenParams(1024, 600, ScreenOrientation.LANDSCAPE));
        // A table with a 25-pixel gap at the top
        assertRect(new float[] { 0, 25, 360, 264 }, LayoutType.FADE_7_1,
                new ScreenParams(360, 640, ScreenOrientation.PORTRAIT));

        // No table for 1080x1920: 360-wide columns, six rows of 274 and a last one of 276
        ScreenParams split = new ScreenParams(1080, 1920, ScreenOrientation.PORTRAIT);
        // Six rows of 274 and one of 276 fill 1920: FADE_7_7 starts one 360 column in and five
        // rows down, 1370, and is two columns wide, 720, and 274 + 276 = 550 high.
        assertRect(new float[] { 360, 1370, 720, 550 }, LayoutType.FADE_7_7, split);
        // The spinner is a 78-pixel square centred on the screen: 540 - 39 = 501 and 960 - 39 =
        // 921.
        assertRect(new float[] { 501, 921, 78, 78 }, LayoutType.SPINNER_1_1, split);
        // SLIDE_4_4 gives an all-zero rect on this screen.
        assertRect(new float[] { 0, 0, 0, 0 }, LayoutType.SLIDE_4_4, split);
        Rect relative = LayoutType.FADE_7_7.getScreenRectData(split).getRelativeRectData();
        // Relative values are the absolute ones over the screen size: 360/1080 = 1/3 and 720/1080
        // = 2/3, with the vertical ones over 1920.
        assertArrayEquals(new float[] { 1.0f / 3, 1370.0f / 1920, 2.0f / 3, 550.0f / 1920 },
                new float[] { relative.left, relative.top, relative.width, relative.height }, 1e-6f);
    }
}
