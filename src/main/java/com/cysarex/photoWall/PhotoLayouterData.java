/*
 * Maps each photo wall layout entry to a pixel rectangle and an animation for the current screen.
 * Each LayoutTypeDynamicData constant holds a portrait and a landscape GridSpan, given as
 * one-based cell corners on a 3x7 portrait or 5x4 landscape GridType. generateDynamicData picks
 * the pair for the screen orientation and asks the span's GridType for a rectangle. That GridType
 * keeps a DynamicGrid as mutable state on the enum constant and rebuilds it when the screen params
 * change; its Grid turns column and row sizes into pixel edges. The sizes come from hand-tuned
 * partitions matched on exact screen size, or else from an even split.
 */
package com.cysarex.photoWall;

import android.util.Log;

import com.cysarex.photoWall.PhotoLayouter.AnimationType;
import com.cysarex.photoWall.PhotoUtils.IncorrectUsageException;
import com.cysarex.photoWall.PhotoUtils.ScreenRect;
import com.cysarex.wallpaper.gleswallpaper.GLES20Renderer.ScreenParams;

public final class PhotoLayouterData {

	// This method is to make code less cluttered
	protected static GridSpan SpanP(int _topLeftX, int _topLeftY, int _bottomRightX, int _bottomRightY) {
		// Builds a span on the portrait grid; the GridSpan constructor rejects reversed corners,
		// so a bad literal in the table below throws while the enum constants are being created.
		return new GridSpan(GridType.DEFAULT_PORTRAIT, _topLeftX, _topLeftY, _bottomRightX, _bottomRightY);
	}
	
	// This method is to make code less cluttered
	protected static GridSpan SpanL(int _topLeftX, int _topLeftY, int _bottomRightX, int _bottomRightY) {
		// Same as SpanP, but on the 5-column, 4-row landscape grid.
		return new GridSpan(GridType.DEFAULT_LANDSCAPE, _topLeftX, _topLeftY, _bottomRightX, _bottomRightY);
	}
	
	/**
	 * <p>Portrait and landscape grid spans and animation types for each layout entry.</p>
	 * */
	protected enum LayoutTypeDynamicData {
		// DO NOT USE!
		DUMMY(SpanP(0, 0, 0, 0), AnimationType.NOANIM,
			  SpanL(0, 0, 0, 0), AnimationType.NOANIM),
		
		// Spinner
		SPINNER_1_1(SpanP(-1, -1, -1, -1), AnimationType.SPINNER,
				    SpanL(-1, -1, -1, -1), AnimationType.SPINNER),
			
		// Cube
		CUBE_3_1(SpanP(1, 3, 3, 5), AnimationType.CUBE_RIGHT,
				 SpanL(1, 3, 2, 4), AnimationType.CUBE_LEFT),
		CUBE_3_2(SpanP(1, 1, 3, 2), AnimationType.CUBE_LEFT,
				 SpanL(3, 1, 5, 4), AnimationType.CUBE_RIGHT),
		CUBE_3_3(SpanP(1, 6, 3, 7), AnimationType.CUBE_RIGHT,
				 SpanL(1, 1, 2, 2), AnimationType.CUBE_RIGHT),
		/**
		 * Copies both spans and both animations of a constant declared above it; a copy source
		 * must appear earlier in the list, since enum constants are created in declaration order
		 * and naming a later one here is an illegal forward reference.
		 */
		CUBE_4_1(CUBE_3_1),
		CUBE_4_2(CUBE_3_2),
		CUBE_4_3(CUBE_3_3),
		/**
		 * DUMMY's spans are all zero, so this entry resolves to an empty rectangle at the origin
		 * in both orientations.
		 */
		CUBE_4_4(DUMMY),
		CUBE_5_1(SpanP(1, 3, 3, 5), AnimationType.CUBE_RIGHT,
				 SpanL(2, 1, 4, 4), AnimationType.CUBE_RIGHT),
		CUBE_5_2(SpanP(3, 1, 3, 2), AnimationType.CUBE_RIGHT,
				 SpanL(1, 3, 1, 4), AnimationType.CUBE_LEFT),
		CUBE_5_3(SpanP(2, 6, 3, 7), AnimationType.CUBE_LEFT,
				 SpanL(5, 3, 5, 4), AnimationType.CUBE_RIGHT),
		CUBE_5_4(SpanP(1, 1, 2, 2), AnimationType.CUBE_LEFT,
				 SpanL(1, 1, 1, 2), AnimationType.CUBE_RIGHT),
		CUBE_5_5(SpanP(1, 6, 1, 7), AnimationType.CUBE_RIGHT,
				 SpanL(5, 1, 5, 2), AnimationType.CUBE_LEFT),
		CUBE_6_1(CUBE_5_1),
		CUBE_6_2(CUBE_5_2),
		CUBE_6_3(CUBE_5_3),
		CUBE_6_4(CUBE_5_4),
		CUBE_6_5(CUBE_5_5),
		CUBE_6_6(DUMMY),
		CUBE_7_1(SpanP(1, 3, 3, 5), AnimationType.CUBE_RIGHT,
				 SpanL(2, 1, 4, 4), AnimationType.CUBE_RIGHT),
		CUBE_7_2(SpanP(3, 1, 3, 1), AnimationType.CUBE_LEFT,
				 SpanL(1, 3, 1, 3), AnimationType.CUBE_LEFT),
		CUBE_7_3(SpanP(2, 6, 3, 7), AnimationType.CUBE_LEFT,
				 SpanL(5, 3, 5, 4), AnimationType.CUBE_LEFT),
		CUBE_7_4(SpanP(1, 1, 2, 2), AnimationType.CUBE_LEFT,
				 SpanL(1, 1, 1, 2), AnimationType.CUBE_LEFT),
		CUBE_7_5(SpanP(1, 6, 1, 6), AnimationType.CUBE_RIGHT,
				 SpanL(5, 1, 5, 1), AnimationType.CUBE_RIGHT),
		CUBE_7_6(SpanP(3, 2, 3, 2), AnimationType.CUBE_RIGHT,
				 SpanL(1, 4, 1, 4), AnimationType.CUBE_RIGHT),
		CUBE_7_7(SpanP(1, 7, 1, 7), AnimationType.CUBE_LEFT,
				 SpanL(5, 2, 5, 2), AnimationType.CUBE_LEFT),
				
