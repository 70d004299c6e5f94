package com.cysarex.photoWall;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.cysarex.photoWall.PhotoLayouter.AlphaAnimType;
import com.cysarex.photoWall.PhotoLayouter.AnimationType;
import com.cysarex.photoWall.PhotoLayouter.LayoutData;
import com.cysarex.photoWall.PhotoLayouter.LayoutType;
import com.cysarex.photoWall.PhotoLayouter.Page;
import com.cysarex.photoWall.PhotoLayouter.PageType;
import com.cysarex.photoWall.PhotoLayouter.TextureRectAnimType;
import com.cysarex.photoWall.PhotoUtils.BitmapCache;
import com.cysarex.photoWall.PhotoUtils.CachedBitmap;
import com.cysarex.photoWall.PhotoUtils.IncorrectUsageException;
import com.cysarex.photoWall.PhotoUtils.Mutex;
import com.cysarex.photoWall.PhotoUtils.Photo;
import com.cysarex.photoWall.PhotoUtils.PhotoWallPreferences;
import com.cysarex.photoWall.PhotoUtils.Rect;
import com.cysarex.photoWall.PhotoUtils.ScreenRect;
import com.cysarex.wallpaper.gleswallpaper.GLES20Renderer;
import com.cysarex.wallpaper.gleswallpaper.GLES20Renderer.MatrixAnimation.Axis;
import com.cysarex.wallpaper.gleswallpaper.GLES20Renderer.ScreenParams.ScreenOrientation;
import com.cysarex.wallpaper.gleswallpaper.GLES20WallpaperService;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Live wallpaper that cycles through images generating ever new layouts of randomly selected photos from the image
 * library.
 */
public final class PhotoWallService extends GLES20WallpaperService {
	/**
	 * The Timeline contains layout data for Photos on the surface from currentInstant to maxTime range.<br>
	 * This is a continuous variable and depends on elapsed animation time, highly dependent on physical parameters such
	 * as Animation Speed set by user.
	 * 
	 * Maintains status and switches to NEW_PAGE_NEEDED when currentInstant exceeds maxTime. PhotoLayouter is then
	 * requested to generate a new page based on metadata of last layout from the Timeline, and the resulting layouts
	 * are appended to Timeline while status is UPDATING; afterwards status is set back to READY
	 * 
	 */
	private final static class Timeline extends ArrayList<LayoutData> {
		private static final long				serialVersionUID		= 8894287088827772468L;

		/** Singleton */
		private static Timeline					instance				= null;

		/** Status of the Timeline defines semantics of time get/set */
		private TimelineStatus					status					= TimelineStatus.READY;

		/** Value of current instant of time in animation, usually this is between 0 and maxTime */
		private float							currentInstant			= 0;

		/**
		 * The effective MaxTime. Initially 0 (at the beginning). Increases as layouts are added
		 */
		private float							maxTime					= 0;

		/** A flag if retained photos condition needs to be used */
		private boolean							useRetainedPhotos		= false;

		/** The string references to retained photos that were persisted between timeline update cycles */
		private String[]						retainedPhotoUris		= null;

		/** Disable public constructor to enforce singleton. */
		private Timeline() {
			super();
		}
		
		/**
		 * Get retained photos
		 * 
		 * @return string references of retained photos
		 */
		public String[] getRetainedPhotoUris() {
			// A URI array left behind is never returned once the flag is off; callers get null and
			// fall back to the last page's photos.
			return !useRetainedPhotos ? null : this.retainedPhotoUris;
		}

		/**
		 * Set useRetainedPhotos condition on
		 * 
		 * @param _photoUris
		 *            string references of the photos to be retained
		 */
		public void setUseRetainedPhotos(String[] _photoUris) {
			// Cache pruning stays disabled from here until unsetUseRetainedPhotos, so the bitmaps
			// behind the retained URIs are not pruned between the reset and the next generated
			// page.
			BitmapCache.setCanPrune(false);

			this.retainedPhotoUris = _photoUris;

			this.useRetainedPhotos = true;
		}

		/**
		 * Unset retained photos condition
		 */
		public void unsetUseRetainedPhotos() {
			this.useRetainedPhotos = false;
			this.retainedPhotoUris = null;

			// Pruning is enabled again only after the retained state is cleared, mirroring the
			// order in setUseRetainedPhotos.
			BitmapCache.setCanPrune(true);
		}

		/**
		 * Get singleton instance
		 * 
		 * @return singleton instance
		 */
		public static Timeline getInstance() {
			// The lazy creation has no lock of its own. The only caller shown is getTimeline,
			// which is static synchronized, so a single instance is created.
			if (instance == null) {
				instance = new Timeline();
			}
			return instance;
		}

		/**
		 * Get current instant of time in the Timeline
		 * 
		 * @return nonnegative float indicating current instant, usually between 0 and maxTime
		 */
		public float getCurrentInstant() {
			return this.currentInstant;
		}

		/**
		 * Set current instant. Unlikely to be used, as is tryUpdateCurrentInstant() better to relative time shifts
		 * 
		 * @param _currentInstant
		 */
		public void setCurrentInstant(float _currentInstant) {
			this.currentInstant = _currentInstant;
		}

		/**
		 * Moves current instant to a specified value. The new value is checked against a few conditions:<br>
		 * - if it's over maxTime supported by existing structure, sets current instant to maxTime and flags the
		 * timeline as NEW_PAGE_NEEDED for a new page with new layout data to be generated<br>
		 * - if still within time range, it checks if it has just entered the last page, and if so sets a flag to
		 * allow running background GarbageCollector
		 * 
		 * @param _currentInstant
		 *            time to be advanced to
		 */
		public void tryUpdateCurrentInstant(float _currentInstant) {
			float timelineMaxTime = getMaxTime();

			if (_currentInstant > timelineMaxTime) {
				setCurrentInstant(timelineMaxTime);

				// Only a READY timeline is flagged. An UPDATING status is not overwritten, and the
				// instant is still clamped to maxTime.
				if (getStatus() == TimelineStatus.READY) {
					setStatus(TimelineStatus.NEW_PAGE_NEEDED);
				}
			} else {
				LayoutData lastItem = getLastItem();
				// If last Layout in Timeline is NULL, it means new Layouts must be generated, by some reason if they
				// weren't, update current time to maximum possible, and flag new layouts required by using Timeline
				// status value
				if (lastItem == null) {
					setCurrentInstant(timelineMaxTime);
					setStatus(TimelineStatus.NEW_PAGE_NEEDED);
				} else {
					// Need to find the START time of the last page in Time range
					float lastPageStart = lastItem.getPage().getFirstItem().getStart();

					setCurrentInstant(_currentInstant);
					if (_currentInstant < lastPageStart
							|| _currentInstant > 0.01f + lastPageStart) {
						return;
					}
					PhotoWallService.setCanRunGC(true);
				}
			}
		}

		public TimelineStatus getStatus() {
			return this.status;
		}

		public void setStatus(TimelineStatus _status) {
			this.status = _status;
		}

		/**
		 * Get maxTime determined between initial value 0 and most recent layout object
		 * 
		 * @return maximum relative time range
		 */
		public float getMaxTime() {
			return this.maxTime;
		}

		/**
		 * Set max time
		 * 
		 * @param _maxTime
		 */
		public void setMaxTime(float _maxTime) {
			this.maxTime = _maxTime;
		}

		/**
		 * Get first layout data object from the timeline
		 * 
		 * @return 0 index item of the timeline, if exists, null otherwise
		 */
		public LayoutData getFirstItem() {
			int n = size();

			return n > 0 ? get(0) : null;
		}

		/**
		 * Get last layout data object from the timeline
		 * 
		 * @return last index item of the timeline, if exists, null otherwise
		 */
		public LayoutData getLastItem() {
			int n = size();

			return n > 0 ? get(n - 1) : null;
		}

		/**
		 * Adds a layout data instance provided by the PhotoLayouter and increases/maintains max instant capabilities
		 * 
		 * @param _layoutData
		 *            new LayoutData added
		 * @return true on successful addition, false on failure
		 */
		public boolean addItem(final LayoutData _layoutData) {
			boolean retVal = add(_layoutData);

			if (retVal) {
				// maxTime only grows. A layout ending earlier than one already added leaves it
				// unchanged; only tryReset lowers it back to 0.
				setMaxTime(Math.max(getMaxTime(), _layoutData.getEnd()));
			}
			return retVal;
		}

