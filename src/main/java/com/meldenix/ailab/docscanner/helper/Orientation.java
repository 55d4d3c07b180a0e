package com.meldenix.ailab.docscanner.helper;

/**
 * 检测模式 ： 竖直，水平呈现
 */
public enum Orientation {
    /**
     * 纵向
     */
    VERTICAL,
    /**
     * 横向
     */
    HORIZONTAL
}
