/*
 * Callback interface an activity implements to receive scanner results. Each method carries one
 * kind of result: nothing, text, an int, a Bitmap for display, or a byte array, and image results
 * also carry the index the image was saved at.
 */
package com.lanmelin.identifi;

import android.graphics.Bitmap;

/**
 * Receives the scanner's results. scanner's EventHandler calls these on the thread that built the
 * scanner.
 */
public interface scannerListener {
    void onConnection();
    void onConnectionTimeOut();
    void onDisconnection();
    void onCancelCapture();
    void onGetFirmwareVersion(String version);
    void onGetReaderDescription(String ReaderDescription);
    void onGetBatteryPercentage(int level);
    void onGetDeviceSerialNumber(String serial);
    void onGetModelNumber(String model);
    void onSetFpPowerOff();
    void onSavedFpImagesCleared();
    void onSetFpPowerOn(int FpPowerStatus);
    void onGetFpPowerStatus(int FpPowerStatus);
    /**
     * RAWImage holds one grey byte per pixel with the first row shown at the bottom. The tests
     * expect 600000 bytes, which is 800 by 750.
     */
    void onGetSegmentedFpImage_RAW(byte[] RAWImage, int SavedIndex);
    void onGetWSQEncodedFpImage(byte[] wsqImage, int SavedIndex);
    void onStreaming(Bitmap bm);
    void onLastFrame(Bitmap bm, int SavedIndex);
    void onLastFrame_RAW(byte[] RAWImage, int SavedIndex);
    /**
     * The tests expect 1 to 5 for a saved image and 0 for an empty slot.
     */
    void onGetNfiqScore(int NFIQ_Score, int ImageIndex);
    void onStreamingRolledFp(Bitmap bm, int currentRollingState, int currentXPosition);
    void onLastFrameRolledFp(Bitmap bm, int SavedIndex);
    void onLastFrameRolledFp_RAW(byte[] RAWImage, int SavedIndex);
}
