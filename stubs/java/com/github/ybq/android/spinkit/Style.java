// Stand-in for Android-SpinKit's Style, which is not served: the fifteen styles, in the order of their names in fox.core.R.
package com.github.ybq.android.spinkit;

public enum Style {
    CHASING_DOTS,
    CIRCLE,
    CUBE_GRID,
    DOUBLE_BOUNCE,
    FADING_CIRCLE,
    FOLDING_CUBE,
    MULTIPLE_PULSE,
    MULTIPLE_PULSE_RING,
    PULSE,
    PULSE_RING,
    ROTATING_CIRCLE,
    ROTATING_PLANE,
    THREE_BOUNCE,
    WANDERING_CUBES,
    WAVE
}
