package ir.tapsell.tapsellvideosdk.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.d.a.b.d_2;
import com.d.a.b.e_2;

import ir.tapsell.tapsellvideosdk.NoProguard;

public class UiHelper implements NoProguard {

	private static UiHelper _instance;

	public UiHelper(Context context) {
		com.d.a.b.c_2 options = getDefaultDisplayOptions().a();
		e_2 config = new e_2.a_2(context).a(options).a();
		d_2.a().a(config);
	}

	public static com.d.a.b.c_2.a_2 getDefaultDisplayOptions() {
		return new com.d.a.b.c_2.a_2().a(true).b(true)
			.a(new com.d.a.b.c.b_2(300, true, false, false));
	}

	/**
	 * Only the first call's context is used. Later contexts are ignored.
	 */
	public static UiHelper getInstance(Context context) {
		if (_instance == null)
			_instance = new UiHelper(context);
		return _instance;
	}

	public void showLogoWithSpecificDefault(String logoUrl, ImageView imageView, Drawable defaultParam) {
		// A fresh builder from getDefaultDisplayOptions is used, so the shared defaults stay
		// unchanged. The same drawable goes to all three setters.
		com.d.a.b.c_2 options = getDefaultDisplayOptions().b(defaultParam).c(defaultParam).a(defaultParam).a();
		// With a null view, no request is made.
		if (imageView != null)
			d_2.a().a(logoUrl, imageView, options);
	}
}
