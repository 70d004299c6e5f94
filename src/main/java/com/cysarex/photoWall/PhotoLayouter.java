/*
 * Builds the pages of an animated photo wall. It chooses which photos to show, picks a transition
 * style for each page, and splits each page into per-photo layout items with staggered animation
 * windows. getNewPage is the entry point: it shows a single spinner, repeats the previous page
 * type with its photos, or fetches fresh gallery or cycling default photos and moves the type
 * through a fade, spin, slide, cube cycle sized to the photo count. Two static fields carry state
 * between calls, the default photo counter and the last returned page type, and release resets
 * both. A Page frees its photos when its last LayoutData detaches, and each LayoutType caches
 * screen-dependent geometry that is rebuilt when the screen parameters change.
 */
package com.cysarex.photoWall;

import com.cysarex.photoWall.PhotoLayouterData.DynamicData;
import com.cysarex.photoWall.PhotoLayouterData.LayoutTypeDynamicData;
import com.cysarex.photoWall.PhotoUtils.AutoIdObject;
import com.cysarex.photoWall.PhotoUtils.IncorrectUsageException;
import com.cysarex.photoWall.PhotoUtils.Photo;
import com.cysarex.photoWall.PhotoUtils.ScreenRect;
import com.cysarex.photoWall.PhotoWallService.PhotoWallEngine.PhotoWallRenderer.Layout;
import com.cysarex.wallpaper.gleswallpaper.GLES20Renderer.ScreenParams;

import java.util.ArrayList;

/**
 * Holds only static members and nested types; callers use the static methods directly.
 */
final public class PhotoLayouter {

    /**
     * Index of the next default photo, kept in [0, DEFAULT_PHOTO_PHOTOS.length) by
     * getNextDefaultPhotoNumber; it is static, so every caller shares one cycle, and release sets
     * it back to 0.
     */
    private static int nextDefaultPhotoNumber = 0;
    /**
     * Page type of the most recent getNewPage result, SPINNER included; getNewPage hands it to
     * getNewPageType in place of its _prevPageType argument when picking a fresh type, and release
     * sets it back to null.
     */
    private static PageType lastReturnedPageType = null;

    /**
     * Throws on every call, so no instance can ever exist, not even one created from inside the
     * class.
     */
    private PhotoLayouter() {
        throw new IncorrectUsageException("This class SHOULD NOT be instantiated!");
    }

    private static final String getNextDefaultPhoto()
    {
        // Builds the default photo name from the cycling counter, e.g. counter value 2 gives
        // default2.
        String retVal = "default".concat( Integer.toString( getNextDefaultPhotoNumber() ) );
        return retVal;
    }

    // Cycles through the default photos
    private static final int getNextDefaultPhotoNumber()
    {
        // Returns the current value, then advances it with wrap-around: with three default photos,
        // successive calls yield 0, 1, 2, 0, 1.
        int retVal = nextDefaultPhotoNumber;
        nextDefaultPhotoNumber++;
        nextDefaultPhotoNumber %= PhotoUtils.DEFAULT_PHOTO_PHOTOS.length;
        return retVal;
    }

    /**
     * Counts the URIs the configured source can supply; getNewPage compares the result with zero
     * when deciding whether to show the spinner.
     */
    static final int getNumberOfPhotosURIsAvailable( PhotoUtils.PhotoWallPreferences _prefs )
    {
        int retVal;
        if( _prefs.usePhotosFrom == PhotoUtils.PhotoWallPreferences.UsePhotosFromPreference.GALLERY )
        {
            // The gallery count is the size of the URI list at call time, so it can be zero.
            retVal = _prefs.galleryPhotos.getPhotoStringList().size();
        }
        else
        {
            if( _prefs.usePhotosFrom != PhotoUtils.PhotoWallPreferences.UsePhotosFromPreference.DEFAULT )
            {
                // Any source other than GALLERY and DEFAULT is rejected here instead of being
                // counted.
                throw new IncorrectUsageException( "Invalid value for photoSource!" );
            }
            // Default photos can be repeated endlessly
            retVal = Integer.MAX_VALUE;
        }
        return retVal;
    }

    /**
     * Returns photos for the configured source. DEFAULT always yields exactly _numberOfPhotos
     * entries, while GALLERY yields at most that many and can yield an empty array.
     * _currentPhotoUri is used only on the gallery path.
     */
    static final Photo[] getPhotos( int _numberOfPhotos,
                                    String _currentPhotoUri,
                                    PhotoUtils.PhotoWallPreferences _prefs )
    {
        // Zero or negative counts are refused before either source is touched, so the shared
        // default counter does not move on bad input.
        if( _numberOfPhotos < 1 )
        {
            throw new IncorrectUsageException( "Invalid value for _numberOfPhotos!" );
        }

        Photo[] retVal = null;
        if( _prefs.usePhotosFrom == PhotoUtils.PhotoWallPreferences.UsePhotosFromPreference.DEFAULT )
        {
            retVal = getDefaultPhotos( _numberOfPhotos );
        }
        else if( _prefs.usePhotosFrom == PhotoUtils.PhotoWallPreferences.UsePhotosFromPreference.GALLERY )
        {
            retVal = getGalleryPhotos( _numberOfPhotos, _currentPhotoUri, _prefs );
        }

        // retVal stays null only when the source matched neither branch, and that case is reported
        // as an invalid source.
        if( retVal == null )
        {
            throw new IncorrectUsageException( "Invalid value for photoSource!" );
        }
        return retVal;
    }

    /**
     * Creates the requested number of default photos and advances the shared counter once per
     * photo, so consecutive calls continue the cycle instead of restarting at default0; a count of
     * zero yields an empty array.
     */
    static final Photo[] getDefaultPhotos( int _numberOfPhotos )
    {
        Photo[] retVal = new Photo[ _numberOfPhotos ];
        int n = retVal.length;
        for( int i = 0; i < n; i++ )
        {
            retVal[ i ] = new Photo( getNextDefaultPhoto() );
        }
        return retVal;
    }

