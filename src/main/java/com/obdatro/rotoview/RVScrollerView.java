/*
 * Draws a small movable overlay: a miniature map of the contents with a filled rectangle for the
 * visible screen, L-shaped corner marks, a rotatable direction arrow, page-crossing arrows and a
 * crossing animation, reset and gimbal signs, and a vertical dial. Callers push state through the
 * setters, most of which store fields and call invalidate(). onDraw then rebuilds contentsRect and
 * screenRect from the normalised sizes and the four corner points, and draws the layers in a fixed
 * order. Pixel sizes come from the density in scrollerDimensions and are rescaled by the preferred
 * size in setDefaultSize, which also rebuilds mRegion, the touchable rectangle whose bounds place
 * every drawing. Touches inside mRegion become taps or drags: drags move mRegion, and both are
 * reported through the two listener interfaces. One Runnable posted on a Handler hides the
 * temporary markers after a delay.
 */
package com.obdatro.rotoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.obdatro.rotoviewphoto.R;

/**
 * A View whose drawing is positioned entirely by mRegion's bounds rather than by its own layout
 * size, so moving the scroller means translating mRegion and redrawing.
 */
public class RVScrollerView extends View {

	private static final String TAG = "RVScrollerView";
	/**
	 * The k_ arrow values are sizes at density 240 or below; scrollerDimensions scales them for
	 * higher densities and halves both widths, because the arrow path offsets each one on either
	 * side of its centre line.
	 */
	private static final float k_arrow_head_length = 10;
	private static final float k_arrow_head_width = 14;
	private static final float k_arrow_body_width = 6;
	private static final float k_arrow_min_length = 20;
	private static final int k_reset_top_padding = 20;
	/**
	 * Vertical gap in pixels between the bottom of the contents map and the continuous-mode
	 * marker; unlike most sizes it is not scaled by density.
	 */
	private static final int k_continuous_gap = 22;
	/**
	 * Alpha values on the 0-255 scale; map_alpha is applied to the chosen contents paint on every
	 * drawMap call.
	 */
	private static final int map_alpha = 180;
	private static final int map_bg_alpha = 90;
	private static final float map_bg_radius = 10;
	private static final int markerWidth = 10;
	private final Paint mPaint = new Paint();
	/**
	 * Width and height of the drawn scroller, excluding the touch_extension strip below it;
	 * setDefaultSize rewrites both.
	 */
	private final Point mSize = new Point();
	/**
	 * Last touch point seen; each ACTION_MOVE overwrites it, so drag deltas are measured from the
	 * previous move event, not from the initial press.
	 */
	private final Point mStartPosition = new Point();
	/**
	 * Delays in milliseconds before resetMarkers runs: interval after a reset or gimbal sign,
	 * boundInterval after the boundaries appear.
	 */
	private final int interval = 1000;
	private final int boundInterval = 1500;

	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * builds this view, and resetMarkers runs on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Shared timeout for all temporary markers. Each show method removes it before posting it
	 * again, so only the most recent delay counts, and it clears every marker at once, not just
	 * the one that scheduled it.
	 */
	private Runnable resetMarkers = new Runnable() {

		@Override
		public void run() {
			showReset = false;
			showGimbalLock = false;
			// In continuous mode the dial stays up after the timeout; resetContinuousMode or
			// setRvStatus(0) hides it instead.
			if (!mContinuousMode)
				showIntensity = false;
			showBoundaries = false;
			invalidate();
		}
	};

	/**
	 * Touchable area of the scroller in this view's coordinates. It starts empty, so no touch
	 * lands inside it until setDefaultSize gives it a size; getPosition reads its top-left corner.
	 */
	private Region mRegion = new Region();
	/**
	 * Move handling in onTouchEvent runs only while this is false; ACTION_DOWN sets it back to
	 * false.
	 */
	private boolean toggleCom = false;

	private ScrollerTouchListener toggler;
	private OnScrollerPosChanged listener;
	/**
	 * Cached top-left of mRegion, refreshed from getPosition during touch handling.
	 */
	private Point mScrollerPos;

	private Paint markerPaint;
	private Paint contPaintOff;
	private Paint contPaintThrow;
	private Paint contPaintGlide;
	private Paint contPaintSusp;
	private Paint contPaintProp;
	private Paint screenPaint;
	private Paint mapBackgroundPaint;
	private RectF mapBackgroundRect;
	private Paint dialPaint;
	private Paint dialFillPaint;
	private Paint throwPaint;
	private Paint textPaint;
	private Paint crosserGoPaint;
	/**
	 * Paint chosen by drawMap for the current status; drawCrossingAnimation and extendDocsContents
	 * reuse it, so they must run after drawMap has set it.
	 */
	private Paint curContPaint;

	private float arrowHeadLength = k_arrow_head_length;
	private float arrowHeadWidth = k_arrow_head_width / 2;
	private float arrowBodyWidth = k_arrow_body_width / 2;
	private float arrowMinLength = k_arrow_min_length;

	private static final int k_crosser_base = 24;
	/**
	 * Most sizes come in three tiers: a k_ constant, a base value scaled for density by
	 * scrollerDimensions, and the value in use, which setDefaultSize derives from the base
	 * according to the preferred size.
	 */
	private int baseCrosserBase = k_crosser_base;
	private int crosser_base = baseCrosserBase;
	private static final int k_crosser_height = 10;
	private int baseCrosserHeight = k_crosser_height;
	private int crosser_height = baseCrosserHeight;

	private static final int k_map_size = 60;
	private int map_size = k_map_size;
	private static final int k_side_margin = 20;
	private int side_margin = k_side_margin;
	private static final int k_top_margin = 5;
	private int top_margin = k_top_margin;
	private static final int k_boundary_margin = 2;
	private int boundary_margin = k_boundary_margin;
	private static final int k_touch_extension = 60;
	private int baseTouchExtension = k_touch_extension;
	private int touch_extension = baseTouchExtension;
	/**
	 * Smallest width of the map background, kept at half of map_size; drawMapBackground pads
	 * narrow maps out to it.
	 */
	private int min_map_bg_width = map_size / 2;
	private static final int k_reset_half_width = 8;
	private int baseResetHalfWidth = k_reset_half_width;
	private int reset_half_width = baseResetHalfWidth;
	private static final int k_reset_mark_height = 40;
	private int baseResetMarkHeight = k_reset_mark_height;
	private int reset_mark_height = baseResetMarkHeight;
	private static final int k_continuous_mark_width = 32;
	private int baseContinuousWidth = k_continuous_mark_width;
	private int continuous_mark_width = baseContinuousWidth;
	private static final int k_dial_width = 7;
	private int baseDialWidth = k_dial_width;
	private int dial_width = baseDialWidth;
	private static final int k_reset_middle_padding = 6;
	private static final int k_center_line_extension = 3;
	private static final float k_boundary_width = (float) 3.5;
	private float baseBoundaryWidth = k_boundary_width;
	private float boundary_width = baseBoundaryWidth;
	private static final int k_boundary_corner_width = 17;
	private int baseCornerWidth = k_boundary_corner_width;
	private int cornerWidth = baseCornerWidth;
	private static final int k_crosser_gap = 6;
	private static final int k_corsser_bar_gap = 4;
	private float map_stroke_width = k_map_stroke_width;
	private static final float k_map_stroke_width = 2;
	private static final int k_dial_gap = 6;
	private int baseDialGap = k_dial_gap;
	private int dial_gap = baseDialGap;
	private static final int k_continuous_marker_height = 6;

	/**
	 * When true, crossing steps and makeSound play platform sound effects.
	 */
	private boolean is_mode_sound;

	/**
	 * Preferred size: 0 scales the sizes down by 4/5, 1 uses the base sizes, and 2 scales them up
	 * by 4/3 or 5/4. Any other value leaves the values in use as they were.
	 */
	private int mPrefScrollerSize = 0;

	private Rect contentsRect;
	private Rect screenRect;
	/**
	 * lastStatus holds the previous rvStatus so that setRvStatus can spot the step from 0 to 1.
	 */
	private int rvStatus;
	private int lastStatus = 0;

	/**
	 * Corner points of the drawn frame, derived from mRegion by updateRegionBoundaries; every
	 * drawing method measures from them.
	 */
	private Point boundTopLeft = new Point();
	private Point boundTopRight = new Point();
	private Point boundBotLeft = new Point();
	private Point boundBotRight = new Point();

