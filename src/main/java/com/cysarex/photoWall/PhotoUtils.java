/*
 * Decodes photos from raw resources and files into sampled, upright bitmaps, shares them through a
 * reference-counted cache, stores the wall's settings in shared preferences and computes animated
 * texture windows for drawing them. initialize must run first: it stores the Context, Resources,
 * ContentResolver and SharedPreferences in static fields, and the methods that use them throw
 * IncorrectUsageException until then and again after release. A Photo asks getCachedBitmap for a
 * URI; BitmapCache.tryGetFromCache returns an existing CachedBitmap or builds one through
 * loadBitmap, which picks getResourceBitmap or getURIBitmap by the URI's prefix and rejects
 * unsupported bitmaps. Releasing a reference prunes unused removable entries and recycles their
 * pixels. Two fair single-permit Mutex objects guard the shared state: one guards the preferences
 * object, and the other guards the cache list, held from getCache until releaseCache.
 */
package com.cysarex.photoWall;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Semaphore;

/**
 * Static-only holder: the private constructor throws, so the class is used only through its static
 * members and nested types.
 */
public final class PhotoUtils {
    /**
     * Indexed by the number that follows "alpha" in a URI, so "alpha0" loads the single entry here
     * and any other index fails in loadBitmap.
     */
    protected static final int[] ALPHA_ANIM_PHOTOS = {
            R.raw.amap_none
    };

    /**
     * Indexed by the number that follows "default" in a URI: "default0" to "default7" are valid,
     * e.g. "default3" loads R.raw.g1p4.
     */
    static final int[] DEFAULT_PHOTO_PHOTOS = {
            R.raw.g1p1,
            R.raw.g1p2,
            R.raw.g1p3,
            R.raw.g1p4,
            R.raw.g1p5,
            R.raw.g1p6,
            R.raw.g2p1,
            R.raw.g2p2,};


    /**
     * One generator shared by every getRandomInt call.
     */
    private static final Random RANDOM = new Random();

    /**
     * Serializes every use of sharedPrefs: its assignment in initialize, loading, saving and its
     * clearing in release.
     */
    private static final Mutex PREFERENCES_FILE_MUTEX = new Mutex("PREFERENCES_FILE_MUTEX");

    /**
     * Gate checked by most methods; it is set last in initialize and cleared by release, after
     * which initialize may run again.
     */
    private static boolean isInitialized = false;

    private static Context appContext = null;

    /**
     * resources, contentResolver and sharedPrefs are filled by initialize and nulled by release;
     * callers reach them only after the isInitialized check.
     */
    private static Resources resources = null;

    private static ContentResolver contentResolver = null;

    private static SharedPreferences sharedPrefs = null;

    /**
     * Throwing here means even a reflective call cannot create an instance.
     */
    private PhotoUtils() {
        throw new IncorrectUsageException("This class SHOULD NOT be instantiated!");
    }

    /**
     * Must be called once with an application Context before any method that checks isInitialized.
     * A second call without release in between throws IncorrectUsageException, and a null context
     * throws NullPointerException. The flag is set only after every field is stored, so the method
     * returns true whenever it returns at all.
     */
    static final boolean initialize(Context _applicationContext) {
        if (isInitialized)
            throw new IncorrectUsageException("initialize() SHOULD NOT be called again!");
        if (_applicationContext == null)
            throw new NullPointerException("_applicationContext SHOULD NOT be null!");

        // Initialize static members
        appContext = _applicationContext;
        resources = appContext.getResources();
        contentResolver = appContext.getContentResolver();

        // Get the shared preferences
        PREFERENCES_FILE_MUTEX.acquireUninterruptibly("initialize()");
        // Fetched under the preferences mutex, the same one that load, save and release take, so
        // those calls see either the old value or the new one.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(_applicationContext);
        PREFERENCES_FILE_MUTEX.release("initialize()");

        // Done, signal initialization complete.
        isInitialized = true;
        logMemoryUsage();
        return isInitialized;
    }

    /**
     * Returns the resolver stored by initialize; throws IncorrectUsageException before that and
     * after release.
     */
    static ContentResolver getContentResolver() {
        if (!isInitialized) {
            throw new IncorrectUsageException("initialize() MUST BE called before this method " +
                    "may be used!");
        }

        return contentResolver;
    }

    /**
     * Returns a value from 0 to _lessThan - 1 from the shared Random; Random.nextInt throws
     * IllegalArgumentException for a bound of zero or less.
     */
    static final int getRandomInt(int _lessThan) {
        return RANDOM.nextInt(_lessThan);
    }

    /**
     * The _min > _max check means the two limits never conflict: clamp(1.3, 0, 1) gives 1.0 and
     * clamp(-2, 0, 1) gives 0. A NaN value fails both comparisons and is returned unchanged.
     */
    public static final float clamp(float _val, float _min, float _max) {
        if (_min > _max)
            throw new IncorrectUsageException("_min > _max");
        float retVal = _val;
        if (retVal < _min)
            retVal = _min;
        if (retVal > _max)
            retVal = _max;
        return retVal;
    }

    /**
     * Builds a string of _size copies of the character, e.g. repeatChar(3, '*') is "***". A size
     * of 0 gives an empty string, and a negative size throws NegativeArraySizeException when the
     * array is allocated. Mutex logging uses it to draw its counters.
     */
    static final String repeatChar(int _size, char _charToRepeat) {
        char[] chars = new char[_size];
        for (int i = 0; i < _size; ++i)
            chars[i] = _charToRepeat;
        StringBuilder sb = new StringBuilder(_size);
        sb.append(chars);
        return sb.toString();
    }

    /**
     * Coordinates covering the whole texture, used when no window animation applies.
     */
    static float[] TextureRect() {
        return TextureRect(0.0f, 0.0f, 1.0f, 1.0f);
    }

    /**
     * Converts a window given in scaled-bitmap pixels to 0..1 texture units by dividing x values
     * by the width and y values by the height: Rect(100, 50, 200, 100) on a 400 x 200 bitmap gives
     * left 0.25, top 0.25, right 0.75, bottom 0.75.
     */
    static float[] TextureRect(Rect _unnormalizedRect, float _bitmapWidth, float
            _bitmapHeight) {
        return TextureRect(_unnormalizedRect.left / _bitmapWidth, _unnormalizedRect.top /
                _bitmapHeight, _unnormalizedRect.right / _bitmapWidth, _unnormalizedRect
                .bottom / _bitmapHeight);
    }

    /**
     * Each edge is clamped to 0..1 on its own, so a window reaching past the image is cut at the
     * image edge (left -0.1 becomes 0). Edges are not reordered, so a top that lies below the
     * bottom is passed through as given.
     */
    static float[] TextureRect(float _normalizedLeft, float _normalizedTop, float
            _normalizedRight, float _normalizedBottom) {
        float left = clamp(_normalizedLeft, 0.0f, 1.0f);
        float top = clamp(_normalizedTop, 0.0f, 1.0f);
        float right = clamp(_normalizedRight, 0.0f, 1.0f);
        float bottom = clamp(_normalizedBottom, 0.0f, 1.0f);

        return new float[]{
                left,
                bottom,      // left bottom
                right,
                bottom,      // right bottom
                left,
                top,         // left top
                right,
                top          // right top
        };  // Give left, bottom, right, bottom, left, top, right, top
    }

    /**
     * Reports Java heap figures from Runtime in bytes, with used taken as total minus free; memory
     * held outside the Java heap is not counted.
     */
    static final void logMemoryUsage() {
        Runtime r = Runtime.getRuntime();
        long totalMemory = r.totalMemory();
        long freeMemory = r.freeMemory();
        long usedMemory = totalMemory - freeMemory;

        Log.d("PhotoUtils", "Memory: Total = " + totalMemory + " bytes Used = " + usedMemory +
                " bytes");
    }

