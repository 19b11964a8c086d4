/*
 * Exercises two helpers directly. ShakeListener is fed accelerometer readings by hand through
 * onSensorChanged, with real sleeps between them, and a counter records each shake it reports.
 * Utils.darkenColor is checked on one colour.
 */
package com.solletro.desire;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The helpers nothing calls yet: ShakeListener and Utils. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void threeStrongMovesOverHalfASecondAreOneShake() throws Exception {
        ShakeListener shake = new ShakeListener(RuntimeEnvironment.getApplication());
        int[] shakes = new int[1];
        shake.setOnShakeListener(() -> shakes[0]++);
        // Five readings flip between +20 and -20 on x, 170 ms apart. They span about 680 ms and
        // make exactly one shake.
        for (int i = 0; i < 5; i++) {
            shake.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[]{i % 2 == 0 ? 20 : -20, 0, 0});
            Thread.sleep(170);
        }
        assertEquals(1, shakes[0]);
        shake.pause();
    }

    @Test
    public void joltsMoreThanThreeSecondsApartAreNoShake() throws Exception {
        ShakeListener shake = new ShakeListener(RuntimeEnvironment.getApplication());
        int[] shakes = new int[1];
        shake.setOnShakeListener(() -> shakes[0]++);
        // Each round is a resting reading, then a jolt 110 ms later, with 3.1 s pauses between
        // rounds, so the jolts never gather into a shake.
        for (int i = 0; i < 3; i++) {
            shake.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[]{0, 0, 0});
            Thread.sleep(110);
            shake.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[]{20, 0, 0});
            Thread.sleep(i < 2 ? 3100 : 0);
        }
        assertEquals(0, shakes[0]);
        shake.pause();
    }

    @Test
    public void darkenColorLowersTheBrightnessByAFifthAndDropsTheAlpha() {
        // 255 times four fifths is 204, and the half alpha of 128 comes back fully opaque.
        assertEquals(Color.rgb(204, 0, 0), Utils.darkenColor(Color.argb(128, 255, 0, 0)));
    }
}
