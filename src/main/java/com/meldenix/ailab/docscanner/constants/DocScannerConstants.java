/*
 * Holds one package-visible string set in a static initializer.
 */
package com.meldenix.ailab.docscanner.constants;

/**
 * 常量类
 **/
public class DocScannerConstants {
    static String defaultValue;

    public DocScannerConstants() {
    }

    static {
        defaultValue = "dd";
    }
}
