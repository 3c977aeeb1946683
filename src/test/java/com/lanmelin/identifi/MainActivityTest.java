/*
 * Runs every test against two activity classes: the demo MainActivity from the other package and
 * this package's MainActivity. Robolectric builds each activity fresh before every test. A test
 * clicks a button found by its label among the spinner's siblings, then drains the main looper so
 * that posted scanner callbacks run. It then checks the Link_status or Response text and the
 * bitmap in imageView. The spinner picks the saved image index that the image-reading buttons act
 * on. The capture tests step the looper one task at a time so they can see live frames before the
 * final image.
 */
package com.lanmelin.identifi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

/**
 * Each job of both activities, from its button to what the screen shows, against the device
 * stand-in. showsItsLayoutBelowTheActionBar is the README's start: it saves each screen in target/.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The name pattern labels each run with its activity class, so a failure shows which activity
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> activities() {
        // Each row is one constructor argument, and the runner repeats every test once per row.
        return Arrays.asList(new Object[][] {{com.yourcompany.identifi_demo.MainActivity.class}, {MainActivity.class}});
    }

    private final Class<? extends Activity> activityClass;
    private Activity activity;

    public MainActivityTest(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    @Before
    public void start() {
        // setup takes the activity through create, start and resume, so its views and buttons
        // exist before any click.
        activity = Robolectric.buildActivity(activityClass).setup().get();
        // The stand-in keeps its images from one test to the next
        click("Clear images");
    }

    private Button button(String label) {
        // The buttons are searched only among the children of the spinner's parent, so a button
        // placed in another layout group would not be found.
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.spinner1).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i) instanceof Button && ((Button) buttons.getChildAt(i)).getText().toString().equals(label))
                return (Button) buttons.getChildAt(i);
        }
        // fail throws, so the return after it never runs and only satisfies Java's rule that the
        // method returns a value.
        fail("No button " + label);
        return null;
    }

    private void click(String label) {
        button(label).performClick();
        // idle runs every task now due on the main looper, so the callbacks posted by the click
        // reach the screen before the next assertion.
        shadowOf(getMainLooper()).idle();
    }

    private void clickAt(String label, int index) {
        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(index);
        click(label);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Bitmap preview() {
        // The cast assumes the ImageView holds a BitmapDrawable. A null drawable means no image is
        // shown.
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    /** Runs the main looper's tasks one by one until the preview shows another bitmap. */
    private Bitmap nextFrame() {
        Bitmap before = preview();
        // The check compares references: each frame is a new Bitmap, so a different object means a
        // new frame. After 20 tasks without one, the unchanged preview is returned.
        for (int i = 0; i < 20 && preview() == before; i++)
            shadowOf(getMainLooper()).runOneTask();
        return preview();
    }

    private void assertResponse(String regex) {
        String response = text(R.id.Response);
        assertTrue(response, response.matches(regex));
    }

    /** Live frames come before the final image, which is saved at index 0 after a clear. */
    private void assertCapture(String label, String captureType, int width, int height) {
        // Clicks without idling, so the live frames can be watched one by one before the final
        // image.
        button(label).performClick();
        assertNotNull(nextFrame());
        // Response stays empty while frames stream, because only the final result writes to it.
        assertEquals("", text(R.id.Response));
        shadowOf(getMainLooper()).idle();
        // The optional space before RAW lets either message wording match.
        assertResponse(captureType + " capture completed. ?RAW fp image saved .* index: 0");
        assertEquals(width, preview().getWidth());
        assertEquals(height, preview().getHeight());
    }

    /** Whether the preview's bottom row, white outside the finger, holds a pixel of the colour. */
    private boolean lineIn(Bitmap bm, int color) {
        for (int x = 0; x < bm.getWidth(); x++) {
            int pixel = bm.getPixel(x, bm.getHeight() - 1);
            // A pixel counts as RED only if red is above 200 and green is not, and as GREEN only
            // the reverse. Blue must be under 200 in both cases, so white pixels, with all three
            // channels above 200, never match.
            if (Color.red(pixel) > 200 == (color == Color.RED) && Color.green(pixel) > 200 == (color == Color.GREEN) && Color.blue(pixel) < 200)
                return true;
        }
        return false;
    }

    @Test
    public void showsItsLayoutBelowTheActionBar() throws Exception {
        View screen = activity.getWindow().getDecorView();
        int[] content = new int[2];
        activity.findViewById(R.id.Link_status).getLocationOnScreen(content);
        View bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        int[] barAt = new int[2];
        bar.getLocationOnScreen(barAt);
        assertTrue(((AppCompatActivity) activity).getSupportActionBar().isShowing());
        // The content's top must be at or below the bottom edge of the bar, which catches a layout
        // drawn underneath the action bar.
        assertTrue(bar.getHeight() > 0 && content[1] >= barAt[1] + bar.getHeight());

        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // Writes one PNG per activity, named by its full class name. The target directory must
        // already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/" + activityClass.getName() + ".png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void connect() throws Exception {
        click("Connect");
        assertEquals("Connecting ...", text(R.id.Link_status));
        // Connecting finishes off the main thread, so the loop sleeps and drains the looper, for
        // at most 100 rounds of 50 ms, five seconds in all.
        for (int i = 0; i < 100 && text(R.id.Link_status).equals("Connecting ..."); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals("Connected", text(R.id.Link_status));
        // The connection stops the timeout timer
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals("Connected", text(R.id.Link_status));

        String address = System.getProperty("scanner.address");
        // An empty scanner.address makes the next connect time out. The finally block restores the
        // old value so later tests can connect.
        System.setProperty("scanner.address", "");
        try {
            click("Connect");
        } finally {
            System.setProperty("scanner.address", address);
        }
        assertEquals("Connection timed out.", text(R.id.Link_status));
    }

    @Test
    public void disconnect() {
        click("Disconnect");
        assertEquals("Disconnected", text(R.id.Link_status));
    }

    @Test
    public void libraryVersion() {
        click("Library version");
        assertResponse("Library:? stand-in .+");
    }

    @Test
    public void oneFingerCapture() {
        assertCapture("One finger", "Single Finger Capture:", 400, 375);
    }

    @Test
    public void twoFingerCapture() {
        assertCapture("Two fingers", "Two Finger Capture:", 800, 500);
    }

    @Test
    public void fourFingerCapture() {
        assertCapture("Four fingers", "Four Finger Capture:", 1600, 1000);
    }

    @Test
    public void rolledFingerCapture() {
        button("Roll finger").performClick();
        // The first live frame of a roll has a red line in its bottom row. Frames two and three
        // are skipped, and the fourth must show a green line.
        assertTrue(lineIn(nextFrame(), Color.RED));
        for (int frame = 2; frame < 4; frame++)
            nextFrame();
        assertTrue(lineIn(nextFrame(), Color.GREEN));
        shadowOf(getMainLooper()).idle();
        assertResponse("Roll Finger Capture: capture completed. RAW fp image saved .* index: 0");
        assertEquals(400, preview().getWidth());
        // The final rolled image carries neither marker line.
        assertTrue(!lineIn(preview(), Color.RED) && !lineIn(preview(), Color.GREEN));
    }

    @Test
    public void wsqImage() {
        click("One finger");
        clickAt("WSQ image", 0);
        assertResponse("Received 150000 bytes from WSQ image saved .* index: 0");
    }

    @Test
    public void segmentedImage() {
        click("One finger");
        clickAt("Segmented image", 0);
        // 600000 bytes is 800 by 750 pixels at one byte each, matching the size checked next.
        assertResponse("Received 600000 bytes from RAW fp image saved .* index: 0");
        assertEquals(800, preview().getWidth());
        assertEquals(750, preview().getHeight());

        clickAt("Segmented image", 1);
        // Index 1 was never filled, so the preview is cleared.
        assertResponse("No RAW fp image saved .* index ?: 1");
        assertNull(preview());
    }

    @Test
    public void segmentedImageShowsTheFirstRowAtTheBottom() {
        byte[] image = new byte[600000];
        // Only the first 800-pixel row is grey 200, and every other byte stays 0.
        Arrays.fill(image, 0, 800, (byte) 200);
        ((scannerListener) activity).onGetSegmentedFpImage_RAW(image, 0);
        // That first row must land at y 749, the bottom of the image, while the top-left pixel,
        // taken from the last row, stays black.
        assertEquals(Color.rgb(200, 200, 200), preview().getPixel(0, 749));
        assertEquals(Color.BLACK, preview().getPixel(0, 0));
    }

    @Test
    public void nfiqScore() {
        click("One finger");
        clickAt("NFIQ score", 0);
        assertResponse("NFIQ Score:[1-5] for image saved at index 0");
        clickAt("NFIQ score", 1);
        // An empty slot reports a score of 0.
        assertResponse("NFIQ Score:0 for image saved at index 1");
    }

    @Test
    public void clearSavedImages() {
        click("One finger");
        click("Clear images");
        assertResponse("All saved fingerprint images have been cleared .*");
        clickAt("Segmented image", 0);
        assertResponse("No RAW fp image saved .*");
    }

    @Test
    public void cancelCapture() {
        click("One finger");
        // The capture has already finished because click idles the looper, yet Cancel must still
        // clear the preview and report the cancellation.
        click("Cancel");
        assertResponse("Capture canceled by user.");
        assertNull(preview());
    }

    @Test
    public void firmwareVersion() {
        click("Firmware");
        assertResponse("Firmware Version .+");
    }

    @Test
    public void readerDescription() {
        click("Description");
        assertResponse("Reader Description: .+");
    }

    @Test
    public void modelNumber() {
        click("Model");
        assertResponse("Model: .+");
    }

    @Test
    public void batteryLevel() {
        click("Battery");
        assertResponse("Battery: \\d+ %");
    }

    @Test
    public void serialNumber() {
        click("Serial number");
        assertResponse("S/N: .+");
    }

    @Test
    public void powerOff() {
        click("Power off");
        assertResponse("Set fingerprint sensor power to Off.");
        click("Power status");
        assertResponse("Fingerprint sensor power is Off.");
    }

    @Test
    public void powerOn() {
        // Powers off first, so the On result and status show a real change.
        click("Power off");
        click("Power on");
        assertResponse("Set fingerprint sensor power to On succeeded.");
        click("Power status");
        assertResponse("Fingerprint sensor power is On.");
    }
}