		// Fade
		FADE_1_1(SpanP(1, 1, 3, 7), AnimationType.FADE,
				 SpanL(1, 1, 5, 4), AnimationType.FADE),
		FADE_2_1(FADE_1_1),
		FADE_2_2(DUMMY),
		FADE_3_1(SpanP(1, 1, 3, 3), AnimationType.FADE,
				 SpanL(4, 1, 5, 2), AnimationType.FADE),
		FADE_3_2(SpanP(1, 6, 3, 7), AnimationType.FADE,
				 SpanL(1, 1, 3, 4), AnimationType.FADE),
		FADE_3_3(SpanP(1, 4, 3, 5), AnimationType.FADE,
				 SpanL(4, 3, 5, 4), AnimationType.FADE),
		FADE_4_1(FADE_3_1),
		FADE_4_2(FADE_3_2),
		FADE_4_3(FADE_3_3),
		FADE_4_4(DUMMY),
		FADE_5_1(SpanP(1, 1, 3, 3), AnimationType.FADE,
				 SpanL(1, 1, 2, 4), AnimationType.FADE),
		FADE_5_2(SpanP(3, 4, 3, 5), AnimationType.FADE,
				 SpanL(5, 1, 5, 2), AnimationType.FADE),
		FADE_5_3(SpanP(1, 6, 1, 7), AnimationType.FADE,
				 SpanL(3, 3, 3, 4), AnimationType.FADE),
		FADE_5_4(SpanP(1, 4, 2, 5), AnimationType.FADE,
				 SpanL(3, 1, 4, 2), AnimationType.FADE),
		FADE_5_5(SpanP(2, 6, 3, 7), AnimationType.FADE,
				 SpanL(4, 3, 5, 4), AnimationType.FADE),
		FADE_6_1(FADE_5_1),
		FADE_6_2(FADE_5_2),
		FADE_6_3(FADE_5_3),
		FADE_6_4(FADE_5_4),
		FADE_6_5(FADE_5_5),
		FADE_6_6(DUMMY),
		FADE_7_1(SpanP(1, 1, 3, 3), AnimationType.FADE,
				 SpanL(1, 1, 2, 4), AnimationType.FADE),
		FADE_7_2(SpanP(3, 4, 3, 4), AnimationType.FADE,
				 SpanL(5, 1, 5, 1), AnimationType.FADE),
		FADE_7_3(SpanP(1, 6, 1, 6), AnimationType.FADE,
				 SpanL(3, 3, 3, 3), AnimationType.FADE),
		FADE_7_4(SpanP(1, 4, 2, 5), AnimationType.FADE,
				 SpanL(3, 1, 4, 2), AnimationType.FADE),
		FADE_7_5(SpanP(3, 5, 3, 5), AnimationType.FADE,
				 SpanL(5, 2, 5, 2), AnimationType.FADE),
		FADE_7_6(SpanP(1, 7, 1, 7), AnimationType.FADE,
				 SpanL(3, 4, 3, 4), AnimationType.FADE),
		FADE_7_7(SpanP(2, 6, 3, 7), AnimationType.FADE,
				 SpanL(4, 3, 5, 4), AnimationType.FADE),
		