		/**
		 * Completely reset Timeline content and state
		 * 
		 * @param _retainImages
		 *            flag if current pages should be saved to protect from image source data change
		 * @return true on success of wiping Timeline, false when Timeline was not READY
		 */
		public boolean tryReset(boolean _retainImages) {
			boolean result = false;
			// A reset is refused while a page is being requested or appended, so the caller must
			// keep its reset request pending and retry on a later frame.
			boolean canReset = getStatus() == TimelineStatus.READY;

			if (canReset) {
				LayoutData lastItem = getLastItem();

				// The URIs must be read before the layouts are removed below, because removal
				// releases each LayoutData.
				if (_retainImages && lastItem != null) {
					final String[] retainedImageUris = lastItem.getPage().getCurrentPhotoUris();
					setUseRetainedPhotos(retainedImageUris);
				} else {
					unsetUseRetainedPhotos();
				}
				// The count is taken once and each pass removes index 0, so exactly n layouts are
				// removed and released.
				int n = size();

				if (n > 0) {
					for (int i = 0; i < n; i++) {
						removeFirstItem();
					}
				}
				setStatus(TimelineStatus.READY);
				setCurrentInstant(0);
				setMaxTime(0);

				result = true;
			}
			return result;
		}

		/**
		 * Prunes the head of the Timeline from leading obsolete layouts relative to current instant. Layouts of the
		 * last page are never removed
		 * 
		 * Must be called from a synchronized context
		 */
		public void prune() {
			LayoutData firstLayoutData = getFirstItem();
			LayoutData lastLayoutData = getLastItem();

			// If either of boundary layouts are null, it means new Layouts must be generated - don't touch anything
			if (firstLayoutData == null || lastLayoutData == null) {
				return;
			}

			Page firstPage = firstLayoutData.getPage();
			Page lastPage = lastLayoutData.getPage();

			// If the timeline holds a single page only, do nothing
			if (firstPage.getId() == lastPage.getId()) {
				return;
			}

			int n = size();

			for (int i = 0; i < n; i++) {
				LayoutData layoutData = get(i);

				// Marking obsoletes one by one
				if (getCurrentInstant() > layoutData.getEnd()) {
					layoutData.markForDelete();
				}
			}

			// Only leading layouts that can be deleted are removed; the loop stops at the first one that can't
			boolean keepLooping = true;
			int nDeleted = 0;

			// Removal runs only from the head and stops at the first layout that canBeDeleted
			// rejects. Marked layouts behind it stay until it goes, which keeps the list
			// contiguous in time.
			while (keepLooping && size() >= 1) {
				LayoutData layoutData = get(0);

				if (layoutData != null && layoutData.canBeDeleted()) {
					boolean thisDeleted = removeFirstItem();

					if (thisDeleted) {
						nDeleted++;
					}
				} else {
					keepLooping = false;
				}
			}

			if (nDeleted > 0) {
				if (PhotoWall.DEBUG_PROFILE.DEBUG_TIMELINE) {
					Log.d("PhotoWallService", "Timeline    : Total = " + size() + " after prune");
				}
				// Each prune that deletes something adds 50, so two such prunes reach the needsGC
				// threshold of 100.
				hintGC(50);
			}
		}

		/**
		 * Removes first Layout data from Timeline if one exists and releases it
		 * 
		 * Must be called from a synchronized context
		 * 
		 * @return true on successful removal, false on failure
		 */
		private boolean removeFirstItem() {
			boolean result = false;

			if (size() >= 1) {
				LayoutData removeLayoutData = remove(0);
				removeLayoutData.release();
				result = true;
			}
			return result;
		}
	}

	/**
	 * Definitions of status of the Timeline
	 * 
	 */
	private enum TimelineStatus {
		/**
		 * The Timeline contains all necessary additional data to continue animation
		 */
		READY,
		/**
		 * The Timeline was detected to run out of data beyond current instant. A new Layout page must be generated
		 */
		NEW_PAGE_NEEDED,
		/**
		 * Set while new layouts are being added to the Timeline
		 */
		UPDATING
	}
	
	/**
	 * Reset requests done to Timeline
	 */
	private enum TimelineChange {
		NONE, RESET_RETAIN_IMAGES, RESET
	}

	// Static variables

	/** Pending change request for the Timeline */
	protected static TimelineChange	timelineChangeNeeded		= TimelineChange.NONE;
	
	/** Flag telling the screen is off */
	static boolean					screenOff							= false;

	/** Accumulated amount of garbage collection work */
	private static int				hintGC								= 0;

	/** Timeline access control mutex */
	private static final Mutex		TIMELINE_MUTEX						= new Mutex("TIMELINE_MUTEX");

	/**
	 * Allows running garbage collector task
	 * 
	 * @see canRunGC()
	 */
	private static boolean			canRunGC							= false;

	/** Rotation of the spinning animation while loading more photo layouts */
	static float					spinnerAngle						= 0.0f;

	/**
	 * Immediate indicator of need to reset timeline during next draw() iteration
	 * 
	 * @param _retainImages
	 *            flag if current photos should be retained over the reset
	 */
	public static void setTimelineNeedsReset(boolean _retainImages) {
		// Only the latest request is kept, so a later call replaces an earlier one of either kind;
		// RESET can be downgraded to RESET_RETAIN_IMAGES.
		timelineChangeNeeded = _retainImages ? TimelineChange.RESET_RETAIN_IMAGES : TimelineChange.RESET;
	}

	/**
	 * Hint for garbage collector work intent
	 * 
	 * Adds a few units to internal counter. When counter value reaches the threshold, GC task should be run
	 * 
	 * @param _hintSize
	 *            amount of work to do
	 */
	public static void hintGC(int _hintSize) {
		// Hints accumulate until resetHintGC. For example, 50 + 50 reaches 100, and needsGC then
		// reports true.
		hintGC += _hintSize;
	}

	/**
	 * Resets accumulated GC hints within operation of Garbage Collector
	 */
	public static void resetHintGC() {
		hintGC = 0;
	}

	/**
	 * Checks need to sweep memory based on internal counter
	 * 
	 * @return true if resources should be disposed as soon a context permits
	 */
	public static boolean needsGC() {
		// The threshold is inclusive, so a counter of exactly 100 already asks for a sweep.
		return hintGC >= 100;
	}

	/**
	 * Gets the Timeline after acquiring control over it. Blocks until the lock is acquired
	 * 
	 * @param _tagMethodName
	 *            name of calling method or procedure - used for logging only
	 * @return instance of Timeline
	 */
	static synchronized Timeline getTimeline(String _tagMethodName) {
		// The mutex stays held after this returns. Every caller must reach releaseTimeline on each
		// path, early returns included, or the next getTimeline blocks forever.
		TIMELINE_MUTEX.acquireUninterruptibly(_tagMethodName);

		return Timeline.getInstance();
	}

	/**
	 * Check if garbage collector allowed to run
	 * 
	 * @return true when the gate for running GC is open. This gate is opened when current instant enters the last
	 *         page of the Timeline
	 */
	public static boolean canRunGC() {
		return canRunGC;
	}

	/**
	 * Set GC opportunity state
	 * 
	 * @param _status
	 *            gate status - allows (true) or disallows (false) running garbage collector
	 */
	public static void setCanRunGC(boolean _status) {
		canRunGC = _status;
	}

	/**
	 * Release control over Timeline structure
	 * 
	 * @param _tagMethodName
	 *            name of calling method or procedure - used for logging only
	 */
	static void releaseTimeline(String _tagMethodName) {
		TIMELINE_MUTEX.release(_tagMethodName);
	}

