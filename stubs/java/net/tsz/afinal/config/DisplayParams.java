// Stand-in for afinal's missing DisplayParams (net.tsz.afinal.config): how an ImageDisplayer shows
// a loaded bitmap (type 0 plays the animation, type 1 fades it in).
package net.tsz.afinal.config;

import android.view.animation.Animation;

public class DisplayParams {
    private int displayType;
    private Animation animation;

    public int getDisplayType() {
        return displayType;
    }

    public Animation getAnimation() {
        return animation;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }
}