		// Slide
		SLIDE_1_1(SpanP(1, 1, 3, 7), AnimationType.SLIDE_LEFT,
				  SpanL(1, 1, 5, 4), AnimationType.SLIDE_LEFT),
		SLIDE_2_1(SLIDE_1_1),
		SLIDE_2_2(DUMMY),
		SLIDE_3_1(SpanP(1, 1, 3, 2), AnimationType.SLIDE_RIGHT,
				  SpanL(3, 1, 5, 4), AnimationType.SLIDE_LEFT),
		/**
		 * Portrait covers columns 1-3, rows 5-7; the landscape span is all zero, so in landscape
		 * this entry gets a zero-size rectangle.
		 */
		SLIDE_3_2(SpanP(1, 5, 3, 7), AnimationType.SLIDE_LEFT,
				  SpanL(0, 0, 0, 0), AnimationType.SLIDE_LEFT),
		SLIDE_3_3(SpanP(1, 3, 3, 4), AnimationType.SLIDE_DOWN,
				  SpanL(1, 1, 2, 4), AnimationType.SLIDE_DOWN),
		/**
		 * Takes the portrait span and animation from SLIDE_3_1 but supplies its own landscape span
		 * and animation.
		 */
		SLIDE_4_1(SLIDE_3_1, SpanL(1, 1, 2, 4), AnimationType.SLIDE_RIGHT),
		SLIDE_4_2(SLIDE_3_2, SpanL(4, 1, 5, 4), AnimationType.SLIDE_LEFT),
		SLIDE_4_3(SLIDE_3_3, SpanL(3, 3, 3, 4), AnimationType.SLIDE_UP),
		/**
		 * All-zero portrait span, so in portrait this entry yields an empty rectangle, while
		 * landscape uses column 3, rows 1-2.
		 */
		SLIDE_4_4(SpanP(0, 0, 0, 0), AnimationType.SLIDE_DOWN,
				  SpanL(3, 1, 3, 2), AnimationType.SLIDE_DOWN),
		/**
		 * Own portrait span and animation; the landscape span and animation are copied from
		 * SLIDE_4_1.
		 */
		SLIDE_5_1(SpanP(1, 1, 3, 3), AnimationType.SLIDE_RIGHT, SLIDE_4_1),
		SLIDE_5_2(SpanP(1, 5, 3, 7), AnimationType.SLIDE_LEFT, SLIDE_4_2),
		SLIDE_5_3(SpanP(1, 4, 1, 4), AnimationType.SLIDE_DOWN, SLIDE_4_3),
		SLIDE_5_4(SpanP(3, 4, 3, 4), AnimationType.SLIDE_DOWN, SLIDE_4_4),
		SLIDE_5_5(SpanP(2, 4, 2, 4), AnimationType.SLIDE_UP,
				  SpanL(0, 0, 0, 0), AnimationType.SLIDE_DOWN),
		SLIDE_6_1(SLIDE_5_1, SpanL(1, 1, 2, 4), AnimationType.SLIDE_RIGHT),
		SLIDE_6_2(SLIDE_5_2, SpanL(4, 1, 5, 4), AnimationType.SLIDE_LEFT),
		SLIDE_6_3(SLIDE_5_3, SpanL(3, 1, 3, 1), AnimationType.SLIDE_DOWN),
		SLIDE_6_4(SLIDE_5_4, SpanL(3, 3, 3, 3), AnimationType.SLIDE_DOWN),
		SLIDE_6_5(SLIDE_5_5, SpanL(3, 2, 3, 2), AnimationType.SLIDE_UP),
		SLIDE_6_6(SpanP(0, 0, 0, 0), AnimationType.SLIDE_UP,
				  SpanL(3, 4, 3, 4), AnimationType.SLIDE_UP),
		
		// Spin
		SPIN_3_1(SpanP(1, 5, 3, 7), AnimationType.SPIN_H_OUT,
				 SpanL(3, 1, 5, 4), AnimationType.SPIN_H_OUT),
		SPIN_3_2(SpanP(1, 3, 3, 4), AnimationType.SPIN_H_IN,
				 SpanL(1, 1, 2, 2), AnimationType.SPIN_V_RIGHT),
		SPIN_3_3(SpanP(1, 1, 3, 2), AnimationType.SPIN_H_OUT,
				 SpanL(1, 3, 2, 4), AnimationType.SPIN_H_IN),
		SPIN_4_1(SPIN_3_1),
		SPIN_4_2(SPIN_3_2),
		SPIN_4_3(SPIN_3_3),
		SPIN_4_4(DUMMY),
		SPIN_5_1(SpanP(1, 5, 3, 7), AnimationType.SPIN_H_OUT,
				 SpanL(4, 1, 5, 4), AnimationType.SPIN_H_OUT),
		SPIN_5_2(SpanP(2, 3, 3, 4), AnimationType.SPIN_V_LEFT,
				 SpanL(3, 1, 3, 2), AnimationType.SPIN_V_LEFT),
		SPIN_5_3(SpanP(1, 4, 1, 4), AnimationType.SPIN_H_IN,
				 SpanL(2, 3, 3, 4), AnimationType.SPIN_H_IN),
		SPIN_5_4(SpanP(1, 1, 3, 2), AnimationType.SPIN_V_LEFT,
				 SpanL(1, 3, 1, 4), AnimationType.SPIN_V_LEFT),
		SPIN_5_5(SpanP(1, 3, 1, 3), AnimationType.SPIN_H_OUT,
				 SpanL(1, 1, 2, 2), AnimationType.SPIN_H_OUT),
		SPIN_6_1(SPIN_5_1),
		SPIN_6_2(SPIN_5_2),
		SPIN_6_3(SPIN_5_3),
		SPIN_6_4(SPIN_5_4),
		SPIN_6_5(SPIN_5_5),
		SPIN_6_6(DUMMY),
		SPIN_7_1(SpanP(1, 5, 3, 7), AnimationType.SPIN_H_OUT,
				 SpanL(4, 1, 5, 4), AnimationType.SPIN_H_OUT),
		SPIN_7_2(SpanP(3, 1, 3, 1), AnimationType.SPIN_V_LEFT,
				 SpanL(3, 1, 3, 1), AnimationType.SPIN_V_LEFT),
		SPIN_7_3(SpanP(2, 3, 3, 4), AnimationType.SPIN_V_LEFT,
				 SpanL(2, 3, 3, 4), AnimationType.SPIN_V_LEFT),
		SPIN_7_4(SpanP(1, 4, 1, 4), AnimationType.SPIN_H_IN,
				 SpanL(1, 4, 1, 4), AnimationType.SPIN_H_IN),
		SPIN_7_5(SpanP(1, 1, 2, 2), AnimationType.SPIN_H_OUT,
				 SpanL(1, 1, 2, 2), AnimationType.SPIN_H_OUT),
		SPIN_7_6(SpanP(1, 3, 1, 3), AnimationType.SPIN_V_LEFT,
				 SpanL(1, 3, 1, 3), AnimationType.SPIN_V_LEFT),
		SPIN_7_7(SpanP(3, 2, 3, 2), AnimationType.SPIN_V_RIGHT,
				 SpanL(3, 2, 3, 2), AnimationType.SPIN_V_RIGHT);
		