    /**
     * Picks up to _numberOfPhotos gallery photos by rotating through the list from
     * getPhotoStringList. Each outer pass consumes one considered URI, and a URI without a cached
     * bitmap still ends its pass but is not returned, so the result can be shorter than the
     * target. Example: list [a,b,c], current b, two wanted: a is taken, b is skipped, c is taken,
     * giving [a,c] with the list back in its original order.
     */
    private static final Photo[] getGalleryPhotos( int _numberOfPhotos,
                                                   String _currentPhotoUri,
                                                   PhotoUtils.PhotoWallPreferences _prefs )
    {
        ArrayList<String> galleryPhotoURIs = _prefs.galleryPhotos.getPhotoStringList();
        ArrayList<Photo> returnList = new ArrayList<Photo>();
        ArrayList<String> removeList = new ArrayList<String>();
        int photosAvailable = galleryPhotoURIs.size();
        // Never asks for more than the list holds; with an empty list target is 0, the loop is
        // skipped and an empty array is returned.
        int target = Math.min( _numberOfPhotos, photosAvailable );
        // oneRunDone becomes true once nPhotosTried reaches the list size, meaning every URI has
        // been looked at once. From then on the current photo may be picked again, which stops a
        // one-entry list that holds only the current photo from skipping forever.
        boolean oneRunDone = false;
        int nPhotosTried = 0;
        int i;

        for( i = 0; i < target; i++ )
        {
            Photo newPhoto = null;
            // Repeats until a URI is considered; a skipped current photo costs one extra rotation
            // but no result slot.
            while( newPhoto == null )
            {
                // Rotate the list so that the next call continues where this one stopped
                String newPhotoUri = galleryPhotoURIs.remove( 0 );
                galleryPhotoURIs.add( newPhotoUri );

                // The current photo is skipped until all photos have been tried once
                boolean considerPhoto;
                if( _currentPhotoUri != null && !oneRunDone )
                {
                    considerPhoto = !newPhotoUri.equals( _currentPhotoUri );
                }
                else
                {
                    considerPhoto = true;
                }

                if( considerPhoto )
                {
                    // newPhoto is non-null here whether or not a bitmap is cached, which ends the
                    // while loop; only cachedBitmap decides between returning the photo and
                    // queueing its URI for removal.
                    newPhoto = new Photo( newPhotoUri );
                    if( newPhoto.cachedBitmap != null )
                    {
                        returnList.add( newPhoto );
                    }
                    else
                    {
                        removeList.add( newPhotoUri );
                    }
                }

                // nPhotosTried is never reset, so after the first full pass this condition holds
                // on every later try and each newly failed URI is pruned at once.
                if( ++nPhotosTried >= photosAvailable )
                {
                    // Drop photos that could not be loaded
                    int n = removeList.size();
                    if( n > 0 )
                    {
                        // Removes failed URIs from the gallery list by value, walking removeList
                        // from the end so each index stays valid while entries are removed;
                        // removeList ends empty.
                        for( int j = n - 1; j >= 0; j-- )
                        {
                            galleryPhotoURIs.remove( removeList.get( j ) );
                            removeList.remove( j );
                        }
                    }
                    oneRunDone = true;
                }
            }
        }

        // Copies the results from back to front, emptying returnList while keeping each photo at
        // its original index.
        int n = returnList.size();
        Photo[] retVal = new Photo[ n ];
        if( n > 0 )
        {
            for( i = n - 1; i >= 0; i-- )
            {
                retVal[ i ] = returnList.remove( i );
            }
        }
        return retVal;
    }

    // Cycles FADE -> SPIN -> SLIDE -> CUBE -> FADE, limited by the number of photos found
    private static final PageType getNewPageType( PageType _prevPageType, int _numberPhotosFound )
    {
        // No page type fits a zero or negative count, so such a count is rejected.
        if( _numberPhotosFound <= 0 )
        {
            throw new IllegalArgumentException( "Invalid value for _numberPhotosFound argument!" );
        }

        PageType newPageType;
        // A null previous type (the first page, or the first after release) or SPINNER restarts
        // the cycle in the FADE branch below. Each step takes the largest variant the count
        // allows: with 5 photos the cycle is FADE_5, SPIN_5, SLIDE_5, CUBE_5, and with 9 photos it
        // is FADE_7, SPIN_7, SLIDE_6, CUBE_7.
        if( _prevPageType != null && _prevPageType != PageType.SPINNER )
        {
            switch( _prevPageType )
            {
                case FADE_7 :
                case FADE_6 :
                case FADE_5 :
                case FADE_4 :
                case FADE_3 :
                case FADE_2 :
                case FADE_1 :
                    // SPIN has no variant below 3, so one or two photos go straight to SLIDE; with
                    // two photos the cycle shrinks to FADE_2, SLIDE_2, FADE_2.
                    if( _numberPhotosFound >= 7 ) newPageType = PageType.SPIN_7;
                    else if( _numberPhotosFound == 6 ) newPageType = PageType.SPIN_6;
                    else if( _numberPhotosFound == 5 ) newPageType = PageType.SPIN_5;
                    else if( _numberPhotosFound == 4 ) newPageType = PageType.SPIN_4;
                    else if( _numberPhotosFound == 3 ) newPageType = PageType.SPIN_3;
                    else if( _numberPhotosFound == 2 ) newPageType = PageType.SLIDE_2;
                    else newPageType = PageType.SLIDE_1;
                    break;

                case SPIN_7 :
                case SPIN_6 :
                case SPIN_5 :
                case SPIN_4 :
                case SPIN_3 :
                    // SLIDE tops out at 6, so 7 or more photos still get SLIDE_6.
                    if( _numberPhotosFound >= 6 ) newPageType = PageType.SLIDE_6;
                    else if( _numberPhotosFound == 5 ) newPageType = PageType.SLIDE_5;
                    else if( _numberPhotosFound == 4 ) newPageType = PageType.SLIDE_4;
                    else if( _numberPhotosFound == 3 ) newPageType = PageType.SLIDE_3;
                    else if( _numberPhotosFound == 2 ) newPageType = PageType.SLIDE_2;
                    else newPageType = PageType.SLIDE_1;
                    break;

                case SLIDE_6 :
                case SLIDE_5 :
                case SLIDE_4 :
                case SLIDE_3 :
                case SLIDE_2 :
                case SLIDE_1 :
                    // CUBE also starts at 3; with fewer photos the next type is FADE and CUBE is
                    // skipped.
                    if( _numberPhotosFound >= 7 ) newPageType = PageType.CUBE_7;
                    else if( _numberPhotosFound == 6 ) newPageType = PageType.CUBE_6;
                    else if( _numberPhotosFound == 5 ) newPageType = PageType.CUBE_5;
                    else if( _numberPhotosFound == 4 ) newPageType = PageType.CUBE_4;
                    else if( _numberPhotosFound == 3 ) newPageType = PageType.CUBE_3;
                    else if( _numberPhotosFound == 2 ) newPageType = PageType.FADE_2;
                    else newPageType = PageType.FADE_1;
                    break;

                case CUBE_7 :
                case CUBE_6 :
                case CUBE_5 :
                case CUBE_4 :
                case CUBE_3 :
                    if( _numberPhotosFound >= 7 ) newPageType = PageType.FADE_7;
                    else if( _numberPhotosFound == 6 ) newPageType = PageType.FADE_6;
                    else if( _numberPhotosFound == 5 ) newPageType = PageType.FADE_5;
                    else if( _numberPhotosFound == 4 ) newPageType = PageType.FADE_4;
                    else if( _numberPhotosFound == 3 ) newPageType = PageType.FADE_3;
                    else if( _numberPhotosFound == 2 ) newPageType = PageType.FADE_2;
                    else newPageType = PageType.FADE_1;
                    break;

                case SPINNER :
                    throw new IncorrectUsageException( "The case for prevPageType == SPINNER SHOULD be handled before this function!" );

                default :
                    throw new IncorrectUsageException( "Invalid value for prevPageType!" );
            }
        }
        else if( _numberPhotosFound >= 7 ) newPageType = PageType.FADE_7;
        else if( _numberPhotosFound == 6 ) newPageType = PageType.FADE_6;
        else if( _numberPhotosFound == 5 ) newPageType = PageType.FADE_5;
        else if( _numberPhotosFound == 4 ) newPageType = PageType.FADE_4;
        else if( _numberPhotosFound == 3 ) newPageType = PageType.FADE_3;
        else if( _numberPhotosFound == 2 ) newPageType = PageType.FADE_2;
        else newPageType = PageType.FADE_1;

        return newPageType;
    }

