/*
 * Tracks app-wide state for a photo display app. It logs environment checks when the app is built
 * and created, and registers receivers for screen and file-scheme storage broadcasts. It sets up
 * PhotoUtils and marks the preferences for reloading. Storage broadcasts for the volume that holds
 * the stored gallery photos set the mounted and scannerFinished flags while holding
 * STORAGE_STATE_MUTEX. When either flag turns true, the preferences are reloaded from file and
 * validated under PREFERENCES_MUTEX. Other components read the result through getPreferences and
 * ask isExternalSDReady whether both flags are set.
 */
package com.cysarex.photoWall;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import com.cysarex.photoWall.PhotoUtils.Mutex;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences.GalleryPhotosPreference;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences.UsePhotosFromPreference;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences.ViewTypePreference;

import static com.cysarex.photoWall.PhotoUtils.isUriLoadable;
import static com.cysarex.photoWall.PhotoUtils.isUriValidPhoto;

import java.util.ArrayList;


/**
 * Global application state: debug profile, storage and screen event receivers and the
 * validated user preferences.
 */
public final class PhotoWall extends Application {

	/* Constants */

	/**
	 * Sets of debug flags. RELEASE has all flags false and is meant for compilation & deployment.
	 * Use WAIT_FOR_DEBUGGER only on a device connected to a computer.
	 */
	static public enum DebugProfile {
		/**
		 * Uses the single-argument constructor, so all fifteen flags are false.
		 */
		RELEASE(false), // Compilation/deployment profile
		/**
		 * Arguments follow the full constructor's parameter order: the wait, mutex, draw and both
		 * delta-time flags are false, and the ten flags from dynamic data through texture cache
		 * reuse are true.
		 */
		TESTING(false, false, false, false, false, true, true, true, true, true, true, true, true,
				true, true), // Internal physical device testing profile
		/**
		 * Matches TESTING except that WAIT_FOR_DEBUGGER is true, so the PhotoWall constructor
		 * blocks until a debugger attaches.
		 */
		DEVELOPMENT(true, false, false, false, false, true, true, true, true, true, true, true, true,
				true, true), // Standard development environment profile
		VERBOSE(true); // Every flag enabled

		final public boolean WAIT_FOR_DEBUGGER;
		final public boolean DEBUG_MUTEX;
		final public boolean DEBUG_DRAW;
		final public boolean DEBUG_DELTA_TIME;
		final public boolean DEBUG_DELTA_TIME_MAX;
		final public boolean DEBUG_DYNAMIC_DATA;
		final public boolean DEBUG_ENGINE;
		final public boolean DEBUG_PREFERENCES;
		final public boolean DEBUG_TIMELINE;
		final public boolean DEBUG_BITMAP_CACHE;
		final public boolean DEBUG_BITMAP_CACHE_REUSE;
		final public boolean DEBUG_BITMAP_CACHE_ADD_REMOVE;
		final public boolean DEBUG_BITMAP_DECODING;
		final public boolean DEBUG_TEXTURE_CACHE;
		final public boolean DEBUG_TEXTURE_CACHE_REUSE;


		// Sets every flag to the same value
		private DebugProfile(boolean _sameForAll) {
			// Delegates to the full constructor with the one value passed in all fifteen
			// positions.
			this(_sameForAll, _sameForAll, _sameForAll, _sameForAll,
					_sameForAll, _sameForAll, _sameForAll, _sameForAll,
					_sameForAll, _sameForAll, _sameForAll, _sameForAll,
					_sameForAll, _sameForAll, _sameForAll);
		}


		/**
		 * The positional argument lists in TESTING and DEVELOPMENT depend on this parameter order,
		 * so adding or reordering a flag means editing every multi-argument profile.
		 */
		private DebugProfile(boolean _waitForDebugger, boolean _debugMutex, boolean _debugDraw,
				boolean _debugDeltaTime, boolean _debugDeltaTimeMax, boolean _debugDynamicData,
				boolean _debugEngine, boolean _debugPreferences, boolean _debugTimeline,
				boolean _debugBitmapCache, boolean _debugBitmapCacheReuse,
				boolean _debugBitmapCacheAddRemove, boolean _debugBitmapDecoding,
				boolean _debugTextureCache, boolean _debugTextureCacheReuse) {
			WAIT_FOR_DEBUGGER = _waitForDebugger;
			DEBUG_MUTEX = _debugMutex;
			DEBUG_DRAW = _debugDraw;
			DEBUG_DELTA_TIME = _debugDeltaTime;
			DEBUG_DELTA_TIME_MAX = _debugDeltaTimeMax;
			DEBUG_DYNAMIC_DATA = _debugDynamicData;
			DEBUG_ENGINE = _debugEngine;
			DEBUG_PREFERENCES = _debugPreferences;
			DEBUG_TIMELINE = _debugTimeline;
			DEBUG_BITMAP_CACHE = _debugBitmapCache;
			DEBUG_BITMAP_CACHE_REUSE = _debugBitmapCacheReuse;
			DEBUG_BITMAP_CACHE_ADD_REMOVE = _debugBitmapCacheAddRemove;
			DEBUG_BITMAP_DECODING = _debugBitmapDecoding;
			DEBUG_TEXTURE_CACHE = _debugTextureCache;
			DEBUG_TEXTURE_CACHE_REUSE = _debugTextureCacheReuse;
		}
	}


