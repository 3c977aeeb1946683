/*
 * Drives a fingerprint scanner from one screen. Each button handler resets or sets the status text
 * and forwards one request to the scanner object built in onCreate. The scanner answers later
 * through the scannerListener callbacks below, which write results into three text views and show
 * bitmaps in the image view. The scanner is built during onCreate on the main thread, so its
 * message handler delivers these callbacks on that thread and they can touch views directly. The
 * only state kept between a request and its answer is strCaptureType: it is set when a capture
 * starts and read when the last frame arrives.
 */
package com.lanmelin.identifi;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;

/**
 * Passing this activity to the scanner constructor makes it the scanner's single listener, so
 * every device event comes back here.
 */
public class MainActivity extends AppCompatActivity implements scannerListener {

    /**
     * Stays null until onCreate builds it. If building fails the activity finishes, so the click
     * handlers below assume it is set.
     */
    private scanner capture = null;
    private TextView textLinkStatus = null;
    private TextView textResponse = null;
    private TextView textInstruction = null;
    private ImageView viewFP = null;
    /**
     * Label of the capture in progress. It is written by each StartCapture...Click and put in
     * front of the completion text in onLastFrame and onLastFrameRolledFp. It stays empty if a
     * last frame arrives before any capture was started here.
     */
    private String strCaptureType = "";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // If the scanner can't be built, no button handler below has a scanner to call, so the
        // screen says why and closes.
        try {
             capture = new scanner(this);
        }
        catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Scanner unavailable: " + e, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        textLinkStatus = findViewById(R.id.Link_status);
        textResponse = findViewById(R.id.Response);
        textInstruction = findViewById(R.id.Instruction);
        viewFP= findViewById(R.id.imageView);
    }

    /**
     * Clears old results and shows a pending status. The final status comes from onConnection or
     * onConnectionTimeOut. Connect pings the device on this thread before returning, so the screen
     * can wait up to about three seconds.
     */
    public void ConnectClick(View v) {
        textLinkStatus.setText("Connecting ...");
        textResponse.setText("");
        textInstruction.setText("");
        capture.Connect();
    }

    /**
     * The status text is replaced by onDisconnection when the scanner reports the link is down.
     */
    public void DisconnectClick(View v) {
        textLinkStatus.setText("Disconnecting ...");
        textResponse.setText("");
        textInstruction.setText("");
        capture.Disconnect();
    }

    /**
     * The version string comes straight back from the native call, so no callback is involved.
     */
    public void GetLibraryVersionClick(View v) {
        textResponse.setText("Library " + capture.GetLibraryVersion());
    }

    /**
     * Every capture button records its label first, so the completion callback can name the
     * capture that finished. Live frames then arrive through onStreaming or, for a roll,
     * onStreamingRolledFp.
     */
    public void StartCaptureOneFingerClick(View v) {
        strCaptureType = "Single Finger Capture:";
        textResponse.setText("");
        textInstruction.setText("Place one finger on the sensor ");
        capture.StartCaptureOneFinger();
    }

    public void StartCaptureTwoFingerClick(View v) {
        strCaptureType = "Two Finger Capture:";
        textResponse.setText("");
        textInstruction.setText("Place two finger on the sensor");
        capture.StartCaptureTwoFinger();
    }

    public void StartCaptureFourFingerClick(View v) {
        strCaptureType = "Four Finger Capture:";
        textResponse.setText("");
        textInstruction.setText("Place four finger on the sensor");
        capture.StartCaptureFourFinger();
    }

    public void StartCaptureRollFingerClick(View v) {
        strCaptureType = "Roll Finger Capture:";
        textResponse.setText("");
        textInstruction.setText("Place one finger on the sensor and then start rolling");
        capture.StartCaptureRollFinger();
    }

    /**
     * Reads the index chosen in spinner1, whose item text must parse as an integer or parseInt
     * throws. The byte cast keeps the low eight bits, so "3" is sent as 3, and the value widens
     * back to int for the native call. The bytes come back in onGetWSQEncodedFpImage.
     */
    public void GetWSQEncodedFpImageFromImageSavedAtClick(View v) {
        Spinner ImageIndex = findViewById(R.id.spinner1);

        textResponse.setText("Retrieving WSQ fp image saved at index:" + ImageIndex.getSelectedItem());
        capture.GetWSQEncodedFpImageFromImageSavedAt((byte)Integer.parseInt(ImageIndex.getSelectedItem().toString()));
    }

    public void ClearSavedFpImagesClick(View v) {
        textResponse.setText("Clearing saved fp images from IdentiFI.");
        capture.ClearSavedFpImage();
    }

    public void CancelClick(View v) {
        textResponse.setText("Cancelling capture ...");
        textInstruction.setText("");
        capture.CancelCapture();
    }

    /**
     * These device-info requests clear the response view and leave it for the matching on...
     * callback to fill.
     */
    public void GetFirmwareVersionClick(View v) {
        textResponse.setText("");
        capture.GetFirmwareVersion();
    }
    public void GetReaderDescriptionClick(View v) {
        textResponse.setText("");
        capture.GetReaderDescription();
    }

    public void GetModelNumberClick(View v) {
        textResponse.setText("");
        capture.GetModelNumber();
    }

    public void GetBatteryPercentageClick(View v) {
        textResponse.setText("");
        capture.GetBatteryPercentage();
    }

    public void GetDeviceSerialNumberClick(View v) {
        textResponse.setText("");
        capture.GetDeviceSerialNumber();
    }

    /**
     * The answer arrives in onGetFpPowerStatus as 1 for on and anything else for off.
     */
    public void GetFpPowerStatusClick(View v) {
        textResponse.setText("Getting Fp Power Status ...");
        capture.GetFpPowerStatus();
    }

    public void SetFpPowerOffClick(View v) {
        textResponse.setText("Powering OFF fingerprint sensor...");
        capture.SetFpPowerOff();
    }

    public void SetFpPowerOnClick(View v) {
        textResponse.setText("Setting fingerprint sensor port to On ...");
        capture.SetFpPowerOn();
    }
    /**
     * Handles the spinner index the same way as the WSQ request. The image comes back as raw gray
     * bytes in onGetSegmentedFpImage_RAW.
     */
    public void GetSegmentedFpImageClick(View v) {
        Spinner ImageIndex = findViewById(R.id.spinner1);

        textResponse.setText("Retrieving Segmented fp image saved at index:" + ImageIndex.getSelectedItem());
        capture.GetSegmentedFpImageSavedAt ((byte)Integer.parseInt(ImageIndex.getSelectedItem().toString()));
    }
    /**
     * The answer arrives in onGetNfiqScore with both the score and the index it was read from.
     */
    public void GetNfiqScoreClick(View v) {
        Spinner ImageIndex = findViewById(R.id.spinner1);

        textResponse.setText("Retrieving NFIQ score from fp image saved at index:" + ImageIndex.getSelectedItem());
        capture.GetNfiqScoreFromImageSavedAt((byte)Integer.parseInt(ImageIndex.getSelectedItem().toString()));
    }



    /**
     * Called for each live preview frame during a capture, and each call replaces the previous
     * image.
     */
    @Override
    public void onStreaming(Bitmap bm) {
        viewFP.setImageBitmap(bm);
    }

    @Override
    public void onGetWSQEncodedFpImage(byte[] wsqImage, int SavedIndex) {
        // Only the byte count is shown. The WSQ bytes are not kept after this call.
        textResponse.setText( "Received " + wsqImage.length + " bytes from WSQ image saved in IdentiFI at index: " + SavedIndex);
    }

    @Override
    public void onConnection()
    {
        textLinkStatus.setText("Connected");
    }


    @Override
    public void onConnectionTimeOut() {
        textLinkStatus.setText("Connection timed out.");
    }

    @Override
    public void onDisconnection()
    {
        textLinkStatus.setText("Disconnected");
    }

    @Override
    public void onCancelCapture()
    {
        textResponse.setText("Capture canceled by user.");
        // Setting ID_NULL clears the preview.
        viewFP.setImageResource(Resources.ID_NULL);
    }

    @Override
    public void onGetFirmwareVersion(String version)
    {
        textResponse.setText("Firmware Version " + version );
    }

    @Override
    public void onGetReaderDescription(String DeviceDescription)
    {
        textResponse.setText( "Reader Description: " +DeviceDescription);
    }

    @Override
    public void onGetBatteryPercentage(int level)
    {
        // %% prints a literal percent sign, so level 85 shows as "Battery: 85 %".
        textResponse.setText(String.format("Battery: %d %%", level));
    }

    @Override
    public void onGetDeviceSerialNumber(String serial)
    {
        textResponse.setText("S/N: " + serial);
    }

    @Override
    public void onGetModelNumber(String model)
    {
        textResponse.setText("Model: " + model);
    }

    @Override
    public void onSetFpPowerOff() {
        textResponse.setText("Set fingerprint sensor power to Off.");
    }

    @Override
    public void onSavedFpImagesCleared() {
        textResponse.setText("All saved fingerprint images have been cleared from the IdentiFI memory.");
    }

    @Override
    public void onSetFpPowerOn(int FpPowerStatus) {
        // 1 means the sensor was powered and woken. Any other value is reported as a failure.
        if(FpPowerStatus == 1)
        {
            textResponse.setText("Set fingerprint sensor power to On succeeded.");
        }
        else {
            textResponse.setText("Failed to power and wake up FP sensor.");
        }
    }

    @Override
    public void onGetFpPowerStatus(int FpPowerStatus) {
        if(FpPowerStatus == 1)
        {
            textResponse.setText("Fingerprint sensor power is On.");
        }
        else {
            textResponse.setText("Fingerprint sensor power is Off.");
        }
    }

    /**
     * Draws a full-height vertical line at currentXPosition onto the frame itself before showing
     * it. State 1 draws red, state 2 draws green, and any other state shows the frame unmarked.
     * For example, state 2 with x 300 on an 800 by 750 frame draws a green line from (300,0) to
     * (300,750).
     */
    @Override
    public void onStreamingRolledFp(Bitmap bm, int currentRollingState, int currentXPosition) {
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Mark the current roll position with a red or green line depending on the rolling state
        switch (currentRollingState) {
            case 1:
                paint.setColor(Color.RED);

                canvas.drawLine(currentXPosition, 0, currentXPosition, bm.getHeight(), paint);
                break;
            case 2:
                paint.setColor(Color.GREEN);

                canvas.drawLine(currentXPosition, 0, currentXPosition, bm.getHeight(), paint);
                break;
        }
        viewFP.setImageBitmap(bm);
    }

    @Override
    public void onLastFrame(Bitmap bm, int SavedIndex) {
        // strCaptureType already ends in a colon. A single-finger capture saved at index 3
        // therefore reads "Single Finger Capture: capture completed. RAW fp image saved in
        // IdentiFI at index: 3".
        textResponse.setText(strCaptureType + " capture completed. RAW fp image saved in IdentiFI at index: " + SavedIndex);
        textInstruction.setText("");
        viewFP.setImageBitmap(bm);
    }

    @Override
    public void onLastFrame_RAW(byte[] RAWImage, int SavedIndex) {

    }
    @Override
    public void onGetNfiqScore(int NFIQ_Score, int ImageIndex) {
        textResponse.setText( "NFIQ Score:" + NFIQ_Score + " for image saved at index " + ImageIndex);
    }

    /**
     * Only an image of exactly 600000 bytes is drawn, one gray byte per pixel for 800 by 750. Any
     * other length, zero included, is reported as no image and clears the preview.
     */
    @Override
    public void onGetSegmentedFpImage_RAW(byte[] RAWImage, int SavedIndex) {
        if (RAWImage.length == 600000) {
            textResponse.setText( "Received " + RAWImage.length + " bytes from RAW fp image saved in IdentiFI at index: " + SavedIndex);
            // Four output bytes per gray byte: 600000 input bytes become 2400000, exactly 800 x
            // 750 x 4, which is the buffer size copyPixelsFromBuffer needs for this bitmap.
            byte[] bits = new byte[RAWImage.length * 4];

            // Expand each grayscale byte into an opaque ARGB_8888 pixel
            for (int i = 0; i < RAWImage.length; i++) {
                // ARGB_8888 keeps bytes in memory as R, G, B, A, so the three colour bytes get the
                // same gray value and -1 sets alpha to 0xFF.
                bits[i * 4 + 2] = bits[i * 4 + 1] = bits[i * 4] = RAWImage[i];
                bits[i * 4 + 3] = -1;
            }
            Bitmap bm = Bitmap.createBitmap(800, 750, Bitmap.Config.ARGB_8888);
            bm.copyPixelsFromBuffer(ByteBuffer.wrap(bits));
            Matrix matrix = new Matrix();
            // Scaling y by -1 flips the picture top to bottom, so the first row of RAWImage ends
            // up at the bottom. This is the same flip as the scanner's toImage.
            matrix.preScale(1.0f, -1.0f);
            viewFP.setImageBitmap(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));
        }
        else
        {
            textResponse.setText( "No RAW fp image saved in IdentiFI at index: " + SavedIndex);
            viewFP.setImageResource(Resources.ID_NULL);
        }
    }


    @Override
    public void onLastFrameRolledFp(Bitmap bm, int SavedIndex) {
        // Same completion text as onLastFrame. For a roll, the label comes from
        // StartCaptureRollFingerClick.
        textResponse.setText(strCaptureType + " capture completed. RAW fp image saved in IdentiFI at index: " + SavedIndex);
        textInstruction.setText("");
        viewFP.setImageBitmap(bm);
    }

    @Override
    public void onLastFrameRolledFp_RAW(byte[] RAWImage, int SavedIndex) {

    }

}