    /**
     * Builds the page that follows the one ending at _prevPageEnd. There are three cases: a
     * spinner page when the spinner is allowed and nothing can be shown, a repeat of _prevPageType
     * with the first _prevPhotoUris when a real previous type is given, or fresh photos with the
     * next type in the cycle. Every case records the resulting type in lastReturnedPageType before
     * returning.
     */
    static final Page getNewPage( PageType _prevPageType,
                                  String[] _prevPhotoUris,
                                  float _prevPageEnd,
                                  PhotoUtils.PhotoWallPreferences _prefs )
    {
        // Pages take consecutive unit spans on the timeline: a previous end of 3.0 gives a page
        // from 3.0 to 4.0.
        float newPageStart = _prevPageEnd;
        float newPageEnd = newPageStart + 1.0f;
        PageType newPageType;
        Photo[] initialPhotos;
        int i;

        // Short-circuit evaluation means the photo count is queried only when the spinner is
        // allowed and storage is ready. For DEFAULT the count is Integer.MAX_VALUE, so with that
        // source only the storage check can select the spinner.
        if( PhotoWall.canShowSpinner( _prefs )
                && ( !PhotoWall.isExternalSDReady() || getNumberOfPhotosURIsAvailable( _prefs ) == 0 ) )
        {
            newPageType = PageType.SPINNER;
            // SPINNER needs exactly one photo and has one layout type, so this one-element array
            // passes the Page check and the layout loop below.
            initialPhotos = new Photo[] { new Photo( "spinner" ) };
        }
        else if( _prevPageType != null && _prevPageType != PageType.SPINNER )
        {
            // Continue with the previous page type and photos
            newPageType = _prevPageType;
            // Only the first getLeastNumberOfImages URIs are reused; extra entries are ignored,
            // and too few is treated as a caller error.
            int numberOfPhotosRequired = newPageType.getLeastNumberOfImages();
            if( _prevPhotoUris == null || _prevPhotoUris.length < numberOfPhotosRequired )
            {
                throw new IncorrectUsageException( "_prevPhotoUris should have been consistent!" );
            }

            initialPhotos = new Photo[ numberOfPhotosRequired ];
            for( i = 0; i < numberOfPhotosRequired; i++ )
            {
                // A new Photo is created from each URI; the previous page's Photo objects are not
                // reused.
                initialPhotos[ i ] = new Photo( _prevPhotoUris[ i ] );
            }
        }
        else
        {
            // The view type caps how many photos are requested; getPhotos rejects a cap below 1.
            int nImagesToTryToLoad = _prefs.viewType.getMaxPhotos();
            Photo[] photoArray = new Photo[ nImagesToTryToLoad ];
            if( _prevPhotoUris != null )
            {
                // With enough previous URIs, the first nImagesToTryToLoad of them are reused; with
                // too few or none, a fresh set is fetched with no current URI to skip.
                if( _prevPhotoUris.length >= nImagesToTryToLoad )
                {
                    for( int j = 0; j < nImagesToTryToLoad; j++ )
                    {
                        photoArray[ j ] = new Photo( _prevPhotoUris[ j ] );
                    }
                }
                else
                {
                    photoArray = getPhotos( nImagesToTryToLoad, null, _prefs );
                }
            }
            else
            {
                photoArray = getPhotos( nImagesToTryToLoad, null, _prefs );
            }

            // Only the gallery path can return an empty array, and default photos are used in that
            // case, so a cap of at least one always yields at least one photo.
            if( photoArray.length > 0 )
            {
                initialPhotos = photoArray;
            }
            else
            {
                initialPhotos = getDefaultPhotos( nImagesToTryToLoad );
            }

            int photosFound = initialPhotos.length;
            // Passes lastReturnedPageType, not _prevPageType, so the cycle continues from the last
            // page actually built. The chosen type never needs more photos than photosFound, and
            // the Page constructor checks this again.
            newPageType = getNewPageType( lastReturnedPageType, photosFound );
        }

        Page newPage = new Page( newPageType, initialPhotos );
        // For every PageType the number of layout types equals getLeastNumberOfImages, and the
        // Page constructor has ensured initialPhotos is at least that long, so initialPhotos[i]
        // below is always in range.
        LayoutType[] newPageLayoutDataTypes = newPageType.getLayoutDataTypes();
        int n = newPageLayoutDataTypes.length;
        LayoutData[] newPageLayoutDataItems = new LayoutData[ n ];
        for( i = 0; i < n; i++ )
        {
            // The second half of the layouts starts its animation later
            float animStart;
            // Worked example for n = 4, where n / 2 = 2: the starts are 0.0, 0.2, 0.6 and 0.8,
            // each lasting 0.2. The last layout always ends at exactly 1.0, because 0.2 + 0.8 * (n
            // - 1) / n + 0.8 / n = 1.0. With n = 1 the only layout runs from 0.2 to 1.0, and every
            // start stays below 1 as LayoutData requires.
            if( i >= n / 2 )
            {
                animStart = 0.2f + 0.8f * ( (float) i / n );
            }
            else
            {
                animStart = 0.8f * ( (float) i / n );
            }
            float animDuration = 0.8f / n;

            // Each LayoutData adds itself to newPage in its constructor, so the page lists its
            // items in layout order, matching the photo index that Page.updateFinalPhoto relies
            // on.
            newPageLayoutDataItems[ i ] = new LayoutData( newPage,
                                                          newPageLayoutDataTypes[ i ],
                                                          initialPhotos[ i ],
                                                          newPageStart,
                                                          newPageEnd,
                                                          animStart,
                                                          animDuration );
        }

        // Recorded on every branch: after a spinner page the next fresh page restarts at FADE, and
        // a repeated page keeps its place in the cycle.
        lastReturnedPageType = newPage.getPageType();
        return newPage;
    }

    /**
     * Returns the layouter to its initial state: the next page starts at FADE with default0.
     */
    static final void release() {
        // Only the two static fields are reset; pages and layout items already handed out keep
        // their photos until they are released themselves.
        nextDefaultPhotoNumber = 0;
        lastReturnedPageType = null;
    }

    /**
     * Page transition styles, each with the minimum number of photos it needs and the layout types
     * that place one photo each. For every constant the count equals the array length: SPINNER 1,
     * CUBE and SPIN 3 to 7, FADE 1 to 7, SLIDE 1 to 6.
     */
    static enum PageType {