	/**
	 * Determines which profile's flags are used for debugging.
	 */
	final static public DebugProfile DEBUG_PROFILE = DebugProfile.RELEASE;


	/* Global system application state */

	private static boolean mounted = true;
	/**
	 * Both flags start true, so isExternalSDReady reports ready until a media broadcast says
	 * otherwise.
	 */
	private static boolean scannerFinished = true;


	/* Method section */

	// Constructor
	public PhotoWall() {
		super();

		// android.os.Debug.waitForDebugger blocks this thread until a debugger connects, which
		// delays the whole application start.
		if (DEBUG_PROFILE.WAIT_FOR_DEBUGGER) {
			android.os.Debug.waitForDebugger();
		}

		// This check only logs; startup continues on older runtimes either way.
		if (RUNTIME_ANDROID_VERSION < Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // Init test - Not everything compatible <Android 14
			Log.e(LOG_TAG, "Environment Check : Fail! ".concat(
					"Compatible environment not found. This application is designed to run in ")
					.concat("Android 14. Application may crash if deliberately run in an ")
					.concat("incompatible environment."));
		} else {
			Log.d(LOG_TAG, "Environment Check : Pass!");
		}
	}


	// Called when all components are initiated
	@Override
	public void onCreate() {
		ApplicationInfo appInfo = getApplicationInfo();
        // Compares the SDK version the app declares as its target, not the device version. As with
        // the runtime check, a failure is only logged.
        if (appInfo.targetSdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Log.e(LOG_TAG, "Self Check : Fail! ".concat("Application was not compiled properly. ")
            		.concat("This application is designed to run in Android 14. Application may ")
            		.concat("crash if deliberately compiled for an incompatible environment."));
        } else {
        	Log.d(LOG_TAG, "Self Check : Pass!");
        }

		// Both receivers are registered on the application and unregistered in onTerminate in
		// reverse order.
		registerReceiver(MEDIA_BROADCAST_RECEIVER, MEDIA_EVENTS_FILTER);
		registerReceiver(SCREEN_BROADCAST_RECEIVER, SCREEN_EVENTS_FILTER);
		
		PhotoUtils.initialize(getApplicationContext());

		// Only raises the flag. The preferences field stays null until some caller runs
		// tryReloadPreferences, so getPreferences returns null before that point.
		setPreferencesNeedReloading();

		PhotoWallService.setTimelineNeedsReset(false);
		super.onCreate();
	}


	// Called when all components are terminated
	@Override
	public void onTerminate() {
		// Releases the layouter and utilities before dropping the receivers, the reverse of the
		// setup order in onCreate.
		PhotoLayouter.release();
		PhotoUtils.release();
		unregisterReceiver(SCREEN_BROADCAST_RECEIVER);
		unregisterReceiver(MEDIA_BROADCAST_RECEIVER);
		super.onTerminate();
	}

	
	private static void logStorageStage() {
		Log.d(LOG_TAG, "Storage     : Mounted = " + mounted + " and ScannerFinished = "
				+ scannerFinished);
	}


	/**
	 * The reload runs while STORAGE_STATE_MUTEX is held, and tryReloadPreferences takes
	 * PREFERENCES_MUTEX inside it. Lock order is therefore storage first, then preferences, and
	 * isExternalSDReady callers wait for the reload to finish. Passing false only clears the flag
	 * and leaves the current preferences in place.
	 */
	protected static void setMounted(boolean _mounted) {
		STORAGE_STATE_MUTEX.acquireUninterruptibly("setMounted()");

		mounted = _mounted;
		if (_mounted) {
			setPreferencesNeedReloading();
			PhotoWallService.setTimelineNeedsReset(false);
			tryReloadPreferences();
		}

		logStorageStage();
		
		STORAGE_STATE_MUTEX.release("setMounted()");
	}


