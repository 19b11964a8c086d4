// Stand-in for ImageSlider (not served): shows one slide at a time, its image (loaded by Glide)
// under its title; a tap shows the next slide.
package com.denzcoskun.imageslider;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.denzcoskun.imageslider.models.SlideModel;

import java.util.ArrayList;
import java.util.List;

public class ImageSlider extends FrameLayout {
    private final ImageView image;
    private final TextView title;
    private List<SlideModel> slides = new ArrayList<>();
    private int current;

    public ImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        title = new TextView(context);
        title.setBackgroundColor(0x99000000);
        title.setTextColor(Color.WHITE);
        title.setPadding(16, 8, 16, 8);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setOnClickListener(v -> show(current + 1));
    }

    /**
     * The library's slider swipes and can cycle on its own; here slides change only on a tap.
     */
    public void setImageList(List<SlideModel> slides) {
        this.slides = slides;
        show(0);
    }

    private void show(int index) {
        if (slides.isEmpty()) return;
        current = index % slides.size();
        SlideModel slide = slides.get(current);
        title.setText(slide.title);
        image.setScaleType(slide.scaleType.scaleType);
        Glide.with(getContext()).load(slide.imageUrl).into(image);
    }
}