        SPINNER( 1, new LayoutType[] { LayoutType.SPINNER_1_1 } ),

        CUBE_3( 3, new LayoutType[] { LayoutType.CUBE_3_1, LayoutType.CUBE_3_2,
                LayoutType.CUBE_3_3 } ),
        CUBE_4( 4, new LayoutType[] { LayoutType.CUBE_4_1, LayoutType.CUBE_4_2,
                LayoutType.CUBE_4_3, LayoutType.CUBE_4_4 } ),
        CUBE_5( 5, new LayoutType[] { LayoutType.CUBE_5_1, LayoutType.CUBE_5_2,
                LayoutType.CUBE_5_3, LayoutType.CUBE_5_4, LayoutType.CUBE_5_5 } ),
        CUBE_6( 6, new LayoutType[] { LayoutType.CUBE_6_1, LayoutType.CUBE_6_2,
                LayoutType.CUBE_6_3, LayoutType.CUBE_6_4, LayoutType.CUBE_6_5, LayoutType.CUBE_6_6 } ),
        CUBE_7( 7, new LayoutType[] { LayoutType.CUBE_7_1, LayoutType.CUBE_7_2,
                LayoutType.CUBE_7_3, LayoutType.CUBE_7_4, LayoutType.CUBE_7_5, LayoutType.CUBE_7_6, LayoutType.CUBE_7_7 } ),

        FADE_1( 1, new LayoutType[] { LayoutType.FADE_1_1 } ),

        FADE_2( 2, new LayoutType[] { LayoutType.FADE_2_1, LayoutType.FADE_2_2 } ),
        FADE_3( 3, new LayoutType[] { LayoutType.FADE_3_1, LayoutType.FADE_3_2,
                LayoutType.FADE_3_3 } ),
        FADE_4( 4, new LayoutType[] { LayoutType.FADE_4_1, LayoutType.FADE_4_2,
                LayoutType.FADE_4_3, LayoutType.FADE_4_4 } ),
        FADE_5( 5, new LayoutType[] { LayoutType.FADE_5_1, LayoutType.FADE_5_2,
                LayoutType.FADE_5_3, LayoutType.FADE_5_4, LayoutType.FADE_5_5 } ),
        FADE_6( 6, new LayoutType[] { LayoutType.FADE_6_1, LayoutType.FADE_6_2,
                LayoutType.FADE_6_3, LayoutType.FADE_6_4, LayoutType.FADE_6_5, LayoutType.FADE_6_6 } ),
        FADE_7( 7, new LayoutType[] { LayoutType.FADE_7_1, LayoutType.FADE_7_2,
                LayoutType.FADE_7_3, LayoutType.FADE_7_4, LayoutType.FADE_7_5, LayoutType.FADE_7_6,
                LayoutType.FADE_7_7 } ),

        SLIDE_1( 1, new LayoutType[] { LayoutType.SLIDE_1_1 } ),

        SLIDE_2( 2, new LayoutType[] { LayoutType.SLIDE_2_1, LayoutType.SLIDE_2_2 } ),
        SLIDE_3( 3, new LayoutType[] { LayoutType.SLIDE_3_1, LayoutType.SLIDE_3_2,
                LayoutType.SLIDE_3_3 } ),
        SLIDE_4( 4, new LayoutType[] { LayoutType.SLIDE_4_1, LayoutType.SLIDE_4_2,
                LayoutType.SLIDE_4_3, LayoutType.SLIDE_4_4 } ),
        SLIDE_5( 5, new LayoutType[] { LayoutType.SLIDE_5_1, LayoutType.SLIDE_5_2,
                LayoutType.SLIDE_5_3, LayoutType.SLIDE_5_4, LayoutType.SLIDE_5_5 } ),
        SLIDE_6( 6, new LayoutType[] { LayoutType.SLIDE_6_1, LayoutType.SLIDE_6_2,
                LayoutType.SLIDE_6_3, LayoutType.SLIDE_6_4, LayoutType.SLIDE_6_5, LayoutType.SLIDE_6_6 } ),

        SPIN_3( 3, new LayoutType[] {
                LayoutType.SPIN_3_1,
                LayoutType.SPIN_3_2,
                LayoutType.SPIN_3_3
        } ),
        SPIN_4( 4, new LayoutType[] {
                LayoutType.SPIN_4_1,
                LayoutType.SPIN_4_2,
                LayoutType.SPIN_4_3,
                LayoutType.SPIN_4_4
        } ),
        SPIN_5( 5, new LayoutType[] {
                LayoutType.SPIN_5_1,
                LayoutType.SPIN_5_2,
                LayoutType.SPIN_5_3,
                LayoutType.SPIN_5_4,
                LayoutType.SPIN_5_5
        } ),
        SPIN_6( 6, new LayoutType[] {
                LayoutType.SPIN_6_1,
                LayoutType.SPIN_6_2,
                LayoutType.SPIN_6_3,
                LayoutType.SPIN_6_4,
                LayoutType.SPIN_6_5,
                LayoutType.SPIN_6_6
        } ),
        SPIN_7( 7, new LayoutType[] {
                LayoutType.SPIN_7_1,
                LayoutType.SPIN_7_2,
                LayoutType.SPIN_7_3,
                LayoutType.SPIN_7_4,
                LayoutType.SPIN_7_5,
                LayoutType.SPIN_7_6,
                LayoutType.SPIN_7_7
        } );

        /**
         * Checked by the Page constructor against the photo array, and used by getNewPage as the
         * number of URIs to reuse.
         */
        private int leastNumberOfImages;
        private LayoutType[] layoutTypeArray;

        /**
         * Page rejects photo arrays shorter than the least number of images.
         */
        private PageType(int _leastNumberOfImages, LayoutType[] _layoutTypeArray) {
            leastNumberOfImages = _leastNumberOfImages;
            layoutTypeArray = _layoutTypeArray;
		}

        public int getLeastNumberOfImages() {
            return leastNumberOfImages;
        }

        /**
         * Returns the enum's own array, not a copy, so a caller that writes into it changes the
         * type for every later page.
         */
        final public LayoutType[] getLayoutDataTypes()
        {
            return layoutTypeArray;
        }
    }

    /**
     * One screen slot within a page type. Each constant wraps a LayoutTypeDynamicData that
     * generates the slot's rectangle and animation for given screen parameters, and the result is
     * cached on the constant.
     */
    enum LayoutType {

        SPINNER_1_1( LayoutTypeDynamicData.SPINNER_1_1 ),

        CUBE_3_1( LayoutTypeDynamicData.CUBE_3_1 ),
        CUBE_3_2( LayoutTypeDynamicData.CUBE_3_2 ),
        CUBE_3_3( LayoutTypeDynamicData.CUBE_3_3 ),
        CUBE_4_1( LayoutTypeDynamicData.CUBE_4_1 ),
        CUBE_4_2( LayoutTypeDynamicData.CUBE_4_2 ),
        CUBE_4_3( LayoutTypeDynamicData.CUBE_4_3 ),
        CUBE_4_4( LayoutTypeDynamicData.CUBE_4_4 ),

