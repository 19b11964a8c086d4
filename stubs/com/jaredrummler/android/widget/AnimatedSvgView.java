// Stand-in for AnimatedSvgView (not served): a plain view that fades its logo in on start().
package com.jaredrummler.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AnimatedSvgView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AnimatedSvgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        setAlpha(0f);
    }

    public void start() {
        animate().alpha(1f).setDuration(1000).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A white circle; the real view traces its SVG glyph paths, then fills them.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