	/**
	 * Screen and contents sizes in pixels, plus their sizes scaled down to map pixels (mNorm*);
	 * mScrnDispl* is the screen rectangle's offset inside the map.
	 */
	private int mScrnWidth = 200;
	private int mScrnHeight = 200;
	private float mScale = (float) 1.0;
	private float mContentsWidth;
	private float mContentsHeight;
	private int mNormContW;
	private int mNormContH;
	private int mNormScrnW;
	private int mNormScrnH;
	private int mScrnDisplX = 0;
	private int mScrnDisplY = 0;

	/**
	 * Map pixels per contents pixel, set by normContentsSize so that the longer contents side fits
	 * map_size.
	 */
	private float mMapScale;

	/**
	 * rvIntensity is the filled fraction of the dial's height; rvScale is printed above the dial
	 * with two decimals.
	 */
	private float rvIntensity = (float) 0.5;
	private float rvScale = (float) 1.0;

	private boolean show_map;
	private boolean showIntensity = false;
	private float mArrowAngle = (float) 0.0;
	private double mArrowLength = 0.0;
	private boolean mContinuousMode = false;
	private boolean showBoundaries = false;
	/**
	 * Page layout of the document: 0 draws no page extension lines, 1 draws vertical side lines,
	 * and any other value draws horizontal ones.
	 */
	private int mDocsDirection = 0;
	private int mPageNo = 0;
	private int mNumOfPages = 1;
	private int mCrosserEdge = 0;
	private int mCrosserType = 0;
	private boolean showCrosser = false;
	private int mCrosserState = 0;
	private boolean showReset = false;
	private boolean showGimbalLock = false;

	private boolean noMove = false;

	/**
	 * Screen density value; 240 and below use the k_ constants unchanged, and higher values scale
	 * them by density / 240.
	 */
	private int mDensity;

	/**
	 * Call order matters: initScrollerView creates the paints before scrollerDimensions sets their
	 * stroke widths. No preferred size is applied here, so the scroller has no touch area until
	 * setScrollerSize or setDefaultSize runs.
	 */
	public RVScrollerView(Context context, int density) {
		super(context);
		mDensity = density;
		initScrollerView();
		audioManager = ((AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE));
		this.setSoundEffectsEnabled(true);
	}

	/**
	 * Creates every paint and the placeholder rectangles, which onDraw overwrites, then applies
	 * the density sizes; the paints must exist before scrollerDimensions because it sets their
	 * stroke widths.
	 */
	@SuppressLint("ResourceAsColor")
	protected void initScrollerView() {

		contentsRect = new Rect(50, 100, 150, 100);
		screenRect = new Rect(50, 100, 150, 100);
		mapBackgroundRect = new RectF(50, 100, 150, 100);
		setFocusable(true);

		// Colours are read from the app's resources, so each paint's colour is fixed from this
		// point on.
		final Resources r = this.getResources();

		// Create the paint used to draw the corners
		markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		markerPaint.setColor(r.getColor(R.color.red));
		markerPaint.setAlpha(220);
		markerPaint.setStyle(Paint.Style.STROKE);

		// Create the paint used to draw contents
		contPaintOff = new Paint(Paint.ANTI_ALIAS_FLAG);
		contPaintOff.setColor(r.getColor(R.color.off_color));
		contPaintOff.setStyle(Paint.Style.STROKE);

		contPaintThrow = new Paint(Paint.ANTI_ALIAS_FLAG);
		contPaintThrow.setColor(r.getColor(R.color.throw_color));
		contPaintThrow.setStyle(Paint.Style.STROKE);

		contPaintGlide = new Paint(Paint.ANTI_ALIAS_FLAG);
		contPaintGlide.setColor(r.getColor(R.color.glide_color));
		contPaintGlide.setStyle(Paint.Style.STROKE);

		contPaintSusp = new Paint(Paint.ANTI_ALIAS_FLAG);
		contPaintSusp.setColor(r.getColor(R.color.susp_color));
		contPaintSusp.setStyle(Paint.Style.STROKE);

		contPaintProp = new Paint(Paint.ANTI_ALIAS_FLAG);
		contPaintProp.setColor(r.getColor(R.color.prop_color));
		contPaintProp.setStyle(Paint.Style.STROKE);

		// Create the paint used to draw screen position on map
		screenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		screenPaint.setColor(r.getColor(R.color.glide_color));
		screenPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		// Create the paint used to draw background of map
		mapBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mapBackgroundPaint.setColor(r.getColor(R.color.LightSlateGray));
		mapBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mapBackgroundPaint.setAlpha(map_bg_alpha);
		mapBackgroundPaint.setStrokeWidth(k_map_stroke_width);

		// Create the paint used to draw the dial and the fill
		dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dialPaint.setColor(r.getColor(R.color.holo_blue_light));
		dialPaint.setAlpha(220);
		dialPaint.setStyle(Paint.Style.STROKE);

		dialFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dialFillPaint.setColor(r.getColor(R.color.throw_color));
		dialFillPaint.setAlpha(220);
		dialFillPaint.setStyle(Paint.Style.FILL);

		// Create the paint used to draw the arrows
		throwPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		throwPaint.setColor(r.getColor(R.color.red));
		throwPaint.setStyle(Paint.Style.STROKE);

		// Create the paint used to crosser go
		crosserGoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		crosserGoPaint.setColor(r.getColor(R.color.crosser_go));
		crosserGoPaint.setStrokeWidth(1);
		crosserGoPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		showCrosser = false;

		// Create the paint used to draw text
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(r.getColor(R.color.red));
		textPaint.setFakeBoldText(true);
		textPaint.setSubpixelText(true);
		textPaint.setTextSize(18);
		textPaint.setTextAlign(Paint.Align.LEFT);
		// Runs last because it sets stroke widths and the text size on the paints made above.
		scrollerDimensions();
	}

	/**
	 * Sets the density-scaled base sizes. At density 240 or below it copies the constants; above
	 * that it multiplies each one by density / 240 and truncates the integers. For example, at 320
	 * the factor is about 1.333, so map_size becomes 80, side_margin 26 (26.67 truncated) and
	 * touch_extension 80. map_size, side_margin, top_margin, boundary_margin and touch_extension
	 * are set directly here, so any earlier preferred-size scaling of them is undone.
	 */
	private void scrollerDimensions() {
		if (mDensity <= 240) {
			cont_screen_width = (float) 1.7;
			map_stroke_width = k_map_stroke_width;
			map_size = k_map_size;
			side_margin = k_side_margin;
			top_margin = k_top_margin;
			boundary_margin = k_boundary_margin;
			touch_extension = k_touch_extension;
			baseCornerWidth = k_boundary_corner_width;
			baseDialWidth = k_dial_width;
			baseBoundaryWidth = k_boundary_width;
			baseResetTopPadding = k_reset_top_padding;
			baseContinuousWidth = k_continuous_mark_width;
			baseResetHalfWidth = k_reset_half_width;
			baseResetMarkHeight = k_reset_mark_height;
			baseDialGap = k_dial_gap;
			baseTouchExtension = k_touch_extension;
			baseCrosserBase = k_crosser_base;
			baseCrosserHeight = k_crosser_height;
			arrowHeadLength = k_arrow_head_length;
			arrowHeadWidth = k_arrow_head_width / 2;
			arrowBodyWidth = k_arrow_body_width / 2;
			arrowMinLength = k_arrow_min_length;
			textPaint.setTextSize(18);
		} else {
			// Float division keeps the fractional factor; integer division would turn 320 / 240
			// into 1.
			float mScaleDensity = ((float) mDensity) / 240;
			map_size = (int) (k_map_size * mScaleDensity);
			side_margin = (int) (k_side_margin * mScaleDensity);
			top_margin = (int) (k_top_margin * mScaleDensity);
			boundary_margin = (int) (k_boundary_margin * mScaleDensity);
			touch_extension = (int) (k_touch_extension * mScaleDensity);
			cont_screen_width = 1.7f * mScaleDensity;
			map_stroke_width = k_map_stroke_width * mScaleDensity;
			baseCornerWidth = (int) (k_boundary_corner_width * mScaleDensity);
			baseDialWidth = (int) (k_dial_width * mScaleDensity);
			baseBoundaryWidth = k_boundary_width * mScaleDensity;
			baseResetTopPadding = (int) (k_reset_top_padding * mScaleDensity);
			baseContinuousWidth = (int) (k_continuous_mark_width * mScaleDensity);
			baseResetHalfWidth = (int) (k_reset_half_width * mScaleDensity);
			baseResetMarkHeight = (int) (k_reset_mark_height * mScaleDensity);
			baseDialGap = (int) (k_dial_gap * mScaleDensity);
			baseTouchExtension = (int) (k_touch_extension * mScaleDensity);
			baseCrosserBase = (int) (k_crosser_base * mScaleDensity);
			baseCrosserHeight = (int) (k_crosser_height * mScaleDensity);
			arrowHeadLength = k_arrow_head_length * mScaleDensity;
			arrowHeadWidth = (k_arrow_head_width / 2) * mScaleDensity;
			arrowBodyWidth = (k_arrow_body_width / 2) * mScaleDensity;
			arrowMinLength = k_arrow_min_length * mScaleDensity;
			textPaint.setTextSize(18 * mScaleDensity);
		}

		// cont_screen_width is static, so the width set here is shared by every instance of this
		// view.
		throwPaint.setStrokeWidth(cont_screen_width);
		contPaintProp.setStrokeWidth(cont_screen_width);
		screenPaint.setStrokeWidth(cont_screen_width);
		contPaintSusp.setStrokeWidth(cont_screen_width);
		contPaintGlide.setStrokeWidth(cont_screen_width);
		contPaintThrow.setStrokeWidth(cont_screen_width);
		contPaintOff.setStrokeWidth(cont_screen_width);
		// Uses the boundary_width already in effect, not the new base value; setDefaultSize sets
		// the stroke again after it has rescaled boundary_width.
		markerPaint.setStrokeWidth(boundary_width);

	}