		/**
		 * Set once per constant; the copy constructors put the source's spans into new GridSpan
		 * objects rather than sharing them.
		 */
		private final GridSpan portraitGridSpan;				  
		private final AnimationType portraitAnimationType;
		private final GridSpan landscapeGridSpan;				  
		private final AnimationType landscapeAnimationType;
		
		// Copy from another LayoutTypeDynamicData
		LayoutTypeDynamicData(LayoutTypeDynamicData _copyFrom) {
			// Copies both orientations from _copyFrom, duplicating each GridSpan.
			this(new GridSpan(_copyFrom.portraitGridSpan),
				 _copyFrom.portraitAnimationType,
				 new GridSpan(_copyFrom.landscapeGridSpan),
				 _copyFrom.landscapeAnimationType);
		}
		
		LayoutTypeDynamicData(LayoutTypeDynamicData _portraitCopyFrom,
							  GridSpan _landscapeGridSpan, AnimationType _landscapeAnimationType) {
			// Portrait half copied from _portraitCopyFrom, landscape half taken as given.
			this(new GridSpan(_portraitCopyFrom.portraitGridSpan),
				 _portraitCopyFrom.portraitAnimationType,
				 _landscapeGridSpan,
				 _landscapeAnimationType);
		}
		
		LayoutTypeDynamicData(GridSpan _portraitGridSpan,
							  AnimationType _portraitAnimationType,
							  LayoutTypeDynamicData _landscapeCopyFrom) {
			// Mirror of the constructor above: portrait half given, landscape half copied from
			// _landscapeCopyFrom.
			this(_portraitGridSpan,
				 _portraitAnimationType,
				 new GridSpan(_landscapeCopyFrom.landscapeGridSpan),
				 _landscapeCopyFrom.landscapeAnimationType);
		}
		
		LayoutTypeDynamicData(GridSpan _portraitGridSpan,
							  AnimationType _portraitAnimationType,
							  GridSpan _landscapeGridSpan,
							  AnimationType _landscapeAnimationType) {
			// Stores the spans as passed, without copying; every other constructor delegates here.
			portraitGridSpan = _portraitGridSpan;
			portraitAnimationType = _portraitAnimationType;
			
			landscapeGridSpan = _landscapeGridSpan;
			landscapeAnimationType = _landscapeAnimationType;
		}
		
		/**
		 * Resolves this entry to a DynamicData for _screenParams. For example, CUBE_3_1 on a 360
		 * by 640 portrait screen uses columns 1-3, rows 3-5; with the hand-tuned partition for
		 * that size this becomes L=0, T=201, W=360, H=264.
		 */
		protected DynamicData generateDynamicData(final ScreenParams _screenParams) {
			if (PhotoWall.DEBUG_PROFILE.DEBUG_DYNAMIC_DATA) {
				Log.d("PhotoLayouterData", "generateSuitableResolutionData(" + _screenParams.describe() + ")");
			}
			
			GridSpan gridSpan;
			AnimationType animationType;
			
			// Only PORTRAIT and LANDSCAPE are handled; any other orientation value throws
			// IncorrectUsageException before any grid work.
			switch (_screenParams.screenOrientation) {
			case PORTRAIT:
				gridSpan = portraitGridSpan;
				animationType = portraitAnimationType;
				break;
				
			case LANDSCAPE:
				gridSpan = landscapeGridSpan;
				animationType = landscapeAnimationType;
				break;
				
			default:
				throw new IncorrectUsageException("Invalid value for _screenParams.screenOrientation!");
			}
			
			// Goes through the span's own GridType, which first rebuilds its cached grid if the
			// screen params differ from the last call, so this line can replace state shared by
			// every entry on that grid type.
			ScreenRect screenRect = gridSpan.gridType.getScreenRectForSpan(gridSpan, _screenParams);			
			DynamicData retVal = new DynamicData(_screenParams, screenRect, animationType);
			return retVal;
		}
	} // protected enum LayoutTypeDynamicData
	
	
	/**
	 * Pixel edges of every column and row for one screen size. Edges are accumulated from a
	 * partition's sizes, starting after the start gap, so neighbouring cells touch with no space
	 * between them.
	 */
	private static class Grid {
		
		final GridType gridType;
		
		final int totalGridWidth;
		final int totalGridHeight;
		
		final int[] columnWidths;
		final int[] columnLefts;
		final int[] columnRights;
		
		final int[] rowHeights;
		final int[] rowTops;
		final int[] rowBottoms;
		
		// -- Constructors -------------------------------------------------------------------
		