	/**
	 * Tries updating the Timeline - finds next instant and tests it against timeline boundary. If it comes beyond
	 * range, generates a new page of Layouts and appends it to the Timeline
	 * 
	 * @param _deltaTimeMilliseconds
	 *            portion of time passed since last draw iteration
	 */
	public static void tryForwardingTimeline(float _deltaTimeMilliseconds) {
		Timeline timeline = PhotoWallService.getTimeline("tryForwardingTimeline()");
		final PhotoWallPreferences prefs = PhotoWall.getPreferences();

		// Elapsed milliseconds are scaled by the preference time. For example, a 16 ms frame with
		// a time of 4000 advances the instant by 0.004.
		float newInstant = timeline.getCurrentInstant() + _deltaTimeMilliseconds / prefs.animationSpeed.time;

		timeline.tryUpdateCurrentInstant(newInstant);

		// Make sure any changes to Timeline are made by successfully acquired lock!
		if (timeline.getStatus() == TimelineStatus.NEW_PAGE_NEEDED) {
			final LayoutData lastLayoutData = timeline.getLastItem();
			final Page lastPage = lastLayoutData == null ? null : lastLayoutData.getPage();
			final PageType lastPageType = lastPage == null ? null : lastPage.getPageType();
			final String[] retainedPhotoUris = timeline.getRetainedPhotoUris();
			// Retained URIs, set by a reset that kept images, take precedence over the final
			// photos of the last page.
			final String[] lastPageUris = retainedPhotoUris == null ? (lastPage == null ? null : lastPage
					.getFinalPhotoUris()) : retainedPhotoUris;
			// The new page starts where the last page ends, or at 0 on an empty timeline.
			final float lastPageStart = lastPage == null ? 0.0f : lastPage.getEnd();
			final Page newPage = PhotoLayouter.getNewPage(lastPageType, lastPageUris, lastPageStart, prefs);

			// UPDATING blocks tryReset and keeps tryUpdateCurrentInstant from re-flagging
			// NEW_PAGE_NEEDED while items are appended.
			timeline.setStatus(TimelineStatus.UPDATING);

			// A null page appends nothing. The instant then stays at maxTime, so the next forward
			// step exceeds it again and another page is requested.
			if (newPage != null) {
				ArrayList<LayoutData> pageLayoutDataItems = newPage.getLayoutDataItems();

				int n = pageLayoutDataItems.size();

				for (int i = 0; i < n; i++) {
					timeline.addItem(pageLayoutDataItems.get(i));
				}

			}
			if (PhotoWall.DEBUG_PROFILE.DEBUG_TIMELINE) {
				Log.d("PhotoWallService", "Timeline    : Total = " + timeline.size() + " after update");
			}
			timeline.setStatus(TimelineStatus.READY);
			// Retained URIs are used for one generation attempt only and are dropped even when no
			// page was produced; this also re-enables cache pruning.
			timeline.unsetUseRetainedPhotos();
		}
		PhotoWallService.releaseTimeline("tryForwardingTimeline()");
	}

	/**
	 * Factory method to instantiate PhotoWall engine
	 */
	@Override
	public final GLES20Engine onCreateEngine() {
		return new PhotoWallEngine();
	}

	/**
	 * Main logic of photo wall wallpaper - generation of page-contained Layouts, drawing and animating Layouts using
	 * provided photos
	 */
	class PhotoWallEngine extends GLES20Engine {
		/** The renderer instance - main wrapper for entire render engine function */
		private PhotoWallRenderer	renderer	= new PhotoWallRenderer();

		/**
		 * Default constructor. Assigns engine a PW Renderer with continuous rendering
		 */
		public PhotoWallEngine() {
			super();

			this.setRenderer(this.renderer);
			this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}

		/**
		 * Fired at each visibility change - sets flag to reload preferences and requests a Timeline reset when needed
		 * 
		 */
		@Override
		public void onVisibilityChanged(boolean _visible) {
			// Preferences are flagged for reload on every visibility change, in both directions.
			PhotoWall.setPreferencesNeedReloading();

			if (_visible) {
				// Changed source files force a full reset that discards the current photos,
				// because retaining them could point at data that no longer matches.
				boolean anyChanges = BitmapCache.checkForChanges();

				if (anyChanges) {
					if (PhotoWall.DEBUG_PROFILE.DEBUG_TIMELINE) {
						Log.d("PhotoWallService",
								"Timeline    : Changes were made to source files of CachedBitmaps! Must reset timeline without retaining images.");
					}
					PhotoWallService.setTimelineNeedsReset(false);
				}
			}
			if (!_visible) {
				if (PhotoWall.DEBUG_PROFILE.DEBUG_TIMELINE) {
					Log.d("PhotoWallService", "Timeline    : Trying to reset timeline by retaining images.");
				}
				// Hiding asks for a reset that keeps the current page's photos, so the wallpaper
				// resumes with the same pictures. A later change detected when visible replaces
				// this request with a full reset.
				PhotoWallService.setTimelineNeedsReset(true);
			}
			super.onVisibilityChanged(_visible);
		}

		@Override
		public void onPause() {
			if (PhotoWall.DEBUG_PROFILE.DEBUG_ENGINE) {
				Log.v("PhotoWallService", "Engine: onPause");
			}
			super.onPause();
		}

		@Override
		public void onResume() {
			if (PhotoWall.DEBUG_PROFILE.DEBUG_ENGINE) {
				Log.v("PhotoWallService", "Engine: onResume");
			}
			// Preferences are reloaded before the base engine resumes, so the first frames after
			// resuming use them.
			PhotoWall.tryReloadPreferences();
			super.onResume();
		}

		@Override
		public void onDestroy() {
			if (PhotoWall.DEBUG_PROFILE.DEBUG_ENGINE) {
				Log.v("PhotoWallService", "Engine: onDestroy");
			}

			if (renderer != null) {
				// The renderer releases its layouts and cached textures before the base engine is
				// destroyed.
				renderer.release();
				renderer = null;
			}

			super.onDestroy();
		}

		/**
		 * Renderer of the photo wall
		 * 
		 */
		class PhotoWallRenderer extends GLES20Renderer {
			/** Default Z coordinate of photo rectangles */
			protected float							zDefault							= 0;

			/** Default Z coordinate of background rectangles */
			protected float							zBackground							= 0;

			/** Default Z multiplier for background rectangles */
			protected float							multiplierZBackground				= 0;

			private ProgramInfo						drawProgram							= null;

			// CACHED TEXTURES
			/** The main background screen texture of current animation */
			private CachedTexture					bgRectTexture						= null;

			/** The spinner screen texture of current animation */
			private CachedTexture					spinnerRectTexture					= null;

			/** The shadow screen texture of current animation */
			private CachedTexture					shadowRectTexture					= null;

			/** The list of textures available as Alpha Maps */
			final CachedTexture[]					alphaMapTextures					= new CachedTexture[PhotoUtils.ALPHA_ANIM_PHOTOS.length];

			// RECTANGLES
			/** The main background screen rectangle of current animation */
			private Rectangle						backgroundRect						= null;

			/** The rectangle for drawing Spinner animation */
			private Rectangle						spinnerRect							= null;

			/** The main rectangle for drawing the shadow overlay */
			private Rectangle						shadowRect							= null;

			/** Layouts to be drawn - a list corresponding to Timeline structure */
			final LayoutList						layouts								= new LayoutList();

			/** The View matrix */
			final float[]							viewMatrix							= new float[16];

			/** The Projection matrix */
			final float[]							projectionMatrix					= new float[16];

			boolean mBgEnable = true;

			@Override
			public void onSurfaceCreated(GL10 _gl, EGLConfig _config) {
				// The program and alpha map textures are created only when missing, so a recreated
				// surface reuses them instead of adding duplicates.
				if (this.drawProgram == null) {
					this.drawProgram = addProgram(PhotoUtils.getDefaultVertexShader(),
							PhotoUtils.getDefaultFragmentShader());
				}
				for (int i = 0; i < PhotoUtils.ALPHA_ANIM_PHOTOS.length; i++) {
					if (this.alphaMapTextures[i] == null) {
						CachedBitmap alphaCachedBitmap = PhotoUtils.getCachedBitmap("alpha" + i);
						this.alphaMapTextures[i] = getTextureCache().tryGetFromCache(alphaCachedBitmap);
						// Only the bitmap reference is dropped here. The texture reference stays
						// in alphaMapTextures until release().
						alphaCachedBitmap.releaseReference();
					}
				}
				
				/** Read config: enable/disable background layer */
				mBgEnable = PhotoWallService.this.getResources().getBoolean(R.bool.config_enable_bg_layer);
			}