	/**
	 * The listener receives action codes from onTouchEvent: 1 or 2 for a tap on the upper or lower
	 * half, 3 when a drag starts and 0 when a drag ends.
	 */
	public void setScrollerTouchListener(ScrollerTouchListener l) {
		toggler = l;
	}


	public void setScrollerPosListener(OnScrollerPosChanged l) {
		listener = l;
	}

	/**
	 * Returns a new Point on each call, holding the top-left corner of mRegion's bounds.
	 */
	public Point getPosition() {
		Rect bounds = mRegion.getBounds();
		return new Point(bounds.left, bounds.top);
	}

	/**
	 * Moves the region so its top-left corner is at (x, y) while keeping its width and height,
	 * then moves the corner points to match before the redraw.
	 */
	public void setPosition(int x, int y) {
		Rect bounds = mRegion.getBounds();
		mRegion.set(x, y, bounds.width() + x, bounds.height() + y);
		updateRegionBoundaries();
		try {
			invalidate();
		} catch (Exception e) {
			Log.e(TAG,
					"Inavlidate error with setPosition x=" + x + " and y=" + y
							+ "->" + e.toString());
		}
	}

	/**
	 * Stores the current position in mScrollerPos; onTouchEvent overwrites it again during
	 * gestures.
	 */
	public void recordScrollerPos() {
		mScrollerPos = getPosition();
	}


	/**
	 * Calls scrollerDimensions first, so the scaling below always starts from the density values
	 * and repeated calls do not compound. For example, at density 240 with preference 0, map_size
	 * becomes 48 and side_margin 16, giving mSize (48 + 32, (48 + 5) * 2) = (80, 106).
	 */
	public void setDefaultSize() {
		this.scrollerDimensions();
		// Preference 1 copies the base sizes into the values in use; map_size and side_margin keep
		// the values scrollerDimensions just gave them.
		if (mPrefScrollerSize == 1) {
			reset_top_padding = baseResetTopPadding;
			continuous_mark_width = baseContinuousWidth;
			cornerWidth = baseCornerWidth;
			dial_width = baseDialWidth;
			boundary_width = baseBoundaryWidth;
			reset_half_width = baseResetHalfWidth;
			reset_mark_height = baseResetMarkHeight;
			dial_gap = baseDialGap;
			touch_extension = baseTouchExtension;
			crosser_base = baseCrosserBase;
			crosser_height = baseCrosserHeight;
		}
		// Integer scaling truncates, so base 17 for cornerWidth gives 13. boundary_width is a
		// float and keeps its fraction: 3.5 * 4 / 5 = 2.8.
		if (mPrefScrollerSize == 0) {
			map_size = (map_size*4)/5;
			side_margin = (side_margin*4)/5;
			boundary_width = baseBoundaryWidth * 4 / 5;
			cornerWidth = (baseCornerWidth*4)/5;
			dial_width = (baseDialWidth*4)/5;
			reset_top_padding = (baseResetTopPadding*4)/5;
			continuous_mark_width = (baseContinuousWidth*4)/5;
			reset_half_width = (baseResetHalfWidth*4)/5;
			reset_mark_height = (baseResetMarkHeight*4)/5;
			dial_gap = (baseDialGap*4)/5;
			touch_extension = (baseTouchExtension*4)/5;
			crosser_base = (baseCrosserBase*4)/5;
			crosser_height = (baseCrosserHeight*4)/5;
		}
		// The factors are mixed: the map, dial and continuous mark grow by 4/3, while the reset
		// sign, corners, boundary, touch strip and crosser grow by 5/4.
		if (mPrefScrollerSize == 2) {
			map_size = (map_size*4)/3;
			side_margin = (side_margin*4)/3;
			reset_half_width = (baseResetHalfWidth*5)/4;
			reset_mark_height = (baseResetMarkHeight*5)/4;
			reset_top_padding = (baseResetTopPadding*5)/4;
			cornerWidth = (baseCornerWidth*5)/4;
			dial_width = (baseDialWidth*4)/3;
			boundary_width = baseBoundaryWidth * 5 / 4;
			continuous_mark_width = (baseContinuousWidth*4)/3;
			dial_gap = (baseDialGap*4)/3;
			touch_extension = (baseTouchExtension*5)/4;
			crosser_base = (baseCrosserBase*5)/4;
			crosser_height = (baseCrosserHeight*5)/4;
		}
		// top_margin and boundary_margin are not affected by the preference; they keep their
		// density values.
		markerPaint.setStrokeWidth(boundary_width);
		min_map_bg_width = map_size / 2;

		// The drawn height is twice map_size plus top_margin, which leaves room below the map for
		// the signs and arrow that are placed from the frame's vertical middle.
		mSize.x = map_size + side_margin * 2;
		mSize.y = (map_size + top_margin) * 2;
		Rect bounds = mRegion.getBounds();
		// The new left edge lies side_margin to the left of the old left edge and the width
		// becomes mSize.x + side_margin; the height adds touch_extension below the drawn frame so
		// that the touch area reaches past the bottom corners.
		mRegion.set(bounds.left - side_margin,
				bounds.top, bounds.left + mSize.x,
				bounds.top + mSize.y + touch_extension);
		updateRegionBoundaries();
	}


	/**
	 * Both sizes are normalised again because map_size may have changed; contents go first, since
	 * normScrnSize uses the mMapScale that normContentsSize sets. The view is not invalidated
	 * here.
	 */
	public void setScrollerSize(int size) {
		mPrefScrollerSize = size;

		this.setDefaultSize();
		normContentsSize();
		normScrnSize();
	}


	/**
	 * Returns the internal Point itself, not a copy; setDefaultSize rewrites its x and y.
	 */
	public final Point getSize() {
		return mSize;
	}

	private static float cont_screen_width = (float) 1.7;
	private int baseResetTopPadding = k_reset_top_padding;
	private int reset_top_padding = baseResetTopPadding;

