package com.elmerex.objectdetection;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * An object detector: one Recognition for each detection of its model.
 */
public interface Classifier {

    List<Recognition> recognizeImage(Bitmap bitmap);

    /**
     * A detection: its label, its score and its box in pixels of the detector's input.
     */
    class Recognition {

        private final String title;
        private final Float confidence;
        private final RectF location;

        public Recognition(String title, Float confidence, RectF location) {
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            return location;
        }
    }
}
