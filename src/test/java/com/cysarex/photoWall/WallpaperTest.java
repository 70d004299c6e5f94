/*
 * Drives the photo wall through a test host under Robolectric, frame by frame, and checks the
 * pages it lays out: default photos with no preferences, gallery photos after hiding and showing,
 * dropped and EXIF-rotated gallery files, the spinner while external storage is away, and the
 * screen-off flag. Each test writes its photos and preferences before creating the host, and the
 * host then reads them. Page state is read through Host.lastPage(), and service state through
 * PhotoWallService statics.
 */
package com.cysarex.photoWall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.cysarex.photoWall.PhotoLayouter.Page;
import com.cysarex.photoWall.PhotoLayouter.PageType;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences.UsePhotosFromPreference;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences.ViewTypePreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** The wall in its host: default photos, hide and show, gallery photos, storage and screen events */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    @After
    public void deletePhotos() {
        // Runs after each test, so the photo files one test wrote are gone before the next one
        // saves its own preferences.
        Host.deletePhotos();
    }

    @Test
    public void showsDefaultPhotosPageByPage() {
        Host host = new Host();
        // With no saved preferences, one frame is enough for the first page: a seven-photo fade of
        // the default photos.
        host.frames(1);
        Page first = Host.lastPage();
        assertEquals(PageType.FADE_7, first.getPageType());
        assertArrayEquals(new String[] { "default0", "default1", "default2", "default3", "default4",
                "default5", "default6" }, first.getCurrentPhotoUris());

        // Layouts change their photo one at a time: at 40% of the page, the first three have
        host.frames(99);
        // After 1 + 99 = 100 frames, 1600 ms of the 4000 ms page have passed, and the final photos
        // continue the defaults cyclically, wrapping from default7 to default0.
        assertArrayEquals(new String[] { "default7", "default0", "default1" }, first.getFinalPhotoUris());

        host.frames(140);
        // By frame 240 all seven slots have their final photo, and the next page must start from
        // exactly these.
        String[] finalPhotos = first.getFinalPhotoUris();
        assertEquals(7, finalPhotos.length);
        // 4000 ms a page at 16 ms a frame: the first page came at frame 0, the next at frame 250
        assertEquals(250, 239 + host.framesToNextPage());
        Page second = Host.lastPage();
        assertEquals(PageType.FADE_7, second.getPageType());
        assertArrayEquals(finalPhotos, second.getCurrentPhotoUris());

        // Two pruned pages and the start of the last page run the collection, which resets both
        host.frames(260);
        assertFalse(PhotoWallService.needsGC());
        assertFalse(PhotoWallService.canRunGC());

        // Destroying the engine must empty the renderer's texture cache.
        host.engine.onDestroy();
        assertTrue(host.renderer.getTextureCache().isEmpty());
    }

    @Test
    public void hideAndShowKeepPhotosUnlessASourceFileChanged() throws Exception {
        String[] photos = new String[8];
        for (int i = 0; i < photos.length; i++) {
            // Eight 8x8 PNGs with orientation 0, enough for the mosaic view.
            photos[i] = Host.photo(Host.DIR + "p" + i + ".png", 8, 8, 0);
        }
        Host.savePreferences(UsePhotosFromPreference.GALLERY, ViewTypePreference.MOSAIC_VIEW, photos);
        Host host = new Host();
        host.frames(100);
        String[] shown = Host.lastPage().getCurrentPhotoUris();

        // Hiding and showing with unchanged files resumes the same page with the same photos.
        host.setVisible(false);
        host.setVisible(true);
        host.frames(1);
        assertEquals(PageType.SPIN_7, Host.lastPage().getPageType());
        assertArrayEquals(shown, Host.lastPage().getCurrentPhotoUris());

        host.setVisible(false);
        File changed = new File(photos[0]);
        // Moving the first file's modification time 10 s forward while hidden counts as a changed
        // source, so showing again starts a new SLIDE_6 page with different first six photos.
        changed.setLastModified(changed.lastModified() + 10000);
        host.setVisible(true);
        host.frames(1);
        assertEquals(PageType.SLIDE_6, Host.lastPage().getPageType());
        assertNotEquals(Arrays.asList(shown).subList(0, 6),
                Arrays.asList(Host.lastPage().getCurrentPhotoUris()).subList(0, 6));
    }

    @Test
    public void showsOnlyLoadableGalleryPhotosUpright() throws Exception {
        String png = Host.photo(Host.DIR + "a.png", 8, 8, 0);
        String rotated = Host.photo(Host.DIR + "b.jpg", 40, 20, 6);
        String outside = Host.photo(new File(System.getProperty("java.io.tmpdir"), "c.png").getPath(), 8, 8, 0);
        Host.savePreferences(UsePhotosFromPreference.GALLERY, ViewTypePreference.MOSAIC_VIEW,
                png, Host.DIR + "missing.jpg", outside, rotated);
        // The file lies outside Host.DIR and is removed when the JVM exits.
        new File(outside).deleteOnExit();

        Host host = new Host();
        host.frames(2);
        // Of the four saved paths, the missing file and the one outside Host.DIR are dropped from
        // the saved gallery list.
        assertEquals(Arrays.asList(png, rotated), PhotoWall.getPreferences().galleryPhotos.getPhotoStringList());
        // Two photos are too few for the mosaic and the three-row view
        assertEquals(ViewTypePreference.SINGLE_VIEW, PhotoWall.getPreferences().viewType);
        assertEquals(PageType.FADE_1, Host.lastPage().getPageType());
        // A single layout shows its next photo at once
        assertArrayEquals(new String[] { rotated }, Host.lastPage().getCurrentPhotoUris());

        // EXIF orientation 6 turns the 40x20 JPEG a quarter to the right: its left half on top
        Bitmap upright = PhotoUtils.getCachedBitmap(rotated).getBitmap();
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
        // Pixel (10, 5) is in the top half and (10, 35) in the bottom half, so red above and blue
        // below confirm the quarter turn.
        assertTrue(Color.red(upright.getPixel(10, 5)) > 200);
        assertTrue(Color.blue(upright.getPixel(10, 35)) > 200);
    }

    @Test
    public void storageEventsShowTheSpinnerUntilTheCardIsBack() throws Exception {
        String photo = Host.photo(Host.SD_DIR + "a.png", 8, 8, 0);
        Host.savePreferences(UsePhotosFromPreference.GALLERY, ViewTypePreference.SINGLE_VIEW, photo);
        Host host = new Host();
        host.frames(2);
        String card = PhotoWall.EXTERNAL_SD_CARD_DATA_STRING;
        // Events of other storage are left alone
        Host.broadcast(Intent.ACTION_MEDIA_UNMOUNTED, "file:///mnt/usbdisk");
        assertTrue(PhotoWall.isExternalSDReady());

        for (String[] events : new String[][] { { Intent.ACTION_MEDIA_UNMOUNTED, Intent.ACTION_MEDIA_MOUNTED },
                { Intent.ACTION_MEDIA_SCANNER_STARTED, Intent.ACTION_MEDIA_SCANNER_FINISHED } }) {
            // Both the unmount/mount pair and the scanner start/finish pair on the card must show
            // the spinner and then restore the wall.
            Host.broadcast(events[0], card);
            host.frames(1);
            float angle = PhotoWallService.spinnerAngle;
            host.frames(1);
            // Between two frames with the card away, the spinner angle drops by exactly 10, so the
            // spinner is being drawn.
            assertEquals(angle - 10.0f, PhotoWallService.spinnerAngle, 0.0f);

            Host.broadcast(events[1], card);
            // Two frames after the second event, the single photo is shown again.
            host.frames(2);
            assertArrayEquals(new String[] { photo }, Host.lastPage().getCurrentPhotoUris());
            assertTrue(PhotoWall.isExternalSDReady());
        }
    }

    @Test
    public void screenBroadcastsSetScreenOff() {
        new Host();
        Host.broadcast(Intent.ACTION_SCREEN_OFF, null);
        // The screen broadcasts set and clear a static flag on the service directly.
        assertTrue(PhotoWallService.screenOff);
        Host.broadcast(Intent.ACTION_SCREEN_ON, null);
        assertFalse(PhotoWallService.screenOff);
    }
}