    /**
     * Turns the raw ratio from computeInitialSampleSize into the value stored in inSampleSize,
     * using a 512-pixel minimum side and a 262144-pixel (512 x 512) budget. Ratios up to 8 are
     * rounded up to a power of two (3 becomes 4, 5 becomes 8); larger ones are rounded up to a
     * multiple of 8 (9 becomes 16, 17 becomes 24).
     */
    static final int computeSampleSize(BitmapFactory.Options _options) {
        int initialSize = computeInitialSampleSize(_options, 512, 262144);

        // Round to next acceptable value if we want to
        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            // Doubles from 1 until it reaches the ratio, so 1 stays 1 and 8 stays 8.
            while (roundedSize < initialSize)
                roundedSize <<= 1;
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    /**
     * Reads outWidth and outHeight, so the bounds must already have been decoded. The pixel budget
     * gives a lower bound of ceil(sqrt(w*h / maxPixels)); the side limit gives min(w / minSide, h
     * / minSide) in integer division, which replaces the bound only when it is not smaller. Either
     * argument may be -1 to switch that limit off, and with both set to -1 the result is 1.
     * Example 4000 x 3000: 12000000 / 262144 is about 45.8, its root about 6.77, bound 7; the side
     * ratio min(7, 5) is 5, so 7 is returned.
     */
    static final int computeInitialSampleSize(BitmapFactory.Options _options, int _minSideLength, int _maxNumOfPixels) {
        int lowerBound = 1;
        if (_maxNumOfPixels != -1 || _minSideLength != -1) {
            int w = _options.outWidth;
            int h = _options.outHeight;
            double val = ((double) (w * h)) / _maxNumOfPixels;
            if (_maxNumOfPixels != -1)
                lowerBound = (int) Math.ceil(Math.sqrt(val));
            int i;
            if (_minSideLength == -1)
                i = 512;
            else
                i = Math.min(w / _minSideLength, h / _minSideLength);
            // Example 2048 x 2048: the budget bound is sqrt(16) = 4 and the side ratio is also 4,
            // so 4 is kept and computeSampleSize leaves it at 4.
            if (i >= lowerBound && _minSideLength != -1)
                lowerBound = i;
        }
        return lowerBound;
    }

    /**
     * Returns the cache's CachedBitmap for the URI with its reference count raised by one, or null
     * for a null or empty URI or an image that cannot be loaded. Each non-null result must later
     * be balanced by one releaseReference. The cache mutex is held for the whole lookup, including
     * the decode of a new image, so other cache users wait meanwhile.
     */
    static final CachedBitmap getCachedBitmap(String _photoURI) {
        CachedBitmap retVal = null;

        if (_photoURI != null && _photoURI.length() != 0) {
            if (PhotoWall.DEBUG_PROFILE.DEBUG_BITMAP_CACHE)
                Log.d("PhotoUtils", "BitmapCache : getCachedBitmap() called with URI = " + _photoURI);

            // getCache acquires the cache mutex and releaseCache gives it back; tryGetFromCache
            // reports load failures as null rather than throwing, so the release is reached in
            // those cases.
            BitmapCache bitmapCache = BitmapCache.getCache();
            retVal = bitmapCache.tryGetFromCache(_photoURI);
            BitmapCache.releaseCache();
        }

        return retVal;
    }

    /**
     * Decodes a raw resource in two passes: bounds only, then a full decode with the sample size
     * computed from those bounds, asking for ARGB_8888. The stream is opened twice because the
     * first pass reads it through. A missing resource ends in IncorrectUsageException, a decode
     * with no size ends in RuntimeException, and a failed close after the first pass returns null.
     */
    static final Bitmap getResourceBitmap(int _resourceIndex) {
        if (!isInitialized)
            throw new IncorrectUsageException("initialize() MUST BE called before this method " +
                    "may be used!");

        // Access raw resource
        InputStream is = null;
        // Resources.NotFoundException is printed and swallowed, leaving is null, and the finally
        // block then turns that into IncorrectUsageException, so callers never see
        // NotFoundException.
        try {
            is = resources.openRawResource(_resourceIndex);
            if (is == null)
                throw new IncorrectUsageException("Raw resource not found!");
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } finally {
            if (is == null)
                throw new IncorrectUsageException("Raw resource not found!");
        }

        // First Pass : Decode Dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth, outHeight and outMimeType are filled and no
        // pixels are allocated; the returned null is ignored.
        BitmapFactory.decodeStream(is, null, options);

        // First pass close file
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A null result here reaches loadBitmap, where isBitmapValid rejects it and
            // InvalidImageException follows.
            return null;
        }

        // Validate Decoded Bitmap
        if (options.mCancel || options.outWidth == -1 || options.outHeight == -1)
            throw new RuntimeException("Invalid resource bitmap!");

        // Compute size
        options.inSampleSize = computeSampleSize(options);

        // Setup options
        options.inJustDecodeBounds = false;
        options.inDither = false;
        // ARGB_8888 is only a preference to the decoder; isBitmapValid later accepts any of four
        // configs, so a different choice still passes.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Access resource again
        is = null;
        // Reopened from the start because the first stream was read and closed.
        try {
            is = resources.openRawResource(_resourceIndex);
            if (is == null)
                throw new IncorrectUsageException("Raw resource not found!");
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } finally {
            if (is == null)
                throw new IncorrectUsageException("Raw resource not found!");
        }

        // Second Pass : Decode the bitmap
        Bitmap retVal = BitmapFactory.decodeStream(is, null, options);

        // Second pass close file
        try {
            // A failure to close the second stream is only printed; the decoded bitmap is still
            // returned.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // May be null if the second decode fails; the validity check in loadBitmap handles that
        // case.
        return retVal;
    }

    /**
     * Decodes an image file path into a two-element array: [0] holds the Bitmap or null and [1] a
     * Long with the file's modification time. Missing, unreadable or non-regular files and files
     * whose bounds cannot be decoded give {null, 0}. It uses the same two-pass sampling as
     * getResourceBitmap, then converts GIFs to ARGB_8888 and turns JPEGs upright from their EXIF
     * orientation.
     */
    static final Object[] getURIBitmap(String _uriString) {
        if (!isInitialized)
            throw new IncorrectUsageException("initialize() MUST BE called before this method " +
                    "may be used!");

        // The 0 time is never kept: a null bitmap makes loadBitmap throw before any time is
        // stored.
        Object[] nullRetVal = {null, new Long(0)};

        if (_uriString == null)
            return nullRetVal;

        // Check file and existence
        File f = new File(_uriString);
        // Same three tests as doesFileExist and checkForChanges, so a path passing here is judged
        // the same way later.
        boolean fileExists = f.exists() && f.canRead() && f.isFile();
        if (!fileExists)
            return nullRetVal;

        // Get the file modification time, we'll check this later...
        long lastModified = f.lastModified();

        // First Pass : Decode Dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: the decoder fills the size and MIME type fields and does not allocate
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(_uriString, options);

        // Validate Decoded Bitmap
        if (options.mCancel || options.outWidth == -1 || options.outHeight == -1)
            return nullRetVal;

        // Compute size
        options.inSampleSize = computeSampleSize(options);

        // Setup options
        options.inJustDecodeBounds = false;
        // Full decode with the sample size just computed; for a 4000 x 3000 JPEG that size is 8,
        // which gives about 500 x 375 pixels.
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Decode the bitmap from path
        Bitmap bitmap = BitmapFactory.decodeFile(_uriString, options);

        // Open the JPEG EXIF Data
        ExifInterface exif = null;
        try {
            // Opened for every format; an IOException leaves exif null, which useJPEGEXIFData
            // treats as no rotation. The reader is consulted only for JPEG.
            exif = new ExifInterface(_uriString);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Use the JPEG EXIF Data if in JPEG format.
        String mimeType = options.outMimeType.toLowerCase();
        // outMimeType comes from the bounds pass and is matched after lowercasing; PNG, BMP and
        // other types are returned as decoded.
        if (mimeType.contains("image/gif"))
            bitmap = makeARGB_8888Bitmap(bitmap);
        else if (mimeType.contains("image/jpg") || mimeType.contains("image/jpeg"))
            bitmap = useJPEGEXIFData(bitmap, exif);

        // The modification time is boxed next to the bitmap so loadBitmap can store it in the
        // CachedBitmap.
        Object[] retVal = {bitmap, new Long(lastModified)};
        return retVal;
    }

    /**
     * Returns the bitmap in ARGB_8888. Null input and input already in ARGB_8888 are returned as
     * they are; otherwise an immutable copy replaces the source and the source is recycled. If the
     * copy fails, the source is kept, so the caller still has a bitmap.
     */
    private static Bitmap makeARGB_8888Bitmap(Bitmap _source) {
        Bitmap retVal = _source;
        if (_source != null && _source.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap convertedBitmap = _source.copy(Bitmap.Config.ARGB_8888, false);
            if (convertedBitmap != null) {
                _source.recycle();
                retVal = convertedBitmap;
            }
        }
        return retVal;
    }

    /**
     * A missing EXIF reader is treated as ORIENTATION_NORMAL, which means no rotation.
     */
    private static Bitmap useJPEGEXIFData(Bitmap _source, ExifInterface _exif) {
        int orientation;

        // With a reader present, a missing tag reads as ORIENTATION_UNDEFINED, which like
        // ORIENTATION_NORMAL leaves the rotation at 0.
        if (_exif == null)
            orientation = ExifInterface.ORIENTATION_NORMAL;
        else
            orientation = _exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        // Determine if need to rotate
        int rotation = 0;
        // The mirrored orientations and unknown values are left as they are.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
            rotation = 90;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
            rotation = 180;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
            rotation = 270;

        // Rotate the bitmap
        Bitmap retVal;
        // Example: a 400 x 300 bitmap tagged ORIENTATION_ROTATE_90 comes back 300 x 400, turned 90
        // degrees clockwise by rotateBitmap, which recycles the source.
        if (rotation != 0)
            retVal = rotateBitmap(_source, rotation);
        else
            retVal = _source;

        return retVal;
    }

    /**
     * Builds a new bitmap through a rotation matrix with filtering on, then recycles the source,
     * so the caller must use only the returned bitmap. A rotation of 0 returns the source
     * untouched.
     */
    private static Bitmap rotateBitmap(Bitmap _source, int _rotation) {
        Bitmap retVal = _source;

        if (_rotation != 0) {
            int w = _source.getWidth();
            int h = _source.getHeight();
            Matrix m = new Matrix();
            m.postRotate(_rotation);
            retVal = Bitmap.createBitmap(_source, 0, 0, w, h, m, true);
            _source.recycle();
        }

        return retVal;
    }

    /**
     * Accepts non-null bitmaps whose config is RGB_565, ARGB_8888, ALPHA_8 or ARGB_4444. A null
     * bitmap or a null config returns false without logging; any other config returns false and
     * always logs an error. _debug controls only the success messages.
     */
    static boolean isBitmapValid(Bitmap _bitmap, boolean _debug) {
        boolean retVal = false;

        if (_bitmap != null) {
            Bitmap.Config c = _bitmap.getConfig();
            if (c != null) {
                switch (c) {
                    case RGB_565:
                        retVal = true;
                        if (_debug)
                            Log.d("PhotoUtils", "BitmapCache : isBitmapValid() returns RGB_565 " +
                                    "image.");
                        break;
                    case ARGB_8888:
                        retVal = true;
                        if (_debug)
                            Log.d("PhotoUtils", "BitmapCache : isBitmapValid() returns ARGB_8888 " +
                                    "image!");
                        break;
                    case ALPHA_8:
                        retVal = true;
                        if (_debug)
                            Log.d("PhotoUtils", "BitmapCache : isBitmapValid() returns ALPHA_8 " +
                                    "image!");
                        break;
                    case ARGB_4444:
                        retVal = true;
                        if (_debug)
                            Log.d("PhotoUtils", "BitmapCache : isBitmapValid() returns ARGB_4444 " +
                                    "image!");
                        break;
                    default:
                        retVal = false;
                        Log.e("PhotoUtils", "BitmapCache : isBitmapValid() returns Unrecognized " +
                                "image!");
                        break;
                }
            }
        }

        return retVal;
    }

    /**
     * Reads the five stored settings under the preferences mutex and builds a PhotoWallPreferences
     * from them. Text values are compared case-insensitively against the enums' value strings.
     * Anything unrecognised or absent falls back to DEFAULT, NORMAL_ANIMATION_SPEED and
     * MOSAIC_VIEW, and a missing folderID gives -1.
     */
    static final PhotoWallPreferences loadPreferencesFromFile() {
        if (!isInitialized)
            throw new IncorrectUsageException("initialize() MUST BE called before this method may be used!");

        PREFERENCES_FILE_MUTEX.acquireUninterruptibly("loadPreferencesFromFile()");

        // Checked again under the mutex because release clears sharedPrefs while holding it; the
        // mutex is given back before throwing so it is not left held.
        if (sharedPrefs == null) {
            PREFERENCES_FILE_MUTEX.release("loadPreferencesFromFile()");
            throw new IncorrectUsageException("Cannot load preferences before PhotoUtils.initialize()");
        }

        // Load string defaults and found values from the file.
        String usePhotosFromSavedString = sharedPrefs.getString(PhotoWallPreferences.UsePhotosFromPreference.getPreferenceString(), PhotoWallPreferences.UsePhotosFromPreference.DEFAULT.getValueString());
        // No default is given here: absent or empty gallery text gives an empty list below.
        String galleryPhotosSavedString = sharedPrefs.getString(PhotoWallPreferences.GalleryPhotosPreference.getPreferenceString(), null);
        String animationSpeedSavedString = sharedPrefs.getString(PhotoWallPreferences.AnimationSpeedPreference.getPreferenceString(), PhotoWallPreferences.AnimationSpeedPreference.NORMAL_ANIMATION_SPEED.getValueString());
        String viewTypePreferenceString = sharedPrefs.getString(PhotoWallPreferences.ViewTypePreference.getPreferenceString(), PhotoWallPreferences.ViewTypePreference.MOSAIC_VIEW.getValueString());
        // The key is the literal "folderID", which savePreferencesToFile also writes.
        long folderIDPreferenceValue = sharedPrefs.getLong("folderID", -1L);

        // Use photos from :
        PhotoWallPreferences.UsePhotosFromPreference usePhotosFromPreference = PhotoWallPreferences.UsePhotosFromPreference.DEFAULT;
        // Only "Gallery", in any case, selects GALLERY.
        if (usePhotosFromSavedString.equalsIgnoreCase(PhotoWallPreferences.UsePhotosFromPreference.GALLERY.getValueString()))
            usePhotosFromPreference = PhotoWallPreferences.UsePhotosFromPreference.GALLERY;

        // Gallery Photos :
        String[] galleryPhotoStringArray = null;
        // Entries are split on runs of CR and LF, so blank lines between entries vanish: the text
        // a, CR LF, b, LF, LF, c, LF gives [a, b, c]. A leading line break still yields an empty
        // first entry, because split drops only trailing empty strings.
        if (galleryPhotosSavedString != null && galleryPhotosSavedString.length() != 0)
            galleryPhotoStringArray = galleryPhotosSavedString.split("[\\r\\n]+");

        // Copied into an ArrayList because GalleryPhotosPreference keeps the very list it is
        // given.
        ArrayList<String> galleryPhotoStringList = new ArrayList<String>();
        if (galleryPhotoStringArray != null) {
            int n = galleryPhotoStringArray.length;
            galleryPhotoStringList.ensureCapacity(n);
            for (int i = 0; i < n; ++i)
                galleryPhotoStringList.add(galleryPhotoStringArray[i]);
        }

        // The constructor counts the entries on external storage once, at this point.
        PhotoWallPreferences.GalleryPhotosPreference galleryPhotosPreference = new PhotoWallPreferences.GalleryPhotosPreference(galleryPhotoStringList);

        // Animation speed :
        PhotoWallPreferences.AnimationSpeedPreference animationSpeedPreference = PhotoWallPreferences.AnimationSpeedPreference.NORMAL_ANIMATION_SPEED;
        // "Fast" and "Slow" are matched here; any other text keeps NORMAL_ANIMATION_SPEED.
        if (animationSpeedSavedString.equalsIgnoreCase(PhotoWallPreferences.AnimationSpeedPreference.FAST_ANIMATION_SPEED.getValueString()))
            animationSpeedPreference = PhotoWallPreferences.AnimationSpeedPreference.FAST_ANIMATION_SPEED;
        else if (animationSpeedSavedString.equalsIgnoreCase(PhotoWallPreferences.AnimationSpeedPreference.SLOW_ANIMATION_SPEED.getValueString()))
            animationSpeedPreference = PhotoWallPreferences.AnimationSpeedPreference.SLOW_ANIMATION_SPEED;

        // View type :
        PhotoWallPreferences.ViewTypePreference viewTypePreference = PhotoWallPreferences.ViewTypePreference.MOSAIC_VIEW;
        // "Single view" or "3 row view" select those types; anything else stays MOSAIC_VIEW.
        if (viewTypePreferenceString.equalsIgnoreCase(PhotoWallPreferences.ViewTypePreference.SINGLE_VIEW.getValueString()))
            viewTypePreference = PhotoWallPreferences.ViewTypePreference.SINGLE_VIEW;
        else if (viewTypePreferenceString.equalsIgnoreCase(PhotoWallPreferences.ViewTypePreference.THREE_VIEW.getValueString()))
            viewTypePreference = PhotoWallPreferences.ViewTypePreference.THREE_VIEW;

        // Folder ID :
        long folderID = folderIDPreferenceValue;

        PhotoWallPreferences retVal = new PhotoWallPreferences(usePhotosFromPreference, galleryPhotosPreference, animationSpeedPreference, viewTypePreference, folderID);
        PREFERENCES_FILE_MUTEX.release("loadPreferencesFromFile()");
        return retVal;
    }

    /**
     * Writes the five settings under the preferences mutex, using the same keys and value strings
     * the loader reads. The gallery list is written as newline-terminated lines, which the
     * loader's split turns back into the same entries. Returns the result of commit.
     */
    static final boolean savePreferencesToFile(PhotoWallPreferences _preferences) {
        if (!isInitialized)
            throw new IncorrectUsageException("initialize() MUST BE called before this method may be used!");

        PREFERENCES_FILE_MUTEX.acquireUninterruptibly("savePreferencesToFile()");

        if (sharedPrefs == null) {
            PREFERENCES_FILE_MUTEX.release("savePreferencesToFile()");
            throw new IncorrectUsageException("Cannot save preferences before PhotoUtils.initialize()");
        }

        // Save to the file.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(PhotoWallPreferences.UsePhotosFromPreference.getPreferenceString(), _preferences.usePhotosFrom.getValueString());
        editor.putString(PhotoWallPreferences.GalleryPhotosPreference.getPreferenceString(), _preferences.galleryPhotos.getValueString());
        editor.putString(PhotoWallPreferences.AnimationSpeedPreference.getPreferenceString(), _preferences.animationSpeed.getValueString());
        editor.putString(PhotoWallPreferences.ViewTypePreference.getPreferenceString(), _preferences.viewType.getValueString());
        editor.putLong("folderID", _preferences.folderID);
        // commit writes synchronously and returns false if the write fails; that result is passed
        // on to the caller.
        boolean retVal = editor.commit();

        PREFERENCES_FILE_MUTEX.release("savePreferencesToFile()");
        return retVal;
    }

    /**
     * Reverses initialize: it empties the bitmap cache, recycling every cached bitmap whatever its
     * reference count, clears the flag, and drops the preferences, Resources and ContentResolver.
     * Afterwards every method that checks isInitialized throws until initialize is called again.
     */
    static void release() {
        if (!isInitialized)
            throw new IncorrectUsageException("initialize() MUST BE called before this method may be used!");

        // First release all bitmaps from being cached
        BitmapCache.emptyCache();

        // return to an unintialized state.
        isInitialized = false;

        // Throw the shared preferences object away !
        PREFERENCES_FILE_MUTEX.acquireUninterruptibly("PhotoUtils.release()");
        // Cleared under the mutex, so a load or save that has already passed its isInitialized
        // check sees null and throws instead of using a dropped object.
        sharedPrefs = null;
        PREFERENCES_FILE_MUTEX.release("PhotoUtils.release()");

        // Release the others...
        contentResolver = null;
        resources = null;
    }

    /**
     * Returns the vertex shader source kept as a string resource; it requires initialize.
     */
    static String getDefaultVertexShader() {
        if (!isInitialized)
            throw new IncorrectUsageException("initialize() MUST BE called before this method may be used!");

        return resources.getString(R.string.defaultVertexShader);
    }

    /**
     * Returns the fragment shader source kept as a string resource; it requires initialize.
     */
    static String getDefaultFragmentShader() {
        if (!isInitialized)
            throw new IncorrectUsageException("initialize() MUST BE called before this method may be used!");

        return resources.getString(R.string.defaultFragmentShader);
    }

    /**
     * Returns two 8-float texture coordinate sets in TextureRect order: [0] is the window at the
     * start of an animation and [1] the window at its end, for a bitmap shown in a rect of the
     * given pixel size. Each case scales the bitmap in display pixels, places a rect-sized window
     * on the scaled image and normalizes it. NONE or a null bitmap gives the full texture twice;
     * any type not handled below throws IllegalArgumentException.
     */
    static float[][] getBitmapTextureWindowData(Bitmap _bitmap, float _displayRectWidth, float _displayRectHeight, PhotoLayouter.TextureRectAnimType _textureRectAnimType) {
        float[][] retVal = new float[2][];

        if (_textureRectAnimType == PhotoLayouter.TextureRectAnimType.NONE || _bitmap == null) {
            retVal[0] = PhotoUtils.TextureRect();
            retVal[1] = PhotoUtils.TextureRect();
            return retVal;
        }

        // Determine the bitmap rectangle orientation (portrait or landscape)
        float bitmapWidth = _bitmap.getWidth();
        float bitmapHeight = _bitmap.getHeight();

        // Calculate final bitmap width, height, and initial & final windows
        // - Still, image scaled to cover the rect, static centered window.
        // - Fading, zooming out from 1.35x to 1x, centered in rect.
        // - Sliding, window moving horizontally or vertically across the image.
        // - Fit to frame, zooming out from 1.35x to 1x, centered in rect.

        // Determine the rect orientation
        float rectWidth = _displayRectWidth;
        float rectHeight = _displayRectHeight;
        // Equal sides count as landscape for both the rect and the image, so a square falls into
        // the landscape branches.
        boolean rectIsLandscape = (rectWidth >= rectHeight);
        boolean imageIsLandscape = (bitmapWidth >= bitmapHeight);
        boolean rectIsPortrait = !rectIsLandscape;
        boolean imageIsPortrait = !imageIsLandscape;
        // Still uses the smallest scale that covers the rect and centres the window. Example: a
        // 400 x 300 bitmap in a 200 x 200 rect scales by max(0.5, 0.667) to 266.7 x 200; the
        // window starts at x 33.3, giving left 0.125, right 0.875, top 0 and bottom 1 in both
        // sets.
        if (_textureRectAnimType == PhotoLayouter.TextureRectAnimType.STILL) {
            // Still : scale img to cover the rect, window is static
            float imageWidthScale = Math.max(rectWidth / bitmapWidth, rectHeight / bitmapHeight);
            float finalBitmapWidth = imageWidthScale * bitmapWidth;
            float finalBitmapHeight = imageWidthScale * bitmapHeight;
            // This Rect takes a width and a height rather than right and bottom, so rectWidth and
            // rectHeight give the window size.
            Rect initWindow = new Rect(0.5f * (finalBitmapWidth - rectWidth), 0.5f * (finalBitmapHeight - rectHeight), rectWidth, rectHeight);
            Rect finalWindow = new Rect(initWindow);
            retVal[0] = TextureRect(initWindow, finalBitmapWidth, finalBitmapHeight);
            retVal[1] = TextureRect(finalWindow, finalBitmapWidth, finalBitmapHeight);
        } else if (_textureRectAnimType == PhotoLayouter.TextureRectAnimType.FADE_IN || _textureRectAnimType == PhotoLayouter.TextureRectAnimType.FADE_OUT) {
            // In each of the four orientation cases the scaled image is at least as large as the
            // rect on both axes, so the centred windows stay inside it and clamping in TextureRect
            // does not cut them.
            float finalBitmapWidth;
            float finalBitmapHeight;

            // Fade In / Fade Out
            if (rectIsLandscape && imageIsLandscape) {
                //  img + rect orientations are (Landscape, Landscape)
                float imageWidthScale = rectWidth / bitmapHeight;
                // Scaling by rectWidth / bitmapHeight makes the scaled height equal rectWidth; for
                // a 200 x 100 rect and a 400 x 300 bitmap the scale is 0.667, giving 266.7 x 200.
                finalBitmapWidth = imageWidthScale * bitmapWidth;
                finalBitmapHeight = imageWidthScale * bitmapHeight;
            } else if (rectIsLandscape && imageIsPortrait) {
                //  img + rect orientations are (Landscape, Portrait)
                float imageWidthScale = rectWidth / bitmapWidth;
                // The scaled width equals rectWidth, and because the image is portrait the height
                // exceeds it, so the rect is covered with no horizontal margin.
                finalBitmapWidth = imageWidthScale * bitmapWidth;
                finalBitmapHeight = imageWidthScale * bitmapHeight;
            } else if (rectIsPortrait && imageIsLandscape) {
                //  img + rect orientations are (Portrait, Landscape)
                float imageHeightScale = rectHeight / bitmapHeight;
                // The scaled height equals rectHeight, and because the image is landscape the
                // width is at least that, which exceeds the width of the portrait rect.
                finalBitmapWidth = imageHeightScale * bitmapWidth;
                finalBitmapHeight = imageHeightScale * bitmapHeight;
            } else if (rectIsPortrait && imageIsPortrait) {
                //  img + rect orientations are (Portrait, Portrait)
                float imageHeightScale = rectHeight / bitmapWidth;
                // Scaling by rectHeight / bitmapWidth makes the scaled width equal rectHeight,
                // which is wider than the portrait rect, and the height larger still.
                finalBitmapWidth = imageHeightScale * bitmapWidth;
                finalBitmapHeight = imageHeightScale * bitmapHeight;
            } else
                throw new IncorrectUsageException("No such rect found!");
            // The start image is 1.35 times the end size, so the start window shows a smaller part
            // of the picture. Continuing 200 x 100 on 400 x 300: the start image is 360 x 270 with
            // the window at (80, 85), giving left 0.222, right 0.778, top 0.315 and bottom 0.685;
            // the end gives 0.125, 0.875, 0.25 and 0.75.
            float initBitmapWidth = 1.35f * finalBitmapWidth;
            float initBitmapHeight = 1.35f * finalBitmapHeight;
            finalBitmapWidth *= 1.00f;
            finalBitmapHeight *= 1.00f;
            float initWindowLeft = 0.5f * (initBitmapWidth - rectWidth);
            float initWindowTop = 0.5f * (initBitmapHeight - rectHeight);
            float finalWindowLeft = 0.5f * (finalBitmapWidth - rectWidth);
            float finalWindowTop = 0.5f * (finalBitmapHeight - rectHeight);
            Rect initWindow = new Rect(initWindowLeft, initWindowTop, rectWidth, rectHeight);
            Rect finalWindow = new Rect(finalWindowLeft, finalWindowTop, rectWidth, rectHeight);
            retVal[0] = TextureRect(initWindow, initBitmapWidth, initBitmapHeight);
            retVal[1] = TextureRect(finalWindow, finalBitmapWidth, finalBitmapHeight);

            // FADE_OUT keeps this order, moving from the closer start window to the full fit;
            // FADE_IN swaps the two sets so that it ends on the closer view.
            if (_textureRectAnimType == PhotoLayouter.TextureRectAnimType.FADE_IN) {
                float[] tmp = retVal[0];
                retVal[0] = retVal[1];
                retVal[1] = tmp;
            }
        } else if (_textureRectAnimType == PhotoLayouter.TextureRectAnimType.SLIDE) {
            // Slide keeps one scaled size for both windows and moves the window from one edge of
            // the scaled image to the opposite edge.
            float initBitmapWidth, initBitmapHeight;
            float initWindowLeft = 0, initWindowTop = 0, finalWindowLeft = 0, finalWindowTop = 0;
            // Slide
            //  img + rect orientations are (Landscape, Landscape):     scale img wider than rect,          window moves from left to right, vertically centered
            if (rectIsLandscape && imageIsLandscape) {
                // The scaled width is at least 1.5 times the rect width, leaving room to move, and
                // the height still covers the rect. Example 200 x 100 rect, 400 x 300 bitmap: the
                // scale is max(0.75, 0.333), giving 300 x 225; the window moves from x 0 to x 100
                // at y 62.5, so left goes from 0 to 0.333 and right from 0.667 to 1, with top
                // 0.278 and bottom 0.722.
                float imageWidthScale = Math.max(1.5f * rectWidth / bitmapWidth, rectHeight / bitmapHeight);
                initBitmapWidth = imageWidthScale * bitmapWidth;
                initBitmapHeight = imageWidthScale * bitmapHeight;
                initWindowLeft = 0.0f;
                initWindowTop = 0.5f * ((initBitmapHeight) - rectHeight);
                finalWindowLeft = initBitmapWidth - rectWidth;
                finalWindowTop = initWindowTop;
            }
            //  img + rect orientations are (Landscape, Portrait) :     scale img for vertical moving       window moves from top to bottom along edge of image
            else if (rectIsLandscape && imageIsPortrait) {
                // The width fits the rect exactly and the portrait height is larger, so the window
                // runs down the full height from top 0 to the bottom edge.
                float imageWidthScale = rectWidth / bitmapWidth;
                initBitmapWidth = imageWidthScale * bitmapWidth;
                initBitmapHeight = imageWidthScale * bitmapHeight;
                initWindowLeft = 0.0f;
                initWindowTop = 0.0f;
                finalWindowLeft = initWindowLeft;
                finalWindowTop = initBitmapHeight - rectHeight;
            }
            //  img + rect orientations are (Portrait, Landscape) :     scale img for horizontal moving     window moves from left to right along edge of image
            else if (rectIsPortrait && imageIsLandscape) {
                // The height fits the rect exactly and the landscape width exceeds the portrait
                // rect, so the window runs across from left 0 to the right edge.
                float imageHeightScale = rectHeight / bitmapHeight;
                initBitmapWidth = imageHeightScale * bitmapWidth;
                initBitmapHeight = imageHeightScale * bitmapHeight;
                initWindowLeft = 0.0f;
                initWindowTop = 0.0f;
                finalWindowLeft = initBitmapWidth - rectWidth;
                finalWindowTop = initWindowTop;
            }
            // img + rect orientations are (Portrait, Portrait)    :  scale img taller than rect,   window moves from top to bottom, horizontally centered
            else if (rectIsPortrait && imageIsPortrait) {
                // The scaled height is at least 1.5 times the rect height while the width still
                // covers the rect; the window stays horizontally centred and runs from top 0 to
                // the bottom.
                float imageWidthScale = Math.max(1.5f * rectHeight / bitmapHeight, rectWidth / bitmapWidth);
                initBitmapWidth = imageWidthScale * bitmapWidth;
                initBitmapHeight = imageWidthScale * bitmapHeight;
                initWindowLeft = 0.5f * (initBitmapWidth - rectWidth);
                initWindowTop = 0.0f;
                finalWindowLeft = initWindowLeft;
                finalWindowTop = initBitmapHeight - rectHeight;
            } else
                throw new IncorrectUsageException("No such rect found!");
            Rect initWindow = new Rect(initWindowLeft, initWindowTop, rectWidth, rectHeight);
            Rect finalWindow = new Rect(finalWindowLeft, finalWindowTop, rectWidth, rectHeight);
            retVal[0] = TextureRect(initWindow, initBitmapWidth, initBitmapHeight);
            // Both sets are normalized against the same scaled size because Slide does not zoom.
            retVal[1] = TextureRect(finalWindow, initBitmapWidth, initBitmapHeight);
        } else if (_textureRectAnimType == PhotoLayouter.TextureRectAnimType.FIT_TO_FRAME) {
            // Computes the same scales, windows and start and end order as FADE_OUT.
            float finalBitmapWidth;
            float finalBitmapHeight;

            // Fit To Frame
            if (rectIsLandscape && imageIsLandscape) {
                //  img + rect orientations are (Landscape, Landscape)
                float imageWidthScale = rectWidth / bitmapHeight;
                finalBitmapWidth = imageWidthScale * bitmapWidth;
                finalBitmapHeight = imageWidthScale * bitmapHeight;
            } else if (rectIsLandscape && imageIsPortrait) {
                //  img + rect orientations are (Landscape, Portrait)
                float imageWidthScale = rectWidth / bitmapWidth;
                finalBitmapWidth = imageWidthScale * bitmapWidth;
                finalBitmapHeight = imageWidthScale * bitmapHeight;
            } else if (rectIsPortrait && imageIsLandscape) {
                //  img + rect orientations are (Portrait, Landscape)
                float imageHeightScale = rectHeight / bitmapHeight;
                finalBitmapWidth = imageHeightScale * bitmapWidth;
                finalBitmapHeight = imageHeightScale * bitmapHeight;
            } else if (rectIsPortrait && imageIsPortrait) {
                //  img + rect orientations are (Portrait, Portrait)
                float imageHeightScale = rectHeight / bitmapWidth;
                finalBitmapWidth = imageHeightScale * bitmapWidth;
                finalBitmapHeight = imageHeightScale * bitmapHeight;
            } else
                throw new IncorrectUsageException("No such rect found!");
            float initBitmapWidth = 1.35f * finalBitmapWidth;
            float initBitmapHeight = 1.35f * finalBitmapHeight;
            finalBitmapWidth *= 1.00f;
            finalBitmapHeight *= 1.00f;
            float initWindowLeft = 0.5f * (initBitmapWidth - rectWidth);
            float initWindowTop = 0.5f * (initBitmapHeight - rectHeight);
            float finalWindowLeft = 0.5f * (finalBitmapWidth - rectWidth);
            float finalWindowTop = 0.5f * (finalBitmapHeight - rectHeight);
            Rect initWindow = new Rect(initWindowLeft, initWindowTop, rectWidth, rectHeight);
            Rect finalWindow = new Rect(finalWindowLeft, finalWindowTop, rectWidth, rectHeight);
            retVal[0] = TextureRect(initWindow, initBitmapWidth, initBitmapHeight);
            retVal[1] = TextureRect(finalWindow, finalBitmapWidth, finalBitmapHeight);
        } else
            throw new IllegalArgumentException("Invalid value for _rectAnimType argument!");

        return retVal;
    }

    /**
     * Accepts any URI starting with "default" in any case, and paths under /mnt/ ending in one of
     * seven image extensions, compared in lowercase: "/mnt/sdcard/A.JPG" passes, while
     * "/sdcard/a.jpg" and "black" do not. Null or empty gives false, and no file is touched.
     */
    static boolean isUriLoadable(String _photoURI) {
        boolean retVal = false;
        if (_photoURI != null && _photoURI.length() != 0) {
            String photoURILower = _photoURI.toLowerCase();
            if (photoURILower.startsWith("default"))
                retVal = true;
            else if (photoURILower.startsWith("/mnt/")) {
                if (photoURILower.endsWith(".bmp") ||
                        photoURILower.endsWith(".gif") ||
                        photoURILower.endsWith(".png") ||
                        photoURILower.endsWith(".jpg") ||
                        photoURILower.endsWith(".jpeg") ||
                        photoURILower.endsWith(".dcf") ||
                        photoURILower.endsWith(".dm") )
                    retVal = true;
            }
        }

        return retVal;
    }
    /**
     * Treats any URI starting with "default" as present, since those come from raw resources, and
     * otherwise requires an existing, readable regular file. _uri must not be null, because
     * toLowerCase is called on it directly.
     */
    public static boolean doesFileExist(String _uri) {
        boolean exists = true;

        // First, skip URIs that are known to exist in the APK raw assets folder...
        String uriLower = _uri.toLowerCase();
        if (!uriLower.startsWith("default")) {
            // Check file and existence
            File f = new File(_uri);
            exists = f.exists() && f.canRead() && f.isFile();
        }

        return exists;
    }
    /**
     * Checks only existence and readability, not whether the file decodes.
     */
    public static boolean isUriValidPhoto(String _photoURI) {
        return doesFileExist(_photoURI);
    }

    //////////////////////////////
    ////// Inner classes /////////
    //////////////////////////////

    public static final class IncorrectUsageException extends RuntimeException {
        private static final long serialVersionUID = -2063877359384891437L;

        /**
         * Unchecked, so the initialization checks can throw it from any method without declaring
         * it.
         */
        public IncorrectUsageException(String _message) {
            super(_message);
        }
    }

    /**
     * Checked exception thrown by loadBitmap when the decoded bitmap fails isBitmapValid;
     * tryGetFromCache catches it and returns null. The message carries the URI.
     */
    public static final class InvalidImageException extends Exception {
        private static final long serialVersionUID = 7185978057603407410L;

        public InvalidImageException(String _photoURI) {
            super("Invalid image: " + _photoURI);
        }
    }

    /**
     * Gives each instance an int id from a class-wide counter while its fields are initialised.
     * After 0x7FFFFFFE instances the counter wraps to 0 and the ids start repeating.
     */
    public static class AutoIdObject {
        private static int nextId = 0;

        private final int id = getNextId();

        private static final int getNextId() {
            // Post-increment hands out the current value, and the modulo then wraps 0x7FFFFFFE
            // back to 0, so the ids run from 0 to 0x7FFFFFFD.
            int retVal = nextId++;
            nextId %= 0x7FFFFFFE;
            return retVal;
        }

        public final int getId() {
            return id;
        }

        protected AutoIdObject() {
        }
    }

    /**
     * Named, non-reentrant lock built on a fair single-permit Semaphore, so waiting threads are
     * served in arrival order. A thread that acquires twice without releasing blocks forever.
     * release adds a permit whoever calls it, so each release must match exactly one acquire.
     */
    public static final class Mutex {
        /**
         * Counters shared by every Mutex instance and used only to draw the debug log line.
         */
        private static int nAcquiring = 0;
        private static int nAcquired = 0;

        private final Semaphore sem = new Semaphore(1, true);
        private final String name;

        Mutex(String _name) {
            name = _name;
        }

        /**
         * Logs one '*' per held acquisition and one '+' per waiting thread across all mutexes,
         * e.g. "**+ BITMAP_CACHE_MUTEX in ..." for two held and one waiting.
         */
        private void logMutex(String _tagMethodName) {
            Log.d("PhotoUtils", "Mutex       : " + PhotoUtils.repeatChar(nAcquired, '*') + PhotoUtils
                    .repeatChar(nAcquiring, '+') + " " + name + " in " + _tagMethodName);
        }

        /**
         * Counts the caller as waiting before it blocks and as holding afterwards, so the logs on
         * either side of the wait show the change.
         */
        public void acquireUninterruptibly(String _tagMethodName) {
            ++nAcquiring;
            if (PhotoWall.DEBUG_PROFILE.DEBUG_MUTEX)
                logMutex(_tagMethodName);
            sem.acquireUninterruptibly();
            --nAcquiring;
            ++nAcquired;
            if (PhotoWall.DEBUG_PROFILE.DEBUG_MUTEX)
                logMutex(_tagMethodName);
        }

        public void release(String _tagMethodName) {
            // The permit is returned before the counter drops, so the next holder may log before
            // this count is updated.
            sem.release();
            --nAcquired;
            if (PhotoWall.DEBUG_PROFILE.DEBUG_MUTEX)
                logMutex(_tagMethodName);
        }
    }

    /**
     * Immutable float rectangle given as left, top, width and height, with right and bottom
     * derived once in the constructor; it is used both in pixels and in 0..1 units.
     */
    static final class Rect {
        final float left, top, width, height;
        final float right, bottom;

        Rect(float _left, float _top, float _width, float _height) {
            left = _left;
            top = _top;
            width = _width;
            height = _height;

            right = left + width;
            bottom = top + height;
        }

        /**
         * Copies the four base values and recomputes right and bottom from them.
         */
        Rect(Rect _copyFrom) {
            left = _copyFrom.left;
            top = _copyFrom.top;
            width = _copyFrom.width;
            height = _copyFrom.height;
            right = left + width;
            bottom = top + height;
        }
    }

    /**
     * Keeps a rectangle in screen pixels together with the same rectangle divided by the screen
     * size. Example: (0, 0, 540, 960) on a 1080 x 1920 screen gives a relative rect of (0, 0, 0.5,
     * 0.5). A zero screen size yields infinite or NaN relative values rather than an exception.
     */
    static final class ScreenRect {
        final Rect absRect;
        final float screenWidth, screenHeight;
        final Rect relRect;

        ScreenRect(float _left, float _top, float _width, float _height, float _screenWidth, float _screenHeight) {
            // Absolute Rect SYSTEM : left, top, width, height are pixel values in display device.
            absRect = new Rect(_left, _top, _width, _height);
            screenWidth = _screenWidth;
            screenHeight = _screenHeight;

            // Relative Rect SYSTEM : left, top, width, height are relative values - x / ScreenWidth,
            // y / ScreenHeight, width / ScreenWidth, height / ScreenHeight
            float rel_x = _left / _screenWidth;
            float rel_y = _top / _screenHeight;
            float rel_width = _width / _screenWidth;
            float rel_height = _height / _screenHeight;
            relRect = new Rect(rel_x, rel_y, rel_width, rel_height);
        }

        Rect getAbsoluteRectData() {
            return absRect;
        }

        Rect getRelativeRectData() {
            return relRect;
        }

        float getScreenWidth() {
            return screenWidth;
        }

        float getScreenHeight() {
            return screenHeight;
        }
    }

    /**
     * Holds one reference to a shared CachedBitmap, or null when loading failed. Each Photo must
     * be released once it is no longer shown, so the count can fall and pruning can recycle the
     * bitmap.
     */
    final static class Photo {
        CachedBitmap cachedBitmap;

        Photo(String _photoURI)
        {
            if (_photoURI == null)
                throw new NullPointerException("_photoURI SHOULD NOT be null!");

            // Raises the entry's reference count; the result may be null.
            cachedBitmap = getCachedBitmap(_photoURI);
        }

        /**
         * Nulling the field after the release makes a second call do nothing, so one Photo never
         * lowers the count twice.
         */
        final void release() {
            if (cachedBitmap != null) {
                cachedBitmap.releaseReference();
                cachedBitmap = null;
            }
        }

        final void reset() {
            release();
            // The black placeholder is not removable, so once loaded it stays in the cache until
            // emptyCache, and later resets reuse it.
            cachedBitmap = getCachedBitmap("black");
        }
    }

    /**
     * Plain holder of the five settings that loadPreferencesFromFile builds and
     * savePreferencesToFile writes; its fields are package-visible and read directly.
     */
    static final class PhotoWallPreferences {
        AnimationSpeedPreference animationSpeed = AnimationSpeedPreference.NORMAL_ANIMATION_SPEED;
        UsePhotosFromPreference usePhotosFrom = UsePhotosFromPreference.DEFAULT;
        ViewTypePreference viewType = ViewTypePreference.MOSAIC_VIEW;
        long folderID = -1L;
        GalleryPhotosPreference galleryPhotos = null;

        // Constructor
        PhotoWallPreferences(UsePhotosFromPreference _photoSource, GalleryPhotosPreference _galleryPhotos, AnimationSpeedPreference _animationSpeed, ViewTypePreference _viewType, long _folderID) {
            // folderID is a primitive and is not checked; -1 is the value used when none was
            // stored.
            if (_photoSource == null || _galleryPhotos == null || _animationSpeed == null || _viewType == null)
                throw new NullPointerException("Arguments SHOULD NOT be null!");
            usePhotosFrom = _photoSource;
            galleryPhotos = _galleryPhotos;
            animationSpeed = _animationSpeed;
            folderID = _folderID;
            viewType = _viewType;
        }

        /**
         * Writes each setting as key = 'value' using the stored strings, e.g. " animationSpeed =
         * 'Normal'"; gallery entries appear with their newline separators.
         */
        public String toString() {
            String usePhotosFromPart = " " + UsePhotosFromPreference.getPreferenceString() + " = '" + usePhotosFrom.getValueString() + "'";
            String animationSpeedPart = " " + AnimationSpeedPreference.getPreferenceString() + " = '" + animationSpeed.getValueString() + "'";
            String viewTypePart = " " + ViewTypePreference.getPreferenceString() + " = '" + viewType.getValueString() + "'";
            String folderIDPart = " folderID = '" + folderID + "'";
            String galleryPhotosPart = " " + GalleryPhotosPreference.getPreferenceString() + " = '" + galleryPhotos.getValueString() + "'";

            return "Preferences :" + usePhotosFromPart + animationSpeedPart + viewTypePart + folderIDPart + galleryPhotosPart;
        }

        /**
         * Each speed carries a stored string and a time value; the stored string is what the
         * loader matches case-insensitively.
         */
        enum AnimationSpeedPreference {
            FAST_ANIMATION_SPEED("Fast", 2000.0f), NORMAL_ANIMATION_SPEED("Normal", 4000.0f), SLOW_ANIMATION_SPEED("Slow", 6000.0f);

            final float time;
            private final String valueString;

            AnimationSpeedPreference(String _valueString, float _time) {
                valueString = _valueString;
                time = _time;
            }

            /**
             * Key under which the value string is stored, shared by load and save.
             */
            public static String getPreferenceString() {
                return "animationSpeed";
            }

            public String getValueString() {
                return valueString;
            }
        }

        enum UsePhotosFromPreference {
            DEFAULT("Default"), GALLERY("Gallery");

            private final String valueString;

            UsePhotosFromPreference(String _valueString) {
                valueString = _valueString;
            }

            public static String getPreferenceString() {
                return "usePhotosFrom";
            }

            public String getValueString() {
                return valueString;
            }
        }

        /**
         * Each view type carries its stored text and a minimum and maximum photo count: 1 to 1, 3
         * to 3 and 4 to 7.
         */
        enum ViewTypePreference {
            SINGLE_VIEW("Single view", 1, 1), THREE_VIEW("3 row view", 3, 3), MOSAIC_VIEW("Mosaic view", 4, 7);

            private final String valueString;
            private final int minPhotos;
            private final int maxPhotos;

            ViewTypePreference(String _valueString, int _minPhotos, int _maxPhotos) {
                valueString = _valueString;
                minPhotos = _minPhotos;
                maxPhotos = _maxPhotos;
            }

            public static String getPreferenceString() {
                return "viewType";
            }

            public String getValueString() {
                return valueString;
            }

            public int getMinPhotos() {
                return minPhotos;
            }

            public int getMaxPhotos() {
                return maxPhotos;
            }
        }

        /**
         * Gallery photo URIs plus how many of them PhotoWall.isUriOnExtSD accepts. The list is
         * kept by reference and returned as is, and the count is taken once in the constructor, so
         * later edits to the list leave the count unchanged.
         */
        static class GalleryPhotosPreference {
            private final ArrayList<String> photoStringList;
            private final int numberPhotosFromExtSD;

            GalleryPhotosPreference(ArrayList<String> _photoStringList) {
                if (_photoStringList == null)
                    throw new NullPointerException("_photoStringList SHOULD NOT be null!");
                photoStringList = _photoStringList;
                numberPhotosFromExtSD = getHowManyPhotoStringsFromSD();
            }

            public static String getPreferenceString() {
                return "GalleryPhotos";
            }

            /**
             * Joins the URIs with a newline after each: [a, b] gives a, LF, b, LF, and an empty
             * list gives an empty string, which the loader reads back as no photos.
             */
            public String getValueString() {
                StringBuilder sb = new StringBuilder("");
                if (photoStringList != null) {
                    for (int i = 0; i < photoStringList.size(); ++i) {
                        String uri = photoStringList.get(i);
                        sb.append(uri).append('\n');
                    }
                }

                return sb.toString();
            }

            public int getNumberPhotosFromExtSD() {
                return numberPhotosFromExtSD;
            }

            public ArrayList<String> getPhotoStringList() {
                return photoStringList;
            }

            private int getHowManyPhotoStringsFromSD() {
                int retVal = 0;

                final int n = photoStringList.size();
                for (int i = 0; i < n; ++i) {
                    String photoString = photoStringList.get(i);
                    // Counts the entries for which PhotoWall.isUriOnExtSD returns true.
                    if (PhotoWall.isUriOnExtSD(photoString))
                        ++retVal;
                }

                return retVal;
            }
        }
    }

    /**
     * Shared, reference-counted holder of one decoded bitmap and the URI it came from, with an id
     * from AutoIdObject.
     */
    public static final class CachedBitmap extends AutoIdObject {
        public final String uri;
        /**
         * loadBitmap sets this to true for every load, so each new instance is appended to the
         * cache list.
         */
        final boolean putInCache;
        /**
         * False only for the "black" bitmap, which pruning therefore never removes; only
         * emptyCache does.
         */
        final boolean removeFromCacheWhenNoReferences;
        /**
         * File modification time for photos loaded from paths and -1 for raw resources;
         * checkForChanges examines only entries above 0.
         */
        final long lastModified;
        /**
         * Number of holders: a newly loaded entry starts at 1 and each cache hit adds 1.
         */
        int referenceCount = 0;
        private Bitmap bitmap;

        /**
         * Unpacks loadBitmap's array by position, so the two must agree on the order uri, bitmap,
         * putInCache, removeFromCacheWhenNoReferences, lastModified. Failures in loadBitmap
         * propagate, so a constructed instance starts with a bitmap that passed isBitmapValid.
         */
        CachedBitmap(String _photoURI)
                throws InvalidImageException
        {
            // IMPORTANT ASSUMPTION : This method throws if the image is invalid.
            Object[] retVal = loadBitmap(_photoURI);
            uri = (String) retVal[0];
            bitmap = (Bitmap) retVal[1];
            putInCache = (Boolean) retVal[2];
            removeFromCacheWhenNoReferences = (Boolean) retVal[3];
            lastModified = (Long)retVal[4];
        }

        /**
         * Chooses the source from the URI. Names starting with "black" or "alpha", the exact names
         * bg_port, bg_land, shadow_port, shadow_land and spinner, and names starting with
         * "default" come from raw resources with lastModified -1; anything else is read as a file
         * path. The checks run in that order, so a path beginning with "black" or "alpha" is read
         * as a resource.
         */
        private static Object[] loadBitmap(String _photoURI)
                throws InvalidImageException
        {
            // IMPORTANT ASSUMPTION : This method throws if a bitmap cannot be found at the URI
            // location.
            Bitmap tmpBitmap;
            boolean tmpRemoveFromCacheWhenNoReferences;
            long tmpLastModified;

            if (_photoURI.startsWith("black")) {
                // Not removable when unused, so this bitmap stays cached from its first use until
                // emptyCache.
                tmpBitmap = getResourceBitmap(R.raw.black);
                tmpRemoveFromCacheWhenNoReferences = false;
                tmpLastModified = -1;
            } else if (_photoURI.startsWith("alpha")) {
                // The text after the five-letter prefix is the array index: "alpha0" gives
                // ALPHA_ANIM_PHOTOS[0]. A non-number throws NumberFormatException and any other
                // index throws ArrayIndexOutOfBoundsException, and tryGetFromCache turns both into
                // a null result.
                int i = Integer.parseInt(_photoURI.substring(5));
                tmpBitmap = getResourceBitmap(PhotoUtils.ALPHA_ANIM_PHOTOS[i]);
                tmpRemoveFromCacheWhenNoReferences = true;
                tmpLastModified = -1;
            } else if (_photoURI.equals("bg_port")) {
                tmpBitmap = getResourceBitmap(R.raw.portrait_bg);
                tmpRemoveFromCacheWhenNoReferences = true;
                tmpLastModified = -1;
            } else if (_photoURI.equals("bg_land")) {
                tmpBitmap = getResourceBitmap(R.raw.landscape_bg);
                tmpRemoveFromCacheWhenNoReferences = true;
                tmpLastModified = -1;
            } else if (_photoURI.equals("shadow_port")) {
                tmpBitmap = getResourceBitmap(R.raw.portrait_shadow);
                tmpRemoveFromCacheWhenNoReferences = true;
                tmpLastModified = -1;
            } else if (_photoURI.equals("shadow_land")) {
                tmpBitmap = getResourceBitmap(R.raw.landscape_shadow);
                tmpRemoveFromCacheWhenNoReferences = true;
                tmpLastModified = -1;
            } else if (_photoURI.equals("spinner")) {
                tmpBitmap = getResourceBitmap(R.raw.spinner);
                tmpRemoveFromCacheWhenNoReferences = true;
                tmpLastModified = -1;
            } else if (_photoURI.startsWith("default")) {
                // The text after "default" indexes DEFAULT_PHOTO_PHOTOS: "default3" gives
                // R.raw.g1p4, and only 0 to 7 are valid.
                int i = Integer.parseInt(_photoURI.substring(7));
                tmpBitmap = getResourceBitmap(DEFAULT_PHOTO_PHOTOS[i]);
                tmpRemoveFromCacheWhenNoReferences = true;
                tmpLastModified = -1;
            } else {
                // File decode; a missing or undecodable file yields a null bitmap, which the
                // validity check below rejects.
                Object[] uriBitmap = getURIBitmap(_photoURI);
                tmpBitmap = (Bitmap)uriBitmap[0];
                tmpRemoveFromCacheWhenNoReferences = true;
                tmpLastModified = (Long)uriBitmap[1];
            }

            // Debug logging for this check follows the decoding debug flag.
            if (!isBitmapValid(tmpBitmap, PhotoWall.DEBUG_PROFILE.DEBUG_BITMAP_DECODING)) {
                // Invalid Bitmap passed by decoder
                throw new InvalidImageException(_photoURI);
            }

            // putInCache is true here for every load, and the element order matches the
            // constructor's unpacking.
            Object[] retVal = {
                    _photoURI,
                    tmpBitmap,
                    new Boolean(true),
                    new Boolean(tmpRemoveFromCacheWhenNoReferences),
                    new Long(tmpLastModified)
            };
            return retVal;
        }

        /**
         * Drops one reference and leaves a count already at 0 alone. With putInCache set, the
         * whole cache is pruned, which recycles this bitmap once its count is 0 if it is removable
         * and pruning is enabled, along with any other unused removable entry. It takes the cache
         * mutex itself, so the same thread must not already hold it, because the Mutex is not
         * reentrant.
         */
        void releaseReference() {
            if (referenceCount > 0) {
                --referenceCount;
                if (putInCache) {
                    BitmapCache bitmapCache = BitmapCache.getCache();
                    bitmapCache.pruneCache();
                    BitmapCache.releaseCache();
                } else if (!putInCache && referenceCount == 0) {
                    recycleBitmap();
                }
            }
        }

        /**
         * Throws once the bitmap has been recycled by pruning, emptyCache or recycleBitmap, so
         * holders must not keep using an entry after giving up their reference.
         */
        public Bitmap getBitmap() {
            if (bitmap == null)
                throw new IncorrectUsageException("bitmap SHOULD NOT be null!");
            return bitmap;
        }

        /**
         * After the first call the field is null, so repeated calls do nothing.
         */
        void recycleBitmap() {
            if (bitmap != null)
                bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Singleton list of CachedBitmap entries, with each URI at most once, searched linearly. The
     * instance methods assume the caller holds BITMAP_CACHE_MUTEX through getCache; the static
     * helpers take the mutex themselves.
     */
    protected static final class BitmapCache extends ArrayList<CachedBitmap> {
        private static final long serialVersionUID = -3431492550960110776L;

        private static final Mutex BITMAP_CACHE_MUTEX = new Mutex("BITMAP_CACHE_MUTEX");

        private static final BitmapCache instance = new BitmapCache();

        /**
         * When false, pruneCache does nothing, so unused removable bitmaps stay cached and keep
         * their pixels.
         */
        private static boolean canPrune = true;

        /**
         * Changes the flag under the cache mutex. Turning pruning back on does not prune at once;
         * only the next releaseReference does.
         */
        public static void setCanPrune(boolean _canPrune) {
            getCache();
            canPrune = _canPrune;
            releaseCache();
        }

        /**
         * Blocks until the cache mutex is free and returns the singleton; each call must be paired
         * with one releaseCache.
         */
        static final BitmapCache getCache() {
            BITMAP_CACHE_MUTEX.acquireUninterruptibly("BitmapCache.getCache()");
            return instance;
        }

        static final void releaseCache() {
            BITMAP_CACHE_MUTEX.release("BitmapCache.releaseCache()");
        }

        /**
         * Returns the existing entry for the exact URI with one more reference, or loads a new
         * entry with a count of 1 and appends it. Because the finally block returns when nothing
         * was built, every failure to construct the entry, checked or unchecked, ends in null
         * rather than an exception.
         */
        final CachedBitmap tryGetFromCache(String _photoURI) {
            CachedBitmap retVal = null;

            // Check for the given URI already in the cache
            for (int i = 0, n = size(); i < n; ++i) {
                CachedBitmap cachedBitmap = get(i);
                if (cachedBitmap.uri.equals(_photoURI)) {
                    retVal = cachedBitmap;

                    // Add a reference to the cached bitmap
                    ++retVal.referenceCount;
                    if (PhotoWall.DEBUG_PROFILE.DEBUG_BITMAP_CACHE_REUSE)
                        Log.d("PhotoUtils", "BitmapCache : Reusing cached bitmap for URI = " + _photoURI);
                    return retVal;
                }
            }

            // Load new bitmap for given URI.
            try {
                retVal = new CachedBitmap(_photoURI);
            } catch (InvalidImageException e) {
                e.printStackTrace();
            } finally {
                // A return inside finally discards any exception still in flight, which is what
                // turns unchecked load errors into null.
                if (retVal == null)
                    return retVal;
            }

            retVal.referenceCount = 1; // Add a reference to the bitmap
            if (retVal.putInCache)    // Store it in the cache
                addToCache(retVal);

            return retVal;
        }

        /**
         * Sorts the entries into four groups, in use or unused and removable or not, and logs Used
         * = {unremovable, removable} Unused = {unremovable, removable}.
         */
        private void logCacheStatus() {
            int nUnusedUnremovable = 0;
            int nUnusedRemovable = 0;
            int nInUseUnremovable = 0;
            int nInUseRemovable = 0;

            for (int i = 0, n = size(); i < n; ++i) {
                CachedBitmap cachedBitmap = get(i);
                if (cachedBitmap.referenceCount == 0 && cachedBitmap.removeFromCacheWhenNoReferences)
                    ++nUnusedRemovable;
                else if (cachedBitmap.referenceCount == 0 && !cachedBitmap.removeFromCacheWhenNoReferences)
                    ++nUnusedUnremovable;
                else if (cachedBitmap.referenceCount != 0 && cachedBitmap.removeFromCacheWhenNoReferences)
                    ++nInUseRemovable;
                else
                    ++nInUseUnremovable;
            }

            Log.d("PhotoUtils", "BitmapCache : Total = " + size() + " Used = {" + nInUseUnremovable + ", "
                    + nInUseRemovable + "} Unused = {" + nUnusedUnremovable + ", " + nUnusedRemovable + "}");
        }

        /**
         * Reached only from tryGetFromCache after a failed search, so no URI is added twice.
         */
        private final void addToCache(CachedBitmap _cachedBitmap) {
            if (PhotoWall.DEBUG_PROFILE.DEBUG_BITMAP_CACHE_ADD_REMOVE)
                Log.d("PhotoUtils", "BitmapCache : addToCache() called with URI = "+ _cachedBitmap.uri);
            add(_cachedBitmap);
            if (PhotoWall.DEBUG_PROFILE.DEBUG_BITMAP_CACHE)
                logCacheStatus();
        }

        /**
         * Removes and recycles each removable entry whose count is 0 or less and returns how many
         * were removed. It returns 0 without removing anything when pruning is off or no entry
         * qualifies. Example: [A unused and removable, black unused, B with 2 references] loses
         * only A and returns 1.
         */
        final int pruneCache() {
            int retVal = 0;

            if (!canPrune)
                return retVal;

            // Count the number to prune.
            int nUnused = 0;
            int i;
            int n = size();
            for (i = 0; i < n; ++i) {
                CachedBitmap cachedBitmap = get(i);
                if (cachedBitmap.referenceCount <= 0 && cachedBitmap.removeFromCacheWhenNoReferences)
                    ++nUnused;
            }


            // Don't prune when no bitmaps to prune.
            if (nUnused <= 0)
                return retVal;

            // Prune the possible bitmaps which are not used.
            for (i = n - 1; i >= 0; --i) {
                // Walking from the end means that removing an entry never shifts one not yet
                // visited.
                CachedBitmap cachedBitmap = get(i);
                if (cachedBitmap.referenceCount <= 0 && cachedBitmap.removeFromCacheWhenNoReferences) {
                    removeFromCache(cachedBitmap);
                    ++retVal;
                }
            }

            return retVal;
        }

        /**
         * Removes the entry and recycles its pixels whatever its reference count. pruneCache
         * passes only unused entries, but emptyCache passes all of them, after which the holders'
         * getBitmap throws.
         */
        private final void removeFromCache(CachedBitmap _cachedBitmap) {
            if (PhotoWall.DEBUG_PROFILE.DEBUG_BITMAP_CACHE_ADD_REMOVE)
                Log.d("PhotoUtils", "BitmapCache : removeFromCache() called with URI = "
                        + _cachedBitmap.uri);
            // Removed by identity, as neither CachedBitmap nor AutoIdObject overrides equals.
            remove(_cachedBitmap);
            _cachedBitmap.recycleBitmap();
            if (PhotoWall.DEBUG_PROFILE.DEBUG_BITMAP_CACHE)
                logCacheStatus();
        }

        /**
         * Removes and recycles every entry, including black and those still referenced, from back
         * to front so the indices stay valid while removing.
         */
        static final void emptyCache() {
            BitmapCache bitmapCache = getCache();
            // Delete all cached bitmaps
            int n = bitmapCache.size();
            if (n > 0) {
                for (int i = n - 1; i >= 0; --i)
                    bitmapCache.removeFromCache(bitmapCache.get(i));
            }

            releaseCache();
        }

        /**
         * Reports whether any cached file-backed photo has been deleted, become unreadable, or
         * been modified since it was decoded. Only entries with lastModified above 0 are checked,
         * so raw resources are skipped. Nothing is removed, and the mutex is released on each of
         * the three return paths.
         */
        static final boolean checkForChanges() {
            BitmapCache bitmapCache = getCache();

            // Check whether any cached file was removed or modified
            int n = bitmapCache.size();
            if (n > 0) {
                for (int i = n - 1; i >= 0; --i) {
                    CachedBitmap cbmp = bitmapCache.get(i);
                    if (cbmp.lastModified > 0) {
                        // Check file and existence
                        File f = new File(cbmp.uri);
                        boolean fileExists = f.exists() && f.canRead() && f.isFile();
                        if (!fileExists) {
                            releaseCache();
                            return true;
                        }

                        long fileLastModified = f.lastModified();
                        // Only a newer time counts; a file whose time moved backwards is treated
                        // as unchanged.
                        if (fileLastModified > cbmp.lastModified) {
                            releaseCache();
                            return true;
                        }
                    }
                }
            }

            releaseCache();
            return false;
        }
    }
}
