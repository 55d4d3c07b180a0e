// Stand-in for TensorFlow Lite's Interpreter, which runs only on Android's own native libraries: instead of the model it computes an edge map (gradient magnitude) of the input image.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Takes one input, a float buffer of rows x cols x 3 channels, and writes into output 0, a
 * float[rows][cols][1], the gradient (Sobel) magnitude of the channels' mean over 255, at most 1:
 * the edge's strength, 1 from a step of 64 levels on. The model buffer is only held.
 */
public class Interpreter {

    private ByteBuffer model;

    public Interpreter(ByteBuffer model) {
        this.model = model;
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer input = (ByteBuffer) inputs[0];
        float[][][] output = (float[][][]) outputs.get(0);
        int rows = output.length;
        int cols = output[0].length;
        float[] grey = new float[rows * cols];
        for (int i = 0; i < grey.length; i++) {
            grey[i] = (input.getFloat(i * 12) + input.getFloat(i * 12 + 4) + input.getFloat(i * 12 + 8)) / 3f;
        }
        float[] magnitude = new float[rows * cols];
        for (int y = 1; y < rows - 1; y++) {
            for (int x = 1; x < cols - 1; x++) {
                int i = y * cols + x;
                // Sobel
                float gx = grey[i - cols + 1] + 2 * grey[i + 1] + grey[i + cols + 1]
                        - grey[i - cols - 1] - 2 * grey[i - 1] - grey[i + cols - 1];
                float gy = grey[i + cols - 1] + 2 * grey[i + cols] + grey[i + cols + 1]
                        - grey[i - cols - 1] - 2 * grey[i - cols] - grey[i - cols + 1];
                magnitude[i] = Math.min(1f, (float) Math.sqrt(gx * gx + gy * gy) / 255f);
            }
        }
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                output[y][x][0] = magnitude[y * cols + x];
            }
        }
    }

    public void close() {
        model = null;
    }
}
