// Stand-in for the fade-in image displayer under the short name com.d.a.b.c.b_2: the real
// universal-image-loader FadeInBitmapDisplayer (duration ms, animate from network, disk, memory).
package com.d.a.b.c;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class b_2 extends FadeInBitmapDisplayer {

    public b_2(int durationMillis, boolean fromNetwork, boolean fromDisk, boolean fromMemory) {
        super(durationMillis, fromNetwork, fromDisk, fromMemory);
    }
}
