// Stand-in for the Adad banner view (ir.adad.AdView): a plain placeholder banner. Shown, it reports
// a request and a received ad to the current Adad listener and calls its onClick() when tapped;
// with Adad disabled it shows nothing and reports nothing.
package ir.adad;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView implements View.OnClickListener {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFF2E7D32);
        setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Adad.disabled) {
            setVisibility(GONE);
        } else if (Adad.listener != null) {
            Adad.listener.onAdRequest();
            Adad.listener.onReceiveAd();
        }
    }

    @Override
    public void onClick(View v) {
        if (!Adad.disabled && Adad.listener != null) Adad.listener.onClick();
    }
}
