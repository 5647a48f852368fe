// Stand-in for the Adad ad banner service (ir.adad.Adad): holds the switch and the current
// listener that the banner view (AdView) reports to. No ad service is reached.
package ir.adad;

public class Adad {

    static boolean disabled;
    static AdListener listener;

    public static void setDisabled(boolean disabled) {
        Adad.disabled = disabled;
    }

    public static void setAdListener(AdListener listener) {
        Adad.listener = listener;
    }
}
