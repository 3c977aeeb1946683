package com.lanmelin.identifi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

/**
 * Starts each activity as Android does and saves what its screen shows in target/.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StartTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> activities() {
        return Arrays.asList(new Object[][] {{com.yourcompany.identifi_demo.MainActivity.class}, {MainActivity.class}});
    }

    private final Class<? extends Activity> activityClass;

    public StartTest(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    @Test
    public void showsTheLayoutBelowTheActionBar() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(activityClass).setup().get();
        View screen = activity.getWindow().getDecorView();
        int[] content = new int[2];
        activity.findViewById(R.id.Link_status).getLocationOnScreen(content);
        View bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        int[] barAt = new int[2];
        bar.getLocationOnScreen(barAt);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(bar.getHeight() > 0 && content[1] >= barAt[1] + bar.getHeight());

        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/" + activityClass.getName() + ".png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