		Grid(GridType _gridType, int _totalGridWidth, int _totalGridHeight) {
			
			// -- Basic params ----------------------------
			
			gridType = _gridType;
			
			totalGridWidth = _totalGridWidth;
			totalGridHeight = _totalGridHeight;
			
			// Uses a hand-tuned partition when one matches both totals exactly, otherwise an even
			// split; either way the arrays have GridType.columns and GridType.rows entries.
			GridType.GridPartition gp = gridType.chooseGridPartition(_totalGridWidth, _totalGridHeight);
			GridType.LengthPartition columnPartition = gp.columnPartition;
			GridType.LengthPartition rowPartition = gp.rowPartition;
			
			// -- Column(s) ----------------------------
			
			{
				// The partition's array is used directly, not copied; a partition needs at least
				// one size, since index 0 is written below.
				columnWidths = columnPartition.sizes;
				int nCols = columnWidths.length;
				
				columnLefts = new int[nCols];
				columnRights = new int[nCols];
				
				// Only the first left edge includes the start gap; every later left edge equals
				// the previous right edge. For columns {120, 120, 120} with no gap this gives
				// lefts 0, 120, 240 and rights 120, 240, 360.
				columnLefts[0] = columnPartition.startGapSize;
				
				for (int i = 0; i < nCols; i++) {
					if (i >= 1) {
						columnLefts[i] = columnRights[i-1];
					}
					
					columnRights[i] = columnLefts[i] + columnWidths[i];
				}
			} // Column(s)
			
			// -- Row(s) -------------------------------
			
			{
				rowHeights = rowPartition.sizes;
				int nRows = rowHeights.length;
				
				rowTops = new int[nRows];
				rowBottoms = new int[nRows];
				
				// With a top gap of 25 and heights {88, 88, 88, 88, 88, 88, 87}, tops are 25, 113,
				// 201, 289, 377, 465, 553 and the last bottom is 640, the full height; the end gap
				// is never read here.
				rowTops[0] = rowPartition.startGapSize;
				
				for (int i = 0; i < nRows; i++) {
					if (i >= 1) {
						rowTops[i] = rowBottoms[i-1];
					}
					
					rowBottoms[i] = rowTops[i] + rowHeights[i];
				}
			} // Row(s)
			
		} // new Grid()
		
		
		/**
		 * Turns a span into a pixel rectangle that also carries the total grid width and height.
		 */
		ScreenRect getScreenRectForSpan(GridSpan _gridSpan) {
			if (_gridSpan.gridType != gridType) {
				throw new IncorrectUsageException("_gridSpan.gridType does not match with " +
												  "gridType!");
			}
			
			int L, T, W, H;
			int SW = totalGridWidth;
			int SH = totalGridHeight;
			
			// 2 special cases: empty span (all 0) and loading spinner span (all -1)
			
			if (_gridSpan.topLeftColumn == 0 &&
				_gridSpan.topLeftRow == 0 &&
				_gridSpan.bottomRightColumn == 0 &&
				_gridSpan.bottomRightRow == 0) {
				
				// All-zero span: a zero-size rectangle at the origin, as used by DUMMY and the
				// other empty entries.
				L = 0;
				T = 0;
				W = 0;
				H = 0;
			} else if (_gridSpan.topLeftColumn == -1 &&
					   _gridSpan.topLeftRow == -1 &&
					   _gridSpan.bottomRightColumn == -1 &&
					   _gridSpan.bottomRightRow == -1) {
				
				// All -1 span: a fixed centered square from getLoadingRectParams, independent of
				// the partitions.
				int[] params = GridType.getLoadingRectParams(SW, SH);
				
				L = params[0];
				T = params[1];
				W = params[2];
				H = params[3];
			} else {
				// Corners are one-based, hence the -1. Width runs from the first column's left
				// edge to the last column's right edge, and height likewise, so inner edges are
				// included. A column above columns, a row above rows, or a mix of zeros and ones
				// that misses both special cases indexes outside the arrays and throws
				// ArrayIndexOutOfBoundsException.
				L = columnLefts[_gridSpan.topLeftColumn-1];
				T = rowTops[_gridSpan.topLeftRow-1];
				W = columnRights[_gridSpan.bottomRightColumn-1] -
					columnLefts[_gridSpan.topLeftColumn-1];
				H = rowBottoms[_gridSpan.bottomRightRow-1] -
					rowTops[_gridSpan.topLeftRow-1];				
			}
			
			return new ScreenRect(L, T, W, H, SW, SH);
		}
		
	} // private static class Grid
	
	
	/**
	 * Inclusive block of grid cells on one GridType, with corners stored one-based; 0 everywhere
	 * and -1 everywhere are reserved as special spans handled by Grid.
	 */
	private static class GridSpan {
		
		final GridType gridType;
		
		final int topLeftColumn;	// One-based
		final int topLeftRow;		// One-based
		final int bottomRightColumn;	// One-based
		final int bottomRightRow;	// One-based
		
		GridSpan(GridSpan _copyFrom) {
			// Field-by-field copy; the checks of the other constructor are not repeated, because
			// the source already passed them.
			gridType = _copyFrom.gridType;
			
			topLeftColumn = _copyFrom.topLeftColumn;
			topLeftRow = _copyFrom.topLeftRow;
			bottomRightColumn = _copyFrom.bottomRightColumn;
			bottomRightRow = _copyFrom.bottomRightRow;
		}
		
