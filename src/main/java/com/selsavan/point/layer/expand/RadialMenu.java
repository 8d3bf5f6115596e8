/*
 * Places item views on an arc around a floating button and shows them with a drawn ring in an
 * overlay window. setPosition stores the button's top-left corner and, from where its centre lies
 * on the display, picks the arc angles and whether the near-edge layout applies. layoutOnArc
 * spreads the items along that arc in screen pixels, updateWindowParams sizes a window around the
 * ring, and layoutSubButtons turns item positions into offsets inside that window. getSectorAt
 * maps a screen point to sector 0 to 2 or -1, which setSelectedSector highlights. Hiding keeps the
 * window attached with zero size and alpha; setSize must come before positioning or drawing.
 */
package com.selsavan.point.layer.expand;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.selsavan.point.MyApplication;
import com.selsavan.point.TopLayerService;
import com.selsavan.point.layer.ExpandMenuLayer;
import com.selsavan.point.layer.expand.callback.DefaultRadialMenuCallback;
import com.selsavan.point.layer.expand.callback.RadialMenuCallback;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.FloatWindowUtils;
import com.selsavan.point.shortcut.ScreenUtil;
import com.selsavan.point.shortcut.ThemeUtil;
import com.think.touchmaster.white.R;

import java.util.ArrayList;
import java.util.List;

public class RadialMenu {
    private Context context;

    private ExpandMenuLayer layer;
    private WindowManager.LayoutParams windowParams;

    /**
     * Top-left corner of the floating button in screen pixels, as passed to setPosition; getCenter
     * adds half the button size to it.
     */
    private int posX, posY;
    /**
     * Button size from setSize; it shifts the centre, sizes the window and, through touchSize,
     * places the drawn ring.
     */
    private int buttonWidth, buttonHeight;

    private RadialMenuCallback callback;
    private List<SubItem> subItems;

    private RadialContainer container;
    /**
     * Both flags are raised by show and cleared by hide and moveAndHide; visible is the one that
     * show and hide test, so repeated calls do nothing.
     */
    private boolean shown;
    private OrientationEventListener orientationListener;
    private boolean visible;
    private boolean closeOnTouch;

    private RadialMenuListener listener;

    /**
     * Set by computeAngles when the button centre is within outerRadius of the top or bottom of
     * the display; the arc, ring, window and touch band then all grow by edgeOffset, and getCenter
     * pins the centre to a screen corner.
     */
    private boolean nearEdge;
    private final int edgeOffset = ScreenUtil.dp2px(45.0f);
    /**
     * Degree ranges on the atan2 scale, with 0 pointing right and positive values below the
     * centre, in twelve groups of three where the offset inside a group is the sector.
     * getSectorAngles picks a group by layout: rows 0 to 11 are the near-edge corners top-left,
     * top-right, bottom-left and bottom-right in landscape, rows 12 to 17 the left and right
     * middle layouts in landscape, and rows 18 to 35 repeat the same order for portrait.
     */
    final int[][] angleRanges = new int[][]{
            new int[]{60, 90},//0
            new int[]{30, 60},//1
            new int[]{0, 30},//2
            new int[]{90, 120},//0
            new int[]{120, 150},//1
            new int[]{150, 180},//2
            new int[]{-30, 0},//0
            new int[]{-60, -30},//1
            new int[]{-90, -60},//2
            new int[]{-180, -150},//0
            new int[]{-150, -120},//1
            new int[]{-120, -90},//2

            new int[]{28, 84},
            new int[]{-28, 28},
            new int[]{-84, -28},

            new int[]{96, 152},
            new int[]{152, 208},
            new int[]{-152, -96},

            new int[]{60, 90},//0
            new int[]{30, 60},//1
            new int[]{0, 30},//2
            new int[]{90, 120},//0
            new int[]{120, 150},//1
            new int[]{150, 180},//2
            new int[]{-30, 0},//0
            new int[]{-60, -30},//1
            new int[]{-90, -60},//2
            new int[]{-180, -150},//0
            new int[]{-150, -120},//1
            new int[]{-120, -90},//2

            new int[]{28, 84},
            new int[]{-28, 28},
            new int[]{-84, -28},

            new int[]{96, 152},
            new int[]{152, 208},
            new int[]{-152, -96},
    };
    /**
     * The ring spans innerRadius to outerRadius; all four values are fixed in the constructor from
     * dimension resources.
     */
    private int ringWidth;
    private int innerRadius;
    private int ringMidRadius;
    private int outerRadius;
    /**
     * layoutOnArc uses these as start and end angles; the sweep is their difference. For example, 122 and
     * 238 give a 116° arc starting at 122°, and 58 and -58 give -116°.
     */
    private int startAngle = 110;
    private int endAngle = 250;
    /**
     * Radius of the path the items are placed on; computeAngles resets it to ringMidRadius and
     * adds edgeOffset near the top or bottom edge.
     */
    private int arcRadius;

