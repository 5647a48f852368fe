// Stand-in for the Adad ad banner service's listener (ir.adad.AdListener).
package ir.adad;

public interface AdListener {
    void onAdRequest();

    void onFailedToReceiveAd();

    void onReceiveAd();

    void onClick();
}