		GridSpan(GridType _grid, int _topLeftColumn, int _topLeftRow,
				 int _bottomRightColumn, int _bottomRightRow) {
			
			if (_grid == null) {
				throw new NullPointerException("_grid SHOULD NOT be null!");
			}
			
			gridType = _grid;
			
			// Corners may be equal, which makes a single cell, but not reversed; bounds against
			// the grid's size are not checked here, only when a rectangle is computed.
			if (_topLeftColumn > _bottomRightColumn ||
				_topLeftRow > _bottomRightRow) {
				
				throw new IncorrectUsageException("Invalid GridSpan parameters!");
			}
			
			topLeftColumn = _topLeftColumn;
			topLeftRow = _topLeftRow;
			bottomRightColumn = _bottomRightColumn;
			bottomRightRow = _bottomRightRow;
		}
		
	} // private static class GridSpan
	
	
	// Possible values for _gridTypeOrdinal:
	// 0 = DEFAULT_PORTRAIT
	// 1 = DEFAULT_LANDSCAPE
	private static GridType.GridPartition[] getCustomGridPartitions(int _gridTypeOrdinal) {
		// Hand-tuned partitions per grid type, matched later on the exact column and row totals
		// they carry. Each entry is checked as it is built: gaps plus sizes must equal the total,
		// or IncorrectUsageException is thrown while the GridType constants are created.
		GridType.GridPartition[] retVal;
		
		// Keyed by GridType ordinal, so reordering the GridType constants would hand each type the
		// other's partitions, which would then fail the column and row count checks in its
		// constructor.
		switch (_gridTypeOrdinal) {

		// Portrait entries give width then height, for example 360 wide as three 120-pixel
		// columns, and 640 tall as a 25-pixel top gap before seven rows.
		case 0: // DEFAULT_PORTRAIT	
// @formatter:off			
			retVal = new GridType.GridPartition[] {
					// Phones
					// -------------------------------------------------------------------------------------------------------------------------------------
					
					////        Host Phone/Nexus One;       Nexus S;
					GridType.gp(360,  0,  0,    640, 25,  0   ,    new int[] {120, 120, 120}    ,  new int[] {88, 88, 88, 88, 88, 88, 87}     ),			
					////        Google Nexus 4；Nexus 5;
					GridType.gp(600,  1024,       new int[] {200, 200, 200}    ,  new int[] {146, 146, 146, 146, 146, 147, 147}     ),			
					////        Nexus 6
					GridType.gp(800,  1280,       new int[] {267, 267, 266}    ,  new int[] {183, 183, 183, 183, 183, 183, 182}     ),
					
					// Tablets
					// -------------------------------------------------------------------------------------------------------------------------------------
					////        Nexus 7(2012);
					GridType.gp(720,  0,  0,    1280, 0,  0   ,    new int[] {240, 240, 240}    ,  new int[] {226, 176, 176, 176, 176, 175, 175}     ),			
					////        Samsung Galaxy Tab 4 8.0
					GridType.gp(720,  0,  0,    1184, 0,  0   ,    new int[] {240, 240, 240}    ,  new int[] {212, 162, 162, 162, 162, 162, 162}     ),
			}; // retVal[]
// @formatter:on		
		break; // DEFAULT_PORTRAIT			
		
		// Landscape entries swap the axes: five columns across the long side and four rows across
		// the short side.
		case 1: // DEFAULT_LANDSCAPE	
// @formatter:off			
			retVal = new GridType.GridPartition[] {
					// Phones
					// -------------------------------------------------------------------------------------------------------------------------------------
					
					////        Host Phone/Nexus One; Galaxy Nexus; Nexus S; 
					GridType.gp(640,  0,  0,    360, 25,  0   ,    new int[] {128, 128, 128, 128, 128}            ,  new int[] {84, 84, 84, 83}     ),
					////        Google Nexus 4;
					GridType.gp(1024,  600,       new int[] {205, 205, 205, 205, 204}            ,  new int[] {150, 150, 150, 150}     ),
					////        Google Nexus 6;
					GridType.gp(1280,  800,       new int[] {256, 256, 256, 256, 256}            ,  new int[] {200, 200, 200, 200}     ),	
					
					// Tablets
					// -------------------------------------------------------------------------------------------------------------------------------------
					
					////        Nexus 7 (2012);
					GridType.gp(1280,  0,  0,    720, 0,  0   ,    new int[] {256, 256, 256, 256, 256}            ,  new int[] {218, 168, 167, 167}     ),
					////        Samsung Galaxy Tab 4 8.0
					GridType.gp(1196,  0,  0,    720, 0,  0   ,    new int[] {239, 239, 239, 239, 240}            ,  new int[] {218, 168, 167, 167}     ),	
			}; // retVal[]
// @formatter:on		
		break; // DEFAULT_LANDSCAPE
			
		// Reached only if a GridType constant is added without a matching case here.
		default:
			throw new IncorrectUsageException("Missing case in getCustomGridPartitions()");
		} // switch (_gridTypeOrdinal)
		
		return retVal;
	} // private static GridPartition[] getCustomGridPartitions(final int _gridTypeOrdinal)
	
	
	/**
	 * Pairs a Grid with the screen params it was built for, so that refreshDynamicGrid can tell
	 * when it is stale.
	 */
	private static class DynamicGrid {
		
		final Grid grid;
		final ScreenParams screenParams;
		
		// -- Constructors -------------------------------------------------------------------
		
