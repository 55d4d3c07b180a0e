/*
 * Holds the four corners of a detected quadrilateral together with the size of the image it came
 * from, and derives an axis-aligned bounding box from them. The constructor unpacks a flat
 * eight-float array, and valid reports whether that array was accepted.
 */
package com.meldenix.ailab.docscanner.function;

import java.util.Arrays;

public class RectInfo {
    public int imageWidth;
    public int imageHeight;
    /**
     * Keeps the caller's array itself, not a copy, so later changes to it show here but not in the
     * unpacked fields.
     */
    public float[] rect;
    public float topLeftRectX;
    public float topLeftRectY;
    public float topRightRectX;
    public float topRightRectY;
    public float bottomLeftRectX;
    public float bottomLeftRectY;
    public float bottomRightRectX;
    public float bottomRightRectY;

    public float maxX;
    public float maxY;
    public float minX;
    public float minY;
    public float maxWidth;
    public float maxHeight;

    public RectInfo(int width, int height, float[] points) {
        imageWidth = width;
        imageHeight = height;
        // Null or wrong-length input leaves only the image size set and every coordinate at zero,
        // which valid() then reports as false.
        if (points == null || points.length != 8) {
            return;
        }
        rect = points;
        topLeftRectX = points[0];
        topLeftRectY = points[1];
        topRightRectX = points[2];
        topRightRectY = points[3];
        // The array runs clockwise: indexes 4,5 are bottom-right and 6,7 are bottom-left.
        bottomLeftRectX = points[6];
        bottomLeftRectY = points[7];
        bottomRightRectX = points[4];
        bottomRightRectY = points[5];
        // Each bound uses the two corners on that side; e.g. points {10,20, 110,15, 120,200,
        // 5,210} give minX 5, minY 15, maxX 120, maxY 210, so maxWidth 115 and maxHeight 195.
        maxX = Math.max(topRightRectX, bottomRightRectX);
        maxY = Math.max(bottomLeftRectY, bottomRightRectY);
        minX = Math.min(topLeftRectX, bottomLeftRectX);
        minY = Math.min(topLeftRectY, topRightRectY);
        maxWidth = maxX - minX;
        maxHeight = maxY - minY;
    }

    public boolean valid() {
        return rect != null && rect.length == 8;
    }

    @Override
    public String toString() {
        return "RectInfo{" +
                "imageWidth=" + imageWidth +
                ", imageHeight=" + imageHeight +
                ", rect=" + Arrays.toString(rect) +
                ", topLeftRectX=" + topLeftRectX +
                ", topLeftRectY=" + topLeftRectY +
                ", topRightRectX=" + topRightRectX +
                ", topRightRectY=" + topRightRectY +
                ", bottomLeftRectX=" + bottomLeftRectX +
                ", bottomLeftRectY=" + bottomLeftRectY +
                ", bottomRightRectX=" + bottomRightRectX +
                ", bottomRightRectY=" + bottomRightRectY +
                ", maxWidth=" + maxWidth +
                ", maxHeight=" + maxHeight +
                ", minX=" + minX +
                ", minY=" + minY +
                ", maxX=" + maxX +
                ", maxY=" + maxY +
                '}';
    }
}