        CUBE_5_1( LayoutTypeDynamicData.CUBE_5_1 ),
        CUBE_5_2( LayoutTypeDynamicData.CUBE_5_2 ),
        CUBE_5_3( LayoutTypeDynamicData.CUBE_5_3 ),
        CUBE_5_4( LayoutTypeDynamicData.CUBE_5_4 ),
        CUBE_5_5( LayoutTypeDynamicData.CUBE_5_5 ),
        CUBE_6_1( LayoutTypeDynamicData.CUBE_6_1 ),
        CUBE_6_2( LayoutTypeDynamicData.CUBE_6_2 ),
        CUBE_6_3( LayoutTypeDynamicData.CUBE_6_3 ),
        CUBE_6_4( LayoutTypeDynamicData.CUBE_6_4 ),
        CUBE_6_5( LayoutTypeDynamicData.CUBE_6_5 ),
        CUBE_6_6( LayoutTypeDynamicData.CUBE_6_6 ),
        CUBE_7_1( LayoutTypeDynamicData.CUBE_7_1 ),
        CUBE_7_2( LayoutTypeDynamicData.CUBE_7_2 ),
        CUBE_7_3( LayoutTypeDynamicData.CUBE_7_3 ),
        CUBE_7_4( LayoutTypeDynamicData.CUBE_7_4 ),
        CUBE_7_5( LayoutTypeDynamicData.CUBE_7_5 ),
        CUBE_7_6( LayoutTypeDynamicData.CUBE_7_6 ),
        CUBE_7_7( LayoutTypeDynamicData.CUBE_7_7 ),

        FADE_1_1( LayoutTypeDynamicData.FADE_1_1 ),

        FADE_2_1( LayoutTypeDynamicData.FADE_2_1 ),
        FADE_2_2( LayoutTypeDynamicData.FADE_2_2 ),

        FADE_3_1( LayoutTypeDynamicData.FADE_3_1 ),
        FADE_3_2( LayoutTypeDynamicData.FADE_3_2 ),
        FADE_3_3( LayoutTypeDynamicData.FADE_3_3 ),

        FADE_4_1( LayoutTypeDynamicData.FADE_4_1 ),
        FADE_4_2( LayoutTypeDynamicData.FADE_4_2 ),
        FADE_4_3( LayoutTypeDynamicData.FADE_4_3 ),
        FADE_4_4( LayoutTypeDynamicData.FADE_4_4 ),

        FADE_5_1( LayoutTypeDynamicData.FADE_5_1 ),
        FADE_5_2( LayoutTypeDynamicData.FADE_5_2 ),
        FADE_5_3( LayoutTypeDynamicData.FADE_5_3 ),
        FADE_5_4( LayoutTypeDynamicData.FADE_5_4 ),
        FADE_5_5( LayoutTypeDynamicData.FADE_5_5 ),

        FADE_6_1( LayoutTypeDynamicData.FADE_6_1 ),
        FADE_6_2( LayoutTypeDynamicData.FADE_6_2 ),
        FADE_6_3( LayoutTypeDynamicData.FADE_6_3 ),
        FADE_6_4( LayoutTypeDynamicData.FADE_6_4 ),
        FADE_6_5( LayoutTypeDynamicData.FADE_6_5 ),
        FADE_6_6( LayoutTypeDynamicData.FADE_6_6 ),

        FADE_7_1( LayoutTypeDynamicData.FADE_7_1 ),
        FADE_7_2( LayoutTypeDynamicData.FADE_7_2 ),
        FADE_7_3( LayoutTypeDynamicData.FADE_7_3 ),
        FADE_7_4( LayoutTypeDynamicData.FADE_7_4 ),
        FADE_7_5( LayoutTypeDynamicData.FADE_7_5 ),
        FADE_7_6( LayoutTypeDynamicData.FADE_7_6 ),
        FADE_7_7( LayoutTypeDynamicData.FADE_7_7 ),


        SLIDE_1_1( LayoutTypeDynamicData.SLIDE_1_1 ),
        SLIDE_2_1( LayoutTypeDynamicData.SLIDE_2_1 ),
        SLIDE_2_2( LayoutTypeDynamicData.SLIDE_2_2 ),
        SLIDE_3_1( LayoutTypeDynamicData.SLIDE_3_1 ),
        SLIDE_3_2( LayoutTypeDynamicData.SLIDE_3_2 ),
        SLIDE_3_3( LayoutTypeDynamicData.SLIDE_3_3 ),
        SLIDE_4_1( LayoutTypeDynamicData.SLIDE_4_1 ),
        SLIDE_4_2( LayoutTypeDynamicData.SLIDE_4_2 ),
        SLIDE_4_3( LayoutTypeDynamicData.SLIDE_4_3 ),
        SLIDE_4_4( LayoutTypeDynamicData.SLIDE_4_4 ),
        SLIDE_5_1( LayoutTypeDynamicData.SLIDE_5_1 ),
        SLIDE_5_2( LayoutTypeDynamicData.SLIDE_5_2 ),
        SLIDE_5_3( LayoutTypeDynamicData.SLIDE_5_3 ),
        SLIDE_5_4( LayoutTypeDynamicData.SLIDE_5_4 ),
        SLIDE_5_5( LayoutTypeDynamicData.SLIDE_5_5 ),
        SLIDE_6_1( LayoutTypeDynamicData.SLIDE_6_1 ),
        SLIDE_6_2( LayoutTypeDynamicData.SLIDE_6_2 ),
        SLIDE_6_3( LayoutTypeDynamicData.SLIDE_6_3 ),
        SLIDE_6_4( LayoutTypeDynamicData.SLIDE_6_4 ),
        SLIDE_6_5( LayoutTypeDynamicData.SLIDE_6_5 ),
        SLIDE_6_6( LayoutTypeDynamicData.SLIDE_6_6 ),

        SPIN_3_1( LayoutTypeDynamicData.SPIN_3_1 ),
        SPIN_3_2( LayoutTypeDynamicData.SPIN_3_2 ),
        SPIN_3_3( LayoutTypeDynamicData.SPIN_3_3 ),

        SPIN_4_1( LayoutTypeDynamicData.SPIN_4_1 ),
        SPIN_4_2( LayoutTypeDynamicData.SPIN_4_2 ),
        SPIN_4_3( LayoutTypeDynamicData.SPIN_4_3 ),
        SPIN_4_4( LayoutTypeDynamicData.SPIN_4_4 ),

        SPIN_5_1( LayoutTypeDynamicData.SPIN_5_1 ),
        SPIN_5_2( LayoutTypeDynamicData.SPIN_5_2 ),
        SPIN_5_3( LayoutTypeDynamicData.SPIN_5_3 ),
        SPIN_5_4( LayoutTypeDynamicData.SPIN_5_4 ),
        SPIN_5_5( LayoutTypeDynamicData.SPIN_5_5 ),

