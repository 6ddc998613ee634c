/*
 * Each test builds the preview through CameraPreviewExample.start and brings the surface up with
 * surfaceCreated and surfaceChanged. It then feeds frames from frame() through the host, which
 * idles the main looper after each, and checks currentState, the emitted events and private fields
 * read with ReflectionHelpers. The background is a single green and the discs differ in colour, so
 * the detector can pick out each disc and label it by its colour. A disc's radius sets the size
 * label and its centre sets the reported position.
 */
package com.elmerex.cameramodule;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each job of CameraPreview, run as the example host joins it, with NV21 frames made here: a disc
 * of one colour on a plain green background.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    /**
     * Each triple is Y, U, V. Through decodeYUV420SP's coefficients, WHITE gives about (254, 254,
     * 254), RED (254, 0, 0) and CYAN (0, 255, 255), and the background's Y of 80 with U and V of
     * 100 gives (29, 108, 18).
     */
    static final int[] WHITE = {235, 128, 128};
    static final int[] RED = {81, 90, 240};
    static final int[] CYAN = {170, 166, 16};

    final CameraPreviewExample host = new CameraPreviewExample();
    CameraPreview cameraPreview;

    /**
     * Writes Y for every pixel and, at each even x and y, one V byte then one U byte for its 2x2
     * block, in NV21 order. A point lies in the disc when its squared distance to the centre is at
     * most radius squared, so radius 0 marks one pixel and a centre at -1000 leaves a plain
     * background.
     */
    static byte[] frame(int cx, int cy, int radius, int[] yuv) {
        int size = CameraPreviewExample.WIDTH * CameraPreviewExample.HEIGHT;
        byte[] nv21 = new byte[size * 3 / 2];
        for (int p = 0; p < size; p++) {
            int x = p % CameraPreviewExample.WIDTH, y = p / CameraPreviewExample.WIDTH;
            boolean inside = (x - cx) * (x - cx) + (y - cy) * (y - cy) <= radius * radius;
            nv21[p] = (byte) (inside ? yuv[0] : 80);
            if (x % 2 == 0 && y % 2 == 0) {
                nv21[size + y / 2 * CameraPreviewExample.WIDTH + x] = (byte) (inside ? yuv[2] : 100);
                nv21[size + y / 2 * CameraPreviewExample.WIDTH + x + 1] = (byte) (inside ? yuv[1] : 100);
            }
        }
        return nv21;
    }

    /** A good SOCCER ball in the middle of the scan area. */
    static byte[] ball() {
        return frame(320, 196, 100, WHITE);
    }

    /**
     * Brings the surface up as the view would, which the tests need before frames are processed.
     */
    void start(DUSportType sport) throws Exception {
        cameraPreview = host.start(sport);
        host.step("surfaceCreated");
        host.step("surfaceChanged");
    }

    /**
     * Stops after 20 frames or as soon as the state leaves scanning; 20 frames 100 ms apart
     * outlast the 500 ms that a ball must be held.
     */
    void scanUntilTracking(byte[] frame) throws Exception {
        cameraPreview.enableScanning();
        for (int i = 0; i < 20 && cameraPreview.currentState == cameraPreview.DUScanningState; i++) {
            host.frame(frame);
        }
    }

    /**
     * Throws when no event has been recorded.
     */
    String lastEvent() {
        return host.events.get(host.events.size() - 1);
    }

    @Test
    public void createLoadsTheScanningModelAndAMissingModelLeavesNoDetector() throws Exception {
        start(DUSportType.FITNESS);
        // The first line logged under CameraPreview reports that the scanning model loaded.
        assertTrue(ShadowLog.getLogsForTag("CameraPreview").get(0).msg.startsWith("Successfully loaded Scanning"));

        // System assets hold none of the app's models, so building a preview on this context fails
        // its model load.
        Context noAssets = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return AssetManager.getSystem();
            }
        };
        ShadowLog.clear();
        CameraPreview noModel = new CameraPreview(640, 480, host.preview, new ThemedReactContext(noAssets),
                host.camera, 90, DUSportType.SOCCER, host.tracker);
        // The failure is logged, not thrown, and detector stays null.
        assertNull(ReflectionHelpers.getField(noModel, "detector"));
        assertTrue(ShadowLog.getLogsForTag("CameraPreview").get(0).msg.startsWith("ERROR:Exception initializing SCANNING"));
    }

    @Test
    public void surfaceStartsThePreviewAndItsEndReleasesTheCamera() throws Exception {
        start(DUSportType.SOCCER);
        assertTrue(shadowOf(host.camera).isPreviewing());
        assertSame(host.holder, shadowOf(host.camera).getPreviewDisplay());
        assertEquals(640, host.camera.getParameters().getPreviewSize().width);

        host.step("surfaceDestroyed");
        assertTrue(shadowOf(host.camera).isReleased());
    }

    @Test
    public void framesAreDroppedBeforeTheFormatIsKnownAndWhileOneIsProcessed() throws Exception {
        cameraPreview = host.start(DUSportType.SOCCER);
        // Without surfaceChanged the callback is set here, so the frame reaches the preview before
        // the frame format is known and must yield no event.
        host.camera.setPreviewCallback(cameraPreview);
        cameraPreview.enableScanning();
        host.frame(ball());
        assertTrue(host.events.isEmpty());

        host.step("surfaceChanged");
        // With bProcessing set, the callback drops the frame, so nothing is posted and the main
        // looper stays idle.
        ReflectionHelpers.setField(cameraPreview, "bProcessing", true);
        shadowOf(host.camera).invokePreviewCallback(ball());
        assertTrue(shadowOf(getMainLooper()).isIdle());

        ReflectionHelpers.setField(cameraPreview, "bProcessing", false);
        host.frame(ball());
        assertEquals("ScanningDetectedEvent {sizeLabel=good}", lastEvent());
    }

    @Test
    public void steadyScanStartsAnalyzingAtTheBall() throws Exception {
        start(DUSportType.SOCCER);
        scanUntilTracking(frame(240, 150, 90, WHITE));

        assertEquals("StartTrackingEvent {objectName=ball}", lastEvent());
        assertEquals(cameraPreview.DUAnalyzingState, cameraPreview.currentState);
        // The scan location is in frame pixels and may be off by up to 3.
        assertEquals(240, (int) ReflectionHelpers.getField(cameraPreview, "scanLocationX"), 3);
        assertEquals(150, (int) ReflectionHelpers.getField(cameraPreview, "scanLocationY"), 3);
        assertEquals(90, (int) ReflectionHelpers.getField(cameraPreview, "scanLocationRadius"), 3);

        // A new scan holds the ball for 500 ms again.
        cameraPreview.enableScanning();
        host.frame(ball());
        assertEquals(cameraPreview.DUScanningState, cameraPreview.currentState);
    }

    @Test
    public void scanLabelsTheSizeByTheSportsBounds() throws Exception {
        start(DUSportType.SOCCER);
        cameraPreview.enableScanning();
        // For SOCCER, radius 60 reads too far and 125 too close, while ball()'s 100 is good.
        host.frame(frame(320, 196, 60, WHITE));
        assertEquals("ScanningDetectedEvent {sizeLabel=toofar}", lastEvent());
        host.frame(frame(320, 196, 125, WHITE));
        assertEquals("ScanningDetectedEvent {sizeLabel=tooclose}", lastEvent());

        host.events.clear();
        // A new host replaces the old one; the same radius of 125 is good for BASKETBALL, whose
        // bounds differ.
        start(DUSportType.BASKETBALL);
        cameraPreview.enableScanning();
        host.frame(frame(320, 196, 125, WHITE));
        assertEquals("ScanningDetectedEvent {sizeLabel=good}", lastEvent());
    }

    @Test
    public void ignoreLabelsResetTheTimerAndWeakDetectionsDoNothing() throws Exception {
        start(DUSportType.SOCCER);
        cameraPreview.enableScanning();
        host.frame(ball());
        double started = cameraPreview.start_timestamp;

        // No disc means no object and a zero score, which leaves the hold timer and the events
        // unchanged.
        host.frame(frame(-1000, 0, 0, WHITE));
        assertEquals(started, cameraPreview.start_timestamp, 0);
        assertEquals(1, host.events.size());

        // A cyan disc gets a label that scanning ignores: the timer is reset to -1 and no event is
        // sent.
        host.frame(frame(320, 196, 100, CYAN));
        assertEquals(-1, cameraPreview.start_timestamp, 0);
        assertEquals(1, host.events.size());
    }

    @Test
    public void fitnessScanSwapsInTheTrackingModelWhichReportsTheTurnedPosition() throws Exception {
        start(DUSportType.FITNESS);
        scanUntilTracking(frame(332, 240, 60, WHITE));
        assertEquals("StartTrackingEvent {objectName=ball}", lastEvent());
        // After the scan, the detector runs at the tracking model's 192-pixel input.
        assertEquals(192, (int) ReflectionHelpers.getField(cameraPreview, "TF_OD_API_INPUT_SIZE"));

        host.frame(frame(160, 120, 60, WHITE));
        // The disc's centre is at 25% of the frame's width and 25% of its height; the expected 75,
        // 75 is that point as reported in the turned view.
        assertEquals("BallPositionEvent {x=75, y=75}", lastEvent());
    }

    @Test
    public void nativeTrackingMovesTheTrackerAndReportsEveryThirdFrame() throws Exception {
        start(DUSportType.SOCCER);
        scanUntilTracking(ball());
        host.events.clear();

        // The first frame after tracking starts moves the state on from analyzing to tracking.
        host.frame(ball());
        assertEquals(cameraPreview.DUTrackingState, cameraPreview.currentState);
        host.frame(frame(200, 150, 60, WHITE));
        assertEquals(View.VISIBLE, host.tracker.getVisibility());
        // 20 is half the host's 40-pixel tracker, so these values centre the tracker on the
        // expected point.
        assertEquals(host.preview.getWidth() * 68 / 100 - 20, host.tracker.getX(), 0);
        assertEquals(host.preview.getHeight() * 31 / 100 - 20, host.tracker.getY(), 0);
        // Events were cleared after the scan, and neither of the first two tracking frames reports
        // a position.
        assertTrue(host.events.isEmpty());

        host.frame(frame(-1000, 0, 0, WHITE));
        // The third frame reports, and with no disc in it the position is -1, -1.
        assertEquals("BallPositionEvent {x=-1, y=-1}", lastEvent());
    }

    @Test
    public void fakeLogoTracksWithoutScanning() throws Exception {
        start(DUSportType.SOCCER);
        cameraPreview.fakeLogo();
        // fakeLogo sends the start event at once, with no frame scanned.
        assertEquals("StartTrackingEvent {objectName=ball}", lastEvent());

        host.frame(ball());
        assertEquals(cameraPreview.DUTrackingState, cameraPreview.currentState);
    }

    @Test
    public void goalModesKeepTheirStateAndTheGoalCorners() throws Exception {
        start(DUSportType.SOCCER);
        cameraPreview.initGoalScanningCamera();
        host.frame(ball());
        assertEquals(cameraPreview.DUTrainingGoalScanningState, cameraPreview.currentState);

        cameraPreview.initGoalCamera();
        host.frame(ball());
        assertEquals(cameraPreview.DUTrainingGoalTrackingState, cameraPreview.currentState);

        // Four corners given as x, y pairs.
        double[] corners = {0.1, 0.2, 0.9, 0.2, 0.9, 0.8, 0.1, 0.8};
        cameraPreview.setGoalDots(corners);
        // The array is kept, not copied, so later changes by the caller show through.
        assertSame(corners, cameraPreview.goalDots);
        cameraPreview.clearGoalData();
        // Clearing leaves eight zeros.
        assertArrayEquals(new double[8], cameraPreview.goalDots, 0);
    }

    @Test
    public void stopScanningTrainsWithoutScanning() throws Exception {
        start(DUSportType.BASKETBALL);
        cameraPreview.stopScanning();
        host.frame(ball());
        assertEquals(cameraPreview.DUTrainingNoScanning, cameraPreview.currentState);
    }

    @Test
    public void debugBitmapShowsTheDetectorInputOrTheNativeOutput() throws Exception {
        start(DUSportType.SOCCER);
        cameraPreview.DISPLAY_DEBUG_BITMAP = true;
        cameraPreview.enableScanning();
        host.frame(ball());
        // While scanning, the debug bitmap shown is 320 wide.
        assertEquals(320, ((BitmapDrawable) host.preview.getDrawable()).getBitmap().getWidth());

        cameraPreview.fakeLogo();
        host.frame(ball());
        // While tracking, the debug bitmap is the full 640-wide frame.
        assertEquals(640, ((BitmapDrawable) host.preview.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void lockAutoExposureLocksUntilTheCameraIsReleased() throws Exception {
        start(DUSportType.SOCCER);
        cameraPreview.lockAutoExposure();
        assertTrue(host.camera.getParameters().getAutoExposureLock());

        cameraPreview.stopCamera();
        // After stopCamera, this call only has to return without throwing.
        cameraPreview.lockAutoExposure();
    }

    @Test
    public void pauseStopsThePreviewAndStopCameraReleasesAll() throws Exception {
        start(DUSportType.SOCCER);
        cameraPreview.fakeLogo();
        cameraPreview.onPause();
        assertFalse(shadowOf(host.camera).isPreviewing());
        // Pausing stops the preview but keeps the camera open.
        assertFalse(shadowOf(host.camera).isReleased());

        cameraPreview.stopCamera();
        cameraPreview.onPause();
        assertTrue(shadowOf(host.camera).isReleased());
        assertEquals(cameraPreview.DUDoNothingState, cameraPreview.currentState);
        int screenWidth = ReflectionHelpers.getField(cameraPreview, "screenWidth");
        // Once the camera is stopped, a later layout change to 100 pixels must leave screenWidth
        // as it was.
        host.preview.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        shadowOf(getMainLooper()).idle();
        assertEquals(100, host.preview.getWidth());
        assertEquals(screenWidth, (int) ReflectionHelpers.getField(cameraPreview, "screenWidth"));
    }

    @Test
    public void loadModelsSwapTheDetector() throws Exception {
        start(DUSportType.FITNESS);
        Object scanning = ReflectionHelpers.getField(cameraPreview, "detector");
        cameraPreview.loadTrackingModel();
        Object tracking = ReflectionHelpers.getField(cameraPreview, "detector");
        // Each load builds a new detector rather than reusing the last.
        assertNotSame(scanning, tracking);

        cameraPreview.loadScanningModel();
        assertNotSame(tracking, ReflectionHelpers.getField(cameraPreview, "detector"));
        // The fourth line logged under CameraPreview in this test is expected to report the
        // reloaded scanning model.
        assertEquals("Successfully loaded Scanning Model", ShadowLog.getLogsForTag("CameraPreview").get(3).msg);
    }
}
