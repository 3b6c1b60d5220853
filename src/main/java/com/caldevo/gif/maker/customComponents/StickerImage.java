/*
 * Draws and moves one sticker bitmap inside a full-size view, with the picture's top-left corner
 * at x, y. A touch down inside the picture reports the sticker's numberView to PhotoShowActivity
 * and asks the other stickers to redraw. Each later move shifts x, y by the finger's travel.
 */
package com.caldevo.gif.maker.customComponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.caldevo.gif.maker.PhotoShowActivity;

/**
 * One sticker on the sticker layer: the drawable of the given name drawn at its place, mirrored
 * while flipped and outlined while selected. The view covers the whole layer, so a touch on its
 * picture selects and drags it, and a touch off its picture unselects it and goes on to the
 * sticker below.
 */
public class StickerImage extends View {

    private final Bitmap picture;
    private final PhotoShowActivity activity;
    private final Paint markPaint = new Paint();
    /**
     * Index this sticker reports to PhotoShowActivity; set_NumberView changes it.
     */
    private int numberView;
    private float x, y;
    private float lastTouchX, lastTouchY;
    private boolean selected = false;
    private boolean flipped = false;

    public StickerImage(Context context, String drawableName, int numberView, PhotoShowActivity activity,
                        int x, int y) {
        super(context);
        this.picture = BitmapFactory.decodeResource(getResources(),
                getResources().getIdentifier(drawableName, "drawable", context.getPackageName()));
        this.numberView = numberView;
        this.activity = activity;
        this.x = x;
        this.y = y;
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(3);
        markPaint.setColor(Color.rgb(0x00, 0xB0, 0xFF));
    }

    public void set_Selected(boolean selected) {
        this.selected = selected;
    }

    public void set_NumberView(int numberView) {
        this.numberView = numberView;
    }

    public boolean getFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        if (flipped) {
            // Mirrors about the vertical line through the picture's centre, so the picture stays
            // in the same box: with x 100 and width 50 the pivot is 125, and the edges at 100 and
            // 150 swap.
            canvas.scale(-1, 1, x + picture.getWidth() / 2f, 0);
        }
        canvas.drawBitmap(picture, x, y, null);
        canvas.restore();
        if (selected) {
            canvas.drawRect(x, y, x + picture.getWidth(), y + picture.getHeight(), markPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The box is half-open, so a touch at x + width is outside, and it is the same box
                // whether or not the picture is flipped.
                boolean onPicture = event.getX() >= x && event.getX() < x + picture.getWidth()
                        && event.getY() >= y && event.getY() < y + picture.getHeight();
                selected = onPicture;
                invalidate();
                if (!onPicture) {
                    activity.setmCurrentView(-1);
                    // Returning false from ACTION_DOWN means this view gets none of the gesture's
                    // later events.
                    return false;
                }
                activity.setmCurrentView(numberView);
                PhotoShowActivity.invalidateOtherStickers(numberView);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves by the distance since the previous event, so the grab point stays under
                // the finger.
                x += event.getX() - lastTouchX;
                y += event.getY() - lastTouchY;
                invalidate();
                break;
            default:
                break;
        }
        // Recorded for every event, DOWN included, so the first MOVE measures from where the
        // finger landed.
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        return true;
    }
}