	/**
	 * Same pattern as setMounted. A finished scan forces a reload so newly scanned files can pass
	 * validation; a started scan only clears the flag.
	 */
	protected static void setScannerFinished(boolean _scannerFinished) {
		STORAGE_STATE_MUTEX.acquireUninterruptibly("setScannerFinished()");

		if (_scannerFinished) {
			scannerFinished = true;
			setPreferencesNeedReloading();
			PhotoWallService.setTimelineNeedsReset(false);
			tryReloadPreferences();
		} else {
			scannerFinished = false;
		}

		logStorageStage();
		
		STORAGE_STATE_MUTEX.release("setScannerFinished()");
	}


	/**
	 * Needs both flags. For example, a card that is mounted but still being scanned returns false
	 * until ACTION_MEDIA_SCANNER_FINISHED arrives for it.
	 */
	protected static boolean isExternalSDReady() {
		STORAGE_STATE_MUTEX.acquireUninterruptibly("isExternalSDReady()");

		boolean retVal = false;
		if (mounted && scannerFinished) {
			retVal = true;
		}

		STORAGE_STATE_MUTEX.release("isExternalSDReady()");
		return retVal;
	}


	// Marks the preferences to be reloaded by the next tryReloadPreferences()
	static void setPreferencesNeedReloading() {
		// Setting the flag several times before a reload has the same effect as setting it once.
		preferencesNeedReloading = true;
	}


	// Reloads and validates the preferences from file if they were marked for reloading
	static void tryReloadPreferences() {
		// When the flag is clear, the method returns without locking or touching the file, so
		// repeated calls cost nothing.
		if (preferencesNeedReloading) {
			PREFERENCES_MUTEX.acquireUninterruptibly("tryReloadPreferences()");

			// Swaps in a newly built object. Callers that already got a reference from
			// getPreferences keep the old one.
			preferences = checkPreferences(PhotoUtils.loadPreferencesFromFile());
			
			if (DEBUG_PROFILE.DEBUG_PREFERENCES) {
				Log.d(LOG_TAG, preferences.toString());
			}

			// Cleared only after a successful swap, so the next call is a no-op until
			// setPreferencesNeedReloading runs again.
			preferencesNeedReloading = false;
			
			PREFERENCES_MUTEX.release("tryReloadPreferences()");
		}
	}


	/**
	 * Drops unloadable gallery URIs and then lowers the view type, and possibly the photo source,
	 * until the number of checked photos meets the chosen view's minimum.
	 */
	private static PhotoWallPreferences checkPreferences(PhotoWallPreferences _preferences) {
		
		PhotoWallPreferences.ViewTypePreference newViewType = _preferences.viewType;
		PhotoWallPreferences.UsePhotosFromPreference newUsePhotosFrom = _preferences.usePhotosFrom;
		PhotoWallPreferences.GalleryPhotosPreference newGalleryPhotosPreference = _preferences.galleryPhotos;
		
		
		final int mosaicMin = ViewTypePreference.MOSAIC_VIEW.getMinPhotos();
		final int mosaicMax = ViewTypePreference.MOSAIC_VIEW.getMaxPhotos();
		final int threeMin = ViewTypePreference.THREE_VIEW.getMinPhotos();
		final int singleMin = ViewTypePreference.SINGLE_VIEW.getMinPhotos();
		
		
		// Only the first photos up to this count are fully validated; later ones are just checked for loadability
		final int nPhotosToCheckLimit = mosaicMax;
		// Counts only photos that passed isUriValidPhoto, so it never exceeds mosaicMax.
		int nPhotos = 0;
		ArrayList<String> newGalleryPhotosList = new ArrayList<String>();
		String photoURI;
		for (int i = 0, imax = newGalleryPhotosPreference.getPhotoStringList().size(); i < imax; i++) {
			photoURI = newGalleryPhotosPreference.getPhotoStringList().get(i);
			if (isUriLoadable(photoURI) == true) {
				// Once nPhotos reaches mosaicMax, later loadable URIs are kept without the photo
				// check. For example, if mosaicMax were 10 and the list held 15 loadable, valid
				// URIs, nPhotos stops at 10 while the list keeps all 15.
				boolean needToCheckValidity = nPhotos < nPhotosToCheckLimit;
				if (needToCheckValidity == false) {
					newGalleryPhotosList.add(photoURI);
				} else if (isUriValidPhoto(photoURI) == true) {
					newGalleryPhotosList.add(photoURI);
					nPhotos++;
				}
			}
		}
		
		GalleryPhotosPreference filteredGalleryPhotosPreference = new GalleryPhotosPreference(
				newGalleryPhotosList);
		// Every increment of nPhotos also adds an entry, so the minimum always equals nPhotos, the
		// count of checked photos.
		int nPhotosAvailable = Math.min(nPhotos, newGalleryPhotosList.size());
		
		// With no checked photo, the source falls back to DEFAULT whatever the stored choice was.
		if (nPhotosAvailable == 0) {
			newUsePhotosFrom = PhotoWallPreferences.UsePhotosFromPreference.DEFAULT;
		}
		
		// The three checks run in order, so one call can step down more than once. A GALLERY
		// mosaic with fewer photos than threeMin becomes THREE_VIEW here and SINGLE_VIEW in the
		// next block.
		if (newUsePhotosFrom == PhotoWallPreferences.UsePhotosFromPreference.GALLERY
				&& newViewType == PhotoWallPreferences.ViewTypePreference.MOSAIC_VIEW) {
			if (nPhotosAvailable < mosaicMin) {
				newViewType = PhotoWallPreferences.ViewTypePreference.THREE_VIEW;
			}
		}
		
		if (newUsePhotosFrom == PhotoWallPreferences.UsePhotosFromPreference.GALLERY
				&& newViewType == PhotoWallPreferences.ViewTypePreference.THREE_VIEW) {
			if (nPhotosAvailable < threeMin) {
				newViewType = PhotoWallPreferences.ViewTypePreference.SINGLE_VIEW;
			}
		}
		
		if (newUsePhotosFrom == PhotoWallPreferences.UsePhotosFromPreference.GALLERY
				&& newViewType == PhotoWallPreferences.ViewTypePreference.SINGLE_VIEW) {
			if (nPhotosAvailable < singleMin) {
				newUsePhotosFrom = PhotoWallPreferences.UsePhotosFromPreference.DEFAULT;
				// When falling back to DEFAULT, the stored view type is restored instead of
				// keeping the lowered one.
				newViewType = _preferences.viewType;
			}
		}
		
		// Animation speed and folder ID pass through unchanged. The filtered gallery list is kept
		// even when the source ends up DEFAULT.
		return new PhotoWallPreferences(newUsePhotosFrom, filteredGalleryPhotosPreference,
				_preferences.animationSpeed, newViewType, _preferences.folderID);
	}
	

