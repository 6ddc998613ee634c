/*
 * Each send method puts one or two values into a new map and hands it, with an event name, to
 * sendEvent. sendEvent asks the context given at construction for its device event emitter and
 * emits through it. Nothing is queued or kept, so the emitter must already be on the context
 * before the first send.
 */
package com.elmerex.cameramodule;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * Sends the module's results to JS as device events.
 */
public class CommunicationUtils {

    /**
     * Held for the object's whole life; the emitter is looked up again on each event rather than
     * cached.
     */
    private ThemedReactContext mThemedReactContext;

    public CommunicationUtils(ThemedReactContext themedReactContext) {
        mThemedReactContext = themedReactContext;
    }

    public void sendStartTrackingEvent(String objectName) {
        WritableMap params = Arguments.createMap();
        params.putString("objectName", objectName);
        sendEvent(CameraPreview.Events.EVENT_LOAD_START.toString(), params);
    }

    public void sendScanningDetectedEvent(String sizeLabel) {
        WritableMap params = Arguments.createMap();
        params.putString("sizeLabel", sizeLabel);
        sendEvent("ScanningDetectedEvent", params);
    }

    /**
     * Sends the ball position in percent of the view; x is -1 when there is no position.
     */
    public void sendBallPosition(int x, int y) {
        WritableMap params = Arguments.createMap();
        params.putInt("x", x);
        params.putInt("y", y);
        sendEvent(CameraPreview.Events.EVENT_LOAD.toString(), params);
    }

    private void sendEvent(String eventName, WritableMap params) {
        mThemedReactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
