/*
 * Stand-in for TensorFlow Lite's Interpreter, with only the members the detection model calls:
 * the served library carries only Android's natives and the trained models are not to be had.
 * It ignores the model and, in the uint8 RGB input of a quantized SSD model, finds the object
 * that stands out from the background (the border's mean colour). Detection 0 gets its box, a
 * score (the share of the inner ellipse of the box that the object fills, 0 when there is no
 * object) and a class from its colour: 0 for grey, else 1 to 6 by hue, from red on in steps of
 * 60 degrees.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

public final class Interpreter {

    public Interpreter(ByteBuffer byteBuffer) {
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer input = (ByteBuffer) inputs[0];
        int size = (int) Math.sqrt(input.capacity() / 3);
        float[][][] locations = (float[][][]) outputs.get(0);
        ((float[]) outputs.get(3))[0] = locations[0].length;

        float[] background = new float[3];
        for (int i = 0; i < size; i++) {
            for (int edge : new int[]{i, i * size, (size - 1) * size + i, i * size + size - 1}) {
                for (int c = 0; c < 3; c++) {
                    background[c] += (input.get(edge * 3 + c) & 0xFF) / (4f * size);
                }
            }
        }

        boolean[] object = new boolean[size * size];
        int left = size, top = size, right = -1, bottom = -1, count = 0;
        float[] mean = new float[3];
        for (int p = 0; p < size * size; p++) {
            float distance = 0;
            for (int c = 0; c < 3; c++) {
                distance += Math.abs((input.get(p * 3 + c) & 0xFF) - background[c]);
            }
            if (distance > 90) {
                object[p] = true;
                left = Math.min(left, p % size);
                right = Math.max(right, p % size);
                top = Math.min(top, p / size);
                bottom = Math.max(bottom, p / size);
                count++;
                for (int c = 0; c < 3; c++) {
                    mean[c] += input.get(p * 3 + c) & 0xFF;
                }
            }
        }
        if (count == 0) {
            return;
        }

        float rx = (right - left + 1) / 2f, ry = (bottom - top + 1) / 2f;
        int inside = 0, filled = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                float dx = (x + 0.5f - left - rx) / rx, dy = (y + 0.5f - top - ry) / ry;
                if (dx * dx + dy * dy <= 0.8f) {
                    inside++;
                    filled += object[y * size + x] ? 1 : 0;
                }
            }
        }
        ((float[][]) outputs.get(2))[0][0] = inside == 0 ? 0 : filled / (float) inside;
        locations[0][0] = new float[]{top / (float) size, left / (float) size,
                (bottom + 1) / (float) size, (right + 1) / (float) size};

        float r = mean[0] / count, g = mean[1] / count, b = mean[2] / count;
        float max = Math.max(r, Math.max(g, b)), range = max - Math.min(r, Math.min(g, b));
        float hue = max == r ? 60 * (g - b) / range : max == g ? 120 + 60 * (b - r) / range : 240 + 60 * (r - g) / range;
        ((float[][]) outputs.get(1))[0][0] = range < 40 ? 0 : 1 + (int) ((hue + 390) % 360 / 60);
    }
}
