/*
 * Drives PhotoWallSettingsActivity under Robolectric through the real preference click listeners
 * and their dialogs. After each choice the test reads the saved preferences file and the entry's
 * summary. Where a Host runs the wallpaper, it also reads what the wall does once it is visible
 * again. Picker answers are fed back with receiveResult, and a media store provider backs the
 * alternate gallery path. The activity is built fresh for each test, set up and given window
 * focus.
 */
package com.cysarex.photoWall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.Preference;
import android.provider.MediaStore;

import com.cysarex.photoWall.PhotoLayouter.PageType;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences.AnimationSpeedPreference;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences.UsePhotosFromPreference;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences.ViewTypePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import mediastore.MediaStoreProvider;

/** The settings screen: its entries, its three dialogs, the gallery pickers and the home button */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    // The dialog ids: DialogType's ordinals
    private static final int USE_PHOTOS_FROM = 0;
    private static final int VIEW_TYPE = 1;
    private static final int ANIMATION_SPEED = 2;

    private final PhotoWallSettingsActivity activity = Robolectric
            .buildActivity(PhotoWallSettingsActivity.class).setup().windowFocusChanged(true).get();

    /** Clicks the entry, which shows its dialog with the saved choice checked, and picks an item */
    private void choose(String _key, int _dialogId, int _checked, int _item) {
        // The dialog is registered before the click, because the click shows it by its id.
        AlertDialog dialog = Host.prepareDialog(activity, _dialogId);
        Preference preference = activity.findPreference(_key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        assertTrue(dialog.isShowing());
        // _checked is the list position of the saved choice, read before the new item is picked.
        assertEquals(_checked, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(_item);
        // Runs whatever the item click posted on the main looper before the dialog is checked as
        // closed.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    private static PhotoWallPreferences saved() {
        return PhotoUtils.loadPreferencesFromFile();
    }

    /** Answers the gallery picker that the screen started */
    @SuppressWarnings("unchecked")
    private Intent answerPicker(ArrayList<?> _picked, long _folderID) {
        // Consumes the next intent started for result, so each choice that opens a picker needs
        // exactly one answer.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        if (_picked != null) {
            // _picked must be null or non-empty, since its first element decides the extra: Uris
            // go as parcelables and paths as strings.
            if (_picked.get(0) instanceof Uri) {
                data.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) _picked);
            } else {
                data.putStringArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<String>) _picked);
            }
            data.putExtra("folderID", _folderID);
        }
        // RESULT_OK is sent even with empty data, so the screen sees an accepted pick that holds
        // nothing.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        return started.intent;
    }

    @Test
    public void opensWithItsEntriesAndSummaries() {
        assertEquals(3, activity.getPreferenceScreen().getPreferenceCount());
        String[][] expected = { { "usePhotosFrom", "Use photos from", "Default photos or photos picked from the gallery" },
                { "viewType", "View type", "Mosaic view" }, { "slidingSpeed", "Animation speed", "Normal" } };
        for (String[] entry : expected) {
            Preference preference = activity.findPreference(entry[0]);
            assertEquals(entry[1], preference.getTitle());
            assertEquals(entry[2], preference.getSummary());
        }
    }

    @Test
    public void viewTypeDialogSavesTheChoiceForTheWall() {
        Host host = new Host();
        // The wall draws a frame and is then hidden while the choice is made; once shown again,
        // the next frame builds a page from the saved choice.
        host.frames(1);
        host.setVisible(false);

        // The saved mosaic view sits at position 2, and item 1 is three-row view.
        choose("viewType", VIEW_TYPE, 2, 1);
        assertEquals(ViewTypePreference.THREE_VIEW, saved().viewType);
        assertEquals("3 row view", activity.findPreference("viewType").getSummary());

        host.setVisible(true);
        host.frames(1);
        assertEquals(PageType.SPIN_3, Host.lastPage().getPageType());
    }

    @Test
    public void speedDialogSetsThePageTime() {
        Host host = new Host();
        host.frames(1);
        host.setVisible(false);

        // The saved Normal sits at position 1, and item 0 is Fast.
        choose("slidingSpeed", ANIMATION_SPEED, 1, 0);
        assertEquals(AnimationSpeedPreference.FAST_ANIMATION_SPEED, saved().animationSpeed);
        assertEquals("Fast", activity.findPreference("slidingSpeed").getSummary());

        host.setVisible(true);
        host.frames(1);
        // 2000 ms a page at 16 ms a frame
        assertEquals(125, host.framesToNextPage());
    }

    @Test
    public void photoSourceDialogSavesTheSourceAndThePickedPhotos() {
        // Default sits at position 0; item 1 picks the gallery and starts the picker.
        choose("usePhotosFrom", USE_PHOTOS_FROM, 0, 1);
        // Nothing picked and nothing saved before: back to the default photos
        Intent picker = answerPicker(null, -1);
        // With no alternate gallery registered, the picker goes to an explicit gallery component
        // and carries no folderItems for an empty selection.
        assertEquals(new ComponentName("com.sec.android.gallery3d", "com.sec.android.gallery3d.app.Gallery"),
                picker.getComponent());
        assertFalse(picker.hasExtra("folderItems"));
        assertEquals(UsePhotosFromPreference.DEFAULT, saved().usePhotosFrom);

        choose("usePhotosFrom", USE_PHOTOS_FROM, 0, 1);
        // GALLERY is saved as soon as the dialog item is picked, before the picker answers.
        assertEquals(UsePhotosFromPreference.GALLERY, saved().usePhotosFrom);
        answerPicker(new ArrayList<String>(Arrays.asList("/mnt/sdcard/a.jpg", "/mnt/sdcard/b.jpg")), 5);
        assertEquals(Arrays.asList("/mnt/sdcard/a.jpg", "/mnt/sdcard/b.jpg"), saved().galleryPhotos.getPhotoStringList());
        assertEquals(5, saved().folderID);

        // The picker gets the selection; an empty pick keeps the gallery and its photos
        choose("usePhotosFrom", USE_PHOTOS_FROM, 1, 1);
        picker = answerPicker(null, -1);
        // folderItems joins the saved paths, each followed by |+|, the last one included.
        assertEquals("/mnt/sdcard/a.jpg|+|/mnt/sdcard/b.jpg|+|", picker.getStringExtra("folderItems"));
        assertEquals(5, picker.getLongExtra("folderID", -1));
        assertEquals(UsePhotosFromPreference.GALLERY, saved().usePhotosFrom);
        assertEquals(2, saved().galleryPhotos.getPhotoStringList().size());

        // Choosing Default saves it at once and starts no picker.
        choose("usePhotosFrom", USE_PHOTOS_FROM, 1, 0);
        assertEquals(UsePhotosFromPreference.DEFAULT, saved().usePhotosFrom);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void alternateGalleryGoesThroughTheMediaStore() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName alternate = new ComponentName("com.cooliris.media", "com.cooliris.media.Gallery");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(alternate);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(alternate,
                new IntentFilter("android.intent.action.MULTIPLE_PICK", "image/*"));
        // The provider under the authority media lets the screen turn picked content Uris into
        // file paths through their DATA column.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ArrayList<Uri> rows = new ArrayList<Uri>();
        for (String path : new String[] { "/mnt/sdcard/a.jpg", "/mnt/sdcard/b.jpg" }) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            rows.add(activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
        }

        // A picked item with no media store row is dropped
        ArrayList<Uri> picked = new ArrayList<Uri>(rows);
        picked.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99));
        choose("usePhotosFrom", USE_PHOTOS_FROM, 0, 1);
        Intent picker = answerPicker(picked, 3);
        // Once the alternate gallery resolves, the picker is started with the MULTIPLE_PICK
        // action.
        assertEquals("android.intent.action.MULTIPLE_PICK", picker.getAction());
        assertEquals(Arrays.asList("/mnt/sdcard/a.jpg", "/mnt/sdcard/b.jpg"), saved().galleryPhotos.getPhotoStringList());

        choose("usePhotosFrom", USE_PHOTOS_FROM, 1, 1);
        picker = answerPicker(null, -1);
        // For this gallery, folderItems carries the media store Uris rather than the paths, and
        // row 99 is not among them.
        assertEquals(rows.get(0) + "|+|" + rows.get(1) + "|+|", picker.getStringExtra("folderItems"));
    }

    @Test
    public void homeButtonClosesWithResultOk() {
        // Home returns true, sets RESULT_OK and finishes the screen.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
