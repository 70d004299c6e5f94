/*
 * Stands in for Android around the wallpaper: it starts PhotoWallService through Robolectric,
 * reads the engine's renderer by reflection and calls the surface and frame methods on the test
 * thread. After each frame the shadow clock advances 16 ms, so every frame after the first
 * measures 16 ms passed. Static helpers read the shared timeline, build and save preferences,
 * write and delete test photos, send broadcasts and register dialogs for the settings activity.
 */
package com.cysarex.photoWall;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;

import com.cysarex.photoWall.PhotoLayouter.LayoutData;
import com.cysarex.photoWall.PhotoLayouter.Page;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences;
import com.cysarex.wallpaper.gleswallpaper.GLES20Renderer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Plays Android's part for the run and the tests: the wallpaper host, the GL thread (frames 16 ms
 * apart on the engine's own renderer), broadcasts and the managed dialogs.
 */
final class Host {
    /** Where the tests write their photos: gallery paths must start with /mnt/ */
    static final String DIR = "/mnt/photowall-test/";
    /**
     * The same folder name under the external card path, for tests that switch the card's mounted
     * state.
     */
    static final String SD_DIR = PhotoWall.EXTERNAL_SD_CARD_PATH + "/photowall-test/";

    final WallpaperService.Engine engine;
    final GLES20Renderer renderer;

    /** Starts the wallpaper service, makes its engine visible and creates a 1080x1920 surface */
    Host() {
        PhotoWallService service = Robolectric.setupService(PhotoWallService.class);
        engine = service.onCreateEngine();
        setVisible(true);
        // The engine exposes its renderer only through a field named renderer, so it is read by
        // reflection; renaming that field breaks every test that uses Host.
        renderer = ReflectionHelpers.getField(engine, "renderer");
        // Called in the order a GL thread uses, creation and then the size; every layout in these
        // tests is computed for 1080x1920.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
    }

    void setVisible(boolean _visible) {
        // The engine's isVisible reads mReportedVisible, so the flag is set before the callback
        // runs, for any code that checks it.
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mReportedVisible", _visible);
        engine.onVisibilityChanged(_visible);
    }

    void frames(int _n) {
        for (int i = 0; i < _n; i++) {
            // Each frame is drawn first and the clock advanced after it, so frame n is drawn 16·n
            // ms after the first.
            renderer.onDrawFrame(null);
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        }
    }

    /** Draws frames until the wall shows a new page, and counts them */
    int framesToNextPage() {
        Page page = lastPage();
        int frames = 0;
        // Compares page identity; the timeline must gain a new last page, or this loop never
        // returns.
        while (lastPage() == page) {
            frames(1);
            frames++;
        }
        return frames;
    }

    /** The last page of the timeline, null when it is empty */
    static Page lastPage() {
        // Every getTimeline under a name is paired with a releaseTimeline under the same name, and
        // the page is read between the two calls.
        ArrayList<LayoutData> timeline = PhotoWallService.getTimeline("Host");
        Page page = timeline.isEmpty() ? null : timeline.get(timeline.size() - 1).getPage();
        PhotoWallService.releaseTimeline("Host");
        return page;
    }

    static String describe(Page _page) {
        return _page.getPageType() + " " + Arrays.toString(_page.getCurrentPhotoUris());
    }

    /** Preferences at the normal speed with no folder */
    static PhotoWallPreferences preferences(PhotoWallPreferences.UsePhotosFromPreference _from,
            PhotoWallPreferences.ViewTypePreference _viewType, String... _photos) {
        return new PhotoWallPreferences(_from,
                new PhotoWallPreferences.GalleryPhotosPreference(new ArrayList<>(Arrays.asList(_photos))),
                PhotoWallPreferences.AnimationSpeedPreference.NORMAL_ANIMATION_SPEED, _viewType, -1);
    }

    static void savePreferences(PhotoWallPreferences.UsePhotosFromPreference _from,
            PhotoWallPreferences.ViewTypePreference _viewType, String... _photos) {
        PhotoUtils.savePreferencesToFile(preferences(_from, _viewType, _photos));
    }

    /**
     * Writes a photo whose left half is red and right half blue, as JPEG when the name says so,
     * with the given EXIF orientation (0 for none).
     */
    static String photo(String _path, int _width, int _height, int _exifOrientation) throws IOException {
        File file = new File(_path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < _width; x++) {
            for (int y = 0; y < _height; y++) {
                // Columns left of width / 2 are red: for a width of 8, columns 0 to 3 are red and
                // 4 to 7 are blue.
                bitmap.setPixel(x, y, x < _width / 2 ? Color.RED : Color.BLUE);
            }
        }
        // Any name not ending in .jpg is written as PNG.
        boolean jpeg = _path.endsWith(".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
        if (_exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(_path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(_exifOrientation));
            exif.saveAttributes();
        }
        return _path;
    }

    static void deletePhotos() {
        delete(new File(DIR));
        delete(new File(SD_DIR));
    }

    private static void delete(File _file) {
        // listFiles returns null for a plain or missing file, which ends the recursion; children
        // go first because File.delete removes only an empty directory.
        File[] children = _file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        _file.delete();
    }

    static void broadcast(String _action, String _data) {
        Intent intent = new Intent(_action);
        if (_data != null) {
            intent.setData(Uri.parse(_data));
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Robolectric queues the broadcast on the main looper; idling the looper runs the
        // receivers before this method returns.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Makes the settings screen's dialog as Android does (onCreateDialog with a bundle, the
     * dialog's own creation, onPrepareDialog), so that the screen's showDialog and dismissDialog
     * find it.
     */
    static AlertDialog prepareDialog(PhotoWallSettingsActivity _activity, int _id) {
        Dialog dialog = _activity.onCreateDialog(_id, null);
        // create() builds the AlertDialog's views, so its list view exists before the test reads
        // the checked item.
        dialog.create();
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(_activity), "dialogForId");
        dialogs.put(_id, dialog);
        _activity.onPrepareDialog(_id, dialog, null);
        return (AlertDialog) dialog;
    }
}
