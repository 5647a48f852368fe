package ir.tapsell.tapsellvideosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import ir.tapsell.tapsellvideosdk.developer.CheckCtaAvailabilityResponseHandler;
import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;
import ir.tapsell.tapsellvideosdk.services.asynchservices.callback.FailSuccessJsonSample;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionUtility;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.services.models.SuggestedCallToActionsItem;
import ir.tapsell.tapsellvideosdk.services.models.cta.CtaState;
import ir.tapsell.tapsellvideosdk.utils.PreferenceStore;
import ir.tapsell.tapsellvideosdk.utils.UiHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    private Activity activity;
    /**
     * answer[0] holds the state and answer[1] the availability from the last handler call. A null
     * answer[0] means no reply yet, and await polls for that.
     */
    private final Boolean[] answer = new Boolean[2];
    private final CheckCtaAvailabilityResponseHandler handler = new CheckCtaAvailabilityResponseHandler() {
        @Override
        public void onResponse(Boolean state, Boolean isCtaAvailable) {
            answer[0] = state;
            answer[1] = isCtaAvailable;
        }
    };

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        StandIns.up("ad-server.example");
        StandIns.AD.reset();
        resetStore();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The SDK keeps its preferences in a static instance: each test starts from a fresh one. */
    public static void resetStore() throws Exception {
        // Sets the static instance field to null by reflection; setAccessible lets the test write
        // it even if it is not public.
        java.lang.reflect.Field instance = PreferenceStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Polls on the test thread. Each round idles the main looper so posted callbacks run, then
     * returns the first non-null value, sleeping 20 ms between tries. After 20 seconds fail
     * throws, so the final return null is never reached.
     */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
        }
        fail("no answer in time");
        return null;
    }

    @Test
    public void handshakeStoresTokenAndLaterRequestsCarryTheSecretKey() throws Exception {
        DeveloperInterface sdk = DeveloperInterface.getInstance(activity);
        sdk.init("developer-key", activity);
        PreferenceStore store = PreferenceStore.getInstance(activity);
        // Before any request the store holds no token key.
        assertNull(store.getTokenInfo().getKey());

        sdk.checkCtaAvailability(activity, DeveloperInterface.DEFAULT_MIN_AWARD, 32, handler);
        await(() -> answer[0]);
        // The first check answers true and true, stores a token, and the server has seen exactly
        // one secret key.
        assertEquals(Arrays.asList(true, true), Arrays.asList(answer));
        String key = store.getTokenInfo().getKey();
        assertNotNull(key);
        assertEquals(1, StandIns.AD.secretKeys().size());

        // Without the cached state the server is asked again, with the stored token.
        store.clearCtaAvailableState();
        answer[0] = null;
        sdk.checkCtaAvailability(activity, DeveloperInterface.DEFAULT_MIN_AWARD, 32, handler);
        await(() -> answer[0]);
        assertEquals(key, store.getTokenInfo().getKey());
        List<String> keys = StandIns.AD.secretKeys();
        assertEquals(2, keys.size());
        assertNotEquals("bad-key", keys.get(1));
        assertFalse(keys.get(1).contains("developer-key"));
    }

    @Test
    public void requestWaitingForTheHandshakeReportsANetworkError() throws Exception {
        DeveloperInterface.getInstance(activity).init("developer-key", activity);
        final Integer[] code = new Integer[1];
        // init starts the handshake, and this request to an unreachable host must report
        // NETWORK_ERROR through failed while the token from the handshake is still stored.
        HttpConnectionHelper.getInstance().makeHttpConnection(new HttpRequestSample<Void, String>(
                "https://offline.example/api/v1/state", new HashMap<String, Object>(), "POST", activity) {
            public String successfull(String response, Void reply) {
                code[0] = 200;
                return null;
            }

            public String failed(int failCode, Void reply) {
                code[0] = failCode;
                return null;
            }
        }, activity);
        assertEquals(HttpConnectionUtility.NETWORK_ERROR, (int) await(() -> code[0]));
        assertNotNull(PreferenceStore.getInstance(activity).getTokenInfo().getKey());
    }

    @Test
    public void cachedAvailabilityAnswersWithoutARequest() {
        // A cached state answers synchronously: the handler has already run when the call returns,
        // and no secret key reaches the server.
        PreferenceStore.getInstance(activity).setCtaAvailableState(new CtaState(true, false));
        DeveloperInterface.getInstance(activity).checkCtaAvailability(activity, DeveloperInterface.DEFAULT_MIN_AWARD, 32, handler);
        assertEquals(Arrays.asList(true, false), Arrays.asList(answer));
        assertTrue(StandIns.AD.secretKeys().isEmpty());
    }

    @Test
    public void completionStrategyAndValidationRuleForms() {
        SuggestedCallToActionsItem item = new SuggestedCallToActionsItem();
        // Each strategy is a keyword with an optional argument: Check takes a package name,
        // Duration a number read back as 30, and Always takes none.
        item.setCompletionStrategy("Check com.other.app");
        assertEquals(SuggestedCallToActionsItem.CHECK_PACK, (int) item.getCheckStrategy());
        assertEquals("com.other.app", item.getCheckPack());
        item.setCompletionStrategy("Duration 30");
        assertEquals(SuggestedCallToActionsItem.DURATION_PASSED, (int) item.getCheckStrategy());
        assertEquals(30, item.getDuration());
        item.setCompletionStrategy("Always");
        assertEquals(SuggestedCallToActionsItem.ALWAYS_OK, (int) item.getCheckStrategy());

        // PackageNot holds only while the package is absent. PackageExist needs the package, and
        // when a version is given, an installed version 4 passes a rule naming 4 and fails one
        // naming 5.
        item.setSuggestionValidationRule("PackageNot com.other.app");
        assertTrue(item.preCheck(activity));
        install("com.other.app", 4);
        assertFalse(item.preCheck(activity));
        item.setSuggestionValidationRule("PackageExist com.other.app 5");
        assertFalse(item.preCheck(activity));
        item.setSuggestionValidationRule("PackageExist com.other.app 4");
        assertTrue(item.preCheck(activity));
        item.setSuggestionValidationRule("PackageExist com.missing.app");
        assertFalse(item.preCheck(activity));
        item.setSuggestionValidationRule("None");
        assertTrue(item.preCheck(activity));
        // a rule of no known form leaves the item available
        SuggestedCallToActionsItem unknown = new SuggestedCallToActionsItem();
        unknown.setSuggestionValidationRule("Sometimes");
        assertTrue(unknown.preCheck(activity));
    }

    @Test
    public void checkPackAndDurationListsGiveTheDoneSuggestions() throws Exception {
        PreferenceStore store = PreferenceStore.getInstance(activity);
        // s2 names the same package as s1 and is not kept: the map holds one entry per package,
        // the one added first.
        store.addCheckPack("s1", "com.other.app");
        store.addCheckPack("s2", "com.other.app");
        store.addCheckPack("s3", "com.third.app");
        Map<String, String> packs = new HashMap<>();
        packs.put("s1", "com.other.app");
        packs.put("s3", "com.third.app");
        assertEquals(packs, store.getCheckPackMap());

        // d1, given 0, counts as done after the 5 ms sleep, while d2, given 1, does not.
        // Installing com.other.app completes s1, but com.third.app stays missing, so s3 is not
        // done.
        store.addDurationPassed("d1", 0);
        store.addDurationPassed("d2", 1);
        store.addAlwaysOkApp("a1");
        install("com.other.app", 1);
        Thread.sleep(5);
        List<?> done = (List<?>) store.getDoneSuggestions().get("doneSuggestions");
        // Here the done list comes out as the always-ok entry, then the check-pack entry, then the
        // duration entry.
        assertEquals(Arrays.asList("a1", "s1", "d1"), done);

        // removeFromLists takes the list in its bracketed string form and removes those IDs from
        // all three lists, leaving only s3 and d2.
        store.removeFromLists("[s1, d1, a1]");
        assertEquals(1, store.getCheckPackMap().size());
        assertEquals(1, store.getDurationPassedMap().size());
        assertTrue(store.getAlwaysOkApps().isEmpty());

        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        // p2 is added with first as its predecessor. Removing first leaves one entry, written as
        // the predecessor's UUID, its own UUID and its name, and removing second leaves the store
        // empty, read as null.
        store.addParallelJob("p1", first, null);
        store.addParallelJob("p2", second, first);
        store.removeParallelJob(first);
        assertEquals(first + " " + second + " p2", store.getParallelJobs());
        store.removeParallelJob(second);
        assertNull(store.getParallelJobs());
    }

    @Test
    public void failSuccessJsonSampleReadsBothEnvelopes() {
        FailSuccessJsonSample sample = new FailSuccessJsonSample();
        assertTrue(sample.init("{\"IsSuccessful\":true,\"message\":\"done\"}"));
        // A successful envelope reports failure code -1, and a failed one reports its errorCode.
        // An empty string fails to parse and leaves the code at 0.
        assertEquals(-1, sample.getFailureCode());
        assertEquals("done", sample.getMessage());
        assertFalse(sample.init("{\"IsSuccessful\":false,\"errorCode\":7,\"message\":\"refused\"}"));
        assertEquals(7, sample.getFailureCode());
        assertEquals("refused", sample.getMessage());
        assertFalse(sample.init(""));
        assertEquals(0, sample.getFailureCode());
    }

    @Test
    public void uiHelperShowsALocalImage() throws Exception {
        File file = new File(activity.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(24, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final ImageView view = new ImageView(activity);
        final Drawable placeholder = new ColorDrawable(0xff808080);
        // Loading is asynchronous, so await polls until the view holds a BitmapDrawable. A width
        // of 24 shows the bitmap written to the cache file was decoded.
        UiHelper.getInstance(activity).showLogoWithSpecificDefault("file://" + file.getPath(), view, placeholder);
        BitmapDrawable shown = await(() -> view.getDrawable() instanceof BitmapDrawable ? (BitmapDrawable) view.getDrawable() : null);
        assertEquals(24, shown.getBitmap().getWidth());
    }

    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Registers the package with Robolectric's package manager, so preCheck and the store see
        // it as installed with the given version code.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }
}