		DynamicGrid(GridType _gridType, ScreenParams _screenParams) {
			
			int SW, SH;
			// Portrait puts the shorter side across and landscape the longer side; a 360 by 640
			// screen gives 360x640 in portrait and 640x360 in landscape, matching the totals of
			// the custom partitions.
			switch (_screenParams.screenOrientation) {
			case PORTRAIT:
				SW = _screenParams.screenResolution.minSideLength;
				SH = _screenParams.screenResolution.maxSideLength;
				break;
				
			case LANDSCAPE:
				SW = _screenParams.screenResolution.maxSideLength;
				SH = _screenParams.screenResolution.minSideLength;
				break;
				
			default:
				throw new IncorrectUsageException("Invalid value for _screenParams.screenOrientation!");
			}
			
			grid = new Grid(_gridType, SW, SH);
			screenParams = _screenParams;
		}

	} // private static class DynamicGrid
	
	
	/**
	 * Result of generateDynamicData: the screen params, the computed rectangle and the animation
	 * to play.
	 */
	protected static final class DynamicData {
		final ScreenParams screenParams;
		final ScreenRect screenRect;
		final AnimationType animationType;
		
		protected DynamicData(ScreenParams _screenParams,
							  ScreenRect _screenRect,
							  AnimationType _animationType)
		{
			screenParams = _screenParams;
			screenRect = _screenRect;
			// The table's animation type is not stored as given; the stored value is whatever
			// AnimationType.getConcreteAnimType returns for it.
			animationType = AnimationType.getConcreteAnimType(_animationType);
		}
	}
	
	
	/**
	 * - For each dimension of the grid, the total length has to equal the sum of the gaps and
	 *   the lengths of its sub-partitions.
	 * */
	protected enum GridType {
		
//	@formatter:off
		DEFAULT_PORTRAIT(3, 7),
		DEFAULT_LANDSCAPE(5, 4);
//	@formatter:on
		
		// Rebuilt whenever the screen params change
		protected DynamicGrid dynamicGrid = null;
		
		/**
		 * Cell counts of this grid. Every custom partition must have exactly this many column and
		 * row sizes, and the even-split fallback uses them.
		 */
		protected final int columns;
		protected final int rows;
		
		// Hand-tuned partitions for known resolutions
		protected final GridPartition[] customGridPartitions;
		
		// Centered square for the loading spinner
		protected static int[] getLoadingRectParams(int _screenWidth, int _screenHeight)
		{
			int SW = _screenWidth;
			int SH = _screenHeight;
			// Fixed 78-pixel square centered by integer division; for 360x640 this gives L = 141
			// and T = 281. On a side shorter than 78 pixels the offset goes negative.
			int L = (SW - 78) / 2;
			int T = (SH - 78) / 2;
			return new int[] {L, T, 78, 78};
		}
		
		protected final static GridPartition gp(LengthPartition _columnPartition,
				LengthPartition _rowPartition) {
			return new GridPartition(_columnPartition, _rowPartition);
		}
		
		protected final static GridPartition gp(int _columnTotalSize,
										        int _columnLeftGapSize,
										        int _columnRightGapSize,
										        int _rowTotalSize,
										        int _rowTopGapSize,
										        int _rowBottomGapSize,
											    int[] _columnSizes,
											    int[] _rowSizes) {
			// Builds both axes with explicit gaps; each LengthPartition checks that its gaps plus
			// sizes equal its total.
			return gp(new LengthPartition(_columnTotalSize, _columnLeftGapSize, _columnRightGapSize, _columnSizes),
					  new LengthPartition(_rowTotalSize, _rowTopGapSize, _rowBottomGapSize, _rowSizes));
		}
		
		protected final static GridPartition gp(int _columnTotalSize,
										        int _rowTotalSize,
											    int[] _columnSizes,
											    int[] _rowSizes) {
			// No gaps
			return gp(_columnTotalSize, 0, 0, _rowTotalSize, 0, 0,
					  _columnSizes, _rowSizes);
		}
		
		/**
		 * Pairs the horizontal and vertical partitions for one screen size.
		 */
		protected static final class GridPartition {
			protected final LengthPartition columnPartition;
			protected final LengthPartition rowPartition;
			
			protected GridPartition(LengthPartition _columnPartition, LengthPartition _rowPartition) {
				columnPartition = _columnPartition;
				rowPartition = _rowPartition;
			}
		}
		
		/**
		 * One axis split into consecutive sizes after a start gap and before an end gap; totalSize
		 * is the value chooseGridPartition matches against the screen.
		 */
		protected static final class LengthPartition {
			protected final int nSizes;
			protected final int totalSize;
			protected final int startGapSize;
			protected final int endGapSize;
			protected final int[] sizes;
			
			// Use default algorithm: Sub-partitions of total length, minus the last, will round down to
			// nearest int, while the last one takes the remainder.
			protected LengthPartition(int _totalSize, int _nSizes) {
				nSizes = _nSizes;
				totalSize = _totalSize;
				startGapSize = 0;
				endGapSize = 0;
				
				sizes = new int[nSizes];
				// The last size starts at the total and has each earlier size subtracted, so it
				// takes the remainder: 1920 into 7 gives six rows of 274 and a last row of 276.
				// _nSizes must be at least one, or this index is out of range.
				sizes[nSizes-1] = totalSize;
								
				int commonLength = (int)Math.floor(((double)totalSize) / nSizes);
				for (int i = 0; i < nSizes - 1; i++) {
					sizes[i] = commonLength;
					sizes[nSizes-1] -= sizes[i];
				}
			} // LengthPartition() - Default algorithm
			
