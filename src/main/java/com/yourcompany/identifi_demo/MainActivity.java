package com.yourcompany.identifi_demo;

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

import com.lanmelin.identifi.scanner;
import com.lanmelin.identifi.scannerListener;

import java.nio.ByteBuffer;

// Demo app that connect to IdentiFI, capture & display fingerprint images.
public class MainActivity extends AppCompatActivity implements scannerListener {

    private scanner capture = null;         //scanner class instantiation

    private TextView textLinkStatus = null; // TextView to display the link(connection) status
    private TextView textResponse = null;   // TextView to display responses & fp image size
    private TextView textInstruction = null;// TextView to display instruction
    private ImageView viewFP = null;        // ImageView to display fingerprint image

    /**
     * It stays empty until a capture button is pressed, so a completion callback before that shows
     * no capture type.
     */
    private String strCaptureType = "";     // Save the capture type started here (single/2/4/rolled fingers)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            // If construction throws, no click handler below has a scanner to call, so the
            // screen says why and closes.
            capture = new scanner(this);    // Associate scanner class with MainActivity class, so it can get callbacks
        } catch (Exception e) {
            e.printStackTrace();            // Print error
            Toast.makeText(this, "Scanner unavailable: " + e, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Link display objects to its components
        textInstruction = findViewById(R.id.Instruction);
        textLinkStatus = findViewById(R.id.Link_status);
        textResponse = findViewById(R.id.Response);
        viewFP = findViewById(R.id.imageView);
    }

    /*
	*******************
	* Button Handling *
	*******************
	*/
    public void ConnectClick(View v) {
        textLinkStatus.setText("Connecting ...");
        textResponse.setText("");
        textInstruction.setText("");
        capture.Connect(); // Try connecting to the IdentiFI
    }

    public void DisconnectClick(View v) {
        textLinkStatus.setText("Disconnecting ...");
        textResponse.setText("");
        textInstruction.setText("");
        capture.Disconnect(); // Try disconnecting from the IdentiFI
    }

    public void GetLibraryVersionClick(View v) {
        textResponse.setText("Library: " + capture.GetLibraryVersion());
    }

    public void StartCaptureOneFingerClick(View v) {
        // The label is set before the capture starts because onLastFrame and onLastFrameRolledFp
        // read it when the capture completes.
        strCaptureType = "Single Finger Capture:";
        textResponse.setText("");
        textInstruction.setText("Place one finger on the sensor");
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
        textInstruction.setText("Place four finger on the sensor ");
        capture.StartCaptureFourFinger();
    }

    public void StartCaptureRollFingerClick(View v) {
        strCaptureType = "Roll Finger Capture:";
        textResponse.setText("");
        textInstruction.setText("Place one finger on the sensor and then start rolling");
        capture.StartCaptureRollFinger();
    }
    public void GetWSQEncodedFpImageFromImageSavedAtClick(View v) {
        Spinner ImageIndex = findViewById(R.id.spinner1);
        textResponse.setText("Retrieving WSQ fp image saved at index:" + ImageIndex.getSelectedItem());
        // parseInt throws if the spinner item isn't numeric. The byte cast wraps values above 127,
        // so 200 would be sent as -56.
        capture.GetWSQEncodedFpImageFromImageSavedAt((byte) Integer.parseInt(ImageIndex.getSelectedItem().toString()));
    }

    public void ClearSavedFpImagesClick(View v) {
        textResponse.setText("Clearing saved fp images from IdentiFI.");
        textInstruction.setText("");
        capture.ClearSavedFpImage();
    }
    public void CancelClick(View v) {
        textResponse.setText("Cancelling capture ...");
        textInstruction.setText("");
        capture.CancelCapture();
    }

    public void GetFirmwareVersionClick(View v) {
        textResponse.setText("");
        textInstruction.setText("");
        capture.GetFirmwareVersion();
    }
    
	public void GetReaderDescriptionClick(View v){
    	textResponse.setText("");
        textInstruction.setText("");
		capture.GetReaderDescription();
	}
    public void GetModelNumberClick(View v) {
        textResponse.setText("");
        textInstruction.setText("");
        capture.GetModelNumber();
    }
    public void GetBatteryPercentageClick(View v){
        textResponse.setText("");
        textInstruction.setText("");
        capture.GetBatteryPercentage();
    }
    public void GetDeviceSerialNumberClick(View v){
        textResponse.setText("");
        textInstruction.setText("");
        capture.GetDeviceSerialNumber();
    }

    public void GetFpPowerStatusClick(View v) {
        textResponse.setText("Getting Fp Power Status ...");
        capture.GetFpPowerStatus();
    }

    public void SetFpPowerOffClick(View v) {
        textResponse.setText("Powering OFF fingerprint sensor...");
        textInstruction.setText("");
        capture.SetFpPowerOff();
    }
    public void SetFpPowerOnClick(View v) {
        textResponse.setText("Setting fingerprint sensor port to On ...");
        textInstruction.setText("");
        capture.SetFpPowerOn();
    }

    public void GetSegmentedFpImageClick(View v) {
        Spinner ImageIndex = findViewById(R.id.spinner1);
        textResponse.setText("Retrieving Segmented fp image saved at index:" + ImageIndex.getSelectedItem());
        textInstruction.setText("");
        // Same index conversion as the WSQ request, so the same parse and byte-wrap rules apply.
        capture.GetSegmentedFpImageSavedAt((byte) Integer.parseInt(ImageIndex.getSelectedItem().toString()));
    }

    public void GetNfiqScoreClick(View v) {
        Spinner ImageIndex = findViewById(R.id.spinner1);
        textResponse.setText("Retrieving NFIQ score from fp image saved at index:" + ImageIndex.getSelectedItem());
        textInstruction.setText("");
        // Same index conversion as the WSQ request, so the same parse and byte-wrap rules apply.
        capture.GetNfiqScoreFromImageSavedAt((byte) Integer.parseInt(ImageIndex.getSelectedItem().toString()));
    }
    /*
	 ***********************
	 * Method from listener
	 ***********************
	 */
    /*
    Common callback methods
     */
    @Override
    public void onConnection() {
        // Provide feedback that connection was successful
        textLinkStatus.setText("Connected");
    }

    @Override
    public void onConnectionTimeOut() {
        // Provide feedback that connection attempt timed out
        textLinkStatus.setText("Connection timed out.");
    }

    @Override
    public void onDisconnection() {
        textLinkStatus.setText("Disconnected");
    }

    @Override
    public void onCancelCapture() {
        // Provide feedback that fingerprint capture was cancelled
        textResponse.setText("Capture canceled by user.");
        // Setting ID_NULL clears the ImageView, so no partial frame stays on screen after a cancel.
        viewFP.setImageResource(Resources.ID_NULL);
    }

    @Override
    public void onGetFirmwareVersion(String version) {
        textResponse.setText("Firmware Version " + version);
    }

    @Override
    public void onGetReaderDescription(String ReaderDescription) {
        textResponse.setText("Reader Description: " + ReaderDescription);
    }
    /*
    Callback method to send an integer representing the current battery levels in percent
     */
    @Override
    public void onGetBatteryPercentage(int level){
        // "%%" prints a literal percent sign, so a level of 85 shows as "Battery: 85 %".
        textResponse.setText(String.format("Battery: %d %%", level));
    }

    /*
    Callback method to send serial number of the device as a string
     */
    @Override
    public void onGetDeviceSerialNumber(String serial){
        textResponse.setText("S/N: " + serial);
    }
    /*
    Callback method to send model number of the device as a string
     */
    @Override
    public void onGetModelNumber(String model){
        textResponse.setText("Model: " + model);
    }
    /*
    Callback method confirms that the power to the sensor was turned off
     */
    @Override
    public void onSetFpPowerOff(){
        textResponse.setText("Set fingerprint sensor power to Off.");
    }
    /*
    Callback method confirms that all fingerprint images captured were cleared
     */
    @Override
    public void onSavedFpImagesCleared(){
        textResponse.setText("All saved fingerprint images have been cleared from the IdentiFI memory.");
    }

    @Override
    public void onSetFpPowerOn(int FpPowerStatus) {
        // Only a status of exactly 1 counts as success; every other value is reported as a
        // failure.
        if (FpPowerStatus == 1) {
            textResponse.setText("Set fingerprint sensor power to On succeeded.");
        } else {
            textResponse.setText("Failed to power and wake up FP sensor.");
        }
    }
    /*
    Callback method to report the status of the sensor power.
     */
    @Override
    public void onGetFpPowerStatus(int FpPowerStatus) {
        // Any value other than 1 is reported as Off.
        if (FpPowerStatus == 1) {
            textResponse.setText("Fingerprint sensor power is On.");
        } else {
            textResponse.setText("Fingerprint sensor power is Off.");
        }
    }

    /*
    Callback methods for single finger capture
     */
    @Override
    public void onGetSegmentedFpImage_RAW(byte [] RAWImage, int SavedIndex){
        // A full 800 x 750 8-bit image is expected
        if (RAWImage.length == 600000){
            textResponse.setText("Received " +RAWImage.length + " bytes from RAW fp image saved in IdentiFI at index: "+ SavedIndex);
            // To display the RAW image, we need to convert it to a Bitmap
            // Expand 8Bit byte to 32Bit byte color pattern ARGB
            byte[] bm32 = new byte[RAWImage.length * 4];
            // Each gray byte is copied into all three color channels, so the channel order within
            // a pixel doesn't matter; only the alpha byte at offset 3 of each group of four must
            // be 0xFF for the pixel to be opaque.
            for(int i=0;i< RAWImage.length;i++){
                bm32[i*4 + 2] = RAWImage[i]; // Red
                bm32[i*4 + 1] = RAWImage[i]; // Green
                bm32[i*4    ] = RAWImage[i]; // Blue
                bm32[i*4 + 3] = (byte)    0xFF;  // Alpha
            }
            // Create the Bitmap in ARGB format
            final Bitmap bm = Bitmap.createBitmap(800, 750, Bitmap.Config.ARGB_8888);
            // Copy the four 8 bit infos to the ARGB bytes of each pixel
            bm.copyPixelsFromBuffer(ByteBuffer.wrap(bm32));
            // Flip Y axis
            Matrix matrix = new Matrix();
            // A vertical scale of -1 mirrors the image top to bottom. createBitmap below applies
            // it and returns a new bitmap, leaving bm unchanged.
            matrix.preScale(1.0f, -1.0f);

            // Display Fingerprint image on screen
            viewFP.setImageBitmap(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));
        }
        else{
            textResponse.setText("No RAW fp image saved in IdentiFI at index : "+ SavedIndex);
            // Clears any earlier image so it isn't mistaken for the image at this index.
            viewFP.setImageResource(Resources.ID_NULL);
        }
    }
    @Override
    public void onGetWSQEncodedFpImage(byte [] wsqImage, int SavedIndex){
        // Only the size of the WSQ data is shown; the bytes are not kept after this callback
        // returns.
        textResponse.setText("Received "+ wsqImage.length + " bytes from WSQ image saved in IdentiFI at index: " + SavedIndex);
        textInstruction.setText("");
    }
    @Override
    public void onStreaming(Bitmap bm) {
        // Display each fingerprint image as it gets received on screen
        viewFP.setImageBitmap(bm);
    }

    @Override
    public void onLastFrame(Bitmap bm, int SavedIndex) {
        // Uses the label stored when the capture was started.
        textResponse.setText(strCaptureType + " capture completed." + "RAW fp image saved in IdentiFI at index: "+ SavedIndex);
        textInstruction.setText("");
        // Display final image
        viewFP.setImageBitmap(bm);
    }
    @Override
    public void onLastFrame_RAW(byte [] RAWImage, int SavedIndex){
        // RAW image is not used by this demo
    }
    @Override
    public void onGetNfiqScore(int NFIQ_Score, int ImageIndex){
        textResponse.setText("NFIQ Score:"+NFIQ_Score+" for image saved at index " + ImageIndex);
    }

    /*
    Callback methods for rolled finger capture
     */
    @Override
    public void onStreamingRolledFp(Bitmap bm, int currentRollingState, int currentXPosition) {
        // Initialize Canvas
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Draw a line on the canvas at the position of the location of rolling specified by
        // currentXPosition: red for rolling state 1, green for rolling state 2.
        switch (currentRollingState) {
            case 0:
                // No line painted
                break;

            case 1:
                // Paint a red line under the finger
                paint.setColor(Color.RED);
                // The line is vertical and spans the full bitmap height at the reported x
                // position.
                canvas.drawLine(currentXPosition, 0, currentXPosition, bm.getHeight(), paint);
                break;

            case 2:
                // Paint a green line under the finger
                paint.setColor(Color.GREEN);
                canvas.drawLine(currentXPosition, 0, currentXPosition, bm.getHeight(), paint);
				break;
            // States other than 1 and 2 still show the frame, just without a line.
            default:
                break;

        }
        viewFP.setImageBitmap(bm);
    }

    @Override
    public void onLastFrameRolledFp(Bitmap bm, int SavedIndex) {
        textResponse.setText(strCaptureType + " capture completed. " + "RAW fp image saved in IdentiFI at index: "+ SavedIndex);
        textInstruction.setText("");
         // Display final image
        viewFP.setImageBitmap(bm);
    }

    @Override
    public void onLastFrameRolledFp_RAW(byte [] RAWImage, int SavedIndex){
        // RAW image is not used by this demo
    }
}
