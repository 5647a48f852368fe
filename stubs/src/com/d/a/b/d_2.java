// Stand-in for the image loader under the short name com.d.a.b.d_2: hands on to the real
// universal-image-loader's ImageLoader (a() = getInstance, a(config) = init, a(url, view, options)
// = displayImage).
package com.d.a.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class d_2 {

    private static final d_2 instance = new d_2();

    public static d_2 a() {
        return instance;
    }

    public void a(e_2 config) {
        ImageLoader.getInstance().init(config.configuration);
    }

    public void a(String url, ImageView view, c_2 options) {
        ImageLoader.getInstance().displayImage(url, view, options.options);
    }
}
