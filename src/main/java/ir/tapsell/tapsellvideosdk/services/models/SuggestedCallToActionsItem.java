/*
 * Holds one suggested call-to-action as Gson builds it from JSON, and turns its text rules into
 * numeric strategies. setSuggestionValidationRule maps the validation rule to preCheckStrategy
 * plus a package name and version, and preCheck later tests these against the device to decide
 * whether the item may be offered. setCompletionStrategy likewise maps the completion rule to
 * checkStrategy, checkPack or duration. Gson fills fields directly without calling setters, so
 * init must run after parsing for these derived fields to be set. selectItem then records the
 * completion check locally, posts the selection to the server and, once the reply arrives, caches
 * the profile and may start the action.
 */
package ir.tapsell.tapsellvideosdk.services.models;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.tapsellvideosdk.NoProguard;
import ir.tapsell.tapsellvideosdk.services.ApiEndpoints;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnection;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.utils.CacheManager;
import ir.tapsell.tapsellvideosdk.utils.Helper;
import ir.tapsell.tapsellvideosdk.utils.JsonParser;
import ir.tapsell.tapsellvideosdk.utils.PreferenceStore;
import ir.tapsell.tapsellvideosdk.utils.Tools;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SuggestedCallToActionsItem implements NoProguard, Serializable {

    private static final String SHOW_WEB_VIEW_COMMAND = "{{show_web_view}}";
    /**
     * Marker that reachVideoUrl removes from the video address.
     */
    private static final String DISABLE_BACK_COMMAND = "{{disable_back}}";

    private static final long serialVersionUID = 3747271516234822992L;
    @SerializedName("awardCoin")
    private int awardCoin;

    @SerializedName("title")
    private String title;

    @SerializedName("iconUrl")
    private String iconUrl;

    @SerializedName("picUrl")
    private String picUrl;

    @SerializedName("callToActionId")
    UUID callToActionId;

    @SerializedName("suggestionId")
    UUID suggestionId;

    @SerializedName("actionOnClick")
    private String actionOnClick;

    /**
     * Gson keeps this default when the JSON has no such key, because it builds the object through
     * the implicit no-arg constructor first. selectItem launches the action after the server reply
     * only while this still equals Intent.ACTION_VIEW.
     */
    @SerializedName("actionOnClickType")
    private String actionOnClickType = "android.intent.action.VIEW";

    @SerializedName("completionStrategy")
    private String completionStrategy;

    @SerializedName("checkStrategy")
    private int checkStrategy;

    @SerializedName("preCheckStrategy")
    private int preCheckStrategy;

    @SerializedName("suggestionValidationRule")
    private String suggestionValidationRule;

    @SerializedName("notExistingPackageName")
    private String notExistingPackageName;

    @SerializedName("existingPackageName")
    private String existingPackageName;

    @SerializedName("existingPackageVersion")
    private Integer existingPackageVersion;

    @SerializedName("htmlDescription")
    private String htmlDescription;

    @SerializedName("checkPack")
    private String checkPack;

    @SerializedName("duration")
    private int duration;

    @SerializedName("showDescriptionInDirect")
    private Boolean showDescriptionInDirect = false;

    @SerializedName("parallelJobChecker")
    String parallelJobChecker;

    /**
     * Like actionOnClickType, this keeps START_ACTIVITY when the key is absent from the JSON.
     */
    @SerializedName("startType")
    Integer startType = START_ACTIVITY;

    private String todoCommand;

    /**
     * Codes for preCheckStrategy. A preCheckStrategy that no rule ever sets stays 0, which
     * preCheck treats as PACKAGE_NOT_EXIST with no package name, so the item stays available.
     */
    public static final int IMEI_NOT_NULL = 1;

    public static final int PACKAGE_NOT_EXIST = 0;
    public static final int PACKAGE_EXIST = 3;
    public static final int PACKAGE_EXIST_WITH_VERSION = 4;

    /**
     * With NONE, preCheck accepts the item without any device check.
     */
    public static final int NONE = 2;

    /**
     * Codes for checkStrategy, set by setCompletionStrategy and read in selectItem. ASK_SERVER
     * makes selectItem store nothing in PreferenceStore.
     */
    public static final int ASK_SERVER = 0;
    public static final int CHECK_PACK = 2;
    public static final int ALWAYS_OK = 1;
    public static final int DURATION_PASSED = 3;

    public static final int START_ACTIVITY = 1;
    public static final int START_SERVICE = 2;

    /**
     * Accepts an id only if it is non-null, longer than 10 characters and parses as a long. For
     * example, a 15-digit id passes, while a 10-digit id or one with letters fails.
     */
    private boolean isImei(String s) {
        if (s != null && s.length() > 10) {
            return isInteger(s);
        }
        return false;
    }

    /**
     * True when the whole string parses as a signed long, so a leading minus sign is accepted.
     * Values beyond the long range return false.
     */
    private boolean isInteger(String s) {
        boolean isValidInteger = false;
        try {
            Long.parseLong(s);

            isValidInteger = true;
        } catch (NumberFormatException ex) {
            // s is not an integer
        }

        return isValidInteger;
    }

    public String getActionOnClick() {
        return actionOnClick;
    }

    public String getActionOnClickType() {
        return actionOnClickType;
    }

    public int getAwardCoin() {
        return awardCoin;
    }

    public UUID getCallToActionId() {
        return callToActionId;
    }

    public String getCheckPack() {
        return checkPack;
    }

    public Integer getCheckStrategy() {
        return checkStrategy;
    }

    public String getCompletionStrategy() {
        return completionStrategy;
    }

    public int getDuration() {
        return duration;
    }

    public String getExistingPackageName() {
        return existingPackageName;
    }

    public Integer getExistingPackageVersion() {
        return existingPackageVersion;
    }

    public String getHtmlDescription() {
        return htmlDescription;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getNotExistingPackageName() {
        return notExistingPackageName;
    }

    public String getParallelJobChecker() {
        return parallelJobChecker;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public int getPreCheckStrategy() {
        return preCheckStrategy;
    }

    public Boolean getShowDescriptionInDirect() {
        return showDescriptionInDirect;
    }

    public Integer getStartType() {
        return startType;
    }

    public UUID getSuggestionId() {
        return suggestionId;
    }

    public String getSuggestionValidationRule() {
        return suggestionValidationRule;
    }

    public String getTitle() {
        return title;
    }

    public String getTodoCommand() {
        return todoCommand;
    }

    public String getTodoCommand(Context context) {
        return "";
    }

    /**
     * Sends each parsed value back through its setter, so the parsing setters derive
     * preCheckStrategy, checkStrategy, checkPack, duration and the package fields from the rule
     * strings. Call it once after Gson builds the object and before preCheck or selectItem.
     */
    public void init() {

        setSuggestionId(suggestionId);

        setCallToActionId(callToActionId);

        setTitle(title);

        setAwardCoin(awardCoin);

        setActionOnClick(actionOnClick);

        setCompletionStrategy(completionStrategy);

        setSuggestionValidationRule(suggestionValidationRule);

        setParallelJobChecker(parallelJobChecker);

        setHtmlDescription(htmlDescription);

        setIconUrl(iconUrl);

        setPicUrl(picUrl);
    }

    /**
     * Matches the PlayVideo::: marker anywhere in actionOnClick. selectItem keeps no local
     * completion record for video items.
     */
    public boolean isVideo() {
        return actionOnClick.contains("PlayVideo:::");
    }

    public boolean isWebView() {
        return actionOnClick.contains("WebView:::");
    }

    /**
     * Decides whether the item can be offered on this device, using the code set from the
     * validation rule. A code that matches no branch, such as PACKAGE_EXIST_WITH_VERSION, leaves
     * the result true.
     */
    public boolean preCheck(Context context) {
        boolean isAvailable = true;
        if (preCheckStrategy == IMEI_NOT_NULL) {
            // The item is available only when the telephony service reports a device id that
            // passes isImei.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            isAvailable = isImei(imei);
        } else if (preCheckStrategy == PACKAGE_NOT_EXIST) {
            // The item becomes unavailable as soon as an installed package exactly equals
            // notExistingPackageName. With a null name nothing matches, so the item stays
            // available.
            final PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> packages =
                    pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo application : packages) {
                if (application.packageName.equals(this.notExistingPackageName)) {
                    isAvailable = false;
                    break;
                }
            }
        } else if (preCheckStrategy == PACKAGE_EXIST) {

            final PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> packages =
                    pm.getInstalledApplications(PackageManager.GET_META_DATA);
            // The result starts false and turns true only when the named package is installed and,
            // unless the wanted version is -1, its versionCode is at least that version. For
            // example, a wanted version of 40 with 38 installed skips to the next entry and the
            // result stays false.
            isAvailable = false;
            for (ApplicationInfo application : packages) {
                if (this.existingPackageName.equals(application.packageName)) {
                    try {
                        if (existingPackageVersion != -1) {
                            PackageInfo packageInfo = pm.getPackageInfo(existingPackageName, 0);

                            if (packageInfo.versionCode < existingPackageVersion)
                                continue;
                        }

                        isAvailable = true;
                        break;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else if (preCheckStrategy == NONE) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Strips the PlayVideo::: marker and any {{disable_back}} marker, then keeps the text before
     * the first :::#::: separator. For example, PlayVideo:::v.mp4{{disable_back}}:::#:::x yields
     * v.mp4.
     */
    public String reachVideoUrl() {
        String result = getActionOnClick().replace("PlayVideo:::", "");
        if (result.contains(DISABLE_BACK_COMMAND))
            result = result.replace(DISABLE_BACK_COMMAND, "");
        return result.split(":::#:::")[0];
    }

    /**
     * Records how completion of this item will be checked later, then reports the selection for
     * this suggestion id to the server. pd, when given, goes to the connection and is dismissed
     * once the reply arrives.
     */
    public void selectItem(final Context context, final ProgressDialog pd) {
        // Video and web-view actions get no local record. For the rest, CHECK_PACK stores the
        // package to look for, ALWAYS_OK marks the suggestion id, and DURATION_PASSED stores the
        // duration, all keyed by suggestion id.
        if (!isVideo() && !isWebView()) {
            if (checkStrategy == CHECK_PACK) {
                PreferenceStore.getInstance(context).addCheckPack(suggestionId.toString(), checkPack);
            }
            if (checkStrategy == ALWAYS_OK) {
                PreferenceStore.getInstance(context).addAlwaysOkApp(suggestionId.toString());
            }
            if (checkStrategy == DURATION_PASSED) {
                PreferenceStore.getInstance(context).addDurationPassed(suggestionId.toString(), duration);
            }
        }
        Map<String, String> data = new HashMap<>();
        data.put("newState", "2");
        HttpConnection httpConnection = new HttpConnection(ApiEndpoints.getSuggestionUrl(suggestionId.toString()), data, "POST", context, pd) {
            @Override
            public void onGetResponse(String response) {
                try {
                    if (pd != null)
                        pd.dismiss();

                    // The reply is parsed and cached before the action starts, so the cache
                    // already holds the fresh profile when the action runs. Any failure, including
                    // a parse error, is only logged, and the action is then not started.
                    ProfileStatusResponse profileStatusResponse = new JsonParser().fromJson(response, ProfileStatusResponse.class);

                    CacheManager.getInstance(context).put(profileStatusResponse);

                    // Only items whose action type is Intent.ACTION_VIEW are launched from here.
                    if (actionOnClickType.equals(Intent.ACTION_VIEW))
                        Helper.startAnAction(context, SuggestedCallToActionsItem.this).startAction();
                } catch (Exception e) {
                    Tools.log(e.getMessage());
                }
            }


        };
        HttpConnectionHelper.getInstance().makeHttpConnection(httpConnection, context);
    }

    public void setActionOnClick(String actionOnClick) {
        this.actionOnClick = actionOnClick;
    }

    public void setActionOnClickType(String actionOnClickType) {
        this.actionOnClickType = actionOnClickType;
    }

    public void setAwardCoin(int awardCoin) {
        this.awardCoin = awardCoin;
    }

    public void setCallToActionId(UUID callToActionId) {
        this.callToActionId = callToActionId;
    }

    public void setCheckPack(String checkPack) {
        this.checkPack = checkPack;
    }

    /**
     * Tests the keywords in the order Always, Ask, Check, Duration, so a string holding several
     * takes the first match. Check and Duration read their argument from the second
     * space-separated word: Duration 30 sets duration to 30, and Check a.b sets checkPack to a.b.
     * A string with none of the keywords leaves checkStrategy unchanged.
     */
    public void setCompletionStrategy(String completionStrategy) {
        this.completionStrategy = completionStrategy;

        if (completionStrategy.contains("Always")) {
            this.checkStrategy = SuggestedCallToActionsItem.ALWAYS_OK;
        } else if (completionStrategy.contains("Ask")) {
            this.checkStrategy = SuggestedCallToActionsItem.ASK_SERVER;
        } else if (completionStrategy.contains("Check")) {
            this.checkStrategy = CHECK_PACK;
            this.checkPack = completionStrategy.split(" ")[1];
        } else if (completionStrategy.contains("Duration")) {
            this.checkStrategy = DURATION_PASSED;
            this.duration = Integer.parseInt(completionStrategy.split(" ")[1]);
        }
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setExistingPackageName(String existingPackageName) {
        this.existingPackageName = existingPackageName;
    }

    public void setExistingPackageVersion(Integer existingPackageVersion) {
        this.existingPackageVersion = existingPackageVersion;
    }

    public void setHtmlDescription(String htmlDescription) {
        this.htmlDescription = htmlDescription;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setNotExistingPackageName(String notExistingPackageName) {
        this.notExistingPackageName = notExistingPackageName;
    }

    public void setParallelJobChecker(String parallelJobChecker) {
        this.parallelJobChecker = parallelJobChecker;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setPreCheckStrategy(int preCheckStrategy) {
        this.preCheckStrategy = preCheckStrategy;
    }

    public void setShowDescriptionInDirect(Boolean showDescriptionInDirect) {
        this.showDescriptionInDirect = showDescriptionInDirect;
    }

    public void setStartType(Integer startType) {
        this.startType = startType;
    }

    public void setSuggestionId(UUID suggestionId) {
        this.suggestionId = suggestionId;
    }

    /**
     * Tests the keywords in the order None, PackageNot, PackageExist, Imei, and takes the first
     * match. PackageNot reads the package name from the second word. PackageExist a.b 40 sets
     * existingPackageName to a.b and the version to 40; with no third word, or a non-number there,
     * the version is -1 and preCheck ignores it. A rule with none of the keywords keeps the
     * previous preCheckStrategy.
     */
    public void setSuggestionValidationRule(String suggestionValidationRule) {
        this.suggestionValidationRule = suggestionValidationRule;

        if (suggestionValidationRule.contains("None")) {
            this.preCheckStrategy = SuggestedCallToActionsItem.NONE;
        } else if (suggestionValidationRule.contains("PackageNot")) {
            this.preCheckStrategy = SuggestedCallToActionsItem.PACKAGE_NOT_EXIST;
            this.notExistingPackageName = suggestionValidationRule.split(" ")[1];
            if (this.notExistingPackageName == null) {
                this.preCheckStrategy = SuggestedCallToActionsItem.NONE;
            }
        } else if (suggestionValidationRule.contains("PackageExist")) {
            this.preCheckStrategy = SuggestedCallToActionsItem.PACKAGE_EXIST;
            String[] ruleParts = suggestionValidationRule.split(" ");
            this.existingPackageName = ruleParts[1];

            if (ruleParts.length > 2)
                try {
                    this.existingPackageVersion = Integer.parseInt(ruleParts[2]);
                } catch (Exception ex) {
                    this.existingPackageVersion = -1;
                    ex.printStackTrace();
                }
            else
                this.existingPackageVersion = -1;

        } else if (suggestionValidationRule.contains("Imei")) {
            this.preCheckStrategy = SuggestedCallToActionsItem.IMEI_NOT_NULL;
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTodoCommand(String todoCommand) {
        this.todoCommand = todoCommand;
    }
}
