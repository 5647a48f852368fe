// Stand-in for the image display options under the short name com.d.a.b.c_2 with its builder a_2:
// the real universal-image-loader DisplayImageOptions. Builder: a(bool) memory cache, b(bool) disk
// cache, a(displayer), b/c/a(drawable) image while loading / for an empty address / on failure,
// a() = build.
package com.d.a.b;

import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public class c_2 {

    final DisplayImageOptions options;

    private c_2(DisplayImageOptions options) {
        this.options = options;
    }

    public static class a_2 {
        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        public a_2 a(boolean cacheInMemory) {
            builder.cacheInMemory(cacheInMemory);
            return this;
        }

        public a_2 b(boolean cacheOnDisk) {
            builder.cacheOnDisk(cacheOnDisk);
            return this;
        }

        public a_2 a(BitmapDisplayer displayer) {
            builder.displayer(displayer);
            return this;
        }

        public a_2 b(Drawable loading) {
            builder.showImageOnLoading(loading);
            return this;
        }

        public a_2 c(Drawable emptyUri) {
            builder.showImageForEmptyUri(emptyUri);
            return this;
        }

        public a_2 a(Drawable failed) {
            builder.showImageOnFail(failed);
            return this;
        }

        public c_2 a() {
            return new c_2(builder.build());
        }
    }
}