        SPIN_6_1( LayoutTypeDynamicData.SPIN_6_1 ),
        SPIN_6_2( LayoutTypeDynamicData.SPIN_6_2 ),
        SPIN_6_3( LayoutTypeDynamicData.SPIN_6_3 ),
        SPIN_6_4( LayoutTypeDynamicData.SPIN_6_4 ),
        SPIN_6_5( LayoutTypeDynamicData.SPIN_6_5 ),
        SPIN_6_6( LayoutTypeDynamicData.SPIN_6_6 ),

        SPIN_7_1( LayoutTypeDynamicData.SPIN_7_1 ),
        SPIN_7_2( LayoutTypeDynamicData.SPIN_7_2 ),
        SPIN_7_3( LayoutTypeDynamicData.SPIN_7_3 ),
        SPIN_7_4( LayoutTypeDynamicData.SPIN_7_4 ),
        SPIN_7_5( LayoutTypeDynamicData.SPIN_7_5 ),
        SPIN_7_6( LayoutTypeDynamicData.SPIN_7_6 ),
        SPIN_7_7( LayoutTypeDynamicData.SPIN_7_7 );

        /**
         * Cache shared by every user of this constant, since enum constants are singletons; it
         * stays null until the first getter call.
         */
        DynamicData dynamicData = null;
        final LayoutTypeDynamicData layoutTypeDynamicData;

        private LayoutType(LayoutTypeDynamicData _layoutTypeDynamicData) {
            layoutTypeDynamicData = _layoutTypeDynamicData;
		}

        // Regenerates the cached data when the screen parameters have changed
        private void refreshDynamicData( ScreenParams _screenParams ) {

            // Rebuilt on first use and whenever isSameAs reports different parameters; equal
            // parameters reuse the cached object.
            if( dynamicData == null
                    || !dynamicData.screenParams.isSameAs( _screenParams ) ) {
                dynamicData =
                        layoutTypeDynamicData.generateDynamicData( _screenParams );
            }
        }

        /**
         * Returns the cached type as generated, which may be a *_RANDOM value that
         * AnimationType.getConcreteAnimType can resolve.
         */
        AnimationType getAnimationType( ScreenParams _screenParams ) {

            // Each getter rejects null up front, so the cache is never built from or compared with
            // null parameters.
            if( _screenParams == null ) {
                throw new NullPointerException( "_screenParams SHOULD NOT be null!" );
            }

            refreshDynamicData( _screenParams );
            return dynamicData.animationType;
        }

        final ScreenRect getScreenRectData( ScreenParams _screenParams ) {

            if( _screenParams == null ) {
                throw new NullPointerException( "_screenParams SHOULD NOT be null!" );
            }

            refreshDynamicData( _screenParams );
            return dynamicData.screenRect;
        }

        TextureRectAnimType[] getTextureRectAnimTypes( ScreenParams _screenParams ) {

            if( _screenParams == null ) {
                throw new NullPointerException( "_screenParams SHOULD NOT be null!" );
            }

            refreshDynamicData( _screenParams );
            // The two entries come from AnimationType: index 0 for the initial photo and index 1
            // for the final one.
            return dynamicData.animationType.getTextureRectAnimTypes();
        }

        @SuppressWarnings("unused")
        final AlphaAnimType getAlphaTexture( ScreenParams _screenParams ) {
            // Ignores its argument and always reports no alpha animation.
            return AlphaAnimType.NO_ALPHA_ANIM;
        }

        final public boolean isSingleLayout()
        {
            // True only for FADE_1_1 and SLIDE_1_1; SPINNER_1_1 is also a lone slot but returns
            // false.
            boolean retVal = false;

            switch( this )
            {
                case FADE_1_1 :
                case SLIDE_1_1 :
                    retVal = true;
                    break;

            }

            return retVal;
        }
    }

    /**
     * Texture behaviour for one photo; AnimationType holds one entry for the initial photo and one
     * for the final photo.
     */
    static enum TextureRectAnimType {

        NONE,
        STILL,
        FADE_IN,
        FADE_OUT,
        SLIDE,
        FIT_TO_FRAME
    }

    /**
     * One page on the timeline: its type, the photos it starts with, the photos that replace them,
     * and the LayoutData items that animate them. Removing its last item frees every photo it
     * holds.
     */
    static final class Page extends AutoIdObject {

        final private ArrayList<LayoutData> layoutDataItems = new ArrayList<LayoutData>();
        private final PageType pageType;
        private final Photo[] initialPhotos;
        /**
         * Same length as initialPhotos, and all null until LayoutData.updateFinalPhoto fills
         * slots.
         */
        private final Photo[] finalPhotos;

        protected Page(PageType _pageType, Photo[] _initialPhotos)
        {
            if( _pageType == null
                    || _initialPhotos == null )
            {
                throw new NullPointerException( "Arguments SHOULD NOT be null!" );
            }

            // A page may hold more photos than its type uses, as getNewPage can pass; fewer is
            // refused.
            if( _initialPhotos.length < _pageType.getLeastNumberOfImages() )
            {
                throw new IncorrectUsageException( "Invalid value for _initialPhotos.length!" );
            }

            pageType = _pageType;
            initialPhotos = _initialPhotos;
            finalPhotos = new Photo[_initialPhotos.length];
        }

        // EXTERNAL GETTERS & SETTERS

        final PageType getPageType() {
            return pageType;
        }

        final float getEnd() {
            int n = layoutDataItems.size();
            // End of the last added item, or 0.0 for an empty page; getNewPage gives all items the
            // same end, so this equals the page end.
            return (n > 0) ? layoutDataItems.get( n - 1 ).getEnd() : 0.0f;
        }

        /**
         * Returns the live list, so callers see later additions and removals.
         */
        public ArrayList<LayoutData> getLayoutDataItems() {
            return layoutDataItems;
        }

        protected void addLayoutDataItem( final LayoutData _layoutData ) {
            layoutDataItems.add( _layoutData );
        }

        /**
         * Called from LayoutData.release; once the list becomes empty, the page releases every
         * photo it still holds.
         */
        protected void removeLayoutDataItem( final LayoutData _layoutData )
        {
            layoutDataItems.remove( _layoutData );
            if( layoutDataItems.size() == 0 )
            {
                release(); // self-delete
            }
        }

        private final void release()
        {
            releasePhotos();
        }

        private final void releasePhotos( )
        {
            // Each photo gets release() and its slot is then nulled, so a second call finds
            // nothing left to free.
            if( initialPhotos != null )
            {
                int n = initialPhotos.length;
                if( n > 0 )
                {
                    for( int i = n - 1; i >= 0; i-- )
                    {
                        if( initialPhotos[ i ] != null )
                        {
                            initialPhotos[ i ].release();
                            initialPhotos[ i ] = null;
                        }
                    }
                }
            }

            if( finalPhotos != null )
            {
                int n = finalPhotos.length;
                if( n > 0 )
                {
                    for( int i = n - 1; i >= 0; i-- )
                    {
                        if( finalPhotos[ i ] != null )
                        {
                            finalPhotos[ i ].release();
                            finalPhotos[ i ] = null;
                        }
                    }
                }
            }
        }

