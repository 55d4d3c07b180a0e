// Stand-in for Android-SpinKit's SpriteFactory, which is not served: one plain turning sprite for every style.
package com.github.ybq.android.spinkit;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class SpriteFactory {

    public static Sprite create(Style style) {
        return new Sprite();
    }
}
