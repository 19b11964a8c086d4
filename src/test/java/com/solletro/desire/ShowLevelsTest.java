/*
 * Checks the levels screen, which shows the user's points counted up in a text, a label that
 * depends on whether there are any points, and a bar whose final width reflects them. Time is
 * moved on by idling the main looper. barFill reads the bar's animation directly at a late instant
 * instead of waiting for it to be drawn.
 */
package com.solletro.desire;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShowLevelsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The share of the level bar that is filled once its animation ends. */
    private static float barFill(ShowLevels levels) {
        Animation bar = levels.findViewById(R.id.levelmeter).getAnimation();
        // The animation needs sizes before it can run: a 100 by 10 view in a parent of the same
        // size.
        bar.initialize(100, 10, 100, 10);
        bar.setStartTime(0);
        Transformation t = new Transformation();
        // Sampling 5000 ms after a start time of 0 reads the end state, as long as the animation
        // lasts no longer. The X scale of its matrix is the filled share, from 0 to 1.
        bar.getTransformation(5000, t);
        float[] values = new float[9];
        t.getMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private static String text(ShowLevels levels, int id) {
        return ((TextView) levels.findViewById(id)).getText().toString();
    }

    @Test
    public void newUserOpensLevelsFromHomeWithNoPoints() throws Exception {
        ServerHelper.newUser(context, "levels");
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        // The menu is used only after home has finished loading and hidden its spinner.
        ServerHelper.await(() -> start.findViewById(R.id.loading).getVisibility() == View.GONE);
        shadowOf(start).clickMenuItem(R.id.menu_levels);
        ShowLevels levels = ServerHelper.next(start, ShowLevels.class);
        // Three seconds of main-looper time let the counter and the bar animation run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0", text(levels, R.id.txtmypoints));
        assertEquals(levels.getString(R.string.cheerup), text(levels, R.id.labelmypoints));
        assertEquals(0f, barFill(levels), 0.001f);
    }

    @Test
    public void pointsAreCountedUpAndFillTheBar() {
        // myPoints is set before the screen is built, since the test expects it to be read when
        // the activity starts. That is also why a fresh activity is built below for 100 points.
        DesireApp.getInstance().myPoints = "350";
        ShowLevels levels = Robolectric.setupActivity(ShowLevels.class);
        // Ten seconds leave time for the count to climb to 350.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("350", text(levels, R.id.txtmypoints));
        // With points the label is mypoints, while zero points showed cheerup.
        assertEquals(levels.getString(R.string.mypoints), text(levels, R.id.labelmypoints));
        assertEquals(0.625f, barFill(levels), 0.001f);
        DesireApp.getInstance().myPoints = "100";
        assertEquals(0.25f, barFill(Robolectric.setupActivity(ShowLevels.class)), 0.001f);
    }
}
