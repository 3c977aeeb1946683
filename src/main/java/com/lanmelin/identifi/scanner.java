/*
 * Wraps the native fingerprint library. Most requests go straight to the native methods at the
 * end, while replies come back through the private on... methods. Those pack their arguments into
 * a Bundle and post a Message with a numeric code to one Handler. That handler is created in the
 * constructor and so is bound to the constructing thread's Looper. It unpacks each code and calls
 * the matching scannerListener method, turning gray frames into bitmaps through toImage on the
 * way. Connect adds a ping check and a 12-second timer that reports a timeout unless onConnection
 * cancels it first.
 */
package com.lanmelin.identifi;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.nio.ByteBuffer;

public class scanner {
    /**
     * Runs when the class is first initialized, before the constructor or any native method. A
     * missing library makes initialization fail with an UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("identifi-lib");
    }
    private scannerListener myInterface = null;
    private Handler handler = null;
    /**
     * Created by Connect after a successful ping and cleared by onConnection. Its onFinish posts
     * timeout code 88.
     */
    private CountDownTimer mCountDownTimer;

    /**
     * The handler is created before NativeInit, so replies posted from then on have somewhere to
     * go. The no-argument Handler binds to the calling thread's Looper, and building on a thread
     * without a Looper throws.
     */
    public scanner(scannerListener listener) throws Exception{
        //Register interface
        myInterface = listener;
        handler = new EventHandler();
        NativeInit();
    }