    /**
     * Builds the container and the rotation listener once; nothing is positioned or attached until
     * setPosition and a show, relayoutHidden or moveAndHide call.
     */
    public RadialMenu(List<SubItem> subItems, RadialMenuCallback menuCallback, boolean closeOnTouch, RadialMenuListener listener) {
        context = MyApplication.getInstance();
        ringWidth = (int) context.getResources().getDimension(R.dimen.circle_ring_width);
        innerRadius = (int) context.getResources().getDimension(R.dimen.circle_inner_radius);
        // Integer halving: with innerRadius 60 and ringWidth 40 the middle is 80 and the outer
        // edge 100; an odd width such as 41 gives 80 and 101.
        ringMidRadius = innerRadius + ringWidth / 2;
        outerRadius = innerRadius + ringWidth;
        arcRadius = ringMidRadius;
        this.subItems = subItems;
        callback = menuCallback;
        this.closeOnTouch = closeOnTouch;
        shown = false;
        this.listener = listener;

        if (callback != null) {
            callback.setMenu(this);
        }

        // Created only after ringWidth is read, because the container's constructor uses it as the
        // highlight stroke width.
        container = new RadialContainer(context);
        // The alpha byte is zero, so the container background is fully transparent, replacing the
        // colour set in its constructor.
        container.setBackgroundColor(0x00ff0000);
        container.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_OUTSIDE only arrives because createLayoutParams sets
                // FLAG_WATCH_OUTSIDE_TOUCH; returning false leaves every event unconsumed.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss(false);
                }
                return false;
            }
        });

        for (final SubItem si : subItems) {
            // A zero width or height marks an item whose size is unknown. It is attached with
            // alpha 0 so layout measures it without showing it, and the posted task copies the
            // measured size back into the item.
            if (si.width == 0 || si.height == 0) {
                addContentView(si.view);
                si.view.setAlpha(0);

                si.view.post(new ShowWhenMeasuredTask(si));
            }
        }

        orientationListener = new OrientationEventListener(context,
                SensorManager.SENSOR_DELAY_UI) {

            // -1 matches no rotation constant, so the first callback always counts as a change: it
            // records the rotation and dismisses the menu if it is shown at that moment.
            private int lastRotation = -1;

            @Override
            public void onOrientationChanged(int orientation) {
                WindowManager windowManager = getWindowManager();
                Display display = windowManager.getDefaultDisplay();

                // Orientation callbacks come for every small tilt; comparing the display rotation
                // means only a real rotation dismisses the menu, whose geometry was computed for
                // the old display size.
                if (display.getRotation() != lastRotation) {
                    lastRotation = display.getRotation();
                    if (RadialMenu.this.isShown()) {
                        RadialMenu.this.dismiss(false);
                    }
                }
            }
        };
        orientationListener.enable();
    }

    /**
     * One task per item built with zero size; it retries on the view's message queue until layout
     * has measured the view.
     */
    private class ShowWhenMeasuredTask implements Runnable {
        private RadialMenu.SubItem item;
        private int attempts;

        public ShowWhenMeasuredTask(SubItem si) {
            this.item = si;
            attempts = 0;
        }

        @Override
        public void run() {
            // Reposts itself while the view still measures zero wide, ten times at most. After that
            // the size is stored and the view leaves the container; layoutSubButtons adds it back.
            if (item.view.getMeasuredWidth() == 0 && attempts++ < 10) {
                item.view.post(this);
            } else {
                item.width = item.view.getMeasuredWidth();
                item.height = item.view.getMeasuredHeight();

                // Restores the alpha the item had when its SubItem was built, undoing the alpha 0
                // set for measuring.
                item.view.setAlpha(item.originalAlpha);
                removeContentView(item.view);

            }
        }
    }

    private void addToContainer(View view, ViewGroup.LayoutParams params) {
        // A view that already has a parent only gets the new params; adding it a second time would
        // make addView throw IllegalStateException.
        if (view.getParent() == null) {
            container.addView(view, params);
        } else {
            view.setLayoutParams(params);
        }
    }

    // ==========
    // LAYOUT PARAMETER CREATION
    // ==========

    public static WindowManager.LayoutParams createLayoutParams() {
        // New params on every call, and the flags assignment below replaces any flags these
        // helpers set. FLAG_NOT_FOCUSABLE leaves key input with the window behind, and
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window pass through.
        WindowManager.LayoutParams params = FloatWindowUtils.createParams();
        FloatWindowUtils.applyAlertType(params);
        // includes FLAG_WATCH_OUTSIDE_TOUCH so outside touches dismiss the menu
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        return params;
    }

    private void computeAngles() {
        // The same centre getCenter starts from, before any pinning to a corner.
        final int centerX = posX + buttonWidth / 2;
        final int centerY = posY + buttonHeight / 2;
        // These are the same thresholds getCenter uses, so nearEdge agrees with its corner pinning
        // as long as the display size is unchanged.
        final int minRangeY = outerRadius;
        final int maxRangeY = ScreenUtil.getDisplaySize().y - outerRadius;

        // Reset first so that repeated calls do not add edgeOffset more than once.
        arcRadius = ringMidRadius;

        if (centerY < minRangeY) {
            nearEdge = true;
            arcRadius += edgeOffset;

            // Angles follow Path.addArc: 0° at three o'clock, growing clockwise on the y-down
            // screen. Top-left runs 75 to 15, a 60° fan below and to the right of the corner;
            // top-right runs 105 to 165, below and to the left.
            if (centerX < ScreenUtil.getDisplaySize().x / 2) {
                startAngle = 75;
                endAngle = 15;
            } else {
                startAngle = 105;
                endAngle = 165;
            }

        } else if (centerY > maxRangeY) {
            nearEdge = true;
            arcRadius += edgeOffset;

            // The bottom corners fan upward: 345 to 285 above and right of the left corner, and
            // 195 to 255 above and left of the right one.
            if (centerX < ScreenUtil.getDisplaySize().x / 2) {
                startAngle = 345;
                endAngle = 285;
            } else {
                startAngle = 195;
                endAngle = 255;
            }
        } else {
            nearEdge = false;

            // In the middle of the screen the arc opens away from the screen side: on the right of
            // a left-side button and on the left of a right-side one. Example: on a 1080-wide
            // display a centre x of 900 is past 540, so 122 to 238 is used.
            if (centerX < ScreenUtil.getDisplaySize().x / 2) {
                startAngle = 58;
                endAngle = -58;
            } else {
                startAngle = 122;
                endAngle = 238;
            }
        }
    }

    private void updateWindowParams() {
        // Created once and then changed in place; hide, relayoutHidden and moveAndHide zero the
        // size on this same object.
        if (windowParams == null) {
            windowParams = createLayoutParams();
        }

        // The window must hold the whole ring, so its radius grows with the ring near the edges.
        int windowRadius = nearEdge ? outerRadius + edgeOffset
                : outerRadius;
        int halfWidth = ScreenUtil.getDisplaySize().x / 2;
        int halfHeight = ScreenUtil.getDisplaySize().y / 2;

        if (nearEdge) {
            windowParams.width = buttonWidth / 2 + windowRadius;
            windowParams.height = buttonHeight / 2 + windowRadius;

            // Near an edge the centre is pinned to a corner, so the window reaches from that
            // screen corner to windowRadius past the centre. On the left side, for example, x is 0
            // and the width is half a button plus windowRadius.
            windowParams.x = (getCenter().x < halfWidth) ? 0 : getCenter().x
                    - windowRadius;
            windowParams.y = (getCenter().y < halfHeight) ? 0 : getCenter().y
                    - windowRadius;
        } else {

            // Away from the edges the window is twice the radius tall around the centre and
            // touches the screen side the button is on. Example: button 120 wide, outerRadius 200,
            // right half of a 1080 display gives width 260, height 400 and x 820.
            if (getCenter().x < ScreenUtil.getDisplaySize().x / 2) {

                windowParams.width = buttonWidth / 2 + windowRadius;
                windowParams.height = windowRadius * 2;
                windowParams.x = 0;
                windowParams.y = getCenter().y - windowRadius;

            } else {
                windowParams.width = buttonWidth / 2 + windowRadius;
                windowParams.height = windowRadius * 2;
                windowParams.x = ScreenUtil.getDisplaySize().x
                        - windowParams.width;
                windowParams.y = getCenter().y - windowRadius;
            }

        }
    }

    private void layoutSubButtons() {
        for (int i = 0; i < subItems.size(); ++i) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(subItems.get(i).width,
                    subItems.get(i).height, Gravity.TOP | Gravity.LEFT);
            // Item positions from layoutOnArc are in screen pixels; subtracting the window origin
            // turns them into offsets inside the container, which TOP|LEFT gravity applies as they
            // are. Example: item x 850 in a window at x 820 gets a left margin of 30.
            // updateWindowParams must run first so that windowParams exists and has the current
            // origin.
            layoutParams.setMargins(subItems.get(i).posX - windowParams.x,
                    subItems.get(i).posY - windowParams.y, 0, 0);
            subItems.get(i).view.setLayoutParams(layoutParams);

            addToContainer(subItems.get(i).view, layoutParams);
        }
    }

    private boolean isLandscape() {
        return ScreenUtil.isLandscape();
    }

    // ==========
    // SECTOR
    // ==========

    public int getSectorAt(int posX, int posY) {
        // Takes screen coordinates and returns 0 to 2, or -1 when the point lies outside the ring
        // band or in no range of the current layout.
        Point center = getCenter();
        int distance = (int) Math.hypot(posX - center.x, posY - center.y);
        int sector = -1;
        // atan2 in degrees gives -180 to 180 with y pointing down, so positive angles lie below
        // the centre, matching the ranges in angleRanges.
        double angle = 180 * Math.atan2(posY - center.y, posX - center.x)
                / Math.PI;
        // The touch band runs from 10 dp inside the ring to 15 dp beyond it, and both limits move
        // out by edgeOffset near an edge. Example with innerRadius 60, outerRadius 100 and 3 px
        // per dp: 30 to 145 px from the centre.
        int touchTolerance = ScreenUtil.dp2px(10.0f);
        int maxDistance = outerRadius + ScreenUtil.dp2px(15.0f);
        int minDistance = innerRadius - touchTolerance;

        if (nearEdge) {
            maxDistance += edgeOffset;
            minDistance += edgeOffset;
        }

        int halfWidth = ScreenUtil.getDisplaySize().x / 2;
        int halfHeight = ScreenUtil.getDisplaySize().y / 2;

        if ((distance >= minDistance) && (distance <= maxDistance)) {

            if (isLandscape()) {
                if (!nearEdge) {
                    if (center.x < halfWidth) {
                        // The row index modulo 3 is the sector, so each group of three yields 0, 1
                        // or 2; on a shared bound such as 28, the first matching row wins.
                        for (int i = 12; i < 15; ++i) {
                            if ((angle <= angleRanges[i][1])
                                    && (angle >= angleRanges[i][0])) {
                                sector = i % 3;
                                break;
                            }
                        }
                    } else {
                        // atan2 runs from -180 to 180, so the middle range past 180 (152..208)
                        // takes the angles below -152 turned once round.
                        double turned = angle < angleRanges[17][0] ? angle + 360 : angle;
                        for (int i = 15; i < 18; ++i) {
                            if ((turned <= angleRanges[i][1])
                                    && (turned >= angleRanges[i][0])) {
                                sector = i % 3;
                                break;
                            }
                        }
                    }

                } else {// near edge
                    // The corner is chosen from the pinned centre, so a top-left button uses rows
                    // 0 to 2, whose ranges 60 to 90, 30 to 60 and 0 to 30 cover its 75-to-15 arc.
                    if ((center.x < halfWidth) && (center.y < halfHeight)) {
                        for (int i = 0; i < 3; ++i) {
                            if ((angle <= angleRanges[i][1])
                                    && (angle >= angleRanges[i][0])) {
                                sector = i % 3;
                                break;
                            }
                        }
                    } else if ((center.x > halfWidth) && (center.y < halfHeight)) {
                        for (int i = 3; i < 6; ++i) {
                            if ((angle <= angleRanges[i][1])
                                    && (angle >= angleRanges[i][0])) {
                                sector = i % 3;
                                break;
                            }
                        }
                    } else if ((center.x < halfWidth) && (center.y > halfHeight)) {
                        for (int i = 6; i < 9; ++i) {
                            if ((angle <= angleRanges[i][1])
                                    && (angle >= angleRanges[i][0])) {
                                sector = i % 3;
                                break;
                            }
                        }
                    } else if ((center.x > halfWidth) && (center.y > halfHeight)) {
                        for (int i = 9; i < 12; ++i) {
                            if ((angle <= angleRanges[i][1])
                                    && (angle >= angleRanges[i][0])) {
                                sector = i % 3;
                                break;
                            }
                        }
                    }

                }

            } else {// portrait
                if (nearEdge) {
                    if ((center.x < halfWidth) && (center.y < halfHeight)) {
                        for (int i = 18; i < 21; ++i) {
                            if ((angle <= angleRanges[i][1])
                                    && (angle >= angleRanges[i][0])) {
                                sector = i % 3;
                                break;
                            }
                        }
                    } else if ((center.x > halfWidth) && (center.y < halfHeight)) {
                        for (int i = 21; i < 24; ++i) {
                            if ((angle <= angleRanges[i][1])
                                    && (angle >= angleRanges[i][0])) {
                                sector = i % 3;
                                break;
                            }
                        }
                    } else if ((center.x < halfWidth) && (center.y > halfHeight)) {
                        for (int i = 24; i < 27; ++i) {
                            if ((angle <= angleRanges[i][1])
                                    && (angle >= angleRanges[i][0])) {
                                sector = i % 3;
                                break;
                            }
                        }
                    } else if ((center.x > halfWidth) && (center.y > halfHeight)) {
                        for (int i = 27; i < 30; ++i) {
                            if ((angle <= angleRanges[i][1])
                                    && (angle >= angleRanges[i][0])) {
                                sector = i % 3;
                                break;
                            }
                        }
                    }

                } else {// away from the top and bottom edges
                    if (center.x < halfWidth) {
                        // Example: a touch 50 px right of and 50 px below the centre is about 70
                        // px away; if that lies inside the band, its 45° falls in row 30 (28 to
                        // 84) and gives sector 0, where layoutOnArc puts the first of three items,
                        // at 58°.
                        for (int i = 30; i < 33; ++i) {
                            if ((angle <= angleRanges[i][1])
                                    && (angle >= angleRanges[i][0])) {
                                sector = i % 3;
                                break;
                            }
                        }
                    } else {
                        // These fixed ranges are centred on 180, so they handle the jump from 180
                        // to -180 directly: 170 and -170 both give sector 1, -122 gives 2, and
                        // exactly 155 still counts as 0.
                        if ((angle >= 105) && (angle <= 155)) {
                            sector = 0;
                        } else if (((angle > 155) && (angle <= 180))
                                || ((angle >= -180) && (angle < -155))) {
                            sector = 1;
                        } else if ((angle >= -155) && (angle <= -105)) {
                            sector = 2;
                        }
                    }
                }

            }
        }

        return sector;
    }

    // ==========
    // RADIAL CONTAINER
    // ==========

    private class RadialContainer extends FrameLayout {
        /**
         * The overlay view: onDraw paints the ring and the highlighted sector before FrameLayout
         * draws the item views held as its children, so the items sit on top.
         */
        private final Context context;
        private final Paint ringPaint;
        private RectF arcRect;
        private int bgColor;
        private int highlightColor;
        private final Paint arcPaint;
        /**
         * Starts at 0, so sector 0 is highlighted until setSelectedSector is called; any value
         * outside 0 to 2 draws no highlight.
         */
        private int selectedSector;
        /**
         * Button size from setSize; onDraw reads it without a null check, so setSize must run
         * before the first draw.
         */
        private Point touchSize;

        public RadialContainer(Context context) {
            this(context, null);
        }

        public RadialContainer(Context context, AttributeSet attrs) {
            super(context, attrs);

            this.setBackgroundColor(0x77FFFF00);

            this.context = context;
            ringPaint = new Paint();
            ringPaint.setAntiAlias(true);
            ringPaint.setStyle(Paint.Style.STROKE);

            arcPaint = new Paint();
            arcPaint.setAntiAlias(true);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeWidth(ringWidth);

            loadColors();
            arcRect = new RectF();
        }

        private int[] getSectorAngles(int sector) {
            // Out-of-range sectors, including the -1 from getSectorAt, return null so that onDraw
            // skips the highlight.
            if ((sector < 0) || (sector > 2)) {
                return null;
            }

            int angles[] = null;

            int centerX = getCenter().x;
            int centerY = getCenter().y;
            int halfWidth = ScreenUtil.getDisplaySize().x / 2;
            int halfHeight = ScreenUtil.getDisplaySize().y / 2;

            // Same grouping as in getSectorAt: for example, sector 1 in the portrait middle-right
            // layout reads row 34, which is 152 to 208.
            if (isLandscape()) {
                if (nearEdge) {
                    if ((centerX < halfWidth) && (centerY < halfHeight)) {
                        angles = angleRanges[sector + 0];
                    } else if ((centerX > halfWidth) && (centerY < halfHeight)) {
                        angles = angleRanges[sector + 3];
                    } else if ((centerX < halfWidth) && (centerY > halfHeight)) {
                        angles = angleRanges[sector + 6];
                    } else if ((centerX > halfWidth) && (centerY > halfHeight)) {
                        angles = angleRanges[sector + 9];
                    }
                } else {
                    if (centerX < halfWidth) {
                        angles = angleRanges[sector + 12];
                    } else {
                        angles = angleRanges[sector + 15];
                    }
                }
            } else {
                if (nearEdge) {
                    if ((centerX < halfWidth) && (centerY < halfHeight)) {
                        angles = angleRanges[sector + 18];
                    } else if ((centerX > halfWidth) && (centerY < halfHeight)) {
                        angles = angleRanges[sector + 21];
                    } else if ((centerX < halfWidth) && (centerY > halfHeight)) {
                        angles = angleRanges[sector + 24];
                    } else if ((centerX > halfWidth) && (centerY > halfHeight)) {
                        angles = angleRanges[sector + 27];
                    }
                } else {
                    if (centerX < halfWidth) {
                        angles = angleRanges[sector + 30];
                    } else {
                        angles = angleRanges[sector + 33];
                    }
                }
            }

            return angles;
        }

        public void loadColors() {
            bgColor = ThemeUtil.getSkinColor(context,
                    R.color.color_bg_float_expand);
            highlightColor = ThemeUtil.getSkinColor(context,
                    R.color.color_bg_float_expand_light);
        }

        public void setSelectedSector(int sector) {
            selectedSector = sector;
            // postInvalidate schedules a redraw from any thread, so the selection can be set off
            // the UI thread.
            postInvalidate();
        }

        public void setTouchSize(Point size) {
            touchSize = size;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int ir = innerRadius;
            int width = ringWidth;
            int centreX, centreY;
            final int centerX = getCenter().x;
            final int centerY = getCenter().y;
            int halfWidth = ScreenUtil.getDisplaySize().x / 2;
            int halfHeight = ScreenUtil.getDisplaySize().y / 2;

            // Near an edge the ring centre sits half a button in from the container corner on the
            // screen's side, matching the corner-aligned window from updateWindowParams.
            if (nearEdge) {
                centreX = centerX < halfWidth ? touchSize.x / 2
                        : getWidth() - touchSize.x / 2;
                centreY = centerY < halfHeight ? touchSize.y / 2
                        : getHeight() - touchSize.y / 2;
                ir = ir + edgeOffset;

            } else {
                // Otherwise the window is centred vertically on the button, so the ring centre is
                // at half the height and half a button in from the side nearest the screen edge.
                centreX = touchSize.x / 2;
                centreY = getHeight() / 2;
                centreX = centerX > halfWidth ? getWidth() - touchSize.x / 2
                        : centreX;
            }

            ringPaint.setColor(Color.TRANSPARENT);
            ringPaint.setStrokeWidth(ScreenUtil.dp2px(1.0f));
            canvas.drawCircle(centreX, centreY, ir - 1, ringPaint);

            ringPaint.setColor(bgColor);
            ringPaint.setStrokeWidth(width);
            // A stroke is centred on its radius, so the ring covers ir to ir + width; with 60 and
            // 40 the circle is drawn at radius 80 and covers 60 to 100.
            int radius = ir + width / 2;
            canvas.drawCircle(centreX, centreY, radius, ringPaint);

            ringPaint.setColor(Color.TRANSPARENT);
            ringPaint.setStrokeWidth(ScreenUtil.dp2px(1.0f));
            canvas.drawCircle(centreX, centreY, ir + width
                    - ScreenUtil.dp2px(1.0f), ringPaint);

            int angles[] = getSectorAngles(selectedSector);

            if (angles != null) {

                arcPaint.setColor(highlightColor);
                int ar = ir + ringWidth / 2;

                arcRect.set(centreX - ar, centreY - ar, centreX + ar, centreY
                        + ar);

                // The sweep is end minus start: 152 to 208 starts at 152 and sweeps 56° through
                // 180, and -152 to -96 sweeps 56° from -152.
                canvas.drawArc(arcRect, angles[0], angles[1] - angles[0],
                        false, arcPaint);

            }
            super.onDraw(canvas);
        }

    }

    // ==========
    // VISIBILITY
    // ==========

    public void relayoutHidden() {
        // Order matters: layoutOnArc sets the item positions, updateWindowParams the window
        // origin, and layoutSubButtons combines the two. The window is then attached or updated
        // with zero size and alpha, so it exists but shows nothing.
        layoutOnArc();
        updateWindowParams();
        layoutSubButtons();

        // Zeroed only after layoutSubButtons, so the offsets use the real window origin; x and y
        // are kept.
        windowParams.width = 0;
        windowParams.height = 0;
        windowParams.alpha = 0.0f;

        container.setLayoutParams(windowParams);

        // The first call attaches the layer; later calls update it with the new params.
        if (container.getParent() == null) {
            TopLayerService.getInstance().addTopView(layer);
        } else {
            TopLayerService.getInstance().updateTopView(layer);
        }

    }

    public void setSelectedSector(int sector) {
        container.setSelectedSector(sector);

    }

    public void addContentView(View view) {
        addToContainer(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    // ==========
    // GETTERS/Setters
    // ==========

    public void setListener(RadialMenuListener listener) {
        this.listener = listener;
    }

    public void setLayer(ExpandMenuLayer layer) {
        this.layer = layer;
    }

    public void setVisible(boolean visible) {

        show();
    }

    public void show() {
        // Acts only from the hidden state, and updateWindowParams restores the size that hide
        // zeroed. Item positions are not recomputed here, so they stay as the last relayoutHidden
        // or moveAndHide left them.
        if (!visible) {
            updateWindowParams();

            windowParams.alpha = 1.0f;

            container.setLayoutParams(windowParams);

            if (container.getParent() == null) {
                TopLayerService.getInstance().addTopView(layer);
            } else {
                TopLayerService.getInstance().updateTopView(layer);
            }

            visible = true;
            shown = true;
        }
    }

    public void setSize(int width, int height) {
        // Must come before setPosition, because getCenter, the window size and the drawn ring all
        // read the button size.
        this.buttonWidth = width;
        this.buttonHeight = height;
        container.setTouchSize(new Point(width, height));
    }

    public void removeContentView(View view) {
        container.removeView(view);
    }

    public void dismiss(boolean animate) {
        hide();

    }

    public void hide() {
        // visible only becomes true in show, after updateWindowParams has created windowParams, so
        // windowParams is never null here.
        if (visible) {
            AppLogger.printCallStack("");
            windowParams.width = 0;
            windowParams.height = 0;
            windowParams.alpha = 0.0f;

            container.setLayoutParams(windowParams);

            if (container.getParent() == null) {
                TopLayerService.getInstance().addTopView(layer);
            } else {
                TopLayerService.getInstance().updateTopView(layer);
            }
            visible = false;
            shown = false;
        }
    }

    public void moveAndHide(int x, int y) {
        // The flags are cleared first so that a later show passes its visible check and restores
        // the size.
        visible = false;
        shown = false;

        setPosition(x, y);
        layoutOnArc();
        updateWindowParams();
        layoutSubButtons();

        windowParams.width = 0;
        windowParams.height = 0;
        windowParams.alpha = 0.0f;
        container.setLayoutParams(windowParams);

        if (container.getParent() == null) {
            TopLayerService.getInstance().addTopView(layer);
        } else {
            TopLayerService.getInstance().updateTopView(layer);
        }

    }

    public Point getCenter() {
        // Button centre, pinned to the nearest screen corner when within outerRadius of the top or
        // bottom. Example: display 1080 by 1920, a 120 px button at (900, 10) and outerRadius 200
        // give a centre of (960, 70); that is above 200 and right of 540, so it becomes (1020,
        // 60).
        Point center = new Point(posX, posY);
        center.x = center.x + buttonWidth / 2;
        center.y = center.y + buttonHeight / 2;

        int minRangeY = outerRadius;
        int maxRangeY = ScreenUtil.getDisplaySize().y - outerRadius;

        if (center.y < minRangeY) {

            if (center.x < ScreenUtil.getDisplaySize().x / 2) {
                center.x = buttonWidth / 2;
                center.y = buttonHeight / 2;
            } else {
                center.x = ScreenUtil.getDisplaySize().x - buttonWidth / 2;
                center.y = buttonHeight / 2;
            }

        } else if (center.y > maxRangeY) {

            if (center.x < ScreenUtil.getDisplaySize().x / 2) {
                center.x = buttonWidth / 2;
                center.y = ScreenUtil.getDisplaySize().y - buttonHeight / 2;
            } else {
                center.x = ScreenUtil.getDisplaySize().x - buttonWidth / 2;
                center.y = ScreenUtil.getDisplaySize().y - buttonHeight / 2;
            }
        }

        return center;
    }

    public void setPosition(int x, int y) {
        // Only the angles and nearEdge are recomputed here; item positions wait for layoutOnArc.
        posX = x;
        posY = y;

        computeAngles();
    }

    // ==========
    // Button Positions
    // ==========
    public Point layoutOnArc() {
        // Item positions are in screen pixels around getCenter, on a circle of arcRadius running
        // from startAngle through the signed sweep.
        Point center = getCenter();
        RectF rect = new RectF();
        Path path = new Path();
        rect.set(center.x - arcRadius, center.y - arcRadius, center.x
                + arcRadius, center.y + arcRadius);
        path.addArc(rect, startAngle, endAngle - startAngle);

        PathMeasure measure = new PathMeasure(path, false);
        float coords[] = {0f, 0f};

        // On an open arc with several items, the length is split into size - 1 parts so the first
        // and last items land on the two ends; a full circle or a single item uses size parts.
        // Example: three items on 122 to 238 get 2 parts and sit at 122, 180 and 238 degrees. An
        // empty list never reaches the division.
        int parts = (Math.abs(endAngle - startAngle) < 360)
                && (subItems.size() > 1) ? subItems.size() - 1
                : subItems.size();

        for (int i = 0; i < subItems.size(); ++i) {
            measure.getPosTan(i * measure.getLength() / parts, coords, null);
            // The point on the path is the item's centre, so half the stored size is subtracted;
            // an item whose size is still 0 is placed by its corner.
            subItems.get(i).posX = (int) coords[0] - subItems.get(i).width / 2;
            subItems.get(i).posY = (int) coords[1] - subItems.get(i).height / 2;

        }

        return center;
    }

    public FrameLayout getContainer() {
        return container;
    }

    public boolean isShown() {
        return shown;
    }

    public WindowManager getWindowManager() {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public WindowManager.LayoutParams getWindowParams() {
        // Null until updateWindowParams first runs, through show, relayoutHidden or moveAndHide.
        return windowParams;
    }

    public void refreshColors() {
        container.loadColors();
    }

    // ==========
    // LISTENER
    // ==========

    public static interface RadialMenuListener {

    }

    // ==========
    // SUB BUTTON
    // ==========

    public static class SubItem {
        /**
         * A width or height of 0 means unknown; the menu measures such views when it is built.
         */
        public View view;
        public int width, height;
        public int posX, posY;
        public float originalAlpha;

        public SubItem(View view, int width, int height) {
            this.view = view;
            this.width = width;
            this.height = height;
            // Captured before the menu sets alpha 0 for measuring, so it can be restored
            // afterwards.
            this.originalAlpha = view.getAlpha();

            this.posX = this.posY = 0;
        }
    }

    // ==========
    // BUILDER
    // ==========

    public static class RadialMenuBuilder {
        /**
         * build hands this list itself to the menu, not a copy, so items added to the builder
         * later also appear in the menu.
         */
        private List<SubItem> subItems = new ArrayList<SubItem>();
        private RadialMenuCallback callback;
        private boolean closeOnTouch;

        private RadialMenuListener listener;

        public RadialMenuBuilder(Context context) {
            // Defaults are a DefaultRadialMenuCallback and closeOnTouch set to true.
            callback = new DefaultRadialMenuCallback();
            closeOnTouch = true;
        }

        public RadialMenuBuilder addSubItem(View view, int width, int height) {
            subItems.add(new SubItem(view, width, height));

            return this;
        }

        public RadialMenu build() {
            return new RadialMenu(subItems, callback, closeOnTouch, this.listener);
        }

    }

}