	/**
	 * Returns the shared reference; the lock covers only the read of the field.
	 */
	static PhotoWallPreferences getPreferences() {
		PhotoWallPreferences retVal = null;
		PREFERENCES_MUTEX.acquireUninterruptibly("getPreferences()");

		retVal = preferences;
		
		PREFERENCES_MUTEX.release("getPreferences()");
		return retVal;
	}


	/**
	 * Requires the gallery source and at least one gallery photo counted as on the external card;
	 * either alone gives false.
	 */
	public static final boolean canShowSpinner(PhotoWallPreferences _prefs) {
		boolean isPhotoSourceGallery = _prefs.usePhotosFrom == UsePhotosFromPreference.GALLERY;
		boolean isAnyPhotoFromSD = _prefs.galleryPhotos.getNumberPhotosFromExtSD() > 0;
		return isPhotoSourceGallery && isAnyPhotoFromSD;
	}

	
	public static final boolean isUriOnExtSD(String _uri) {
		boolean retVal = false;

		if (_uri != null) {
			retVal = _uri.startsWith(EXTERNAL_SD_CARD_PATH);
		}
		
		return retVal;
	}


	/* Static constants */

	// Common logging tag
	static final String LOG_TAG = "PhotoWall";

	// Consts used for version existence checking
	private static final int RUNTIME_ANDROID_VERSION = Build.VERSION.SDK_INT;
	/**
	 * The SD card paths and default gallery app depend on it.
	 */
	private static final boolean IS_ICS = RUNTIME_ANDROID_VERSION >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	// Default gallery apps based on system version
	final static PhotoWallSettingsActivity.GalleryApp DEFAULT_GALLERY_APP = IS_ICS ? PhotoWallSettingsActivity.GalleryApp.GALLERY_3D
			: PhotoWallSettingsActivity.GalleryApp.GALLERY_COOLIRIS;
	/**
	 * Always the other of the two gallery apps, so both constants differ on every runtime.
	 */
	final static PhotoWallSettingsActivity.GalleryApp ALTERNATE_GALLERY_APP = (DEFAULT_GALLERY_APP == PhotoWallSettingsActivity.GalleryApp.GALLERY_3D) ? PhotoWallSettingsActivity.GalleryApp.GALLERY_COOLIRIS
			: PhotoWallSettingsActivity.GalleryApp.GALLERY_3D;

