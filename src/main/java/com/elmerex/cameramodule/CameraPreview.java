/*
 * Runs a camera preview in which NV21 frames pass through on-device object detection and then
 * through a native tracking routine, reporting ball positions to React Native. Each preview frame
 * is handed to a runnable on the main looper. In the scanning state it converts the frame to RGB,
 * crops and rotates a square region, resizes it and runs the TFLite detector through processImage.
 * Once a correctly sized object has been seen steadily for 500 to 1000 ms, the state moves on to
 * analyzing or tracking. In other states the raw frame goes to the native ImageProcessing, which
 * returns the next state and a ball position that moves the tracker image. The currentState field
 * is shared by every path, and the public state setters decide which path the next frame takes.
 */
package com.elmerex.cameramodule;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.elmerex.objectdetection.Classifier;
import com.elmerex.objectdetection.TFLiteObjectDetectionAPIModel;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.uimanager.ThemedReactContext;

import java.io.IOException;
import java.util.List;

public class CameraPreview implements Camera.PreviewCallback,
        LifecycleEventListener, SurfaceHolder.Callback {

    /**
     * Public switches read on every frame: when true, the bitmap fed to the detector (or the
     * native output) is shown in the preview ImageView. SCAN_ENABLED gates the switch from
     * scanning to tracking, and isJuggling is passed straight to the native routine.
     */
    public boolean DISPLAY_DEBUG_BITMAP = false;
    public boolean SCAN_ENABLED = true;
    public boolean isJuggling = false;

    /**
     * Lower bound on the detected diameter divided by the model input size; below it a scan is
     * labelled "toofar".
     */
    private static final float MINIMUM_DIAMETER_RATIO = 0.37f;
    private static final float TRACKING_CONFIDENCE = 0.4f;

    /**
     * Bound to the main looper, so all frame processing and view updates below run on the UI
     * thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    private static final String SCANNING_MODEL_FILE = "sport_assets/model/scanning.tflite";
    private static final String SCANNING_LABELS_FILE = "file:///android_asset/sport_assets/model/labels_scanning.txt";

    private static final String TRACKING_MODEL_FILE = "sport_assets/model/tracking.tflite";
    private static final String TRACKING_MODEL_FAST_FILE = "sport_assets/model/tracking_fast.tflite";
    private static final String TRACKING_LABELS_FILE = "file:///android_asset/sport_assets/model/labels_tracking.txt";
    private static final boolean TF_OD_API_IS_QUANTIZED = true;

    private Classifier detector;

    private ImageView trackerImage;

    private Camera mCamera = null;
    private ImageView MyCameraPreview = null;
    private Bitmap bitmap = null;
    private int[] pixels = null;
    /**
     * Holds the array passed to the latest onPreviewFrame call, not a copy of it.
     */
    private byte[] FrameData = null;
    private int PreviewSizeWidth;
    private int PreviewSizeHeight;
    private SurfaceHolder surfaceHolder;
    /**
     * True while the DoImageProcessing runnable is executing; onPreviewFrame drops frames that
     * arrive during that time.
     */
    private boolean bProcessing = false;
    private int eventEmitterCounter = 0;

    private int cameraOrientation = 0;

    /**
     * Side length of the square bitmap given to the detector, and the divisor that normalizes
     * detection coordinates; changed for FITNESS in the constructor and again in
     * loadTrackingModel.
     */
    private int TF_OD_API_INPUT_SIZE = 320;

    private int NUM_DETECTIONS = 40;

    private DUSportType SPORT_TYPE;

    private float SCANNING_CONFIDENCE = 0.95f;

    private int scanLocationX = 0;
    private int scanLocationY = 0;
    private int scanLocationRadius = 0;

    /**
     * Crop rectangle in the upright preview bitmap used for the last scanning frame; processImage
     * uses it to map a detection back to preview coordinates.
     */
    private int roiX = 0;
    private int roiY = 0;
    private int roiWidth = 0;

    private int imageFormat;

    /**
     * Guards processImage against re-entry; it is cleared again at the end of every call.
     */
    private boolean isProcessingFrame = false;

    private CameraUtils cameraUtils = new CameraUtils();
    private ThemedReactContext mThemedReactContext;

    /**
     * View size captured by the pre-draw listener; it stays 0 until the first draw, and tracker
     * placement is skipped while screenWidth is 0.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    private String objectName = "";

    /**
     * Event names sent to React Native; toString returns the JS-side name rather than the constant
     * name.
     */
    public enum Events {
        EVENT_LOAD_START("StartTrackingEvent"),
        EVENT_LOAD("BallPositionEvent");

        private final String mName;

        Events(final String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    private CommunicationUtils commUtils;

    /**
     * Eight values, filled with zeros by default and replaced by setGoalDots or clearGoalData.
     */
    double[] goalDots = new double[8];

    private String TAG = "CameraPreview";

    /**
     * State codes shared with the native ImageProcessing, which receives currentState and returns
     * the next one in results[0], so their values must match what the native side expects.
     */
    int DUDoNothingState = 0;
    int DUScanningState = 1;
    int DUTrackingState = 2;
    int DUAnalyzingState = 3;
    int DUVendorDisplayState = 8;
    int DUTrainingNoScanning = 9;
    int DUTrainingGoalTrackingState = 11;
    int DUTrainingGoalScanningState = 12;

    int currentState = DUDoNothingState;

    public CameraPreview(int previewWidth,
                         int previewHeight,
                         ImageView pView,
                         ThemedReactContext themedReactContext,
                         Camera camera,
                         int cameraOrientation,
                         DUSportType sportType,
                         ImageView trackerImage) {

        this.trackerImage = trackerImage;
        SPORT_TYPE = sportType;

        // FITNESS changes the input size, detection count and scanning threshold before
        // loadScanningModel below reads them, so this block must stay ahead of that call.
        if (SPORT_TYPE == DUSportType.FITNESS) {
            TF_OD_API_INPUT_SIZE = 300;
            NUM_DETECTIONS = 10;
            SCANNING_CONFIDENCE = 0.92f;
        }

        commUtils = new CommunicationUtils(themedReactContext);

        mThemedReactContext = themedReactContext;
        mThemedReactContext.addLifecycleEventListener(this);
        PreviewSizeWidth = previewWidth;
        PreviewSizeHeight = previewHeight;
        MyCameraPreview = pView;
        bitmap = Bitmap.createBitmap(PreviewSizeWidth, PreviewSizeHeight, Bitmap.Config.ARGB_8888);
        pixels = new int[PreviewSizeWidth * PreviewSizeHeight];
        this.cameraOrientation = cameraOrientation;
        mCamera = camera;

        // Assigns detector, which processImage needs before the first scanning frame is processed.
        loadScanningModel();

        ViewTreeObserver observer = MyCameraPreview.getViewTreeObserver();
        if (observer.isAlive()) {
            // The listener stores itself in preDrawListener on its first call so stopCamera can
            // remove it. It returns true so drawing is never cancelled, and it refreshes the
            // screen size on every draw.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    preDrawListener = this;

                    screenHeight = MyCameraPreview.getHeight();
                    screenWidth = MyCameraPreview.getWidth();

                    return true;
                }
            });
        }

    }

    public void enableScanning() {
        currentState = DUScanningState;
    }

    /**
     * Replaces the current detector with the tracking model. For FITNESS the input size is changed
     * first, so later resizes in DoImageProcessing and the normalization in processImage use 192.
     * If loading fails, detector stays null.
     */
    public void loadTrackingModel() {

        detector = null;
        try {

            String trackingModel = TRACKING_MODEL_FILE;

            if (SPORT_TYPE == DUSportType.FITNESS) {
                trackingModel = TRACKING_MODEL_FAST_FILE;
                TF_OD_API_INPUT_SIZE = 192;
                NUM_DETECTIONS = 40;
            }

            detector =
                    TFLiteObjectDetectionAPIModel.create(
                            mThemedReactContext.getApplicationContext().getAssets(),
                            trackingModel,
                            TRACKING_LABELS_FILE,
                            TF_OD_API_INPUT_SIZE,
                            TF_OD_API_IS_QUANTIZED,
                            NUM_DETECTIONS);

            Log.d(TAG, "Successfully loaded Tracking Model");

        } catch (final IOException e) {
            Log.d(TAG, "ERROR: Exception initializing TRACKING classifier!" + e.toString());
        }
    }

    /**
     * Loads the scanning model with the input size and detection count currently in the fields;
     * detector is null if the asset cannot be loaded.
     */
    public void loadScanningModel() {

        detector = null;
        try {

            detector =
                    TFLiteObjectDetectionAPIModel.create(
                            mThemedReactContext.getApplicationContext().getAssets(),
                            SCANNING_MODEL_FILE,
                            SCANNING_LABELS_FILE,
                            TF_OD_API_INPUT_SIZE,
                            TF_OD_API_IS_QUANTIZED,
                            NUM_DETECTIONS);

            Log.d(TAG, "Successfully loaded Scanning Model");

        } catch (final IOException e) {
            Log.d(TAG, "ERROR:Exception initializing SCANNING classifier!" + e.toString());
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        // imageFormat is 0 until surfaceChanged reads the preview format, so every frame before
        // that (and any non-NV21 format) is dropped.
        if (imageFormat != ImageFormat.NV21)
            return;

        if (!bProcessing) {
            // Only the newest frame reference is kept; the runnable reads FrameData when it runs,
            // not when it is posted.
            FrameData = data;
            mHandler.post(DoImageProcessing);
        }
    }

    public void initGoalScanningCamera() {

        currentState = DUTrainingGoalScanningState;

    }

    /**
     * Skips scanning: it reports the object as "ball" and moves straight to tracking, so the next
     * frames take the native path.
     */
    public void fakeLogo() {

        objectName = "ball";
        commUtils.sendStartTrackingEvent("ball");
        currentState = DUTrackingState;

    }

    /**
     * Keeps a reference to the caller's array instead of copying it.
     */
    public void setGoalDots(double[] goalCorners) {

        goalDots = goalCorners;

        Log.d(TAG, "Set Goal Dots " + goalDots.toString());
    }

    public void clearGoalData() {

        goalDots = new double[8];

    }

    public void initGoalCamera() {

        Log.d(TAG, "INITIALIZE GOAL TRACKING CAMERA");

        currentState = DUTrainingGoalTrackingState;
    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    /**
     * Stops the preview but keeps the camera open; stopCamera is the method that releases it.
     */
    public void onPause() {

        if (mCamera != null) {
            mCamera.stopPreview();
        }
        Log.d(TAG, "Camera Stopped Preview ");

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
    }

    /**
     * Attaches the preview to the surface and registers this object for frames. If that fails, the
     * camera is released and nulled, so the second block only logs and every later mCamera call in
     * this class is skipped or guarded.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(this);
        } catch (Exception ex) {
            Log.d(TAG, "Exception = " + ex.toString());
            if(mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }

        try {
            if (mCamera != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setPreviewSize(PreviewSizeWidth, PreviewSizeHeight);
                // The format is read before setParameters so onPreviewFrame can reject frames that
                // are not NV21.
                imageFormat = parameters.getPreviewFormat();
                mCamera.setParameters(parameters);
                mCamera.startPreview();
                Log.d(TAG, "Camera Start Preview ");
            } else
                Log.d(TAG, "mCamera is null");
        } catch (Exception e) {
            Log.d(TAG, "Camera Surface changed error ");
            Log.d(TAG, e.getLocalizedMessage());
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "Camera Surface Destroyed, stopping camera");
        stopCamera();
    }

    /**
     * Does nothing once the camera has been released by stopCamera or by a failed surfaceChanged.
     */
    public void lockAutoExposure() {
        if (mCamera != null) {
            cameraUtils.lockAutoExposure(mCamera, true, PreviewSizeWidth, PreviewSizeHeight);
        }
    }

    @Override
    public void onHostDestroy() {
    }

    /**
     * Sets the idle state first, so a runnable already queued returns without work. Clearing the
     * preview callback before release stops further frames. The pre-draw listener is removed only
     * if a draw has already happened, because that is when it is captured.
     */
    public void stopCamera()
    {
        currentState = DUDoNothingState;
        if(mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mThemedReactContext.removeLifecycleEventListener(this);

        if (preDrawListener != null)
        {   ViewTreeObserver observer = MyCameraPreview.getViewTreeObserver();
            observer.removeOnPreDrawListener(preDrawListener);
        }
    }

    /**
     * Maps the detected label to the id passed to the native routine; matching ignores case, and
     * any label not listed, e.g. "cone", yields 5.
     */
    private int getObjectIdForObjectName(String oName)
    {
        int objectId = 5;

        if (oName.equalsIgnoreCase("ball")) {
            objectId = 1;
        }
        else if (oName.equalsIgnoreCase("medball_green"))
        {  objectId = 3;  }
        else if (oName.equalsIgnoreCase("medball_blue"))
        {  objectId = 4;  }
        else if (oName.equalsIgnoreCase("basketball"))
        {  objectId = 2;  }

        return objectId;
    }

    public void stopScanning() {

        currentState = DUTrainingNoScanning;

    }

    /**
     * Timestamp in milliseconds of the first steady scanning detection; -1 means the timer is not
     * running.
     */
    double start_timestamp = -1;

    void startTimer() {
        start_timestamp = System.currentTimeMillis();
    }

    void clearTimer() {
        start_timestamp = -1;
    }

    /**
     * Returns the milliseconds since startTimer. If the timer is not running it returns 0 and
     * leaves it stopped, so an out-of-range frame does not start the 500 ms hold.
     */
    double getTimerDuration() {
        double current_timestamp = System.currentTimeMillis();

        if (start_timestamp == -1) {
            return 0;
        }

        return current_timestamp - start_timestamp;

    }

    /**
     * Upper bound on diameter divided by input size before a scan is labelled "tooclose"; e.g. a
     * SOCCER ball with diameter 200 at input 320 gives 0.625 > 0.6.
     */
    double getMaximumDiameterToRoiWidthRatioForCurrentSportType() {
        double outValue;

        switch (SPORT_TYPE) {
            case FITNESS:
                outValue = 0.85;
                break;
            case SOCCER:
                outValue = 0.6;
                break;
            case BASKETBALL:
                outValue = 0.7;
                break;
            default:
                outValue = 0.65;
                break;
        }

        return outValue;
    }

    /**
     * Runs the detector on a bitmap already sized to TF_OD_API_INPUT_SIZE and acts only on the
     * first recognition. While scanning it checks size and stability and may change state; in any
     * other state it sends the position as percentages.
     */
    protected void processImage(Bitmap rgbFrameBitmap) {

        if (isProcessingFrame) {
            return;
        }

        isProcessingFrame = true;

        final List<Classifier.Recognition> results = detector.recognizeImage(rgbFrameBitmap);

        Classifier.Recognition result = results.get(0);

        RectF location = result.getLocation();

        // Tracking accepts detections at 0.4 confidence; scanning needs SCANNING_CONFIDENCE (0.95,
        // or 0.92 for FITNESS).
        float minimumConfidence = TRACKING_CONFIDENCE;

        if (currentState == DUScanningState)
            minimumConfidence = SCANNING_CONFIDENCE;

        objectName = result.getTitle();

        if ((location != null) && result.getConfidence() >= minimumConfidence) {

            float centerX = result.getLocation().left + ((result.getLocation().right - result.getLocation().left) / 2);
            float centerY = result.getLocation().bottom + ((result.getLocation().top - result.getLocation().bottom) / 2);
            float width = result.getLocation().width();
            float height = result.getLocation().height();
            // The smaller side of the box sets the radius, e.g. a 140x120 box gives 60.
            float radius = width > height ? height / 2f : width / 2f;

            // Percent of the input size, e.g. centerX 160 at input 320 gives 50.
            int boundedCenterX = (int) ((centerX / TF_OD_API_INPUT_SIZE) * 100);
            int boundedCenterY = (int) ((centerY / TF_OD_API_INPUT_SIZE) * 100);

            // E.g. radius 60 at input 320 gives 0.375, just above MINIMUM_DIAMETER_RATIO, so it
            // counts as "good" unless it exceeds the sport's maximum.
            float diameterToROIRatio = 2 * radius / TF_OD_API_INPUT_SIZE;

            if (currentState == DUScanningState) {

                // Labels containing "ignore" reset the steadiness timer and send no event.
                if (objectName.contains("ignore")) {

                    clearTimer();

                } else {

                    if (start_timestamp == -1) {
                        startTimer();
                    }

                    String sizeLabel = "good";

                    // A size out of range resets the timer, so the 500 ms hold restarts only once
                    // the object is back within range.
                    if (diameterToROIRatio < MINIMUM_DIAMETER_RATIO) {
                        clearTimer();
                        sizeLabel = "toofar";
                    } else if (diameterToROIRatio > getMaximumDiameterToRoiWidthRatioForCurrentSportType()) {
                        sizeLabel = "tooclose";
                        clearTimer();
                    }

                    commUtils.sendScanningDetectedEvent(sizeLabel);

                    double timerDuration = getTimerDuration();

                    // The start fires only when the first in-range detection was between 500 and
                    // 1000 ms ago. Low-confidence frames do not clear the timer, so after 1000 ms
                    // no start happens until an ignore or out-of-range frame resets it.
                    if (SCAN_ENABLED && timerDuration >= 500 && timerDuration <= 1000) {
                        commUtils.sendStartTrackingEvent(objectName);
                        clearTimer();
                        // FITNESS keeps using TFLite by swapping in the tracking model, while
                        // other sports hand the scan location to the native analyzing state.
                        if (SPORT_TYPE == DUSportType.FITNESS) {

                            loadTrackingModel();
                            currentState = DUTrackingState;
                        } else {

                            // Map the detection from model input space back to preview coordinates;
                            // x is mirrored back, as the crop's flip and 180 degree turn mirror it
                            int xMapLocation = (int) ((1 - centerX / TF_OD_API_INPUT_SIZE) * roiWidth) + roiX;
                            // Both axes scale by roiWidth because the crop is square, e.g.
                            // centerX 160 at input 320 with roiWidth 384 and roiX 128 gives
                            // 320.
                            int yMapLocation = (int) ((centerY / TF_OD_API_INPUT_SIZE) * roiWidth) + roiY;

                            scanLocationX = xMapLocation;
                            scanLocationY = yMapLocation;
                            scanLocationRadius = (int) ((radius / TF_OD_API_INPUT_SIZE) * roiWidth);

                            currentState = DUAnalyzingState;
                        }
                    }
                }

            } else {

                // The axes are swapped and inverted, e.g. bounded centre (25, 75) is sent as (25,
                // 75) from 100-75 and 100-25.
                commUtils.sendBallPosition(100 - boundedCenterY, 100 - boundedCenterX);

            }
        }

        isProcessingFrame = false;

    }

    /**
     * Implemented in the ImageProcessing native library. The code treats results[0] as the next
     * state and results[1] and results[2] as the ball position in percent, with an x of -1 meaning
     * no position; rgbOut is filled with pixels that the debug display shows.
     */
    public native int[] ImageProcessing (
            int imageWidth,
            int imageHeight,
            byte[] yuv,
            int[] rgbOut,
            double x,
            double y,
            double radius,
            int currentState,
            int orientation,
            boolean juggling,
            int objectId);

    static {
        // Loaded when the class initializes, so the native method is bound before any frame
        // reaches it.
        System.loadLibrary("ImageProcessing");
    }

    /**
     * Posted to the main looper by onPreviewFrame and picks one of three paths by currentState;
     * bProcessing is set for the whole run so onPreviewFrame skips frames meanwhile.
     */
    private Runnable DoImageProcessing = new Runnable() {
        public void run() {

            bProcessing = true;

            // FITNESS is treated as front-camera framing: its ROI orientation and rotation differ
            // from the other sports.
            boolean useFront = false;

            if (SPORT_TYPE == DUSportType.FITNESS) {
                useFront = true;
            }

            if (currentState != DUDoNothingState) {

                if (currentState == DUScanningState) {

                    cameraUtils.decodeYUV420SP(pixels, FrameData, PreviewSizeWidth, PreviewSizeHeight);

                    bitmap.setPixels(pixels, 0, PreviewSizeWidth, 0, 0, PreviewSizeWidth, PreviewSizeHeight);

                    // Width and height as seen after rotation. With a 640x480 preview the rear
                    // case gives recordingWidth 480 and recordingHeight 640.
                    int recordingWidth = useFront ? PreviewSizeWidth : PreviewSizeHeight;
                    int recordingHeight = useFront ? PreviewSizeHeight : PreviewSizeWidth;

                    // Square region of interest: offset along the recording width, centered along the height
                    int roiOffset;
                    int roiSize;

                    if (SPORT_TYPE == DUSportType.SOCCER) {
                        roiOffset = (int) (recordingWidth * 0.01);
                        roiSize = (int) (recordingWidth * 0.80);
                    } else if (SPORT_TYPE == DUSportType.BASKETBALL) {
                        roiOffset = (int) (recordingWidth * 0.1);
                        roiSize = (int) (recordingWidth * 0.80);
                    } else {
                        roiOffset = (int) (recordingWidth * 0.35);
                        roiSize = (int) (recordingHeight * 0.45);
                    }

                    // E.g. SOCCER at 640x480 rear: roiSize 384, roiOffset 4, roiCentered
                    // (640-384)/2 = 128, so the crop starts at x 128, y 4 and ends at 512 and 388,
                    // inside the 640x480 bitmap.
                    int roiCentered = (recordingHeight - roiSize) / 2;

                    roiX = useFront ? roiOffset : roiCentered;
                    roiY = useFront ? roiCentered : roiOffset;
                    roiWidth = roiSize;

                    Matrix matrix = new Matrix();

                    // preScale concatenates before the rotation, so the vertical flip is applied
                    // first and the rotation after it.
                    if (useFront) {
                        matrix.postRotate(270);
                        matrix.preScale(1, -1);
                    } else {
                        matrix.postRotate(180);
                        matrix.preScale(1, -1);
                    }

                    // crop the region of interest and rotate it using the matrix
                    Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, roiX, roiY, roiSize, roiSize, matrix, true);

                    // The detector needs exactly TF_OD_API_INPUT_SIZE on both sides; processImage
                    // divides by the same field.
                    Bitmap resizedBitmap = cameraUtils.getResizedBitmap(croppedBitmap, TF_OD_API_INPUT_SIZE, TF_OD_API_INPUT_SIZE);

                    processImage(resizedBitmap);

                    if (DISPLAY_DEBUG_BITMAP) {
                        MyCameraPreview.setImageBitmap(resizedBitmap);
                        MyCameraPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }

                } else if (currentState == DUTrackingState && SPORT_TYPE == DUSportType.FITNESS) {

                    cameraUtils.decodeYUV420SP(pixels, FrameData, PreviewSizeWidth, PreviewSizeHeight);

                    bitmap.setPixels(pixels, 0, PreviewSizeWidth, 0, 0, PreviewSizeWidth, PreviewSizeHeight);

                    Matrix matrix = new Matrix();

                    // In FITNESS tracking the whole frame is resized without cropping or rotating,
                    // so positions are percentages of the full preview in its unrotated
                    // orientation.
                    Bitmap resizedBitmap = cameraUtils.getResizedBitmap(bitmap, TF_OD_API_INPUT_SIZE, TF_OD_API_INPUT_SIZE);

                    processImage(resizedBitmap);


                    if (DISPLAY_DEBUG_BITMAP) {
                        matrix.postRotate(270);
                        matrix.preScale(1, -1);
                        // create a bitmap from the buffer and rotate it using the matrix
                        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                        MyCameraPreview.setImageBitmap(rotatedBitmap);
                    }

                } else {

                    // Uses the label from the last processImage call; a label not in the table
                    // gives id 5.
                    int objectId = getObjectIdForObjectName(objectName);

                    int results[] = ImageProcessing(PreviewSizeWidth, PreviewSizeHeight, FrameData, pixels, scanLocationX, scanLocationY, scanLocationRadius, currentState, cameraOrientation, isJuggling, objectId);

                    // The native routine decides the state for the next frame, so the Java setters
                    // are overridden here after each native call.
                    currentState = results[0];

                    int ballX = results[1];
                    int ballY = results[2];

                    int limitEventsToCount = 2;

                    // Sends a position on every third native frame: the counter runs 0, 1, 2, and
                    // the send at 2 resets it.
                    if (eventEmitterCounter >= limitEventsToCount) {

                        commUtils.sendBallPosition(ballX, ballY);

                        eventEmitterCounter = 0;
                    } else {
                        eventEmitterCounter += 1;
                    }

                    if (ballX != -1 && screenWidth > 0) {

                        trackerImage.setVisibility(View.VISIBLE);

                        // Converts percent to view pixels, e.g. ballX 50 with screenWidth 1080
                        // gives 540, then subtracts half the marker size so the marker is centred
                        // on the ball.
                        int updatedX = (screenWidth * ballX) / 100;
                        int updatedY = (screenHeight * ballY) / 100;

                        updatedX = updatedX - (trackerImage.getWidth() / 2);
                        updatedY = updatedY - (trackerImage.getHeight() / 2);

                        trackerImage.setX(updatedX);
                        trackerImage.setY(updatedY);

                    }

                    if (DISPLAY_DEBUG_BITMAP) {
                        // Go For Normal Image
                        bitmap.setPixels(pixels, 0, PreviewSizeWidth, 0, 0, PreviewSizeWidth, PreviewSizeHeight);
                        MyCameraPreview.setImageBitmap(bitmap);
                    }
                }
            }

            // Cleared only after all work is done, so onPreviewFrame posts a new run only once
            // this one has finished.
            bProcessing = false;

        }
    };

}