			@Override
			public void onSurfaceChanged(GL10 _gl, int _width, int _height) {
				super.onSurfaceChanged(_gl, _width, _height);

				GLES20.glViewport(0, 0, _width, _height);

				// ScreenParams must obtain w/h parameters of screen
				final ScreenParams screenParams = getScreenParams();

				// Half the screen size in pixels. For 1080 x 1920 this gives 540 and 960, and
				// fDist is then 1920.
				final float fRightAtZero = 0.5f * screenParams.screenResolution.width;
				final float fTopAtZero = 0.5f * screenParams.screenResolution.height;

				// Camera distance is twice the widest/longest half-dimension of the screen
				final float fDist = 2.0f * Math.max(fRightAtZero, fTopAtZero);

				// Near plane is 1 unit in front of the camera
				final float fNear = 1.0f;

				// The far plane lies ten camera distances beyond the near plane. For 1080 x 1920
				// this is 1 + 19200 = 19201.
				final float fFar = fNear + 10.0f * fDist;

				// The camera sits fDist beyond the near plane distance. For 1080 x 1920 this is z
				// = 1921.
				final float zCamPos = fNear + fDist;

				// The near-plane extents are scaled by similar triangles so that the z = 0 plane
				// spans exactly +/-fRightAtZero by +/-fTopAtZero, one unit per pixel. For 1080 x
				// 1920, fRight = 540 / 1921 (about 0.281) and fTop = 960 / 1921 (about 0.4997).
				final float fRight = fNear * fRightAtZero / zCamPos;
				final float fTop = fNear * fTopAtZero / zCamPos;

				// Photos are drawn on the z=0 plane
				this.zDefault = 0.0f;

				// Ensure background is as deep on Z plane as possible without risking clipping
				this.zBackground = -(0.99f * fFar - zCamPos);

				// This is the ratio of far distance to camera distance, about 9.995 for 1080 x
				// 1920.
				this.multiplierZBackground = fFar / zCamPos;

				// Set the eye on the Z axis, look at the origin with Y as the up vector
				Matrix.setLookAtM(this.viewMatrix, 0, 0, 0, zCamPos, 0, 0, 0, 0.0f, fNear, 0.0f);

				Matrix.frustumM(this.projectionMatrix, 0, -fRight, fRight, -fTop, fTop, fNear, fFar);

				// The background and shadow rects exist only when the background layer is enabled.
				// The spinner rect is always rebuilt.
				if (mBgEnable) {
					refreshBackgroundRect(screenParams);
				}
				refreshSpinnerRect(screenParams);
				if (mBgEnable) {
					refreshShadowRect(screenParams);
				}

				// Layouts are refreshed after the matrices and screen params change, because their
				// rect sizes and texture windows depend on screen size and orientation.
				refreshPhotoLayouts(screenParams);
			}

			@Override
			public boolean shouldDraw() {
				return PhotoWallEngine.this.isVisible();
			}

