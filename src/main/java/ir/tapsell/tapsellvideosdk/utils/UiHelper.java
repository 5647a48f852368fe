/*
 * Sets up Universal Image Loader's global ImageLoader with memory and disk caching and a 300 ms
 * fade-in for images loaded from the network, and shows logo images through it. getInstance builds
 * the helper, and so runs that setup, only on its first call.
 */
package ir.tapsell.tapsellvideosdk.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import ir.tapsell.tapsellvideosdk.NoProguard;

public class UiHelper implements NoProguard {

	private static UiHelper _instance;

	public UiHelper(Context context) {
		DisplayImageOptions options = getDefaultDisplayOptions().build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(options).build();
		ImageLoader.getInstance().init(config);
	}

	public static DisplayImageOptions.Builder getDefaultDisplayOptions() {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
			.displayer(new FadeInBitmapDisplayer(300, true, false, false));
	}

	public static UiHelper getInstance(Context context) {
		if (_instance == null)
			_instance = new UiHelper(context);
		return _instance;
	}

	public void showLogoWithSpecificDefault(String logoUrl, ImageView imageView, Drawable defaultImage) {
		// Starts from the same defaults and shows the given drawable while loading, for an empty
		// URL and on failure; a null ImageView shows nothing.
		DisplayImageOptions options = getDefaultDisplayOptions().showImageOnLoading(defaultImage).showImageForEmptyUri(defaultImage).showImageOnFail(defaultImage).build();
		if (imageView != null)
			ImageLoader.getInstance().displayImage(logoUrl, imageView, options);
	}
}
