// Stand-in for LuckyWheel (not served): draws its items as equal slices, the first one clockwise
// from the top; rotateWheelTo(n) turns the wheel some rounds until item n (1-based) is at the
// top, then calls the listener.
package com.bluehomestudio.luckywheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

public class LuckyWheel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<WheelItem> items = new ArrayList<>();
    private OnLuckyWheelReachTheTarget listener;

    public LuckyWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addWheelItems(List<WheelItem> items) {
        this.items = items;
        invalidate();
    }

    public void setLuckyWheelReachTheTarget(OnLuckyWheelReachTheTarget listener) {
        this.listener = listener;
    }

    public void rotateWheelTo(int number) {
        float slice = 360f / items.size();
        setRotation(getRotation() % 360);
        animate().rotation(360 * 5 - (number - 0.5f) * slice).setDuration(4000)
                .setInterpolator(new DecelerateInterpolator()).withEndAction(() -> {
                    if (listener != null) listener.onReachTarget();
                }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items.isEmpty()) return;
        float r = Math.min(getWidth(), getHeight()) / 2f, cx = getWidth() / 2f, cy = getHeight() / 2f;
        float slice = 360f / items.size();
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        paint.setTextSize(r / 12);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < items.size(); i++) {
            WheelItem item = items.get(i);
            paint.setColor(item.color);
            canvas.drawArc(oval, -90 + i * slice, slice, true, paint);
            canvas.save();
            canvas.rotate(i * slice + slice / 2, cx, cy);
            paint.setColor(Color.WHITE);
            canvas.drawText(item.text, cx, cy - r * 0.55f, paint);
            if (item.bitmap != null) {
                int s = (int) (r / 8);
                canvas.drawBitmap(item.bitmap, null, new Rect((int) cx - s / 2, (int) (cy - r * 0.9f), (int) cx + s / 2, (int) (cy - r * 0.9f) + s), null);
            }
            canvas.restore();
        }
    }
}