    public void Connect() {
        // Up to three ping attempts before reporting a connection timeout. The setting
        // scanner.address gives the device's address.
        String address = System.getProperty("scanner.address", "192.168.42.1");
        // The short-circuit OR stops at the first reply, so a reachable device costs one ping and
        // an unreachable one up to three, each waiting about a second on the calling thread. If
        // all three fail, code 88 is posted at once and no timer starts.
        if(ping(address) || ping(address) || ping(address) )
        {
            ConnectN();

            // 12000 ms in total with a 1000 ms tick. The tick does nothing and only onFinish
            // matters: if nothing cancels the timer within 12 seconds, code 88 reaches the
            // listener as onConnectionTimeOut.
            mCountDownTimer = new CountDownTimer(12000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    SetHandler("", null, 0 , 0,88);
                }
            };mCountDownTimer.start();
        }
        else
            SetHandler("", null, 0 , 0,88);
    }

    /**
     * Returns true only when the ping process exits with status 0. Interruption, or a command that
     * cannot be started, counts as no reply.
     */
    private boolean ping(String IP) {
        System.out.println("executeCommand");
        Process process ;
        int exitValue ;

        try {
            // -c 1 sends a single packet and -w 1 limits the wait to one second. Exit status 0
            // means a reply arrived. The setting scanner.ping gives the program.
            process = Runtime.getRuntime().exec(System.getProperty("scanner.ping", "/system/bin/ping") + " -w 1 -c 1 "+IP);
            // Blocks the calling thread until ping exits.
            exitValue = process.waitFor();
            process.destroy(); // Closes the process's streams

            System.out.println(" exitValue "+exitValue);

        } catch (InterruptedException e) {
            e.printStackTrace();
            System.out.println(" Exception:"+e);
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(" Exception:"+e);
            return false;
        }
        return  exitValue==0;
    }

    /**
     * Cancels the pending timer before posting code 87, so a connection inside the 12 seconds is
     * not followed by a timeout.
     */
    private void onConnection() {
        mCountDownTimer.cancel();
        mCountDownTimer = null;

        SetHandler("Connection", null, 0, 0,87);
    }

    private void onDisconnection()
    {
        SetHandler("Disconnection", null , 0, 0,86);
    }


    private void onStreaming(byte[] RAWImage) {
        SetHandler(null, RAWImage, 0,0,89);
    }


    /**
     * The rolling state travels in the SavedIndex slot and the X position in the nfiqScore slot.
     * Case 189 reads them back from those same keys.
     */
    private void onStreamingRolledFp(byte[] RAWImage, int rollingState, int currentXPos){
        SetHandler(null, RAWImage, rollingState , currentXPos,189);
    }

    private void onLastFrame(byte[] RAWImage, int SavedIndex){
        SetHandler(null, RAWImage, SavedIndex,0,99);
    }
    private void onLastFrameRolledFp(byte[] RAWImage, int SavedIndex) {
        SetHandler(null, RAWImage, SavedIndex,0,199);
    }

    /**
     * The index goes in SavedIndex and the score in nfiqScore, and case 103 reads them back from
     * those keys.
     */
    private void onGetNfiqScore(int NfiqScore,int SavedIndex) {
        SetHandler(null , null, SavedIndex, NfiqScore,103);
    }

    private void onGetWSQEncodedFpImage(byte[] SavedWsqImage, int SavedIndex){
        SetHandler(null, SavedWsqImage , SavedIndex, 0,100);
    }

    private void onGetSegmentedFpImage_RAW(byte[] SavedSegmentedFpImage, int SavedIndex) {
        SetHandler(null, SavedSegmentedFpImage, SavedIndex, 0, 102);
    }

    /**
     * Posts the text Pass, which case 5 checks before calling onCancelCapture.
     */
    private void onCancelCapture(){
        SetHandler("Pass",null,0,0,5);
    }

    private void onSavedFpImagesCleared(){
        SetHandler("Pass",null,0,0,101);
    }

    private void onGetFirmwareVersion(String version)
    {
        SetHandler(version, null, 0, 0,4);
    }

    /**
     * Shares code 4 with onGetFirmwareVersion, so the listener receives this info string through
     * onGetFirmwareVersion.
     */
    private void onGetDeviceInfo(String info)
    {
        SetHandler(info, null, 0, 0,4);
    }

    private void onGetReaderDescription(String description)
    {
        SetHandler(description, null, 0, 0,44);
    }

    /**
     * Built by hand instead of with SetHandler because the level goes under "Result" as an int,
     * and SetHandler only stores text or bytes there. Case 6 reads it with getInt.
     */
    private void onGetBatteryPercentage(int level)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("Result", level);
        Message message = new Message();
        message.what = 6;
        message.setData(bundle);
        handler.sendMessage(message);
    }

    private void onGetDeviceSerialNumber(String serial)
    {
        SetHandler(serial, null, 0, 0,7);
    }
    private void onGetModelNumber(String model)
    {
        SetHandler(model, null, 0, 0,8);
    }
    private void onSetFpPowerOff() {
        SetHandler("", null, 0, 0,110);
    }

    /**
     * Zero is sent as the text 0 and any other status as the text 1, both under code 111.
     */
    private void onSetFpPowerOn(int status) {
        if(status == 0)
            SetHandler("0", null, 0, 0,111);
        else SetHandler("1", null, 0, 0,111);
    }

    /**
     * Same encoding as onSetFpPowerOn, under code 112.
     */
    private void onGetFpPowerStatus(int status) {
        if(status == 0)
            SetHandler("0", null, 0, 0,112);
        else SetHandler("1", null, 0, 0,112);
    }


    /**
     * Turns a frame of one gray byte per pixel into a bitmap, choosing its size from the byte
     * count. It returns null on any exception, and the handler then skips the listener call.
     */
    private Bitmap toImage(byte[] outImage) {

        try {
            byte[] bits = new byte[outImage.length * 4];
            // Expand each grayscale byte into an opaque ARGB_8888 pixel
            for (int i = 0; i < outImage.length; i++ ) {
                bits[i * 4 + 2] = bits[i * 4 + 1] = bits[i * 4] = outImage[i];
                bits[i * 4 + 3] = -1;
            }

            // 10 by 10 is kept when the length matches none of the known sizes below. The bitmap
            // then takes only the first 100 pixels of the buffer.
            int iWitdh = 10;
            int iHeight = 10;
            int imageLenght =  outImage.length;

            // Each known length is width times height, for example 150000 = 400 x 375 and 2400000
            // = 1600 x 1500.
            if (imageLenght == 150000)
            {
                iWitdh = 400;
                iHeight = 375;
            }
            else if (imageLenght == 600000)
            {
                iWitdh = 800;
                iHeight = 750;
            }
            else if (imageLenght == 400000)
            {
                iWitdh = 800;
                iHeight = 500;
            }
            else if (imageLenght == 1600000)
            {
                iWitdh = 1600;
                iHeight = 1000;
            }
            else if (imageLenght == 50000)
            {
                iWitdh = 200;
                iHeight = 250;
            }
            else if (imageLenght == 200000)
            {
                iWitdh = 400;
                iHeight = 500;
            }
            else if (imageLenght == 2400000)
            {
                iWitdh = 1600;
                iHeight = 1500;
            }

            Bitmap bm = Bitmap.createBitmap(iWitdh, iHeight, Bitmap.Config.ARGB_8888);
            bm.copyPixelsFromBuffer(ByteBuffer.wrap(bits));
            Matrix matrix = new Matrix();

            // Flips vertically, so the first row of the input ends up at the bottom of the
            // returned bitmap.
            matrix.preScale(1.0f, -1.0f);
            return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        }

        catch(Exception ex)
        {
            System.out.println("Something went wrong. " + ex.toString() + " outImage.length = " + outImage.length);
            return null;
        }
    }



    /**
     * Posts one event. Text wins over image when both are given, so image bytes only travel when
     * text is null. Both int slots are always written, and what they mean depends on the code in
     * what.
     */
    private void SetHandler(String text, byte[] image, int SavedIndex,int nfiqScore, int what)
    {
        Bundle bundle = new Bundle();

        if(text != null)
            bundle.putString("Result", text);
        else if(image != null)
            bundle.putByteArray("Result", image);

        bundle.putInt("nfiqScore", nfiqScore);
        bundle.putInt("SavedIndex", SavedIndex);

        Message message = new Message();
        message.what = what;
        message.setData(bundle);
        // sendMessage queues the message for the handler's Looper thread. Listener calls therefore
        // happen there, not on the thread that called this method.
        handler.sendMessage(message);
    }

    /**
     * Dispatches by message code, and codes with no case are dropped. For 89, 189, 99 and 199 the
     * listener is called only when toImage returned a bitmap. A frame that fails to convert raises
     * no event at all, including the RAW callbacks of 99 and 199.
     */
    private class EventHandler extends Handler {


            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 44: {
                        String description = msg.getData().getString("Result");
                        myInterface.onGetReaderDescription(description);
                        break;
                    }
                    case 2: {
                        String strStatus = msg.getData().getString("Result");
                        String[] split = strStatus.split(">");
                        String strStatusCode = split[1];

                        if(strStatusCode.equals("0")) {
                            DeviceDesc desc = new DeviceDesc();
                            desc.SetSerialNumber(split[2]);
                            desc.SetProductName(split[3]);
                            desc.SetInterfaceType(split[4]);
                        }
                        break;
                    }
                    case 86: {
                        myInterface.onDisconnection();
                        break;
                    }
                    case 88: {
                        myInterface.onConnectionTimeOut();
                        break;
                    }
                    case 87: {
                        myInterface.onConnection();
                        break;
                    }
                    case 89: {
                        byte[] RAWImage = msg.getData().getByteArray("Result");
                        Bitmap bm = toImage(RAWImage);

                        if(bm !=null) {
                            myInterface.onStreaming(bm);
                        }
                        break;
                    }
                    case 189: {
                        byte[] RAWImage = msg.getData().getByteArray("Result");
                        Bitmap bm = toImage(RAWImage);
                        int rollingState = msg.getData().getInt("SavedIndex");
                        int currentXPos = msg.getData().getInt("nfiqScore");

                        if(bm !=null) {
                            myInterface.onStreamingRolledFp(bm,rollingState,currentXPos);
                        }
                        break;
                    }
                    case 99: {
                        byte[] RAWImage = msg.getData().getByteArray("Result");
                        int SavedIndex = msg.getData().getInt("SavedIndex");
                        Bitmap bm = toImage(RAWImage);

                        if(bm !=null) {
                            myInterface.onLastFrame(bm,SavedIndex);
                            // The RAW callback follows the bitmap one, with the same bytes and
                            // index.
                            myInterface.onLastFrame_RAW(RAWImage,SavedIndex);
                        }
                        break;
                    }
                    case 199: {
                        byte[] RAWImage = msg.getData().getByteArray("Result");
                        int SavedIndex = msg.getData().getInt("SavedIndex");
                        Bitmap bm = toImage(RAWImage);

                        if(bm !=null) {
                            myInterface.onLastFrameRolledFp(bm,SavedIndex);
                            myInterface.onLastFrameRolledFp_RAW(RAWImage,SavedIndex);
                        }
                        break;
                    }
                    case 100: {
                        byte[] WSQImage = msg.getData().getByteArray("Result");
                        int SavedIndex = msg.getData().getInt("SavedIndex");

                        myInterface.onGetWSQEncodedFpImage(WSQImage,SavedIndex);
                        break;
                    }
                    case 101: {
                        myInterface.onSavedFpImagesCleared();
                        break;
                    }
                    case 102: {
                        byte[] RAWImage = msg.getData().getByteArray("Result");
                        int SavedIndex = msg.getData().getInt("SavedIndex");

                        myInterface.onGetSegmentedFpImage_RAW(RAWImage,SavedIndex);
                        break;
                    }
                    case 103: {
                        int NfiqScore = msg.getData().getInt("nfiqScore");
                        int SavedIndex = msg.getData().getInt("SavedIndex");

                        myInterface.onGetNfiqScore(NfiqScore,SavedIndex);
                        break;
                    }
                    case 4:
                    {
                        String version = msg.getData().getString("Result");
                        myInterface.onGetFirmwareVersion(version);
                        break;
                    }
                    case 5:
                    {
                        String status = msg.getData().getString("Result");

                        // Only the text Pass leads to onCancelCapture, and any other text is
                        // ignored.
                        if(status.equals("Pass")) {
                            myInterface.onCancelCapture();
                        }
                        break;
                    }
                    case 6:
                    {
                        int batteryLevel = msg.getData().getInt("Result");
                        myInterface.onGetBatteryPercentage(batteryLevel);
                        break;
                    }
                    case 7:
                    {
                        String strSerialNumber = msg.getData().getString("Result");
                        myInterface.onGetDeviceSerialNumber(strSerialNumber);
                        break;
                    }

                    case 8:
                    {
                        String model = msg.getData().getString("Result");
                        myInterface.onGetModelNumber(model);
                        break;
                    }
                    case 110: {
                        myInterface.onSetFpPowerOff();
                        break;
                    }
                    case 111: {
                        String powerOn = msg.getData().getString("Result");

                        if( powerOn == "1")
                            myInterface.onSetFpPowerOn(1);
                        else
                            myInterface.onSetFpPowerOn(0);
                        break;
                    }
                    case 112: {
                        String powerStatus = msg.getData().getString("Result");

                        if( powerStatus == "1")
                            myInterface.onGetFpPowerStatus(1);
                        else
                            myInterface.onGetFpPowerStatus(0);
                        break;
                    }
                }
            }
    }


    /**
     * NativeInit is called from the constructor, and ConnectN only from Connect after a ping
     * succeeds. The rest are called directly by users of this class, and their results arrive
     * through the reply methods above.
     */
    private native void NativeInit();
    private native void ConnectN();
    public  native void Disconnect();
    public native void StartCaptureOneFinger();
    public native void StartCaptureTwoFinger();
    public native void StartCaptureFourFinger();
    public native void StartCaptureRollFinger();
    public native void ClearSavedFpImage();
    public native void GetWSQEncodedFpImageFromImageSavedAt(int index);
    public native void GetSegmentedFpImageSavedAt(int index);
    public native void CancelCapture();
    public native void GetFirmwareVersion();
    public native void GetReaderDescription();
    public native void GetBatteryPercentage();
    public native void GetDeviceSerialNumber();
    public native void GetModelNumber();
    public native void GetFpPowerStatus();
    public native void SetFpPowerOff();
    public native void SetFpPowerOn();
    public native void GetNfiqScoreFromImageSavedAt(int index);
    /**
     * The only request here that returns its result directly instead of through the handler.
     */
    public native String GetLibraryVersion();
}
