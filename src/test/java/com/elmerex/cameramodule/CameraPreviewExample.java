/*
 * Plays the host for CameraPreview under Robolectric. start builds an activity that holds a
 * preview view and a tracker view, plus a surface holder, a camera and a context whose device
 * event emitter records every event as "name params" in events and prints it; then it constructs
 * the preview. step turns one command into a boolean field write, a goal-corner call, frames fed
 * through frame, or a reflective method call, and prints the resulting state. The main looper is
 * idled after construction and after every step, so work posted to the UI thread has run before
 * the next step. CameraPreviewTest reuses start, step, frame and events.
 */
package com.elmerex.cameramodule;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: does the host's part, as the app's camera view and its JS side would, under
 * Robolectric, and runs the steps of -Dsteps (comma-separated) in order:
 * mvn -q test -Dtest=CameraPreviewExample -Dsport=SOCCER -Dsteps=surfaceCreated,surfaceChanged,enableScanning,frames/
 * A step is a public method of CameraPreview by name, a public switch (DISPLAY_DEBUG_BITMAP=true),
 * setGoalDots=x1:y1:...:y4, or an NV21 frame file of 640x480 (or a folder of them, in name order).
 * -Dorientation gives the camera orientation (90 by default).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewExample {

    /**
     * Frame files are expected in NV21 at this size, 640*480*3/2 = 460800 bytes.
     */
    static final int WIDTH = 640;
    static final int HEIGHT = 480;

    final List<String> events = new ArrayList<>();
    ImageView preview;
    ImageView tracker;
    Camera camera;
    SurfaceHolder holder;
    CameraPreview cameraPreview;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        start(DUSportType.valueOf(System.getProperty("sport", "SOCCER")));
        for (String step : System.getProperty("steps", "").split(",")) {
            if (!step.isEmpty()) {
                System.out.println("> " + step);
                step(step);
            }
        }
    }

    CameraPreview start(DUSportType sport) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        preview = new ImageView(activity);
        tracker = new ImageView(activity);
        tracker.setVisibility(ImageView.INVISIBLE);
        layout.addView(preview);
        // The tracker is 40 by 40, so the tests expect it placed 20 pixels up and left of the
        // point it marks.
        layout.addView(tracker, new FrameLayout.LayoutParams(40, 40));
        activity.setContentView(layout);
        holder = new SurfaceView(activity).getHolder();
        camera = Camera.open();

        ThemedReactContext context = new ThemedReactContext(activity);
        // Registered before CameraPreview is built, so CommunicationUtils finds this emitter on
        // its first event.
        context.internal_registerInteropModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (DeviceEventManagerModule.RCTDeviceEventEmitter) (eventName, data) -> {
                    events.add(eventName + " " + data);
                    System.out.println("JS <- " + eventName + " " + data);
                });

        cameraPreview = new CameraPreview(WIDTH, HEIGHT, preview, context, camera,
                Integer.getInteger("orientation", 90), sport, tracker);
        shadowOf(getMainLooper()).idle();
        return cameraPreview;
    }

    void step(String step) throws Exception {
        File file = new File(step);
        // Limit 2 keeps everything after the first = as the value.
        String[] nameValue = step.split("=", 2);
        // Matched before the generic name=value case, which would otherwise treat it as a boolean
        // field; its eight numbers are colon-separated.
        if (nameValue[0].equals("setGoalDots")) {
            cameraPreview.setGoalDots(Arrays.stream(nameValue[1].split(":")).mapToDouble(Double::parseDouble).toArray());
        } else if (nameValue.length == 2) {
            // Only public fields are found, and setBoolean needs a boolean field.
            CameraPreview.class.getField(nameValue[0]).setBoolean(cameraPreview, Boolean.parseBoolean(nameValue[1]));
        } else if (file.exists()) {
            File[] files = file.isDirectory() ? file.listFiles() : new File[]{file};
            // Files compare by path, so a folder's frames run in name order.
            Arrays.sort(files);
            for (File frame : files) {
                frame(Files.readAllBytes(frame.toPath()));
                System.out.println(frame.getName() + ": state " + cameraPreview.currentState
                        + ", tracker " + (tracker.getVisibility() == ImageView.VISIBLE ? "at " + tracker.getX() + "," + tracker.getY() : "hidden")
                        + ", preview " + (preview.getDrawable() != null ? "shows a bitmap" : "shows none"));
            }
        } else {
            for (Method method : CameraPreview.class.getMethods()) {
                if (method.getName().equals(step)) {
                    Object[] args = new Object[method.getParameterCount()];
                    for (int i = 0; i < args.length; i++) {
                        // SurfaceHolder parameters get the host's holder and every other parameter
                        // gets a boxed 0, so a method taking (SurfaceHolder, int, int, int) gets
                        // holder, 0, 0, 0. Every public overload with that name runs.
                        args[i] = method.getParameterTypes()[i] == SurfaceHolder.class ? holder : 0;
                    }
                    method.invoke(cameraPreview, args);
                }
            }
        }
        // Frame steps print their own line for each frame instead.
        if (!file.exists()) {
            System.out.println("state " + cameraPreview.currentState + ", camera " + (shadowOf(camera).isReleased() ? "released"
                    : (shadowOf(camera).isPreviewing() ? "previewing" : "not previewing")
                    + ", auto-exposure lock " + camera.getParameters().getAutoExposureLock())
                    + ", goal corners " + Arrays.toString(cameraPreview.goalDots));
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Hands a frame to the camera's preview callback, runs the main looper, then pauses as
     * between two preview frames.
     */
    void frame(byte[] nv21) throws InterruptedException {
        shadowOf(camera).invokePreviewCallback(nv21);
        shadowOf(getMainLooper()).idle();
        // Real time passes between frames, so time-based rules in CameraPreview see them 100 ms
        // apart; twenty frames span about two seconds.
        Thread.sleep(100);
    }
}
