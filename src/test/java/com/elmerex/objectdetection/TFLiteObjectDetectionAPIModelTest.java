/*
 * Runs the scanning model at 300 pixels, quantized, with ten detections, on a dark green bitmap
 * holding a bright green square.
 */
package com.elmerex.objectdetection;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TFLiteObjectDetectionAPIModelTest {

    @Test
    public void givesEachDetectionItsLabelAndItsBoxInInputPixels() throws Exception {
        Classifier detector = TFLiteObjectDetectionAPIModel.create(RuntimeEnvironment.getApplication().getAssets(),
                "sport_assets/model/scanning.tflite", "file:///android_asset/sport_assets/model/labels_scanning.txt",
                300, true, 10);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff206020);
        Paint green = new Paint();
        green.setColor(0xff10e010);
        // The square spans (60, 100) to (140, 180), the same box expected back in input pixels.
        new Canvas(bitmap).drawRect(60, 100, 140, 180, green);

        List<Classifier.Recognition> results = detector.recognizeImage(bitmap);

        // One Recognition comes back per detection slot, however many objects the image holds.
        assertEquals(10, results.size());
        assertEquals("medball_green", results.get(0).getTitle());
        assertEquals(new RectF(60, 100, 140, 180), results.get(0).getLocation());
    }
}