	// DATA_STRINGS and PATHS for external SDcard
	final static String EXTERNAL_SD_CARD_PATH = IS_ICS ? "/mnt/extSdCard"
			: "/sdcard/external_sd";
	/**
	 * The same location as EXTERNAL_SD_CARD_PATH with the file scheme in front, the form used in
	 * URI data strings.
	 */
	final static String EXTERNAL_SD_CARD_DATA_STRING = IS_ICS ? "file:///mnt/extSdCard"
			: "file:///sdcard/external_sd";

	// Screen events intent filter
	private static final IntentFilter SCREEN_EVENTS_FILTER = new IntentFilter();
	static {
		// Screen on and off are delivered only to receivers registered at runtime, which is why
		// this filter is registered in onCreate.
		SCREEN_EVENTS_FILTER.addAction(Intent.ACTION_SCREEN_ON);
		SCREEN_EVENTS_FILTER.addAction(Intent.ACTION_SCREEN_OFF);
	};

	// Screen notification receiver
	private static final BroadcastReceiver SCREEN_BROADCAST_RECEIVER = new BroadcastReceiver() {

		// Only sets PhotoWallService.screenOff; other actions and null intents are ignored.
		@Override
		public void onReceive(Context _context, Intent _intent) {
			if (_intent != null) {
				String action = _intent.getAction();
				String dataString = _intent.getDataString();

				Log.d(LOG_TAG, "Screen      : Intent recieved! Action = '" + action
						+ "' and DataString = '" + dataString + "'");

				if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					PhotoWallService.screenOff = true;
				} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
					PhotoWallService.screenOff = false;
				}
			}
		}
	};

	// Media state intent filter
	private static final IntentFilter MEDIA_EVENTS_FILTER = new IntentFilter();
	static {
		MEDIA_EVENTS_FILTER.addAction(Intent.ACTION_MEDIA_EJECT);
		MEDIA_EVENTS_FILTER.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		MEDIA_EVENTS_FILTER.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		MEDIA_EVENTS_FILTER.addAction(Intent.ACTION_MEDIA_REMOVED);
		MEDIA_EVENTS_FILTER.addAction(Intent.ACTION_MEDIA_MOUNTED);
		MEDIA_EVENTS_FILTER.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		MEDIA_EVENTS_FILTER.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// With a data scheme added, the filter matches only intents whose data carries the file
		// scheme, such as media events that name a mount point.
		MEDIA_EVENTS_FILTER.addDataScheme("file");
	};

	// Mutex for storage state
	private static final Mutex STORAGE_STATE_MUTEX = new Mutex("STORAGE_STATE_MUTEX");

	// Media notification receiver
	private static final BroadcastReceiver MEDIA_BROADCAST_RECEIVER = new BroadcastReceiver() {

		@Override
		public void onReceive(Context _context, Intent _intent) {
			if (_intent != null) {
				String action = _intent.getAction();
				String dataString = _intent.getDataString();

				Log.d(LOG_TAG, "Storage     : Intent recieved! Action = '" + action
						+ "' and DataString = '" + dataString + "'");

				// Only events for the storage holding the gallery photos are handled
				PhotoWallPreferences pref = PhotoUtils.loadPreferencesFromFile();
				String photoUri = "file://" + pref.galleryPhotos.getValueString();
				Log.d(LOG_TAG, "photoUri = " + photoUri);

				// All four removal-type actions are treated alike and mark the storage as not
				// mounted.
				if ((Intent.ACTION_MEDIA_EJECT.equals(action)
						|| Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
						|| Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action) 
						|| Intent.ACTION_MEDIA_REMOVED.equals(action))) {
					// A prefix match ties the event to the volume holding the photos; events for
					// other volumes leave the flags unchanged.
					if (photoUri.startsWith(dataString) == true) {
						setMounted(false);
					}
				}
				
				if ((Intent.ACTION_MEDIA_MOUNTED.equals(action))) {
					if (photoUri.startsWith(dataString) == true) {
						setMounted(true);
					}
				}
				
				// A scan start on the photo volume makes isExternalSDReady false until the
				// matching finish event arrives.
				if ((Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action))) {
					if (photoUri.startsWith(dataString) == true) {
						setScannerFinished(false);
					}
				}
				
				if ((Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action))) {
					if (photoUri.startsWith(dataString) == true) {
						setScannerFinished(true);
					}
				}
			}
		}
	};

	
	// Validated preferences
	private static PhotoWallPreferences preferences = null;

	// Preferences Mutex
	private static final Mutex PREFERENCES_MUTEX = new Mutex("PREFERENCES_MUTEX");

	// Reloading
	private static boolean preferencesNeedReloading = false;


}