			@Override
			public void clearSurface(GL10 _gl) {
				ScreenParams screenParams = getScreenParams();

				// glClear respects the scissor test. A box left enabled by a scissored layout
				// would otherwise limit the clear to that box, so the full-screen box is set and
				// the test disabled first.
				GLES20.glScissor(0, 0, screenParams.screenResolution.width, screenParams.screenResolution.height);
				GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
				GLES20.glEnable(GLES20.GL_DEPTH_TEST);
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
				GLES20.glClearDepthf(1.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

				GLES20.glEnable(GLES20.GL_BLEND);
				// Standard alpha blending is enabled for every following draw in the frame, and
				// the drawing helpers do not turn it off.
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			}

			private void refreshBackgroundRect(final ScreenParams _screenParams) {
				this.backgroundRect = null;

				if (this.bgRectTexture != null) {
					this.bgRectTexture.releaseReference();
					this.bgRectTexture = null;
				}

				// The background picture follows the orientation: "bg_port" in portrait, "bg_land"
				// otherwise.
				CachedBitmap bgCachedBitmap = PhotoUtils.getCachedBitmap(_screenParams.screenOrientation == ScreenOrientation.PORTRAIT ? "bg_port"
						: "bg_land");

				this.bgRectTexture = getTextureCache().tryGetFromCache(bgCachedBitmap);

				// The bitmap reference is dropped once the texture is obtained. The texture
				// reference is the one kept and released on the next refresh.
				bgCachedBitmap.releaseReference();

				TextureAnimation textureAnimation = new TextureAnimation(0.0f, 0.0f, new TextureInfo[] { this.bgRectTexture
						.getTextureInfo() }, Interpolator.CONSTANT_FULL);

				this.backgroundRect = new Rectangle(0, 0, new float[] { 0, 0, 0 }, 0.0f, textureAnimation);

				this.backgroundRect.setParamsPercentages(0.0f, 0.0f, 1.0f, 1.0f, this.zDefault, 1.0f, 0.0f,
						_screenParams);
			}

			private void refreshSpinnerRect(ScreenParams _screenParams) {
				this.spinnerRect = null;

				if (this.spinnerRectTexture != null) {
					this.spinnerRectTexture.releaseReference();
					this.spinnerRectTexture = null;
				}

				CachedBitmap spinnerCachedBitmap = PhotoUtils.getCachedBitmap("spinner");

				this.spinnerRectTexture = getTextureCache().tryGetFromCache(spinnerCachedBitmap);

				spinnerCachedBitmap.releaseReference();

				TextureAnimation textureAnimation = new TextureAnimation(0.0f, 0.0f, new TextureInfo[] { this.spinnerRectTexture
						.getTextureInfo() }, Interpolator.CONSTANT_FULL);

				this.spinnerRect = new Rectangle(0, 0, new float[] { 0, 0, 0 }, 0.0f, textureAnimation);

				// Spinner is 78 x 78 pixels, centered on the screen
				float widthPercent = 78.0f / _screenParams.screenResolution.width;
				float heightPercent = 78.0f / _screenParams.screenResolution.height;

				this.spinnerRect.setParamsPercentages(0.5f * (1.0f - widthPercent), 0.5f
						* (1.0f - heightPercent), widthPercent, heightPercent,
						this.zDefault, 1.0f, 0.0f, _screenParams);
			}

			private void refreshShadowRect(ScreenParams _screenParams) {
				this.shadowRect = null;

				if (this.shadowRectTexture != null) {
					this.shadowRectTexture.releaseReference();
					this.shadowRectTexture = null;
				}

				CachedBitmap shadowCachedBitmap = PhotoUtils
						.getCachedBitmap(_screenParams.screenOrientation == ScreenOrientation.PORTRAIT ? "shadow_port"
								: "shadow_land");

				this.shadowRectTexture = getTextureCache().tryGetFromCache(shadowCachedBitmap);

				shadowCachedBitmap.releaseReference();

				TextureAnimation textureAnimation = new TextureAnimation(0.0f, 0.0f, new TextureInfo[] { this.shadowRectTexture
						.getTextureInfo() }, Interpolator.CONSTANT_FULL);

				this.shadowRect = new Rectangle(0, 0, new float[] { 0, 0, 0 }, 0.0f, textureAnimation);

				this.shadowRect.setParamsPercentages(0.0f, 0.0f, 1.0f, 1.0f,
						this.zDefault, 1.0f, 0.0f, _screenParams);
			}

			@Override
			public void onDraw(GL10 _gl) {
				if (PhotoWall.DEBUG_PROFILE.DEBUG_DRAW) {
					Log.d("PhotoWallRenderer", "Renderer    : onDraw() started");
				}

				Timeline timeline = PhotoWallService.getTimeline("onDraw()");
				final PhotoWallPreferences prefs = PhotoWall.getPreferences();

				// If changes were made, clear the screen and background and drop everything else
				if (timelineChangeNeeded != TimelineChange.NONE) {
					clearSurface(_gl);
					drawBackground(_gl);

					spinnerAngle = PhotoUtils.getRandomInt(360);

					drawShadow(_gl);
					// The pending request is cleared only when the reset succeeds. Otherwise it
					// stays set and the frame ends early, after releasing the mutex, to retry on
					// the next frame.
					if (timeline.tryReset(timelineChangeNeeded == TimelineChange.RESET_RETAIN_IMAGES)) {
						timelineChangeNeeded = TimelineChange.NONE;
					}
					if (timelineChangeNeeded != TimelineChange.NONE) {
						PhotoWallService.releaseTimeline("onDraw()");
						return;
					}
				}
				// Pruning runs before the sync below, so layouts removed from the Timeline are not
				// given new renderer Layouts.
				timeline.prune();

				int n = timeline.size();
				int nAdded = 0;

				if (n > 0) {
					for (int i = 0; i < n; i++) {
						LayoutData layoutData = timeline.get(i);
						int layoutDataId = layoutData.getId();

						// Layouts are matched by LayoutData id, so each timeline item gets at most
						// one renderer Layout. Removal is not handled in this loop.
						if (!this.layouts.containsLayoutWithID(layoutDataId)) {
							this.layouts.add(new Layout(layoutData, this.drawProgram));
							nAdded++;
						}
					}
				}

				if (nAdded > 0 && PhotoWall.DEBUG_PROFILE.DEBUG_DRAW) {
					Log.d("PhotoWallRenderer", "Renderer    : Layouts synced with Timeline");
				}

				clearSurface(_gl);
				drawBackground(_gl);

				// While a spinner may be shown and external storage is not ready, the spinner
				// replaces all photo layouts for the frame.
				if (PhotoWall.canShowSpinner(prefs) && !PhotoWall.isExternalSDReady()) {
					drawSpinner(_gl);
				} else {
					drawLayouts(_gl, timeline, prefs);
				}
				drawShadow(_gl);

				// The mutex is released only after all drawing, so the Timeline cannot change
				// while layouts are drawn.
				PhotoWallService.releaseTimeline("onDraw()");

				if (PhotoWall.DEBUG_PROFILE.DEBUG_DRAW) {
					Log.d("PhotoWallRenderer", "Renderer    : onDraw() finished");
				}
			}

			/**
			 * Refreshes dimensions and texture animations of all layouts at once
			 * 
			 * @param _screenParams
			 *            Screen parameters, to tell orientation
			 */
			private void refreshPhotoLayouts(ScreenParams _screenParams) {
				if (this.layouts == null) {
					return;
				}
				int l = this.layouts.size();

				if (l > 0) {
					// Rectangles are resized and their texture windows recomputed for the new
					// screen. The reverse order has no effect here, since nothing is removed.
					for (int i = l - 1; i >= 0; i--) {
						Layout layout = this.layouts.get(i);

						if (layout != null) {
							layout.refreshRectsDimensions(_screenParams);
							layout.refreshRectsTextureAnimations(_screenParams);
						}
					}
				}
			}

			/**
			 * Releases all layouts
			 */
			private void releaseLayouts() {
				int l = this.layouts.size();

				if (l > 0) {
					// Removing by index from the end avoids shifting the elements still to be
					// visited.
					for (int i = l - 1; i >= 0; i--) {
						Layout layout = this.layouts.remove(i);

						if (layout != null) {
							layout.release();
						}
					}
				}
			}

			/**
			 * Releases all layouts and cached textures
			 */
			public void release() {
				releaseLayouts();

				for (int i = 0; i < this.alphaMapTextures.length; i++) {
					if (this.alphaMapTextures[i] != null) {
						this.alphaMapTextures[i].releaseReference();
						this.alphaMapTextures[i] = null;
					}
				}

				if (this.bgRectTexture != null) {
					this.bgRectTexture.releaseReference();
					this.bgRectTexture = null;
				}

				if (this.spinnerRectTexture != null) {
					this.spinnerRectTexture.releaseReference();
					this.spinnerRectTexture = null;
				}

				if (this.shadowRectTexture != null) {
					this.shadowRectTexture.releaseReference();
					this.shadowRectTexture = null;
				}
			}

			public boolean shouldUpdate() {
				return PhotoWallEngine.this.isVisible();
			}

			/**
			 * Forwards timeline on next iteration of rendering frames
			 * 
			 * @param _deltaTimeMilliseconds
			 *            amount of millisecond between consequent draw() iterations
			 */
			@Override
			public void tryForwardingTimeline(float _deltaTimeMilliseconds) {
				// The timeline only advances while the engine is visible, so a hidden wallpaper
				// resumes from the same instant.
				if (shouldUpdate()) {
					PhotoWallService.tryForwardingTimeline(_deltaTimeMilliseconds);
				}
				// Collects once enough layouts were pruned and the last page has just begun
				if (needsGC() && canRunGC()) {
					System.gc();
					resetHintGC();
					setCanRunGC(false);
				}
			}

			/**
			 * Draws window background, if enabled
			 * 
			 * @param _gl
			 */
			private void drawBackground(GL10 _gl) {
				if (mBgEnable) {
					GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
					GLES20.glDisable(GLES20.GL_DEPTH_TEST);

					if (this.backgroundRect != null) {
						// Alpha map 0 must be loaded, which onSurfaceCreated does, before the
						// background, spinner or shadow is drawn.
						this.backgroundRect.draw(1.0f, this.viewMatrix, this.projectionMatrix, this.drawProgram,
								this.alphaMapTextures[0]
										.getTextureInfo());
					}
				}
			}

			/**
			 * Draw spinner graphics when the application is loading new images/layouts
			 * 
			 * @param _gl
			 */
			private void drawSpinner(GL10 _gl) {
				GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
				GLES20.glDisable(GLES20.GL_DEPTH_TEST);

				if (this.spinnerRect != null) {
					this.spinnerRect.setAngle(spinnerAngle);
					this.spinnerRect.draw(1.0f, this.viewMatrix, this.projectionMatrix, this.drawProgram,
							this.alphaMapTextures[0]
									.getTextureInfo());
				}
				// Rotate 10 degrees further on each frame
				spinnerAngle = (spinnerAngle - 10.0f) % 360;
			}

			/**
			 * Draws layouts to be animated over current screen
			 * 
			 * @param _gl
			 * @param _timeline
			 * @param _prefs
			 * @return true if there are no layouts or a spinner layout is shown, false otherwise
			 */
			private boolean drawLayouts(final GL10 _gl, final Timeline _timeline, final PhotoWallPreferences _prefs) {
				boolean retVal = false;
				final float currentInstant = _timeline.getCurrentInstant();
				final int nLayouts = this.layouts.size();

				if (nLayouts == 0) {
					retVal = true;
				} else {
					/*
					 * Only those LayoutData that map current instant are drawn. All others are timeline queue, pending
					 * for update mechanism
					 */
					for (int i = 0; i < nLayouts; i++) {
						Layout layout = this.layouts.get(i);

						LayoutData layoutData = layout.layoutDataReference;

						// Both bounds are inclusive. At an instant equal to one layout's end and
						// the next one's start, both are drawn.
						if (layoutData != null && currentInstant >= layoutData.getStart()
								&& currentInstant <= layoutData.getEnd()) {
							// The result is OR-combined, so a single spinner layout makes the
							// whole call return true.
							retVal |= layout.draw(currentInstant, this.viewMatrix, this.projectionMatrix, _prefs);
						}
					}
				}
				return retVal;
			}

			/**
			 * Draws the shadow overlay, if enabled
			 * 
			 * @param _gl
			 */
			private void drawShadow(GL10 _gl) {
				if (mBgEnable) {
					GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
					GLES20.glDisable(GLES20.GL_DEPTH_TEST);

					if (this.shadowRect != null) {
						this.shadowRect.draw(1.0f, this.viewMatrix, this.projectionMatrix, this.drawProgram,
								this.alphaMapTextures[0]
										.getTextureInfo());
					}
				}
			}

			/**
			 * Container for layouts being drawn
			 * 
			 */
			private final class LayoutList {
				/** The container of layout cells being drawn currently */
				private final ArrayList<Layout>	list	= new ArrayList<Layout>();

				/**
				 * Gets layout from the container at index i
				 * 
				 * @param _i
				 * 
				 * @return Layout at index i
				 */
				Layout get(int _i) {
					return this.list.get(_i);
				}

				/**
				 * Get total layouts to be drawn
				 * 
				 * @return number of layouts
				 */
				int size() {
					return this.list.size();
				}

				/**
				 * Adds a Layout to the list
				 * 
				 * @param _layout
				 *            layout to be added
				 */
				void add(Layout _layout) {
					this.list.add(_layout);
				}

				/**
				 * Remove Layout at index from the list
				 * 
				 * @param _i
				 *            index of layout to be removed
				 * @return Layout removed from the list
				 */
				Layout remove(int _i) {
					return this.list.remove(_i);
				}

				/**
				 * Remove specified layout if it presents in the list
				 * 
				 * @param _layout
				 * @return true on successful removal, false otherwise
				 */
				boolean remove(Layout _layout) {
					return this.list.remove(_layout);
				}

				/**
				 * Check if this list contains layout with given ID
				 * 
				 * @param _id
				 *            ID to be searched for
				 * @return true if found, false otherwise
				 */
				boolean containsLayoutWithID(int _id) {
					int n = this.list.size();
					for (int i = 0; i < n; i++) {
						// This is a linear scan, so syncing n timeline items costs up to n * n
						// comparisons per frame.
						if (this.list.get(i).layoutDataReference.getId() == _id) {
							return true;
						}
					}
					return false;
				}
			}

			/**
			 * Layout structure drawn on SurfaceView
			 * 
			 */
			class Layout {
				/** The program info for main rendering shader */
				final ProgramInfo			programInfo;

				/** The generator of this Layout Data */
				final LayoutData			layoutDataReference;

				/** The alpha map texture of current Layout */
				final CachedTexture			alphaMap;

				/** The dependencies of textures current Layout */
				final CachedTexture[]		textures;

				/** The dependencies of texture animation of current Layout */
				final TextureAnimation[]	textureAnimations;

				/** The composite Rectangular instances drawn by this Layout */
				final Rectangle[]			rectangles;

				/**
				 * Layout constructor
				 * 
				 * @param _layoutData
				 *            reference to generator of this layout
				 * @param _programInfo
				 *            shader programs created elsewhere and provided here - if null, instance can not be created
				 */
				Layout(LayoutData _layoutData, ProgramInfo _programInfo) {
					if (_layoutData == null || _programInfo == null) {
						throw new NullPointerException("Arguments SHOULD NOT be null!");
					}
					final ScreenParams screenParams = getScreenParams();

					this.programInfo = _programInfo;

					this.layoutDataReference = _layoutData;

					final LayoutType layoutType = this.layoutDataReference.getLayoutType();
					final AlphaAnimType alphaTexture = layoutType.getAlphaTexture(screenParams);

					// The enum ordinal indexes alphaMapTextures, whose slot i was loaded from
					// "alpha" + i. The AlphaAnimType order must therefore match those names, and
					// its ordinals must stay below ALPHA_ANIM_PHOTOS.length.
					this.alphaMap = PhotoWallRenderer.this.alphaMapTextures[alphaTexture.ordinal()];

					final Photo[] photos = this.layoutDataReference.getPhotos();

					final int n = photos.length;

					this.textures = new CachedTexture[n];
					this.textureAnimations = new TextureAnimation[n];
					this.rectangles = new Rectangle[n];

					float animStart = _layoutData.getAnimStart();
					float animDuration = _layoutData.getAnimDuration();

					for (int i = 0; i < n; i++) {
						// If nothing is reported for texture, fall back to "unknown" picture
						if (photos[i] != null && photos[i].cachedBitmap != null) {
							this.textures[i] = getTextureCache().tryGetFromCache(photos[i].cachedBitmap);
						} else {
							this.textures[i] = getTextureCache().tryGetFromCache(null);
						}

						final AnimationType layoutAnimType = layoutType.getAnimationType(screenParams);

						switch (layoutAnimType) {
							case FADE:
								this.textureAnimations[i] = new TextureAnimation(	animStart,
																					animDuration,
																					new TextureInfo[] { this.textures[i]
																							.getTextureInfo() },
																					(i % 2) == 0 ? Interpolator.LINEAR_REVERSE
																							: Interpolator.LINEAR);
							break;
							case SPIN_H_IN:
							case SPIN_H_OUT:
							case SPIN_V_LEFT:
							case SPIN_V_RIGHT:
							case CUBE_LEFT:
							case CUBE_RIGHT:
								this.textureAnimations[i] = new TextureAnimation(	animStart,
																					animDuration,
																					new TextureInfo[] { this.textures[i]
																							.getTextureInfo() },
																					Interpolator.CIRCULAR_SIGMOID_DIP);
							break;
							default:
								this.textureAnimations[i] = new TextureAnimation(	animStart,
																					animDuration,
																					new TextureInfo[] { this.textures[i]
																							.getTextureInfo() },
																					Interpolator.CONSTANT_FULL);
							break;
						}

						this.rectangles[i] = new Rectangle(0, 0, new float[] { 0, 0, 0 }, 0.0f,
								this.textureAnimations[i]);

						switch (layoutAnimType) {
							case SPIN_H_IN:
								// The two 180 degree turns about Y and then Z compose to a 180
								// degree turn about X. Odd rectangles therefore start half a turn
								// from even ones on the same axis the main spin uses.
								if (i % 2 == 1) {
									this.rectangles[i].addMatrixAnimation(new SpinAnimation(0.0f,
																							0.0f,
																							Axis.Y,
																							0.0f,
																							180.0f,
																							Interpolator.LINEAR));
									this.rectangles[i].addMatrixAnimation(new SpinAnimation(0.0f,
																							0.0f,
																							Axis.Z,
																							0.0f,
																							180.0f,
																							Interpolator.LINEAR));
								}
								this.rectangles[i].addMatrixAnimation(new SpinAnimation(animStart,
																						animDuration,
																						Axis.X,
																						0.0f,
																						-180.0f,
																						Interpolator.CIRCULAR_SIGMOID));

							break;
							case SPIN_H_OUT:
								if (i % 2 == 1) {
									this.rectangles[i].addMatrixAnimation(new SpinAnimation(0.0f,
																							0.0f,
																							Axis.Y,
																							0.0f,
																							180.0f,
																							Interpolator.LINEAR));
									this.rectangles[i].addMatrixAnimation(new SpinAnimation(0.0f,
																							0.0f,
																							Axis.Z,
																							0.0f,
																							180.0f,
																							Interpolator.LINEAR));
								}
								this.rectangles[i].addMatrixAnimation(new SpinAnimation(animStart,
																						animDuration,
																						Axis.X,
																						0.0f,
																						180.0f,
																						Interpolator.CIRCULAR_SIGMOID));

							break;
							case SPIN_V_LEFT:
								if (i % 2 == 1) {
									// Odd rectangles are offset half a turn about Y, the same axis
									// as the spin below. The sign matches the spin direction of
									// this case.
									this.rectangles[i].addMatrixAnimation(new SpinAnimation(0.0f,
																							0.0f,
																							Axis.Y,
																							0.0f,
																							-180.0f,
																							Interpolator.LINEAR));
								}
								this.rectangles[i].addMatrixAnimation(new SpinAnimation(animStart,
																						animDuration,
																						Axis.Y,
																						0.0f,
																						-180.0f,
																						Interpolator.CIRCULAR_SIGMOID));

							break;
							case SPIN_V_RIGHT:
								if (i % 2 == 1) {
									this.rectangles[i].addMatrixAnimation(new SpinAnimation(0.0f,
																							0.0f,
																							Axis.Y,
																							0.0f,
																							180.0f,
																							Interpolator.LINEAR));
								}
								this.rectangles[i].addMatrixAnimation(new SpinAnimation(animStart,
																						animDuration,
																						Axis.Y,
																						0.0f,
																						180.0f,
																						Interpolator.CIRCULAR_SIGMOID));

							break;
							case CUBE_LEFT:
								if (i % 2 == 1) {
									// Odd rectangles run from 90 to 0 degrees while even ones run
									// from 0 to -90, so the two faces stay 90 degrees apart like
									// cube sides. CUBE_RIGHT mirrors the signs.
									this.rectangles[i].addMatrixAnimation(new CubeAnimation(this.rectangles[i],
																							animStart,
																							animDuration,
																							90.0f,
																							0.0f,
																							Interpolator.CIRCULAR_SIGMOID));

								} else {
									this.rectangles[i].addMatrixAnimation(new CubeAnimation(this.rectangles[i],
																							animStart,
																							animDuration,
																							0.0f,
																							-90.0f,
																							Interpolator.CIRCULAR_SIGMOID));

								}
							break;
							case CUBE_RIGHT:
								// Only CUBE_RIGHT sets visibility explicitly. The other cases keep
								// whatever Rectangle starts with.
								this.rectangles[i].setVisibility(true);
								if (i % 2 == 1) {
									this.rectangles[i].addMatrixAnimation(new CubeAnimation(this.rectangles[i],
																							animStart,
																							animDuration,
																							-90.0f,
																							0.0f,
																							Interpolator.CIRCULAR_SIGMOID));

								} else {
									this.rectangles[i].addMatrixAnimation(new CubeAnimation(this.rectangles[i],
																							animStart,
																							animDuration,
																							0.0f,
																							90.0f,
																							Interpolator.CIRCULAR_SIGMOID));

								}
							break;
							case SLIDE_RIGHT:
								if (i % 2 == 1) {
									// Odd rectangles are pre-offset by -1 on X, and every
									// rectangle then slides +1. The odd one arrives at 0 while the
									// even one leaves; the other slide cases change only the axis
									// and sign.
									this.rectangles[i].addMatrixAnimation(new SlideAnimation(this.rectangles[i],
																								0.0f,
																								0.0f,
																								0.0f,
																								0.0f,
																								-1.0f,
																								0.0f,
																								Interpolator.LINEAR));
								}

								this.rectangles[i].addMatrixAnimation(new SlideAnimation(	this.rectangles[i],
																							animStart,
																							animDuration,
																							0.0f,
																							0.0f,
																							1.0f,
																							0.0f,
																							Interpolator.CIRCULAR_SIGMOID));

							break;
							case SLIDE_LEFT:
								if (i % 2 == 1) {
									this.rectangles[i].addMatrixAnimation(new SlideAnimation(this.rectangles[i],
																								0.0f,
																								0.0f,
																								0.0f,
																								0.0f,
																								1.0f,
																								0.0f,
																								Interpolator.LINEAR));
								}
								this.rectangles[i].addMatrixAnimation(new SlideAnimation(	this.rectangles[i],
																							animStart,
																							animDuration,
																							0.0f,
																							0.0f,
																							-1.0f,
																							0.0f,
																							Interpolator.CIRCULAR_SIGMOID));

							break;
							case SLIDE_UP:
								if (i % 2 == 1) {
									this.rectangles[i].addMatrixAnimation(new SlideAnimation(this.rectangles[i],
																								0.0f,
																								0.0f,
																								0.0f,
																								0.0f,
																								0.0f,
																								-1.0f,
																								Interpolator.LINEAR));
								}
								this.rectangles[i].addMatrixAnimation(new SlideAnimation(	this.rectangles[i],
																							animStart,
																							animDuration,
																							0.0f,
																							0.0f,
																							0.0f,
																							1.0f,
																							Interpolator.CIRCULAR_SIGMOID));

							break;
							case SLIDE_DOWN:
								if (i % 2 == 1) {
									this.rectangles[i].addMatrixAnimation(new SlideAnimation(this.rectangles[i],
																								0.0f,
																								0.0f,
																								0.0f,
																								0.0f,
																								0.0f,
																								1.0f,
																								Interpolator.LINEAR));
								}
								this.rectangles[i].addMatrixAnimation(new SlideAnimation(	this.rectangles[i],
																							animStart,
																							animDuration,
																							0.0f,
																							0.0f,
																							0.0f,
																							-1.0f,
																							Interpolator.CIRCULAR_SIGMOID));

							break;
							case CUBE_RANDOM:
							case SLIDE_RANDOM:
							case SPIN_RANDOM:
								// RANDOM types must already be replaced by a concrete type from
								// getAnimationType. Reaching one here throws.
								throw new IncorrectUsageException(
										"RANDOM layoutAnimType must be substituted with!");
							default:
							break;
						}

					}

					refreshRectsDimensions(screenParams);
					refreshRectsTextureAnimations(screenParams);

					this.layoutDataReference.addLayoutReference(this);
				}

				final void refreshRectsDimensions(ScreenParams _screenParams) {
					LayoutType layoutType = this.layoutDataReference.getLayoutType();
					// Each rectangle must be resized before its texture window is computed,
					// because the window depends on the rectangle's width and height.
					Rect rectParams = layoutType.getScreenRectData(_screenParams).getRelativeRectData();
					TextureRectAnimType[] textureRectAnimTypes = layoutType.getTextureRectAnimTypes(_screenParams);

					Photo[] photos = this.layoutDataReference.getPhotos();
					int n = this.rectangles.length;

					for (int i = 0; i < n; i++) {

						this.rectangles[i].setParamsPercentages(rectParams.left, rectParams.top,
								rectParams.width, rectParams.height, zDefault, 1.0f, 0.0f, _screenParams);

						// textureRectAnimTypes, photos, textures and textureAnimations are indexed
						// like rectangles and must be at least as long.
						final CachedBitmap cachedBitmap = photos[i] == null ? null : photos[i].cachedBitmap;

						// Compute texture coordinates fitting the Bitmap, if any, into the rectangle
						float[][] texCoords = PhotoUtils.getBitmapTextureWindowData(	cachedBitmap == null ? null : cachedBitmap
																				.getBitmap(),
																			this.rectangles[i].getWidth(),
																			this.rectangles[i].getHeight(),
																			textureRectAnimTypes[i]);

						// A missing texture or texture info yields id -1 instead of throwing.
						int texId = this.textures[i] == null || this.textures[i].getTextureInfo() == null ? -1
								: this.textures[i].getTextureInfo().textureId;
						TextureInfo[] texInfos = new TextureInfo[2];
						// Both entries use the same texture id. texCoords must hold at least two
						// coordinate arrays.
						texInfos[0] = new TextureInfo(texId, texCoords[0]);
						texInfos[1] = new TextureInfo(texId, texCoords[1]);

						this.textureAnimations[i].setTextureInfos(texInfos);
					}
				}

				final void refreshRectsTextureAnimations(ScreenParams _screenParams) {
					LayoutType layoutType = this.layoutDataReference.getLayoutType();
					TextureRectAnimType[] textureRectAnimTypes = layoutType.getTextureRectAnimTypes(_screenParams);

					Photo[] photos = this.layoutDataReference.getPhotos();
					int n = this.rectangles.length;

					for (int i = 0; i < n; i++) {

						final CachedBitmap cachedBitmap = photos[i] == null ? null : photos[i].cachedBitmap;

						// Compute texture coordinates fitting the Bitmap, if any, into the rectangle
						float[][] texCoords = PhotoUtils.getBitmapTextureWindowData(	cachedBitmap == null ? null : cachedBitmap
																				.getBitmap(),
																			this.rectangles[i].getWidth(),
																			this.rectangles[i].getHeight(),
																			textureRectAnimTypes[i]);

						int texId = this.textures[i] == null || this.textures[i].getTextureInfo() == null ? -1
								: this.textures[i].getTextureInfo().textureId;
						// The same window computation as in refreshRectsDimensions, without
						// resizing, for when only the texture changes.
						TextureInfo[] texInfos = { new TextureInfo(texId, texCoords[0]),
								new TextureInfo(texId, texCoords[1]) };

						this.textureAnimations[i].setTextureInfos(texInfos);
					}
				}

				/**
				 * Draws major internal Rectangle components of this Layout
				 * 
				 * @param _time
				 *            current timeline instant
				 * @param _viewMatrix
				 * @param _projectionMatrix
				 * @return true if this Layout shows a spinner, false otherwise
				 */
				final boolean draw(	final float _time,
									final float[] _viewMatrix,
									final float[] _projectionMatrix,
									PhotoWallPreferences _prefs) {
					boolean retVal = false;

					if (this.rectangles == null) {
						return retVal;
					}

					final int n = this.rectangles.length;

					final ScreenParams screenParams = getScreenParams();
					final LayoutData layoutData = this.layoutDataReference;
					final LayoutType layoutType = layoutData.getLayoutType();
					final float start = layoutData.getStart();
					final float end = layoutData.getEnd();

					// Don't draw layout before it's time comes
					if (_time < start) {
						return retVal;
					}

					// Requires end > start. For example, start 2.0, end 3.0 and time 2.25 give
					// 0.25, and times past the end clamp to 1. With end == start, the quotient is
					// NaN or infinite before clamping.
					float timeFraction = PhotoUtils.clamp((_time - start) / (end - start), 0.0f, 1.0f);
					AnimationType animType = layoutType.getAnimationType(screenParams);

					boolean performActualDraw = true;

					// In case a spinner is to be shown, flag the loop, so that we don't reach actual drawing phase
					if (animType == AnimationType.SPINNER) {
						performActualDraw = false;
						retVal = true;
					}

					preDraw(animType);

					// Only animation types that ask for it are clipped to their screen rect.
					// preDraw has just disabled scissoring for all the others.
					if (animType.needsScissoring()) {
						ScreenRect screenRect = layoutData.getLayoutType().getScreenRectData(screenParams);

						// Get basic absolute Rect parameters
						Rect rectParams = screenRect.getAbsoluteRectData();
						float sW = screenRect.getScreenWidth();
						float sH = screenRect.getScreenHeight();

						// GL scissor box origin is at the bottom-left corner
						float l = rectParams.left;
						// GL scissor boxes start at the bottom-left corner, while the rect data
						// starts at the top. For sH 800 and a rect with bottom 300, t becomes 500.
						float t = sH - rectParams.bottom;
						float w = rectParams.width;
						float h = rectParams.height;

						// calculating scales to screen resolution
						float wFactor = screenParams.screenResolution.width / sW;
						float hFactor = screenParams.screenResolution.height / sH;

						// scaling params to target screen resolution
						int X = Math.round(l * wFactor);
						int Y = Math.round(t * hFactor);
						int W = Math.round(w * wFactor);
						int H = Math.round(h * hFactor);

						GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
						GLES20.glScissor(X, Y, W, H);
					}

					float animStart = layoutData.getAnimStart();
					float animEnd = layoutData.getAnimEnd();

					Photo[] photos = layoutData.getPhotos();

					// Get direct reference to photos
					Photo initialPhoto = photos[0];
					Photo finalPhoto = photos[1];

					boolean singleLayout = layoutType.isSingleLayout();

					// Single layouts load their final photo at once. Others wait until the
					// fraction reaches animStart.
					boolean loadFinalPhoto = timeFraction >= animStart || singleLayout;

					// If we're in time, and final photo hasn't yet been loaded, get new photo and store in texture
					if (loadFinalPhoto) {
						boolean finalTextureReady = this.textures[1] != null
								&& this.textures[1].getTextureInfo() != null;

						// If no texture yet, it means a final photo is not yet loaded to photos - get a new photo
						if (!finalTextureReady) {
							// This dereferences the initial photo's cached bitmap, so this branch
							// needs the initial photo still present with a bitmap.
							String initialPhotoUri = initialPhoto.cachedBitmap.uri;

							// If no photo yet, then get one and pass it into layout data instance
							if (finalPhoto == null) {
								Photo newFinalPhoto;

								if (initialPhotoUri.equals("spinner")) {
									newFinalPhoto = new Photo("spinner");
								} else if (initialPhotoUri.startsWith("default")) {
									Photo[] photosArray = PhotoLayouter.getDefaultPhotos(1);
									newFinalPhoto = photosArray[0];
								} else {
									Photo[] photosArray = PhotoLayouter.getPhotos(1, initialPhotoUri, _prefs);

									// When no new photo is returned, the initial URI is reused.
									// Non-single layouts also request a full reset without
									// retained images.
									if (photosArray.length == 0) {
										photosArray = new Photo[1];
										photosArray[0] = new Photo(initialPhotoUri);

										if (!singleLayout) {
											setTimelineNeedsReset(false);
										}
									}
									newFinalPhoto = photosArray[0];
								}
								// The local finalPhoto is not refreshed by this update, so no
								// final texture is loaded in this frame.
								layoutData.updateFinalPhoto(newFinalPhoto);
							}
							// Once the final photo is known, load its texture
							if (finalPhoto != null && finalPhoto.cachedBitmap != null) {
								this.textures[1] = getTextureCache().tryGetFromCache(finalPhoto.cachedBitmap);

								// Texture changed, so texture animation info must be updated
								refreshRectsTextureAnimations(screenParams);
							}
						}
					}

					// A single layout whose initial and final photos share a cached bitmap id
					// skips straight to the end state.
					boolean setToEnd = singleLayout
							&& (initialPhoto != null && initialPhoto.cachedBitmap != null && finalPhoto != null && finalPhoto.cachedBitmap != null && (initialPhoto.cachedBitmap
									.getId() == finalPhoto.cachedBitmap.getId()));

					// If current and future Photos are identical, jump to the end of the animation
					timeFraction = setToEnd ? 1.0f : timeFraction;

					if (performActualDraw) {

						/*
						 * With smart drawing, the initial rectangle is drawn only until the animation end and the final
						 * one only from the animation start; otherwise all rectangles are drawn
						 */
						if (animType.canUseSmartDrawing()) {
							// Smart drawing draws the initial rectangle only up to animEnd and the
							// final one only from animStart. In between, both are drawn.
							if (timeFraction <= animEnd) {
								this.rectangles[0].draw(timeFraction, _viewMatrix, _projectionMatrix, this.programInfo,
										this.alphaMap.getTextureInfo());
							}
							if (timeFraction >= animStart) {
								this.rectangles[1].draw(timeFraction, _viewMatrix, _projectionMatrix, this.programInfo,
										this.alphaMap.getTextureInfo());
							}
						} else {
							for (int i = 0; i < n; i++) {
								this.rectangles[i].draw(timeFraction, _viewMatrix, _projectionMatrix, this.programInfo,
										this.alphaMap.getTextureInfo());
							}
						}
					}

					// When we're passing the end of animation, but first texture is still allocated, free it and reset
					// layout data resource
					if (timeFraction > animEnd && this.textures[0] != null) {
						releaseTexture(0);

						layoutData.resetInitialPhoto();

					}
					return retVal;
				}

				/**
				 * Performs steps needed to prepare for actual draw iteration
				 * 
				 * @param _animationType
				 *            type of animation of the selected Layout
				 */
				private void preDraw(AnimationType _animationType) {
					// Scissor and depth state are reset for every layout, so state left by the
					// previous layout does not carry over. Only the 3D spin and cube types use
					// depth testing.
					GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
					GLES20.glDisable(GLES20.GL_DEPTH_TEST);

					switch (_animationType) {
						case SPIN_H_IN:
						case SPIN_H_OUT:
						case SPIN_V_LEFT:
						case SPIN_V_RIGHT:
						case CUBE_LEFT:
						case CUBE_RIGHT:
							GLES20.glEnable(GLES20.GL_DEPTH_TEST);
						break;
						case CUBE_RANDOM:
						case SLIDE_RANDOM:
						case SPIN_RANDOM:
							throw new IncorrectUsageException("RANDOM layoutAnimType must be substituted with!");
						default:
						break;
					}
				}

				/**
				 * Shortcut for fast removal of texture
				 * 
				 * @param i
				 *            index of texture to be removed
				 */
				private final void releaseTexture(int i) {
					if (this.textures[i] != null) {
						this.textures[i].releaseReference();
						this.textures[i] = null;
					}
				}

				/**
				 * Release textures linked to the Layout
				 * 
				 */
				final void releaseTextures() {
					if (this.textures != null) {
						int n = this.textures.length;

						for (int i = 0; i < n; i++) {
							releaseTexture(i);
						}
					}
				}

				/**
				 * Removes this Layout from the list of layouts, unlinks it from its LayoutData and releases its
				 * textures
				 * 
				 */
				final void release() {
					// The Layout leaves the renderer list and its LayoutData link before its
					// textures are released.
					PhotoWallRenderer.this.layouts.remove(this);
					this.layoutDataReference.removeLayoutReference(this);

					releaseTextures();
				}
			}
		}
	}
}
