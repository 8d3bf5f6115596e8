/*
 * Paints a three by three grid in alternating colours, with even cells in a faint translucent
 * white and odd cells fully transparent, so the corners and centre stand out as a checkerboard
 * over whatever lies behind.
 */
package com.selsavan.point.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class GridColorView extends View {

    private Rect rect;
    private Paint paint;
    private int[] colors;

    public GridColorView(Context context) {
        super(context);
        rect = new Rect();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initColors();
    }

    public GridColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rect = new Rect();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initColors();
    }

    public GridColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rect = new Rect();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initColors();
    }

    private void initColors() {
        colors = new int[2];
        colors[0] = 0x11FFFFFF;
        colors[1] = 0x00000000;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        // Integer division can leave a strip uncovered: width 100 gives cells 33 px wide ending at
        // 99, so the last pixel column is never painted.
        int xLen = getWidth() / 3;
        int yLen = getHeight() / 3;
        for (int i = 0; i < 9; i++) {
            int x = i % 3;
            int y = i / 3;
            // Cells are numbered row by row, so even indices 0, 2, 4, 6 and 8 land on the corners
            // and the centre.
            if (i % 2 == 0)
                paint.setColor(colors[0]);
            else
                paint.setColor(colors[1]);
            // draw grid color
            rect.set(x * xLen, y * yLen, (x + 1) * xLen, (y + 1) * yLen);
            canvas.drawRect(rect, paint);
        }
    }
}
