/*
 * Lets the user edit the photo wall's settings. Three preference rows each open a single-choice
 * dialog, and the pick is written back to the preferences file through PhotoUtils. Choosing the
 * gallery as the source launches an external multi-pick gallery app. Each change loads the whole
 * saved record, replaces one field and saves a new record, so the other settings carry over.
 * Dialogs are keyed by DialogType ordinals through showDialog, onCreateDialog and onPrepareDialog.
 * The picker answers in onActivityResult with request code 0, where the GalleryApp that was
 * launched converts each returned item to a stored string. Summaries are reread from the file
 * after a dialog closes, after a result and on regaining focus.
 */
package com.cysarex.photoWall;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public final class PhotoWallSettingsActivity extends PreferenceActivity {

	/**
	 * Records which picker was started, so onActivityResult knows how to convert the items it
	 * returns; launchGallery clears it before each launch attempt.
	 */
	private GalleryApp galleryLaunched = null;

	/**
	 * Looked up by key in onCreate; refreshSummaries dereferences all three, so it must not run
	 * before onCreate has set them.
	 */
	private Preference usePhotosFromPreference = null;
	private Preference viewTypePreference = null;
	private Preference animationSpeedPreference = null;

	/**
	 * The ordinals double as the managed dialog ids passed to showDialog and compared in
	 * onCreateDialog and onPrepareDialog.
	 */
	private enum DialogType {
		USE_PHOTOS_FROM, VIEW_TYPE, ANIMATION_SPEED
	}

	/**
	 * Each constant builds its own picker intent and converts values both ways: a returned item
	 * into the string that is stored, and a stored string into the form sent back for
	 * pre-selection.
	 */
	protected enum GalleryApp {
		GALLERY_COOLIRIS, GALLERY_3D;

		/**
		 * Both intents ask for images and carry the from-photowall extra; the 3D one uses
		 * GET_CONTENT with multi-pick and local-only extras, the other a MULTIPLE_PICK action.
		 * Because both name an explicit class, starting one whose app is absent throws
		 * ActivityNotFoundException, and launchGallery relies on that to try the other.
		 */
		Intent getIntent() {
			Intent intent = null;
			switch (this) {
			case GALLERY_3D:
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setClassName("com.sec.android.gallery3d","com.sec.android.gallery3d.app.Gallery");
				intent.setType("image/*");
				intent.putExtra("multi-pick", true);
				intent.putExtra("from-photowall", true);
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				break;
			case GALLERY_COOLIRIS:
				intent = new Intent("android.intent.action.MULTIPLE_PICK", null);
				intent.setClassName("com.cooliris.media","com.cooliris.media.Gallery");
				intent.setType("image/*");
				intent.putExtra("from-photowall", true);
				break;
			default:
				break;
			}
			return intent;
		}

		/**
		 * 3D picker items are stored as their toString form; Cooliris items must be Uris and are
		 * resolved to a file path through MediaStore, giving null when no row matches, and the
		 * caller then skips that item.
		 */
		String getStringFromIntentObject(Object _obj,
				PhotoWallSettingsActivity _photoWallSettingsActivity) {
			String returnString = null;
			switch (this) {
			case GALLERY_3D:
				returnString = _obj.toString();
				break;
			case GALLERY_COOLIRIS:
				returnString = _photoWallSettingsActivity
						.getRealPathFromURI((Uri) _obj);
				break;
			default:
				break;
			}
			return returnString;
		}

		/**
		 * Reverses getStringFromIntentObject for pre-selection: a stored path becomes a content
		 * Uri again for the Cooliris picker, or null when MediaStore has no matching image.
		 */
		String getStringToSend(String _uriString) {
			String returnString = null;
			switch (this) {
			case GALLERY_3D:
				returnString = _uriString;
				break;
			case GALLERY_COOLIRIS:
				Uri tmpUri = getUriFromFilePath(_uriString);
				if (tmpUri != null) {
					returnString = tmpUri.toString();
				}
				break;
			default:
				break;
			}
			return returnString;
		}
	}

	/**
	 * Returning true marks the click as handled, so the row does no default handling of its own.
	 */
	private final Preference.OnPreferenceClickListener usePhotosFromPreferenceClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(final Preference _preference) {
			PhotoWallSettingsActivity.this
					.showDialog(DialogType.USE_PHOTOS_FROM.ordinal());
			return true;
		}

	};

	private final Preference.OnPreferenceClickListener viewTypePreferenceClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(final Preference _preference) {
			PhotoWallSettingsActivity.this.showDialog(DialogType.VIEW_TYPE
					.ordinal());
			return true;
		}

	};

	private final Preference.OnPreferenceClickListener animationSpeedPreferenceClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(final Preference _preference) {
			PhotoWallSettingsActivity.this
					.showDialog(DialogType.ANIMATION_SPEED.ordinal());
			return true;
		}

	};

	@Override
	protected void onCreate(final Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);

		// set up the home button on the action bar, only if the action bar is available
		final ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
					ActionBar.DISPLAY_HOME_AS_UP);
		}

		// The keys usePhotosFrom, viewType and slidingSpeed must exist in settings_activity, since
		// findPreference returns null for an unknown key and the listener calls below would then
		// fail.
		this.addPreferencesFromResource(R.layout.settings_activity);
		this.usePhotosFromPreference = this
				.findPreference("usePhotosFrom");
		this.usePhotosFromPreference
				.setOnPreferenceClickListener(this.usePhotosFromPreferenceClickListener);
		this.viewTypePreference = this
				.findPreference("viewType");
		this.viewTypePreference
				.setOnPreferenceClickListener(this.viewTypePreferenceClickListener);
		this.animationSpeedPreference = this
				.findPreference("slidingSpeed");
		this.animationSpeedPreference
				.setOnPreferenceClickListener(this.animationSpeedPreferenceClickListener);
	}

	@Override
	protected Dialog onCreateDialog(final int _id, final Bundle _args) {
		final String title;
		final String[] items;
		final OnClickListener onClickListener;
		final boolean addCancelButton;
		final boolean enableBackSoftKey;
		// Every branch assigns the same five finals, so the dialog-building code after the chain
		// is shared by all three dialogs.
		if (_id == DialogType.USE_PHOTOS_FROM.ordinal()) {
			title = this.getResources().getString(R.string.usephotosfrom_text);
			items = this.getResources().getStringArray(
					R.array.usephotosfrom_entryTexts);
			onClickListener = new OnClickListener() {

				@Override
				public void onClick(final DialogInterface _dialog,
						final int _item) {
					PhotoWallSettingsActivity.this
							.dismissDialog(DialogType.USE_PHOTOS_FROM
									.ordinal());
					// The tapped index becomes an enum ordinal: tapping the second entry stores
					// UsePhotosFromPreference.values()[1], so the entry-text array must list its
					// items in enum order.
					final PhotoUtils.PhotoWallPreferences beforeClickPrefs = PhotoUtils
							.loadPreferencesFromFile();
					final PhotoUtils.PhotoWallPreferences afterClickPrefs = new PhotoUtils.PhotoWallPreferences(
							PhotoUtils.PhotoWallPreferences.UsePhotosFromPreference
									.values()[_item],
							beforeClickPrefs.galleryPhotos,
							beforeClickPrefs.animationSpeed,
							beforeClickPrefs.viewType,
							beforeClickPrefs.folderID);
					PhotoUtils.savePreferencesToFile(afterClickPrefs);

					// GALLERY is already saved when the picker opens; onActivityResult later keeps
					// it or reverts it to DEFAULT, depending on what comes back.
					if (_item == PhotoUtils.PhotoWallPreferences.UsePhotosFromPreference.GALLERY
							.ordinal()) {
						PhotoWallSettingsActivity.this.launchGallery();
					}
				}
			};
			// The source dialog gets no Cancel button, though the back key still closes it because
			// it stays cancelable.
			addCancelButton = false;
			enableBackSoftKey = true;
		} else if (_id == DialogType.VIEW_TYPE.ordinal()) {
			title = this.getResources()
					.getString(R.string.viewtype_dialog_title);
			items = this.getResources().getStringArray(
					R.array.viewtype_entryTexts);
			onClickListener = new OnClickListener() {

				@Override
				public void onClick(final DialogInterface _dialog,
						final int _item) {
					PhotoWallSettingsActivity.this
							.dismissDialog(DialogType.VIEW_TYPE.ordinal());
					final PhotoUtils.PhotoWallPreferences beforeClickPrefs = PhotoUtils
							.loadPreferencesFromFile();
					final PhotoUtils.PhotoWallPreferences afterClickPrefs = new PhotoUtils.PhotoWallPreferences(
							beforeClickPrefs.usePhotosFrom,
							beforeClickPrefs.galleryPhotos,
							beforeClickPrefs.animationSpeed,
							PhotoUtils.PhotoWallPreferences.ViewTypePreference
									.values()[_item],
							beforeClickPrefs.folderID);
					PhotoUtils.savePreferencesToFile(afterClickPrefs);
				}
			};
			addCancelButton = true;
			enableBackSoftKey = true;
		} else if (_id == DialogType.ANIMATION_SPEED.ordinal()) {
			title = this.getResources().getString(
					R.string.slidingspeed_dialog_title);
			items = this.getResources().getStringArray(
					R.array.slidingspeed_entryTexts);
			onClickListener = new OnClickListener() {

				@Override
				public void onClick(final DialogInterface _dialog,
						final int _item) {
					PhotoWallSettingsActivity.this
							.dismissDialog(DialogType.ANIMATION_SPEED
									.ordinal());
					final PhotoUtils.PhotoWallPreferences beforeClickPrefs = PhotoUtils
							.loadPreferencesFromFile();
					final PhotoUtils.PhotoWallPreferences afterClickPrefs = new PhotoUtils.PhotoWallPreferences(
							beforeClickPrefs.usePhotosFrom,
							beforeClickPrefs.galleryPhotos,
							PhotoUtils.PhotoWallPreferences.AnimationSpeedPreference
									.values()[_item],
							beforeClickPrefs.viewType, beforeClickPrefs.folderID);
					PhotoUtils.savePreferencesToFile(afterClickPrefs);
				}
			};
			addCancelButton = true;
			enableBackSoftKey = true;
		} else {
			throw new IllegalArgumentException(
					"Invalid value for _id argument!");
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		// -1 leaves no item checked when the dialog is built; onPrepareDialog checks the saved
		// value before each showing.
		builder.setSingleChoiceItems(items, -1, onClickListener);
		if (addCancelButton) {
			final OnClickListener onCancelListener = new OnClickListener() {

				@Override
				public void onClick(final DialogInterface _dialog, final int id) {
					_dialog.cancel();
				}
			};
			builder.setNegativeButton(R.string.cancel_dialog, onCancelListener);
		}
		builder.setCancelable(enableBackSoftKey);
		final Dialog dialog = builder.create();
		// Dismissal follows a selection, Cancel and the back key alike, so the summaries match the
		// file whenever a dialog closes.
		final OnDismissListener onDismissListener = new OnDismissListener() {

			@Override
			public void onDismiss(final DialogInterface _dialog) {
				PhotoWallSettingsActivity.this.refreshSummaries();
			}
		};
		dialog.setOnDismissListener(onDismissListener);
		return dialog;
	}

	/**
	 * Runs before every showing of a managed dialog, while onCreateDialog runs once per id, so the
	 * check mark follows the latest saved value.
	 */
	@Override
	protected void onPrepareDialog(final int _id, final Dialog _dialog,
			final Bundle _args) {
		final PhotoUtils.PhotoWallPreferences prefs = PhotoUtils
				.loadPreferencesFromFile();
		if (_id == DialogType.USE_PHOTOS_FROM.ordinal()) {
			((AlertDialog) _dialog).getListView().setItemChecked(
					prefs.usePhotosFrom.ordinal(), true);
			// Called with false when the source or view-type dialog opens; the animation-speed
			// branch does not call it.
			PhotoWallService.setTimelineNeedsReset(false);
		} else if (_id == DialogType.VIEW_TYPE.ordinal()) {
			((AlertDialog) _dialog).getListView().setItemChecked(
					prefs.viewType.ordinal(), true);
			PhotoWallService.setTimelineNeedsReset(false);
		} else if (_id == DialogType.ANIMATION_SPEED.ordinal()) {
			((AlertDialog) _dialog).getListView().setItemChecked(
					prefs.animationSpeed.ordinal(), true);
		}
		super.onPrepareDialog(_id, _dialog, _args);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean retVal = false;
		if (item.getItemId() == android.R.id.home) {
			// The Up button finishes the screen with RESULT_OK and an empty intent.
			this.setResult(RESULT_OK, new Intent());
			this.finish();
			retVal = true;
		} else {
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	@Override
	protected void onActivityResult(final int _requestCode,
			final int _resultCode, final Intent _data) {
		// Only the gallery picker uses request code 0. The result code is never checked, so a
		// cancelled picker with no data, or the direct call from launchGallery, takes the
		// nothing-selected path below.
		if (_requestCode == 0) {
			// get the IDs of the selected items from the returned data Intent
			// and save them in the preferences file
			long folderID = -1;
			List<?> retArrayList = null;
			final ArrayList<String> photoStringList = new ArrayList<String>();
			if (_data != null) {
				final Bundle bundle = _data.getExtras();
				if (bundle != null) {
					// -1 when the picker sends no folderID, the same value addItemsInfoToIntent
					// reads as no stored folder.
					folderID = bundle.getLong("folderID", -1);
					final Object obj = bundle.get(Intent.EXTRA_STREAM);
					if (obj != null) {
						// Only an ArrayList under EXTRA_STREAM is read; a single Uri or any other
						// type leaves the list null and counts as nothing selected.
						if (obj instanceof ArrayList) {
							retArrayList = (ArrayList<?>) obj;
						}
					}
				}
			}
			if (retArrayList != null) {
				final int count = retArrayList.size();
				if (count > 0) {
					for (int i = 0; i < count; ++i) {
						final Object obj = retArrayList.get(i);
						if (obj != null) {
							// Null here when the activity was recreated between launch and result,
							// in which case the default app's conversion is assumed.
							if (this.galleryLaunched == null) {
								this.galleryLaunched = PhotoWall.DEFAULT_GALLERY_APP;
							}
							final String stringToAdd = this.galleryLaunched
									.getStringFromIntentObject(obj, this);
							if (stringToAdd != null) {
								photoStringList.add(stringToAdd);
							}
						}
					}
				}
			}
			final boolean anyImagesSelected = photoStringList.size() > 0;
			// New picks replace the stored photo list entirely and store the returned folderID,
			// even when it is -1.
			if (anyImagesSelected) {
				final PhotoUtils.PhotoWallPreferences beforeClickPrefs = PhotoUtils
						.loadPreferencesFromFile();
				final PhotoUtils.PhotoWallPreferences afterClickPrefs = new PhotoUtils.PhotoWallPreferences(
						PhotoUtils.PhotoWallPreferences.UsePhotosFromPreference.GALLERY,
						new PhotoUtils.PhotoWallPreferences.GalleryPhotosPreference(
								photoStringList),
								beforeClickPrefs.animationSpeed,
								beforeClickPrefs.viewType, folderID);
				PhotoUtils.savePreferencesToFile(afterClickPrefs);
			} else { // nothing new selected: stay on the gallery only if
						// previously selected photos exist
				final PhotoUtils.PhotoWallPreferences beforeClickPrefs = PhotoUtils
						.loadPreferencesFromFile();
				final List<String> galleryPhotos = beforeClickPrefs.galleryPhotos
						.getPhotoStringList();
				final PhotoUtils.PhotoWallPreferences afterClickPrefs;
				// Example: the picker returns nothing and no photos were stored before, so the
				// source falls back to DEFAULT; with three stored photos it stays GALLERY and
				// keeps them.
				if ((galleryPhotos == null) || galleryPhotos.isEmpty()) {
					afterClickPrefs = new PhotoUtils.PhotoWallPreferences(
							PhotoUtils.PhotoWallPreferences.UsePhotosFromPreference.DEFAULT,
							beforeClickPrefs.galleryPhotos,
							beforeClickPrefs.animationSpeed,
							beforeClickPrefs.viewType,
							beforeClickPrefs.folderID);
				} else {
					afterClickPrefs = new PhotoUtils.PhotoWallPreferences(
							PhotoUtils.PhotoWallPreferences.UsePhotosFromPreference.GALLERY,
							beforeClickPrefs.galleryPhotos,
							beforeClickPrefs.animationSpeed,
							beforeClickPrefs.viewType,
							beforeClickPrefs.folderID);
				}
				PhotoUtils.savePreferencesToFile(afterClickPrefs);
			}
		}
		// Runs for any request code, so the rows reflect the file after every result.
		this.refreshSummaries();
	}

	@Override
	public void onWindowFocusChanged(final boolean _hasFocus) {
		// Gaining focus, such as on returning from a dialog or the gallery, rereads the file so
		// the summaries show any change.
		if (_hasFocus) {
			this.refreshSummaries();
		} else {
			// a change by the user in preferences while the preferences screen
			// is on (such as one initiated when going into the Gallery...)
			// makes the PhotoWall reload them
			PhotoWall.setPreferencesNeedReloading();
		}
		super.onWindowFocusChanged(_hasFocus);
	}

	/**
	 * The source row always shows a fixed text; the other two index their entry arrays by the
	 * saved ordinal, so each array needs at least as many entries as its enum has values.
	 */
	protected final void refreshSummaries() {
		final PhotoUtils.PhotoWallPreferences prefs = PhotoUtils
				.loadPreferencesFromFile();
		this.usePhotosFromPreference.setSummary(this.getResources()
				.getString(R.string.usephotosfrom_summary));
		this.viewTypePreference.setSummary(this.getResources()
				.getStringArray(R.array.viewtype_entryTexts)[prefs.viewType
				                                            .ordinal()]);
		this.animationSpeedPreference.setSummary(this.getResources()
				.getStringArray(R.array.slidingspeed_entryTexts)[prefs.animationSpeed
				                                                    .ordinal()]);
	}

	/**
	 * Tries the default gallery app, then the alternate. If neither can be started, no picker
	 * opens and the choice is settled as for a picker that returned nothing.
	 */
	protected final void launchGallery() {
		try {
			this.launchGallery(PhotoWall.DEFAULT_GALLERY_APP);
		} catch (final ActivityNotFoundException e) {
			try {
				this.launchGallery(PhotoWall.ALTERNATE_GALLERY_APP);
			} catch (final ActivityNotFoundException ee) {
				this.onActivityResult(0, RESULT_CANCELED, null);
			}
		}
	}

	private final void launchGallery(final GalleryApp _galleryApp) {
		// Set again only after an intent is built, just before starting it, so it is in place when
		// the result arrives.
		this.galleryLaunched = null;
		final Intent galleryIntent = _galleryApp.getIntent();
		if (galleryIntent != null) {
			PhotoWallSettingsActivity.addItemsInfoToIntent(galleryIntent,
					_galleryApp);
			this.galleryLaunched = _galleryApp;
			this.startActivityForResult(galleryIntent, 0);
		}
	}

	/**
	 * Sends the current selection so the picker can pre-select it, but only when a folderID was
	 * stored. Example: stored items a and b, both convertible, give folderItems "a|+|b|+|", each
	 * item followed by the separator; if none convert, an empty string is sent. A null intent
	 * throws NullPointerException.
	 */
	private final static void addItemsInfoToIntent(final Intent _intent,
			final GalleryApp _galleryApp) {
		if (_intent != null) {
			final PhotoUtils.PhotoWallPreferences beforeClickPrefs = PhotoUtils
					.loadPreferencesFromFile();
			final long folderID = beforeClickPrefs.folderID;
			if (folderID != -1) {
				final StringBuilder selectedItemList = new StringBuilder("");
				final List<String> uriStrings = beforeClickPrefs.galleryPhotos
						.getPhotoStringList();
				if ((uriStrings != null) && !uriStrings.isEmpty()) {
					final int count = uriStrings.size();
					for (int i = 0; i < count; ++i) {
						final String uriString = uriStrings.get(i);
						if (uriString != null) {
							final String stringToAdd = _galleryApp
									.getStringToSend(uriString);
							if (stringToAdd != null) {
								selectedItemList.append(stringToAdd).append(
										"|+|");
							}
						}
					}
				}
				final String folderItems = selectedItemList.toString();

				_intent.putExtra("folderID", folderID);
				_intent.putExtra("folderItems", folderItems);
			}
		} else {
			throw new NullPointerException("_intent SHOULD NOT be null!");
		}
	}

	/**
	 * Maps a content Uri to the file path in MediaStore's DATA column, using the first row of the
	 * result, or null when no row matches. managedQuery ties the cursor to this activity's
	 * lifecycle.
	 */
	protected String getRealPathFromURI(final Uri _contentUri) {
		final String[] proj = { MediaStore.Images.Media.DATA };
		final Cursor cursor = this.managedQuery(_contentUri, proj, null, null,
				null);
		// getColumnIndexOrThrow throws IllegalArgumentException if the DATA column is missing from
		// the result.
		final int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		return cursor.moveToFirst() ? cursor.getString(column_index) : null;
	}

	protected static Uri getUriFromFilePath(final String _path) {
		Uri retUri = null;
		final Uri path = Uri.parse(_path);
		final String picturePath = path.getPath();

		/* Query the gallery for the picture */
		final Cursor cursor = PhotoUtils.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Images.Media.DATA + " = ?",
				new String[] { String.valueOf(picturePath) }, null);

		// Only the first matching row is used. Column 0 is read as the image id and appended to
		// the external images Uri; for example, id 42 gives that Uri with "/42" added.
		if (cursor.moveToNext()) {
			/* Now get the Id */
			final int id = cursor.getInt(0);
			/* Transform the Id into an Uri */
			retUri = ContentUris.withAppendedId(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
		}
		// This cursor comes from a plain query rather than managedQuery, so it is closed here.
		cursor.close();

		return retUri;
	}
}