        /**
         * Collects only final photos that are present and have a bitmap, packed without gaps:
         * finals [loaded p0, null, loaded p2] give two URIs, so positions in the result need not
         * match slot numbers.
         */
        public String[] getFinalPhotoUris() {

            String[] retVal = null;
            if(finalPhotos == null) { return retVal; }

            int n = finalPhotos.length;
            ArrayList<String> finalPhotoURIs = new ArrayList<String>();

            for( int i = 0; i < n; i++ ) {
                if( finalPhotos[i] != null && finalPhotos[i].cachedBitmap != null )
                {
                    finalPhotoURIs.add( finalPhotos[i].cachedBitmap.uri );
                }
            }

            n = finalPhotoURIs.size();
            retVal = new String[ n ];

            for( int i = 0; i < n; i++ ) {
                retVal[i] = finalPhotoURIs.get( i );
            }

            return retVal;
        }

        /**
         * Throws IndexOutOfBoundsException from ArrayList when the page has no items, e.g. after
         * all of them were removed.
         */
        public LayoutData getFirstItem() {
            return layoutDataItems.get( 0 );
        }

        /**
         * The slot is the item's current position in layoutDataItems, found by id; for pages built
         * by getNewPage that is also the index of the item's initial photo. An item that is not in
         * the list changes nothing.
         */
        protected void updateFinalPhoto( LayoutData _layoutData, Photo _finalPhoto )
        {
            int n = layoutDataItems.size();
            for( int i = 0; i < n; i++ )
            {
                if( layoutDataItems.get( i ).getId() == _layoutData.getId() ) {
                    finalPhotos[ i ] = _finalPhoto;
                }
            }
        }

        String[] getCurrentPhotoUris()
        {
            // The final photo takes precedence over the initial one; "black" where neither is loaded
            int n = initialPhotos.length;
            // One entry per initial photo slot, so positions match slots, unlike
            // getFinalPhotoUris; after the page releases its photos every entry is black.
            String[] retVal = new String[ n ];

            for( int i = 0; i < n; i++ )
            {
                retVal[ i ] = "black";

                if( initialPhotos[ i ] != null
                        && initialPhotos[ i ].cachedBitmap != null )
                {
                    retVal[ i ] = initialPhotos[ i ].cachedBitmap.uri;
                }

                if( finalPhotos[ i ] != null
                        && finalPhotos[ i ].cachedBitmap != null )
                {
                    retVal[ i ] = finalPhotos[ i ].cachedBitmap.uri;
                }
            }

            return retVal;
        }

    }

    /**
     * How a layout animates. Every constant goes through the three-argument constructor, so each
     * has a two-entry texture array and canUseSmartDrawing set to true; needsScissoring is true
     * only for the SLIDE group.
     */
    enum AnimationType
    {
        CUBE_RANDOM( TextureRectAnimType.STILL, TextureRectAnimType.STILL, false ),
        CUBE_LEFT( TextureRectAnimType.STILL, TextureRectAnimType.STILL, false ),
        CUBE_RIGHT( TextureRectAnimType.STILL, TextureRectAnimType.STILL, false ),

        FADE( TextureRectAnimType.FADE_IN, TextureRectAnimType.FADE_OUT, false ),

        SLIDE_RANDOM( TextureRectAnimType.STILL, TextureRectAnimType.STILL, true ),
        SLIDE_LEFT( TextureRectAnimType.STILL, TextureRectAnimType.STILL, true ),
        SLIDE_RIGHT( TextureRectAnimType.STILL, TextureRectAnimType.STILL, true ),
        SLIDE_UP( TextureRectAnimType.STILL, TextureRectAnimType.STILL, true ),
        SLIDE_DOWN( TextureRectAnimType.STILL, TextureRectAnimType.STILL, true ),

        SPIN_RANDOM( TextureRectAnimType.STILL, TextureRectAnimType.STILL, false ),
        SPIN_H_OUT( TextureRectAnimType.STILL, TextureRectAnimType.STILL, false ),
        SPIN_H_IN( TextureRectAnimType.STILL, TextureRectAnimType.STILL, false ),
        SPIN_V_LEFT( TextureRectAnimType.STILL, TextureRectAnimType.STILL, false ),
        SPIN_V_RIGHT( TextureRectAnimType.STILL, TextureRectAnimType.STILL, false ),

        SPINNER( TextureRectAnimType.NONE, TextureRectAnimType.NONE, false ),

        NOANIM( TextureRectAnimType.STILL, TextureRectAnimType.STILL, false );

        private final TextureRectAnimType[] textureRectAnimTypes;
        private final boolean needsScissoring;
        private final boolean canUseSmartDrawing;

        TextureRectAnimType[] getTextureRectAnimTypes() {
            return textureRectAnimTypes;
        }

        public boolean needsScissoring() {
            return needsScissoring;
        }

        public boolean canUseSmartDrawing() {
            return canUseSmartDrawing;
        }

        /**
         * Wraps the initial and final texture types into a two-entry array in that order, and
         * fixes canUseSmartDrawing to true.
         */
        AnimationType(final TextureRectAnimType _textureRectAnimTypeInitial,
                      final TextureRectAnimType _textureRectAnimTypeFinal,
                      final boolean _needsScissoring)
        {
            this( new TextureRectAnimType[] { _textureRectAnimTypeInitial,
                            _textureRectAnimTypeFinal },
                    _needsScissoring,
                    true );
        }

        private AnimationType(final TextureRectAnimType[] _textureRectAnimTypes,
                              final boolean _needsScissoring,
                              final boolean _canUseSmartDrawing) {

            textureRectAnimTypes = _textureRectAnimTypes;
            needsScissoring = _needsScissoring;
            canUseSmartDrawing = _canUseSmartDrawing;
        }

