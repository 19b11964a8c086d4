// Stand-in for DilatingDotsProgressBar (not served): three dots that grow and shrink in turn
// once showNow is called.
package com.zl.reik.dilatingdotsprogressbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DilatingDotsProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 3f);
    private float phase;

    public DilatingDotsProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Colour, dot count and timing are fixed here; the real bar reads them from layout
        // attributes such as dd_color and dd_numDots.
        paint.setColor(Color.rgb(255, 111, 0));
        animator.setDuration(900);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        setVisibility(INVISIBLE);
    }

    public void showNow() {
        setVisibility(VISIBLE);
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / 3f, max = Math.min(step, getHeight()) / 2f;
        for (int i = 0; i < 3; i++) {
            float grow = 1f - Math.min(1f, Math.abs(phase - i - 0.5f));
            canvas.drawCircle(step * (i + 0.5f), getHeight() / 2f, max * (0.4f + 0.6f * grow), paint);
        }
    }
}