	/**
	 * Steps 1-3 draw a vertical crossing line at 1/4, 1/2 and 3/4 of the map width; steps 11-13
	 * draw a horizontal one at the same fractions of the height. Step 0 brings back the plain
	 * contents rectangle in drawMap. Only these six steps click when sound is on.
	 */
	public void setCrosserAnimation(int step, int start_edge) {

		if ((step == 1 || step == 2 || step == 3)||(step == 11 || step == 12 || step == 13)) {
			// A negative volume tells the AudioManager to use its default effect volume.
			if (is_mode_sound)
				audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, FX_VOLUME);
		}
		mCrosserState = step;
		mCrosserEdge = start_edge;
		invalidate();
	}

	/**
	 * crosser_edge 0, 1 and 2 mean left, right and top, and any other value means bottom.
	 * crosser_type 0 draws an outlined triangle with a bar; any other type draws a filled
	 * triangle.
	 */
	public void setPageCrosser(int crosser_edge, int crosser_type,
			boolean show_crosser) {

		showCrosser = show_crosser;
		mCrosserEdge = crosser_edge;
		mCrosserType = crosser_type;
		invalidate();
	}


	/**
	 * Stores the layout without invalidating; it takes effect on the next redraw.
	 */
	public void setDocsDirection(int direction) {
		mDocsDirection = direction;
	}


	/**
	 * page_no is zero-based: extendDocsContents treats 0 as the first page and num_of_pages - 1 as
	 * the last.
	 */
	public void setPageOfPages(int page_no, int num_of_pages) {
		mPageNo = page_no;
		mNumOfPages = num_of_pages;
		invalidate();
	}


	/**
	 * Only a change from 0 to 1 shows the boundaries and restarts the timeout, so calling it again
	 * with 1 while already at 1 does not bring them back. Status 0 clears the arrow, continuous
	 * mode, boundaries and dial.
	 */
	public void setRvStatus(int status) {
		rvStatus = status;
		if (lastStatus == 0
				&& rvStatus == 1) {
			showBoundaries = true;
			handler.removeCallbacks(resetMarkers);
			handler.postDelayed(resetMarkers, boundInterval);
			showCrosser = false;
		}
		if (rvStatus == 0) {
			mArrowLength = 0;
			mArrowAngle = 0;
			mContinuousMode = false;
			showBoundaries = false;
			showIntensity = false;
		}
		invalidate();
		lastStatus = rvStatus;
	}

	public void showMap(boolean flag) {
		show_map = flag;
	}

	/**
	 * Also switches the View's own click sound effects on or off to match.
	 */
	public void setSound(boolean flag) {
		is_mode_sound = flag;
		this.setSoundEffectsEnabled(is_mode_sound);
	}

	AudioManager audioManager;
	private static final float FX_VOLUME = -1.0f;

	public void setContinuousMode() {
		mContinuousMode = true;
		invalidate();
	}

	/**
	 * Does not invalidate, so the continuous marker stays on screen until the next redraw.
	 */
	public void resetContinuousMode() {
		mContinuousMode = false;
		showIntensity = false;
	}

	/**
	 * Code 0 plays the standard key press and code 1 the delete key press; other codes, or sound
	 * turned off, play nothing.
	 */
	public void makeSound(int code) {
		if (is_mode_sound) {
			if (code == 0) {
				audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, FX_VOLUME);
			} else if (code == 1) {
				audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE, FX_VOLUME);
			}
		}
	}

	private static final boolean debugState = false;
	

	/**
	 * Posts the shared timeout with interval, which also ends an earlier 1500 ms boundary display
	 * after 1000 ms, because resetMarkers clears the boundaries too.
	 */
	public void showReset() {
		showReset = true;
		handler.removeCallbacks(resetMarkers);
		handler.postDelayed(resetMarkers, interval);
		invalidate();
	}

	/**
	 * onDraw gives the reset sign priority, so the gimbal sign shows only while showReset is
	 * false.
	 */
	public void showGimbal() {
		showGimbalLock = true;
		handler.removeCallbacks(resetMarkers);
		handler.postDelayed(resetMarkers, interval);
		invalidate();
	}

	/**
	 * Showing invalidates, but hiding does not, so the dial stays visible until something else
	 * triggers a redraw.
	 */
	public void setShowIntensity(boolean show) {
		if (show) {
			showIntensity = true;
			invalidate();
		} else {
			showIntensity = false;
		}
	}


	/**
	 * Converts radians to degrees and adds 180. For example, angle 0 becomes 180 degrees, so the
	 * arrow path, which is built pointing along +x, is drawn pointing left; PI/2 becomes 270.
	 * drawThrowArrow clamps length to 0..1.
	 */
	public void updateArrowAngle(double angle, double length) {
		mArrowAngle = (float) angle / (float) Math.PI * 180.0f + 180.0f;
		mArrowLength = length;
		invalidate();
	}


	/**
	 * Stored without invalidating; drawDial reads both values on its next call.
	 */
	public void setIntensity(float intensity, float rv_scale) {
		rvIntensity = intensity;
		rvScale = rv_scale;
	}

	public final void setPaintAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}


	/**
	 * Normalises only the screen size, using the mMapScale from the last normContentsSize call,
	 * and does not invalidate.
	 */
	public void setScreenSize(int scrnW, int scrnH) {
		mScrnWidth = scrnW;
		mScrnHeight = scrnH;
		normScrnSize();
	}


	/**
	 * The contents size in pixels is the image size times scale; for example, scale 0.5 with a
	 * 2400x1600 image gives 1200x800.
	 */
	public void setContents(float scale, int imgW, int imgH) {
		mScale = scale;
		mContentsWidth = mScale * imgW;
		mContentsHeight = mScale * imgH;
		normContentsSize();
		normScrnSize();
		try {
			invalidate();
		} catch (Exception e) {
			Log.e(TAG, "ERORR Contents with scale=" + scale + " contentsW="
					+ mContentsWidth + " contentsH=" + mContentsHeight + "   :"
					+ e.toString());
		}
	}

	/**
	 * The longer side maps to exactly map_size and the shorter side is scaled by the same factor,
	 * with a floor of 10 pixels. For example, 1200x800 contents with map_size 60 give mMapScale
	 * 0.05 and a 60x40 map. Equal sides take the else branch.
	 */
	private void normContentsSize() {
		if (mContentsWidth > mContentsHeight) {
			mMapScale = map_size / mContentsWidth;
			mNormContW = map_size;
			mNormContH = (int) (mContentsHeight * mMapScale);
			if (mNormContH < k_min_map_height) {
				mNormContH = k_min_map_height;
			}
		} else {
			mMapScale = map_size / mContentsHeight;
			mNormContH = map_size;
			mNormContW = (int) (mContentsWidth * mMapScale);
			if (mNormContW < k_min_map_width) {
				mNormContW = k_min_map_width;
			}
		}
	}

	private static final int k_min_map_width = 10;
	private static final int k_min_map_height = 10;

	private void normScrnSize() {
		// The width has a floor of k_min_map_width and a cap of map_size + 2 * side_margin; the
		// height has only a cap, map_size + 2 * top_margin. For example, a 720x1280 screen at
		// scale 0.05 gives 36x64, and 64 stays under the cap of 70.
		mNormScrnW = (int) (mScrnWidth * mMapScale);
		if (mNormScrnW < k_min_map_width) {
			mNormScrnW = k_min_map_width;
		}
		mNormScrnH = (int) (mScrnHeight * mMapScale);
		if (mNormScrnH > (map_size + top_margin * 2)) {
			mNormScrnH = map_size + top_margin * 2;
		}
		if (mNormScrnW > (map_size + side_margin * 2)) {
			mNormScrnW = map_size + side_margin * 2;
		}
	}


	/**
	 * Centres the screen rectangle on the map, then shifts it against the scaled scroll amounts.
	 * With a 60-pixel map, a 36-pixel screen, mMapScale 0.05 and x = 200, the offset is 12 - 10 =
	 * 2. X is clamped to the range 0..mNormContW - mNormScrnW, but y is not clamped. A screen
	 * larger than the contents on an axis sits at offset 0 on that axis.
	 */
	public void setScroll(int x, int y) {
		if (mNormScrnW <= mNormContW) {
			mScrnDisplX = (mNormContW - mNormScrnW) / 2 - (int) (mMapScale * x);
			if (mScrnDisplX < 0) {
				mScrnDisplX = 0;
			}
			if ((mScrnDisplX + mNormScrnW) > mNormContW) {
				mScrnDisplX = mNormContW - mNormScrnW;
			}
		} else {
			mScrnDisplX = 0;
		}
		if (mNormScrnH <= mNormContH) {
			mScrnDisplY = (mNormContH - mNormScrnH) / 2 - (int) (mMapScale * y);
		} else {
			mScrnDisplY = 0;
		}
		invalidate();
	}


	public void updateVScroll(int y) {
		// Unlike setScroll, the offset is simply y scaled to the map, with no centring and no
		// clamp; the horizontal offset is left unchanged.
		if (mNormScrnH <= mNormContH) {
			mScrnDisplY = (int) (mMapScale * y);
		} else {
			mScrnDisplY = 0;
		}
		invalidate();
	}


	/**
	 * Both offsets are the scroll position scaled to map pixels; each axis where the screen is
	 * larger than the contents is pinned at 0.
	 */
	public void updateXYScroll(float x, float y) {
		if (mNormScrnW <= mNormContW) {
			mScrnDisplX = (int) (mMapScale * x);
		} else {
			mScrnDisplX = 0;
		}
		if (mNormScrnH <= mNormContH) {
			mScrnDisplY = (int) (mMapScale * y);
		} else {
			mScrnDisplY = 0;
		}
		invalidate();
	}

	/**
	 * Must run after every change to mRegion or mSize, because onDraw reads only these points. The
	 * left, top and right corners sit boundary_margin inside the region; the bottom corners are
	 * placed at top + mSize.y + 2 * boundary_margin, so the touch_extension strip lies below the
	 * drawn frame.
	 */
	private void updateRegionBoundaries() {
		Rect bounds = mRegion.getBounds();
		boundTopLeft.x = bounds.left + boundary_margin;
		boundTopLeft.y = bounds.top + boundary_margin;
		boundTopRight.x = bounds.right - boundary_margin;
		boundTopRight.y = boundTopLeft.y;
		boundBotLeft.x = boundTopLeft.x;
		boundBotLeft.y = bounds.top + mSize.y + 2 * boundary_margin;
		boundBotRight.x = boundTopRight.x;
		boundBotRight.y = boundBotLeft.y;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// Boundaries show during the timed window after status goes from 0 to 1, and at all times
		// while the map is hidden and the status is positive.
		if (showBoundaries
				|| (!show_map && rvStatus > 0)) {
			drawBoundaries(canvas);
		}
		// Must run before any map or crosser drawing, since those methods read contentsRect, which
		// is computed here.
		updateContentsAndScreen();
		if (show_map) {
			drawMapBackground(canvas);
			drawMap(canvas);
		}
		if (showCrosser) {
			drawPageCrosser(canvas);
		}
		if (mContinuousMode) {
			drawContinuousMarker(canvas);
		}
		// Only one of reset, gimbal and dial is drawn per frame, in that order of priority.
		if (showReset) {
			drawReset(canvas);
		} else if (showGimbalLock) {
			drawGimbalLock(canvas);
		} else if (showIntensity) {
			drawDial(canvas);
		}
		// The arrow is drawn last, so it lies on top of the map and the signs.
		if (rvStatus == 1) {
			drawThrowArrow(canvas);
		}
	}

	private void updateContentsAndScreen() {
		// Keep the map centred in the bounding rectangle
		int adj_side_margin = ((boundTopRight.x - boundTopLeft.x) - map_size) / 2;
		// adj_side_margin centres map_size within the corner span; with a span of 96 and map_size
		// 60 it is 18. Wider contents fill the full width and are centred vertically: 60x40 gives
		// height_disp 10, so the rectangle runs from top + 5 + 10 to top + 5 + 50.
		if (mNormContH < mNormContW) {
			contentsRect.left = boundTopLeft.x + adj_side_margin;
			contentsRect.right = boundTopLeft.x + adj_side_margin + map_size;
			int height_disp = (map_size - mNormContH) / 2;
			contentsRect.top = boundTopLeft.y + top_margin + height_disp;
			contentsRect.bottom = boundTopLeft.y + top_margin + map_size
					- height_disp;
		} else {
			contentsRect.top = boundTopLeft.y + top_margin;
			contentsRect.bottom = boundTopLeft.y + map_size + top_margin;
			int width_disp = (map_size - mNormContW) / 2;
			contentsRect.left = boundTopLeft.x + adj_side_margin + width_disp;
			contentsRect.right = boundTopLeft.x + adj_side_margin + map_size
					- width_disp;
		}

		if (mNormScrnH > mNormContH) { // Simulate contentsRect behind
										// screenRect
			int scrn_h_disp = ((map_size + top_margin * 2) - mNormScrnH) / 2;
			// When the screen is taller than the contents, the screen rectangle is centred in the
			// band of height map_size + 2 * top_margin and ignores the vertical scroll offset.
			screenRect.top = boundTopLeft.y + scrn_h_disp;
		} else {
			screenRect.top = contentsRect.top + mScrnDisplY;
		}

		if (mNormScrnW > mNormContW) { // Simulate contentsRect behind
										// screenRect
			screenRect.left = contentsRect.left - ((mNormScrnW - mNormContW)/2);
		} else {
			// The same rule applies horizontally: a screen wider than the contents is centred over
			// them; otherwise it follows the scroll offset from the setScroll family of methods.
			screenRect.left = contentsRect.left + mScrnDisplX;
		}
		screenRect.bottom = screenRect.top + mNormScrnH;
		screenRect.right = screenRect.left + mNormScrnW;

	}

	protected void drawBoundaries(Canvas canvas) {
		// Draw the boundaries of scroller
		Path bPath = new Path();
		// Each corner is an L with two arms cornerWidth long; the top arms point right or left and
		// down, the bottom arms right or left and up. moveTo between them keeps the four marks
		// unconnected.
		bPath.moveTo(boundTopLeft.x + cornerWidth, boundTopLeft.y);
		bPath.lineTo(boundTopLeft.x, boundTopLeft.y);
		bPath.lineTo(boundTopLeft.x, boundTopLeft.y + cornerWidth);
		bPath.moveTo(boundTopRight.x - cornerWidth, boundTopRight.y);
		bPath.lineTo(boundTopRight.x, boundTopRight.y);
		bPath.lineTo(boundTopRight.x, boundTopRight.y + cornerWidth);
		bPath.moveTo(boundBotLeft.x + cornerWidth, boundBotLeft.y);
		bPath.lineTo(boundBotLeft.x, boundBotLeft.y);
		bPath.lineTo(boundBotLeft.x, boundBotLeft.y - cornerWidth);
		bPath.moveTo(boundBotRight.x - cornerWidth, boundBotRight.y);
		bPath.lineTo(boundBotRight.x, boundBotRight.y);
		bPath.lineTo(boundBotRight.x, boundBotRight.y - cornerWidth);
		canvas.drawPath(bPath, markerPaint);

	}

	private void drawThrowArrow(Canvas canvas) {
		// Draw the direction arrow
		// Find the centre of the bounding rectangle
		float c_x = (boundTopLeft.x + boundTopRight.x) / 2f;
		// The arrow pivots on the frame's horizontal centre, a quarter of the way down the frame.
		float c_y = boundTopLeft.y + (boundBotLeft.y - boundTopLeft.y) / 4f;
		float amp_adj = (float) mArrowLength;
		// Length is clamped to 0..1, then scales half of the corner span on top of arrowMinLength;
		// for example, a span of 96 and a length of 0.5 give 20 + 24 = 44 pixels at base density.
		if (amp_adj < 0) {
			amp_adj = 0;
		}
		if (amp_adj > 1) {
			amp_adj = 1;
		}
		// The length of the arrow is proportional to amplitude
		float len = arrowMinLength + 0.5f * amp_adj
				* (boundTopRight.x - boundTopLeft.x);
		// Save and restore keep the rotation confined to this arrow, so later drawing on the same
		// canvas is not rotated.
		canvas.save();
		canvas.rotate(mArrowAngle, c_x, c_y);
		Path arPath = new Path();
		// The outline is a closed seven-point shape pointing along +x and centred on the pivot:
		// tip, head corner, shoulder, tail, tail, shoulder, head corner, back to the tip.
		arPath.moveTo(len / 2 + c_x, c_y);
		arPath.lineTo(len / 2 + c_x - arrowHeadLength, arrowHeadWidth + c_y);
		arPath.lineTo(len / 2 + c_x - arrowHeadLength, arrowBodyWidth + c_y);
		arPath.lineTo(c_x - len / 2, arrowBodyWidth + c_y);
		arPath.lineTo(c_x - len / 2, c_y - arrowBodyWidth);
		arPath.lineTo(len / 2 + c_x - arrowHeadLength,
				c_y - arrowBodyWidth);
		arPath.lineTo(len / 2 + c_x - arrowHeadLength,
				c_y - arrowHeadWidth);
		arPath.lineTo(len / 2 + c_x, c_y);
		
		canvas.drawPath(arPath, throwPaint);
		canvas.restore();
	}

	protected void drawReset(Canvas canvas) {
		// Draw the reset sign
		Path rPath = new Path();
		// The sign sits reset_top_padding below the frame's vertical middle and spans
		// reset_mark_height; with the base value 40, centreY is 20 pixels below its top.
		int centreX = boundTopLeft.x + (boundTopRight.x - boundTopLeft.x) / 2;
		int boundaryCenterY = boundTopLeft.y
				+ (boundBotLeft.y - boundTopLeft.y) / 2;
		int topMarker = boundaryCenterY + reset_top_padding;
		int leftMarker = centreX - reset_half_width;
		int rightMarker = centreX + reset_half_width;
		int bottomMarker = topMarker + reset_mark_height;
		int centreY = topMarker + (bottomMarker - topMarker) / 2;
		// Two triangles point toward the middle, with apexes 6 pixels above and below centreY, and
		// a 4-pixel-high bar extends 3 pixels past both sides between them.
		rPath.moveTo(leftMarker, topMarker);
		rPath.lineTo(centreX, centreY
				- k_reset_middle_padding);
		rPath.lineTo(rightMarker, topMarker);
		rPath.lineTo(leftMarker, topMarker);
		rPath.moveTo(leftMarker, bottomMarker);
		rPath.lineTo(centreX, centreY
				+ k_reset_middle_padding);
		rPath.lineTo(rightMarker, bottomMarker);
		rPath.lineTo(leftMarker, bottomMarker);
		rPath.moveTo(leftMarker
				- k_center_line_extension, centreY - 2);
		rPath.lineTo(rightMarker
				+ k_center_line_extension, centreY - 2);
		rPath.lineTo(rightMarker
				+ k_center_line_extension, centreY + 2);
		rPath.lineTo(leftMarker
				- k_center_line_extension, centreY + 2);
		rPath.lineTo(leftMarker
				- k_center_line_extension, centreY - 2);
		canvas.drawPath(rPath, screenPaint);

	}

	protected void drawGimbalLock(Canvas canvas) {
		// Draw the gimbal lock sign
		Path gPath = new Path();
		int centreX = boundTopLeft.x + (boundTopRight.x - boundTopLeft.x) / 2;
		int boundaryCenterY = boundTopLeft.y
				+ (boundBotLeft.y - boundTopLeft.y) / 2;
		int topMarker = boundaryCenterY + reset_top_padding;
		int leftMarker = centreX - reset_half_width;
		int rightMarker = centreX + reset_half_width;
		int bottomMarker = topMarker + reset_mark_height;
		int centreY = topMarker + (bottomMarker - topMarker) / 2;
		// Uses the same layout as drawReset, but draws two circles of radius reset_half_width
		// touching the top and bottom of the mark box, with the same bar between them.
		gPath.addCircle(centreX, topMarker + reset_half_width, reset_half_width,
				Path.Direction.CW);
		gPath.addCircle(centreX, bottomMarker - reset_half_width,
				reset_half_width, Path.Direction.CW);
		gPath.moveTo(leftMarker
				- k_center_line_extension, centreY - 2);
		gPath.lineTo(rightMarker
				+ k_center_line_extension, centreY - 2);
		gPath.lineTo(rightMarker
				+ k_center_line_extension, centreY + 2);
		gPath.lineTo(leftMarker
				- k_center_line_extension, centreY + 2);
		gPath.lineTo(leftMarker
				- k_center_line_extension, centreY - 2);
		canvas.drawPath(gPath, screenPaint);

	}

	protected void drawDial(Canvas canvas) {
		// The bottom of the dial is the frame's vertical middle, moved down by top_margin.
		int boundaryCenterY = boundTopLeft.y + top_margin + (boundBotLeft.y - boundTopLeft.y) / 2;
		Path dPath = new Path();
		// boundTopLeft.x + (span + map_size) / 2 equals the right edge of the centred map, so the
		// dial starts dial_gap to the right of the map.
		int dialLeft = boundTopLeft.x + dial_gap + (boundTopRight.x - boundTopLeft.x + map_size)/2; //attach to right of map
		dPath.moveTo(dialLeft, boundTopRight.y+10);
		dPath.lineTo(dialLeft, boundaryCenterY);
		dPath.lineTo(dial_width + dialLeft, boundaryCenterY);
		dPath.lineTo(dial_width + dialLeft, boundTopRight.y +10);
		dPath.lineTo(dialLeft, boundTopRight.y +10);
		canvas.drawPath(dPath, dialPaint);

		Path ePath = new Path();
		// The fill rises from the dial's bottom by rvIntensity times the dial height, measured
		// from 10 pixels below the top corners; 0.5 fills half of it.
		int dial_length = (int) ((boundaryCenterY-boundTopLeft.y-10)*rvIntensity);
		ePath.moveTo(dialLeft, boundaryCenterY-dial_length);
		ePath.lineTo(dialLeft, boundaryCenterY);
		ePath.lineTo(dial_width + dialLeft, boundaryCenterY);
		ePath.lineTo(dial_width + dialLeft, boundaryCenterY-dial_length);
		ePath.lineTo(dialLeft, boundaryCenterY-dial_length);
		canvas.drawPath(ePath, dialFillPaint);
		// String.format uses the default locale, so the decimal separator follows the device
		// locale.
		String scaleValue = String.format("%.2f", rvScale);
		canvas.drawText(scaleValue, dialLeft - dial_gap*2,
				boundTopRight.y - top_margin, textPaint);
	}
	/**
	 * Triangle vertices shared by drawPageCrosser and drawCrossingAnimation; each of them
	 * recomputes all six before drawing.
	 */
	private int mCrosser1x;
	private int mCrosser2x;
	private int mCrosser3x;
	private int mCrosser1y;
	private int mCrosser2y;
	private int mCrosser3y;

	protected void drawPageCrosser(Canvas canvas) {
		// Places a triangle k_crosser_gap outside the chosen edge of the contents map, centred on
		// that edge, with its apex crosser_height further out.
		int vert_c = contentsRect.top
				+ (contentsRect.bottom - contentsRect.top) / 2;
		int horiz_c = contentsRect.left
				+ (contentsRect.right - contentsRect.left) / 2;
		int tail1x; // co-ordinates for tail of arrow
		int tail1y;
		int tail2x;
		int tail2y;
		// mCrosserEdge == 0 implies left edge, 1-> right, 2-> top, 3(or else)->
		// bottom
		if (mCrosserEdge == 0) {
			// The tail bar is parallel to the triangle's base, crosser_base long and centred,
			// k_corsser_bar_gap beyond the apex.
			mCrosser1x = contentsRect.left - k_crosser_gap;
			mCrosser1y = vert_c - crosser_base / 2;
			mCrosser2x = contentsRect.left - k_crosser_gap - crosser_height;
			mCrosser2y = vert_c;
			mCrosser3x = contentsRect.left - k_crosser_gap;
			mCrosser3y = vert_c + crosser_base / 2;

			tail1x = mCrosser2x - k_corsser_bar_gap;
			tail1y = mCrosser2y - crosser_base / 2;
			tail2x = mCrosser2x - k_corsser_bar_gap;
			tail2y = mCrosser2y + crosser_base / 2;
		} else if (mCrosserEdge == 1) {
			mCrosser1x = contentsRect.right + k_crosser_gap;
			mCrosser1y = vert_c - crosser_base / 2;
			mCrosser2x = contentsRect.right + k_crosser_gap + crosser_height;
			mCrosser2y = vert_c;
			mCrosser3x = contentsRect.right + k_crosser_gap;
			mCrosser3y = vert_c + crosser_base / 2;
			tail1x = mCrosser2x + k_corsser_bar_gap;
			tail1y = mCrosser2y - crosser_base / 2;
			tail2x = mCrosser2x + k_corsser_bar_gap;
			tail2y = mCrosser2y + crosser_base / 2;
		} else if (mCrosserEdge == 2) {
			mCrosser1x = horiz_c - crosser_base / 2;
			mCrosser1y = contentsRect.top - k_crosser_gap;
			mCrosser2x = horiz_c;
			mCrosser2y = contentsRect.top - k_crosser_gap - crosser_height;
			mCrosser3x = horiz_c + crosser_base / 2;
			mCrosser3y = contentsRect.top - k_crosser_gap;

			tail1x = mCrosser2x - crosser_base / 2;
			tail1y = mCrosser2y - k_corsser_bar_gap;
			tail2x = mCrosser2x + crosser_base / 2;
			tail2y = mCrosser2y - k_corsser_bar_gap;
		} else {
			mCrosser1x = horiz_c - crosser_base / 2;
			mCrosser1y = contentsRect.bottom + k_crosser_gap;
			mCrosser2x = horiz_c;
			mCrosser2y = contentsRect.bottom + k_crosser_gap + crosser_height;
			mCrosser3x = horiz_c + crosser_base / 2;
			mCrosser3y = contentsRect.bottom + k_crosser_gap;
											
			tail1x = mCrosser2x - crosser_base / 2;
			tail1y = mCrosser2y + k_corsser_bar_gap;
			tail2x = mCrosser2x + crosser_base / 2;
			tail2y = mCrosser2y + k_corsser_bar_gap;
		}

		// The triangle is closed by hand, returning to the first vertex, so a stroked outline has
		// no gap.
		Path cPath = new Path();
		cPath.moveTo(mCrosser1x, mCrosser1y);
		cPath.lineTo(mCrosser2x, mCrosser2y);
		cPath.lineTo(mCrosser3x, mCrosser3y);
		cPath.lineTo(mCrosser1x, mCrosser1y);

		// Type 0 adds the bar and strokes everything with throwPaint; other types fill the
		// triangle with crosserGoPaint and do not draw the bar.
		if (mCrosserType == 0) {
			cPath.moveTo(tail1x, tail1y);
			cPath.lineTo(tail2x, tail2y);
			canvas.drawPath(cPath, throwPaint);
		} else {
			canvas.drawPath(cPath, crosserGoPaint);
		}
	}

	protected void drawMap(Canvas canvas) {

		// Draw the contentsRect map of the document size
		switch (rvStatus) {
		// Status selects the contents paint: 0 and any unknown value use the off paint, and 1 to 4
		// each use their own paint.
		case 0:
			curContPaint = contPaintOff;
			break;
		case 1:
			curContPaint = contPaintThrow;
			break;
		case 2:
			curContPaint = contPaintGlide;
			break;
		case 3:
			curContPaint = contPaintProp;
			break;
		case 4:
			curContPaint = contPaintSusp;
			break;
		default:
			curContPaint = contPaintOff;
			break;
		}
		// Alpha and stroke width are set again on each draw, because extendDocsContents and
		// drawContinuousMarker also change stroke widths on these shared paints.
		curContPaint.setAlpha(map_alpha);
		curContPaint.setStrokeWidth(map_stroke_width);

		// During a crossing step the animation replaces the contents rectangle, and the screen
		// rectangle is hidden until the step returns to 0.
		if (mCrosserState == 0) {
			canvas.drawRect(contentsRect, curContPaint);
		} else {
			drawCrossingAnimation(canvas);
		}

		extendDocsContents(canvas);

		if (mCrosserState == 0) {
			// Draw the screenRect position on map
			canvas.drawRect(screenRect, screenPaint);
		}

	}

	private int mCrossingStartX;
	private int mCrossingEndX;
	private int mCrossingStartY;
	private int mCrossingEndY;

	protected void drawCrossingAnimation(Canvas canvas) {
		int vert_c = contentsRect.top
				+ (contentsRect.bottom - contentsRect.top) / 2;
		int horiz_c = contentsRect.left
				+ (contentsRect.right - contentsRect.left) / 2;
		// The animation falls back to the plain rectangle when there is no page layout, only one
		// page, or status 4.
		if (mDocsDirection == 0 || mNumOfPages == 1 || rvStatus == 4) {
			canvas.drawRect(contentsRect, curContPaint);
			return;
		}
		switch (mCrosserState) {
		// Each step picks one full-length line inside the map; any step outside the six known ones
		// draws the middle vertical line.
		case 1:
			mCrossingStartX = contentsRect.left
					+ (contentsRect.right - contentsRect.left) / 4;
			mCrossingEndX = mCrossingStartX;
			mCrossingStartY = contentsRect.top;
			mCrossingEndY = contentsRect.bottom;
			break;
		case 2:
			mCrossingStartX = contentsRect.left
					+ (contentsRect.right - contentsRect.left) / 2;
			mCrossingEndX = mCrossingStartX;
			mCrossingStartY = contentsRect.top;
			mCrossingEndY = contentsRect.bottom;
			break;
		case 3:
			mCrossingStartX = contentsRect.left
					+ (contentsRect.right - contentsRect.left) * 3 / 4;
			mCrossingEndX = mCrossingStartX;
			mCrossingStartY = contentsRect.top;
			mCrossingEndY = contentsRect.bottom;
			break;
		case 11:
			mCrossingStartX = contentsRect.left;
			mCrossingEndX = contentsRect.right;
			mCrossingStartY = contentsRect.top
					+ (contentsRect.bottom - contentsRect.top) / 4;
			mCrossingEndY = mCrossingStartY;
			break;
		case 12:
			mCrossingStartX = contentsRect.left;
			mCrossingEndX = contentsRect.right;
			mCrossingStartY = contentsRect.top
					+ (contentsRect.bottom - contentsRect.top) / 2;
			mCrossingEndY = mCrossingStartY;
			break;
		case 13:
			mCrossingStartX = contentsRect.left;
			mCrossingEndX = contentsRect.right;
			mCrossingStartY = contentsRect.top
					+ (contentsRect.bottom - contentsRect.top) * 3 / 4;
			mCrossingEndY = mCrossingStartY;
			break;
		default:
			mCrossingStartX = contentsRect.left
					+ (contentsRect.right - contentsRect.left) / 2;
			mCrossingEndX = mCrossingStartX;
			mCrossingStartY = contentsRect.top;
			mCrossingEndY = contentsRect.bottom;
			break;
		}
		Path crossingPath = new Path();
		crossingPath.moveTo(mCrossingStartX, mCrossingStartY);
		crossingPath.lineTo(mCrossingEndX, mCrossingEndY);
		canvas.drawPath(crossingPath, curContPaint);
		// Layout 1 puts the arrow at the horizontal centre, above the line for edge 2 and below it
		// otherwise; other layouts put it at the vertical centre, left of the line for edge 0 and
		// right of it otherwise. The apex points away from the line.
		if (mDocsDirection == 1) {
			mCrosser1x = horiz_c - crosser_base / 2;
			mCrosser2x = horiz_c;
			mCrosser3x = horiz_c + crosser_base / 2;
			if (mCrosserEdge == 2) {
				mCrosser1y = mCrossingStartY - k_crosser_gap;
				mCrosser2y = mCrosser1y - crosser_height;
				mCrosser3y = mCrosser1y;
			} else {
				mCrosser1y = mCrossingStartY + k_crosser_gap;
				mCrosser2y = mCrosser1y + crosser_height;
				mCrosser3y = mCrosser1y;
			}
		} else {
			mCrosser1y = vert_c - crosser_base / 2;
			mCrosser2y = vert_c;
			mCrosser3y = vert_c + crosser_base / 2;
			if (mCrosserEdge == 0) {
				mCrosser1x = mCrossingStartX - k_crosser_gap;
				mCrosser2x = mCrosser1x - crosser_height;
				mCrosser3x = mCrosser1x;
			} else {
				mCrosser1x = mCrossingStartX + k_crosser_gap;
				mCrosser2x = mCrosser1x + crosser_height;
				mCrosser3x = mCrosser1x;
			}
		}

		// Draw the arrow
		Path cPath = new Path();
		cPath.moveTo(mCrosser1x, mCrosser1y);
		cPath.lineTo(mCrosser2x, mCrosser2y);
		cPath.lineTo(mCrosser3x, mCrosser3y);
		cPath.lineTo(mCrosser1x, mCrosser1y);

		canvas.drawPath(cPath, crosserGoPaint);
	}

	private static final boolean debugDocs = false;
	private static final boolean debugScroll = false;
	private static final boolean debugSound = false;
	private static final boolean debugArrow = false;
	private static final boolean debugSize = false;

	protected void extendDocsContents(Canvas canvas) {

		// Skipped for the same cases as the animation fallback, so the single-page case never
		// reaches the first-page and last-page checks below.
		if (mDocsDirection == 0 || mNumOfPages == 1 || rvStatus == 4) {
			return;
		}
		int line1StartX;
		int line1EndX;
		int line2StartX;
		int line2EndX;
		int line1StartY;
		int line1EndY;
		int line2StartY;
		int line2EndY;
		// Two lines run along the contents sides parallel to the page sequence, extending 15
		// pixels past both ends; the first page has no leading extension and the last page no
		// trailing one.
		if (mDocsDirection == 1) {
			line1StartX = contentsRect.left;
			line1EndX = contentsRect.left;
			line2StartX = contentsRect.right;
			line2EndX = contentsRect.right;
			line1StartY = contentsRect.top - 15;
			line1EndY = contentsRect.bottom + 15;
			line2StartY = contentsRect.top - 15;
			line2EndY = contentsRect.bottom + 15;
			if (mPageNo == 0) {
				line1StartY = contentsRect.top;
				line2StartY = contentsRect.top;
			} else if (mPageNo == mNumOfPages - 1) {
				line1EndY = contentsRect.bottom;
				line2EndY = contentsRect.bottom;
			}
		} else {
			line1StartX = contentsRect.left - 15;
			line1EndX = contentsRect.right + 15;
			line2StartX = contentsRect.left - 15;
			line2EndX = contentsRect.right + 15;
			line1StartY = contentsRect.top;
			line1EndY = contentsRect.top;
			line2StartY = contentsRect.bottom;
			line2EndY = contentsRect.bottom;
			if (mPageNo == 0) {
				line1StartX = contentsRect.left;
				line2StartX = contentsRect.left;
			} else if (mPageNo == mNumOfPages - 1) {
				line1EndX = contentsRect.right;
				line2EndX = contentsRect.right;
			}
		}
		// Draws with a stroke 1.5 times thicker, then restores the normal width, because
		// curContPaint is the same paint drawMap uses for the contents rectangle.
		curContPaint.setStrokeWidth(map_stroke_width * 1.5f);
		Path dirPath = new Path();
		dirPath.moveTo(line1StartX, line1StartY);
		dirPath.lineTo(line1EndX, line1EndY);
		dirPath.moveTo(line2StartX, line2StartY);
		dirPath.lineTo(line2EndX, line2EndY);
		canvas.drawPath(dirPath, curContPaint);
		curContPaint.setStrokeWidth(map_stroke_width);
	}

	protected void drawMapBackground(Canvas canvas) {
		// The background extends k_continuous_marker_height above and below the contents, plus
		// k_continuous_gap at the bottom in continuous mode so that the marker bar is covered.
		if (mContinuousMode) {
			mapBackgroundRect.bottom = contentsRect.bottom + k_continuous_gap
					+ k_continuous_marker_height;
		} else {
			mapBackgroundRect.bottom = contentsRect.bottom
					+ k_continuous_marker_height;
		}
		mapBackgroundRect.top = contentsRect.top - k_continuous_marker_height;
		// Horizontal padding is 6 pixels unless that leaves the background narrower than
		// min_map_bg_width; for example, contents 10 wide with a minimum of 30 get 10 pixels of
		// padding on each side.
		float minWidthPadding = (float) 6.0;
		int backgroundWidth = contentsRect.right - contentsRect.left;
		if (backgroundWidth + 2 * minWidthPadding < min_map_bg_width) {
			minWidthPadding = (min_map_bg_width - backgroundWidth) / 2f;
		}
		mapBackgroundRect.left = contentsRect.left - minWidthPadding;
		mapBackgroundRect.right = contentsRect.right + minWidthPadding;
		canvas.drawRoundRect(mapBackgroundRect, map_bg_radius, map_bg_radius,
				mapBackgroundPaint);
	}

	protected void drawContinuousMarker(Canvas canvas) {
		contPaintSusp.setStrokeWidth(map_stroke_width);
		// A bar continuous_mark_width wide is centred under the contents; if the contents are
		// narrower than that, sideMargin goes negative and the bar is wider than the map.
		int sideMargin = (contentsRect.right - contentsRect.left - continuous_mark_width) / 2;
		Rect contMarker = new Rect(contentsRect.left + sideMargin,
				contentsRect.bottom + k_continuous_gap,
				contentsRect.right - sideMargin, contentsRect.bottom
						+ k_continuous_gap + k_continuous_marker_height);
		canvas.drawRect(contMarker, contPaintSusp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events outside mRegion, including a move or lift after the finger has left it, get the
		// default View handling, so no drag or tap code is sent for them.
		if (mRegion.contains((int) event.getX(), (int) event.getY()) == false) {
			return super.onTouchEvent(event);
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Each press starts as a possible tap; the first move of more than 3 pixels on either
			// axis turns it into a drag.
			noMove = true;
			toggleCom = false;
			mStartPosition.x = (int) event.getX();
			mStartPosition.y = (int) event.getY();
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			mScrollerPos = getPosition();
			// For a tap, mStartPosition holds the last touch point; a point less than half of
			// mSize.y below the region's top reports 1, otherwise 2. For example, with top 100 and
			// mSize.y 130, y = 150 reports 1.
			if (noMove) {
				// A tap: report whether the upper or lower part was touched
				if ((mStartPosition.y - mScrollerPos.y) < (mSize.y / 2)) {
					if (toggler != null)
						toggler.onScrollerTouch(1);
				} else {
					if (toggler != null)
						toggler.onScrollerTouch(2);
				}
				// A tapped scroller is raised above its sibling views.
				bringToFront();
			} else {
				if (toggler != null)
					toggler.onScrollerTouch(0);
			}
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Every move is measured from the previous move event, so x and y are per-event
			// deltas.
			if (toggleCom == false) {
				int x = (int) event.getX() - mStartPosition.x;
				int y = (int) event.getY() - mStartPosition.y;
				// Code 3 is sent once per drag, and only when a touch listener is set; with no
				// listener, noMove stays true and lifting the finger counts as a tap.
				if ((y < -3 || y > 3) || (x < -3 || x > 3)) {
					if (noMove) {
						if (toggler != null) {
							noMove = false;
							toggler.onScrollerTouch(3);
						}
					}
					showGimbalLock = false;
					showReset = false;
				}
				mStartPosition.x = (int) event.getX();
				mStartPosition.y = (int) event.getY();
				// Each axis of the step is dropped whole, not trimmed, when it would carry the
				// scroller past the screen edge or the margins in RVConstants.
				mScrollerPos = getPosition();
				// Make sure the full scroller is on-screen
				if (x > 0) {
					if ((mScrnWidth - mScrollerPos.x) < (mSize.x + RVConstants.k_scrl_right_margin))
						x = 0;
				} else {
					if (mScrollerPos.x < RVConstants.k_scrl_left_margin) {
						x = 0;
					}
				}
				if (y > 0) {
					if ((mScrnHeight - mScrollerPos.y) < mSize.y) {
						y = 0;
					}
				} else {
					if (mScrollerPos.y < RVConstants.k_scrl_top_margin) {
						y = 0;
					}
				}
				// The corner points are moved together with mRegion, and the position listener
				// gets the new top-left corner on each step that actually moves the scroller.
				if (x != 0 || y != 0) {
					mRegion.translate(x, y);
					updateRegionBoundaries();
					mScrollerPos = getPosition();
					listener.onScrollerPosChanged(mScrollerPos.x,
							mScrollerPos.y);
					Log.d(TAG,
							String.format("View moved to x=%d, y=%d",
									mScrollerPos.x, mScrollerPos.y));
				}
				invalidate();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Action codes sent from onTouchEvent: 0 when a drag ends, 1 and 2 for a tap on the upper or
	 * lower half, 3 when a drag starts.
	 */
	public interface ScrollerTouchListener {
		void onScrollerTouch(int action);
	}

	/**
	 * Receives the new top-left corner of the touch region after each drag step that moves it.
	 */
	public interface OnScrollerPosChanged {
		void onScrollerPosChanged(int x, int y);
	}
}