        // Resolves the *_RANDOM types to a randomly chosen concrete direction
        static AnimationType getConcreteAnimType( AnimationType _animationType )
        {
            // Any type that is not one of the three *_RANDOM values is returned unchanged.
            int choice = 0;

            if( _animationType == AnimationType.CUBE_RANDOM )
            {
                // A choice of 0 gives CUBE_LEFT and any other value gives CUBE_RIGHT; the SLIDE
                // and SPIN groups below map 0, 1 and 2 to fixed directions and any other value to
                // the last one.
                choice = PhotoUtils.getRandomInt( 2 );
                if( choice == 0 )
                {
                    _animationType = AnimationType.CUBE_LEFT;
                }
                else
                {
                    _animationType = AnimationType.CUBE_RIGHT;
                }
            }

            else if( _animationType == AnimationType.SLIDE_RANDOM )
            {
                choice = PhotoUtils.getRandomInt( 4 );
                if( choice == 0 )
                {
                    _animationType = AnimationType.SLIDE_DOWN;
                }
                else if( choice == 1 )
                {
                    _animationType = AnimationType.SLIDE_LEFT;
                }
                else if( choice == 2 )
                {
                    _animationType = AnimationType.SLIDE_RIGHT;
                }
                else
                {
                    _animationType = AnimationType.SLIDE_UP;
                }
            }

            else if( _animationType == AnimationType.SPIN_RANDOM )
            {
                choice = PhotoUtils.getRandomInt( 4 );
                if( choice == 0 )
                {
                    _animationType = AnimationType.SPIN_H_IN;
                }
                else if( choice == 1 )
                {
                    _animationType = AnimationType.SPIN_H_OUT;
                }
                else if( choice == 2 )
                {
                    _animationType = AnimationType.SPIN_V_LEFT;
                }
                else
                {
                    _animationType = AnimationType.SPIN_V_RIGHT;
                }
            }

            return _animationType;
        }
    }

    /**
     * Alpha animation kinds; LayoutType.getAlphaTexture returns only NO_ALPHA_ANIM.
     */
    enum AlphaAnimType
    {
        NO_ALPHA_ANIM,
        DOWN_ALPHA_ANIM,
        LEFT_ALPHA_ANIM,
        UP_ALPHA_ANIM,
        RIGHT_ALPHA_ANIM
    }

    /**
     * Animation of one photo slot of a page, between start and end on the timeline. animStart and
     * animDuration are fractions of the page span. Release proceeds through the layouts, then the
     * photos, then the page.
     */
    protected static final class LayoutData extends AutoIdObject {

        /**
         * Slot 0 holds the initial photo from the constructor; slot 1 holds the final photo set by
         * updateFinalPhoto.
         */
        private final Photo[] photos = new Photo[ 2 ];
        /**
         * Layouts registered through addLayoutReference; release calls release on each of them.
         */
        private final ArrayList<Layout> layoutReferences = new ArrayList<Layout>();
        private final LayoutType layoutType;
        private float animDuration;
        private float animStart;
        private float end;
        private float start;
        private Page page;
        /**
         * Set by markForDelete and read by canBeDeleted; nothing in this class acts on it.
         */
        private boolean delete = false;

        protected LayoutData( final Page _page,
                                     final LayoutType _layoutType,
                                     final Photo _initialPhoto,
                                     final float _start,
                                     final float _end,
                                     final float _animStart,
                                     final float _animDuration)
        {
            if( _page == null
                    || _layoutType == null
                    || _initialPhoto == null)
            {
                throw new NullPointerException( "Arguments SHOULD NOT be null!" );
            }

            // An empty or reversed span is refused; getNewPage always passes a span of 1.0.
            if( _start >= _end )
            {
                throw new IncorrectUsageException( "_start must be before _end!" );
            }

            // animStart must lie in [0, 1], while animDuration is stored unchecked.
            if( _animStart < 0.0f
                    || _animStart > 1.0f )
            {
                throw new IncorrectUsageException( "_textureAnimStart must be in [0, 1] range!" );
            }

            setStart( _start );
            setEnd( _end );

            setAnimStart( _animStart );
            setAnimDuration( _animDuration );

            layoutType = _layoutType;
            photos[ 0 ] = _initialPhoto;
            photos[ 1 ] = null;

            page = _page;
            // Registration comes last, so only an item that passed every check is added to the
            // page; a constructor that throws leaves the page unchanged.
            page.addLayoutDataItem( this );
        }

        // EXTERNAL GETTERS & SETTERS

        public Page getPage() {
            return page;
        }

        final LayoutType getLayoutType() {
            return layoutType;
        }

        final Photo[] getPhotos() {
            return photos;
        }

        void updateFinalPhoto(Photo _photo)
        {
            // Keeps the final photo in this item and mirrors it into the page's finalPhotos slot,
            // which feeds getFinalPhotoUris and getCurrentPhotoUris.
            photos[ 1 ] = _photo;
            getPage().updateFinalPhoto(this, _photo);
        }

        final float getStart() {
            return start;
        }

        final float getEnd() {
            return end;
        }

        private final void setAnimStart( final float _animStart )
        {
            animStart = _animStart;
        }

        final float getAnimStart()
        {
            return animStart;
        }

        private final void setAnimDuration( final float _animDuration )
        {
            animDuration = _animDuration;
        }

        final float getAnimDuration()
        {
            return animDuration;
        }

        final float getAnimEnd()
        {
            // End of this item's animation as a page fraction, e.g. a start of 0.6 plus a duration
            // of 0.2 gives 0.8.
            return animStart + animDuration;
        }

        private final void setStart( final float _start )
        {
            start = _start;
        }

        private final void setEnd( final float _end )
        {
            end = _end;
        }

        final void markForDelete()
        {
            delete = true;
        }

        final boolean canBeDeleted()
        {
            return delete;
        }

        // Tracks the Layouts that use this LayoutData, so they can be released with it
        void addLayoutReference(final Layout _layout) {
            layoutReferences.add(_layout);
        }

        /**
         * ArrayList removes only the first matching entry, so a Layout added twice stays listed
         * once.
         */
        void removeLayoutReference(final Layout _layout) {
            layoutReferences.remove(_layout);
        }

        private void releasePage()
        {
            // Tells the page to drop this item, which frees the page's photos if it was the last
            // one; the field is nulled afterwards, so a second release leaves the page alone.
            if( page != null )
            {
                page.removeLayoutDataItem( this );
            }

            page = null;
        }

        private final void releaseLayouts( )
        {
            // Walks from the end so the remaining indices stay valid even if a Layout's release
            // removes its own entry from layoutReferences.
            int n = layoutReferences.size();
            if( n > 0 )
            {
                for( int i = n - 1; i >= 0; i-- )
                {
                    Layout layout = layoutReferences.get(i);
                    if( layout != null )
                    {
                        layout.release();
                    }
                }
            }
        }

        /**
         * Resets the initial photo in place; the final photo in slot 1 is left as it is.
         */
        final void resetInitialPhoto() {
            if( photos[0] != null )
            {
                photos[0].reset();
            }
        }

        /**
         * Only drops the references; for items built by getNewPage the same Photo objects also sit
         * in the page's arrays, and the page calls release on them when its last item goes.
         */
        private final void releasePhotos()
        {
            if( photos[ 0 ] != null )
            {
                photos[ 0 ] = null;
            }

            if( photos[ 1 ] != null )
            {
                photos[ 1 ] = null;
            }
        }

        final void release()
        {
            // releasePage runs last, so the page is still set while layouts and photos are
            // dropped, and detaching this item, which may free the page's photos, happens only
            // once this item no longer refers to them.
            releaseLayouts();
            releasePhotos();

            // OBSERVE ORDER
            releasePage();
        }
    }

}
