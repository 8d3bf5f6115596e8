package com.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A finger-drawing surface. Strokes are drawn into a bitmap the size of the view, over the
 * background image fitted and centred in it (white when there is none).
 */
public class PaintView extends View {
    private Bitmap background;
    private Bitmap canvasBitmap;
    private Canvas drawCanvas;
    private Path path = new Path();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private float lastX;
    private float lastY;

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
    }

    public void setBackgroundImage(Bitmap bitmap) {
        background = bitmap;
        clear();
    }

    /**
     * Removes every stroke, keeping the background.
     */
    public void clear() {
        if (drawCanvas == null) {
            return;
        }
        drawCanvas.drawColor(Color.WHITE);
        if (background != null) {
            int w = canvasBitmap.getWidth();
            int h = canvasBitmap.getHeight();
            float scale = Math.min((float) w / background.getWidth(), (float) h / background.getHeight());
            int bw = (int) (background.getWidth() * scale);
            int bh = (int) (background.getHeight() * scale);
            int left = (w - bw) / 2;
            int top = (h - bh) / 2;
            drawCanvas.drawBitmap(background, null, new Rect(left, top, left + bw, top + bh), bitmapPaint);
        }
        invalidate();
    }

    /**
     * The picture as shown: background and strokes; null before the view is laid out.
     */
    public Bitmap getBitmap() {
        return canvasBitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(canvasBitmap);
        clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvasBitmap != null) {
            canvas.drawBitmap(canvasBitmap, 0, 0, bitmapPaint);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Smoothed through the midpoints of the touch samples.
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                if (drawCanvas != null) {
                    drawCanvas.drawPath(path, paint);
                }
                path.reset();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
