/*
 * Builds a scanner whose listener is a dynamic proxy that records, by method name, the arguments
 * of the latest call to each callback. It runs a one-finger capture on the main looper and checks
 * that the bitmap is the raw image flipped vertically. For 400 by 375 pixels, raw row y at column
 * 200 must equal the red value at bitmap row 374 minus y.
 */
package com.lanmelin.identifi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class scannerTest {
    @Test
    public void lastFrameShowsTheFirstRowAtTheBottom() throws Exception {
        Map<String, Object[]> calls = new HashMap<>();
        scanner capture = new scanner((scannerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {scannerListener.class}, (listener, method, args) -> calls.put(method.getName(), args)));
        capture.StartCaptureOneFinger();
        shadowOf(getMainLooper()).idle();

        Bitmap bm = (Bitmap) calls.get("onLastFrame")[0];
        byte[] image = (byte[]) calls.get("onLastFrame_RAW")[0];
        for (int y = 0; y < 375; y++)
            assertEquals(image[y * 400 + 200] & 0xff, Color.red(bm.getPixel(200, 374 - y)));
    }
}
