/*
 * Checks how PhotoWall revises loaded gallery preferences. Photos whose files are gone are
 * dropped, and the view type falls back to one that the remaining photos can fill. With no photo
 * left, the source becomes the default photos. Each check saves preferences, marks them for
 * reloading and reloads, so PhotoWall's static preferences come from the file just written.
 */
package com.cysarex.photoWall;

import static org.junit.Assert.assertEquals;

import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences.UsePhotosFromPreference;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences.ViewTypePreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** The checks of the loaded preferences: which gallery photos stay, and what they can fill */
@RunWith(RobolectricTestRunner.class)
public class PhotoWallTest {

    @After
    public void deletePhotos() {
        Host.deletePhotos();
    }

    /** Names of existing files; their content is not read by the checks */
    private static String[] files(int _count) throws IOException {
        new File(Host.DIR).mkdirs();
        String[] paths = new String[_count];
        for (int i = 0; i < _count; i++) {
            // Files are named 0.jpg, 1.jpg and so on under Host.DIR.
            paths[i] = Host.DIR + i + ".jpg";
            new File(paths[i]).createNewFile();
        }
        return paths;
    }

    private static PhotoWallPreferences checked(ViewTypePreference _viewType, String... _photos) {
        Host.savePreferences(UsePhotosFromPreference.GALLERY, _viewType, _photos);
        PhotoWall.setPreferencesNeedReloading();
        // The mark comes first; the check relies on this reload reading the file just saved.
        PhotoWall.tryReloadPreferences();
        return PhotoWall.getPreferences();
    }

    private static void assertChecked(UsePhotosFromPreference _from, ViewTypePreference _viewType,
            PhotoWallPreferences _prefs) {
        assertEquals(_from, _prefs.usePhotosFrom);
        assertEquals(_viewType, _prefs.viewType);
    }

    @Test
    public void viewTypeFallsBackToWhatThePhotosCanFill() throws Exception {
        // Four photos keep mosaic view, three turn mosaic into three-row view, and two turn
        // three-row view into single view.
        assertChecked(UsePhotosFromPreference.GALLERY, ViewTypePreference.MOSAIC_VIEW,
                checked(ViewTypePreference.MOSAIC_VIEW, files(4)));
        assertChecked(UsePhotosFromPreference.GALLERY, ViewTypePreference.THREE_VIEW,
                checked(ViewTypePreference.MOSAIC_VIEW, files(3)));
        assertChecked(UsePhotosFromPreference.GALLERY, ViewTypePreference.SINGLE_VIEW,
                checked(ViewTypePreference.THREE_VIEW, files(2)));
        // No photo left: the default photos in the view type asked for
        assertChecked(UsePhotosFromPreference.DEFAULT, ViewTypePreference.THREE_VIEW,
                checked(ViewTypePreference.THREE_VIEW, Host.DIR + "missing.jpg", "/sdcard/0.jpg"));
    }

    @Test
    public void onlyTheFirstSevenPhotosAreCheckedForTheirFile() throws Exception {
        // Seven real files, then a missing path, a .txt path that is never created and a repeat of
        // 6.jpg.
        String[] photos = Arrays.copyOf(files(7), 10);
        photos[7] = Host.DIR + "missing.jpg";
        photos[8] = Host.DIR + "notes.txt";
        photos[9] = Host.DIR + "6.jpg";
        PhotoWallPreferences prefs = checked(ViewTypePreference.MOSAIC_VIEW, photos);
        // The missing file past the seventh stays because it is never looked up on disk; only
        // notes.txt is left out, and the repeat of 6.jpg is kept.
        assertEquals(Arrays.asList(photos[0], photos[1], photos[2], photos[3], photos[4], photos[5],
                photos[6], photos[7], photos[9]), prefs.galleryPhotos.getPhotoStringList());
    }
}
