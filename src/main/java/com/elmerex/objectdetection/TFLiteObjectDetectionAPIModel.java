/*
 * Builds a detector once from assets, then reuses one input buffer and one pixel array on every
 * recognizeImage call. The bitmap's pixels are packed as RGB into the buffer, the interpreter
 * fills four output arrays, and each of the numDetections rows becomes a Recognition with its
 * label, its score and its box scaled to input pixels. Because that input state is shared, two
 * calls running at once would overwrite each other's pixels.
 */
package com.elmerex.objectdetection;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;

import org.tensorflow.lite.Interpreter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a TFLite SSD detection model on a square bitmap of inputSize. The model gives, for each
 * detection, a box (top, left, bottom, right as fractions of the input), a class index into the
 * labels and a score.
 */
public class TFLiteObjectDetectionAPIModel implements Classifier {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final List<String> labels = new ArrayList<>();
    private Interpreter tfLite;
    private int inputSize;
    private boolean isModelQuantized;
    private int numDetections;
    private ByteBuffer imgData;
    private int[] intValues;

    /**
     * Memory-maps the model from its uncompressed asset and reads the labels, one a line, from
     * the asset that labelFilename names as a file:///android_asset/ address.
     */
    public static Classifier create(AssetManager assetManager,
                                    String modelFilename,
                                    String labelFilename,
                                    int inputSize,
                                    boolean isQuantized,
                                    int numDetections) throws IOException {

        TFLiteObjectDetectionAPIModel d = new TFLiteObjectDetectionAPIModel();

        // Each line of the labels asset is one label, in order, so line n names class index n. The
        // prefix is stripped because AssetManager takes paths relative to the asset root.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                assetManager.open(labelFilename.replace(ASSET_PREFIX, ""))))) {
            String line;
            while ((line = reader.readLine()) != null) {
                d.labels.add(line);
            }
        }

        try (AssetFileDescriptor fileDescriptor = assetManager.openFd(modelFilename);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            // The start offset and declared length pick the model's bytes out of the packaged
            // file, and the mapping stays valid after the stream and descriptor close.
            d.tfLite = new Interpreter(inputStream.getChannel().map(FileChannel.MapMode.READ_ONLY,
                    fileDescriptor.getStartOffset(), fileDescriptor.getDeclaredLength()));
        }

        d.inputSize = inputSize;
        d.isModelQuantized = isQuantized;
        d.numDetections = numDetections;
        // Each pixel takes three channels, one byte each when quantized and a four-byte float
        // otherwise; for example, 300 quantized gives 300*300*3 = 270000 bytes.
        d.imgData = ByteBuffer.allocateDirect(inputSize * inputSize * 3 * (isQuantized ? 1 : 4));
        d.imgData.order(ByteOrder.nativeOrder());
        d.intValues = new int[inputSize * inputSize];
        return d;
    }

    @Override
    public List<Recognition> recognizeImage(Bitmap bitmap) {

        // With a stride of inputSize only the top-left inputSize square is read, so the bitmap
        // must be at least that size on each side.
        bitmap.getPixels(intValues, 0, inputSize, 0, 0, inputSize, inputSize);

        // RGB channels: bytes for a quantized model, else floats in [-1, 1).
        imgData.rewind();
        for (int pixel : intValues) {
            // Shifts of 16, 8 and 0 take red, green and blue, and alpha is dropped.
            for (int shift = 16; shift >= 0; shift -= 8) {
                int channel = (pixel >> shift) & 0xFF;
                if (isModelQuantized) {
                    imgData.put((byte) channel);
                } else {
                    // For example, 0 becomes -1 and 255 becomes 127/128.
                    imgData.putFloat((channel - 128) / 128f);
                }
            }
        }

        float[][][] outputLocations = new float[1][numDetections][4];
        float[][] outputClasses = new float[1][numDetections];
        float[][] outputScores = new float[1][numDetections];
        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, outputLocations);
        outputMap.put(1, outputClasses);
        outputMap.put(2, outputScores);
        outputMap.put(3, new float[1]);

        tfLite.runForMultipleInputsOutputs(new Object[]{imgData}, outputMap);

        List<Recognition> recognitions = new ArrayList<>(numDetections);
        for (int i = 0; i < numDetections; i++) {
            float[] box = outputLocations[0][i];
            // The model gives top, left, bottom, right, while RectF takes left, top, right,
            // bottom; for example, {0.2, 0.1, 0.6, 0.5} at 300 becomes (30, 60, 150, 180).
            RectF location = new RectF(box[1] * inputSize, box[0] * inputSize,
                    box[3] * inputSize, box[2] * inputSize);
            // The float class index is truncated to pick the label, so an index at or past the
            // label count throws.
            recognitions.add(new Recognition(labels.get((int) outputClasses[0][i]),
                    outputScores[0][i], location));
        }
        return recognitions;
    }
}