			// Will force equality between totalSize and the sum of gaps and sizes,
			// to make sure that the input is valid. Or, else an IncorrectUsageException will
			// be thrown.
			protected LengthPartition(int _totalSize,
									  int _startGapSize,
									  int _endGapSize,
									  int[] _sizes) {
				
				// Only check for null in _sizes
				
				if (_sizes == null) {
					throw new NullPointerException("_sizes SHOULD NOT be null!");
				}
				
				// nSizes comes from the array, so the column and row counts are checked later, in
				// the GridType constructor.
				nSizes = _sizes.length;
				startGapSize = _startGapSize;
				endGapSize = _endGapSize;
				
				// Summing starts from the two gaps so that both count against the total: 25 plus
				// six 88s plus 87 is 640 and passes, while a stated total of 641 would throw.
				int totalOfSizes = startGapSize + endGapSize;
				
				for (int i = 0; i < nSizes; i++) {
					totalOfSizes += _sizes[i];
				}
				
				if (totalOfSizes !=  _totalSize) {
					throw new IncorrectUsageException("_totalSize (" + _totalSize +
													  ") doesn't match sum of _sizes provided (" +
													  totalOfSizes + ") !");
				}
				totalSize = totalOfSizes;
				
				// The caller's array is kept as given and is later used directly by Grid.
				sizes = _sizes;
			} // LengthPartition() - Custom algorithm
		} // Inner class LengthPartition

		/**
		 * Runs once per constant during class initialization; a partition table that fails any
		 * check throws here, and GridType then fails to initialize.
		 */
		GridType(int _columns, int _rows) {
			columns = _columns;
			rows = _rows;
			
			customGridPartitions = getCustomGridPartitions(this.ordinal());
			
			// Every custom partition must match this grid's cell counts, because Grid and the
			// spans index by them.
			for (int i = 0; i < customGridPartitions.length; i++) {
				if (customGridPartitions[i].columnPartition.nSizes != _columns) {
					throw new IncorrectUsageException("_columns doesn't match length of " +
													  "_sizes[] provided!");
				}
				if (customGridPartitions[i].rowPartition.nSizes != _rows) {
					throw new IncorrectUsageException("_rows doesn't match length of " +
													  "_sizes[] provided!");
				}
			}
		}
		
		/**
		 * Linear search for the first custom partition whose totals equal both screen dimensions.
		 * With no match it logs an error and falls back to an even split with no gaps, built anew
		 * on each call.
		 */
		protected GridPartition chooseGridPartition(int _totalGridWidth, int _totalGridHeight) {
			
			GridPartition gridPartition = null;
			findCustomGridPartition:
			for (int i = 0; i < customGridPartitions.length; i++) {
				int columnPartitionSize = customGridPartitions[i].columnPartition.totalSize;
				int rowPartitionSize = customGridPartitions[i].rowPartition.totalSize;
				
				if (columnPartitionSize == _totalGridWidth &&
					rowPartitionSize == _totalGridHeight) {
					
					gridPartition = customGridPartitions[i];
					
					if (PhotoWall.DEBUG_PROFILE.DEBUG_DYNAMIC_DATA) {
						Log.d("PhotoLayouterData", "chooseGridPartition(" + _totalGridWidth + ", " + _totalGridHeight + ")");
						Log.d("PhotoLayouterData", "    Custom GridPartition found.");
					}
					
					break findCustomGridPartition;
				}
			}
			
			if (gridPartition == null) {
				Log.d("PhotoLayouterData", "chooseGridPartition(" + _totalGridWidth + ", " + _totalGridHeight + ")");
				Log.e("PhotoLayouterData", "    Using default algorithm! Recommended that a custom GridPartition be defined " +
										   "for this resolution.");
				// Even split example: 1080 wide with 3 columns gives three 360-pixel columns.
				gridPartition = gp(new LengthPartition(_totalGridWidth, columns),
								   new LengthPartition(_totalGridHeight, rows));
			}
			
			return gridPartition;
		} // chooseGridPartition()
		
		
		protected ScreenRect getScreenRectForSpan(GridSpan _gridSpan,
												  ScreenParams _screenParams) {
			// Checks the span against this grid type, brings the cached grid up to date for
			// _screenParams, then delegates to Grid, which checks the type again.
			if (_gridSpan == null) {
				throw new NullPointerException("_gridSpan SHOULD NOT be null!");
			}
			if (_gridSpan.gridType != this) {
				throw new IncorrectUsageException("_gridSpan.gridType does not match with " +
												  "gridType!");
			}
			
			refreshDynamicGrid(_screenParams);
			
			return dynamicGrid.grid.getScreenRectForSpan(_gridSpan);
		}
		
		
		// This method refreshes dynamicGrid according to _screenParams
		protected void refreshDynamicGrid(ScreenParams _screenParams) {
			
			// dynamicGrid is reset when:
			////        a) Reference in dynamicGrid is null; OR
			////        b) dynamicGrid.screenParams is null; OR
			////        c) screenParams of dynamicGrid is NOT SAME AS _screenParams
			
			if (dynamicGrid == null
					|| dynamicGrid.screenParams == null
					|| dynamicGrid.screenParams.isSameAs(_screenParams) == false
					) {
				// Replaces the grid shared by every span of this type; a later call with different
				// params replaces it again, so alternating params rebuild it each time.
				dynamicGrid = new DynamicGrid(this, _screenParams);
			}
			
		} // refreshDynamicGrid()
	} // enum GridType
	
}
