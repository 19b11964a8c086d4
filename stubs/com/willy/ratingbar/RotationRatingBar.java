// Stand-in for SimpleRatingBar (a rating bar no registry serves): the rating bar whose stars turn
// as they fill, here a plain one.
package com.willy.ratingbar;

import android.content.Context;
import android.util.AttributeSet;

public class RotationRatingBar extends BaseRatingBar {

    public RotationRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
