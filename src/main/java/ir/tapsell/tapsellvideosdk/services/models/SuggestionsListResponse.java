/*
 * Holds the server's suggestions-list reply, adding suggested items, an awarded-coin count and
 * flags for disabling calls to action and for picking a direct ad at random to the profile status
 * reply. After parsing, run initSuggestions before filter, since each item's preCheck relies on
 * the strategies that init derives. filter then drops items whose device pre-check fails, and
 * shuffleSuggestions can reorder the remaining items in place.
 */
package ir.tapsell.tapsellvideosdk.services.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.tapsellvideosdk.NoProguard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class SuggestionsListResponse extends ProfileStatusResponse implements NoProguard {

    @SerializedName("suggestions")
    private List<SuggestedCallToActionsItem> suggestions;

    @SerializedName("awardedCoin")
    private Integer awardedCoin;

    @SerializedName("ctaDisabled")
    private Boolean ctaDisabled;

    @SerializedName("ctaDisabledMessage")
    private String ctaDisabledMessage;

    @SerializedName("selectDirectAdRandomly")
    private Boolean selectDirectAdRandomly;

    /**
     * Starts with an empty modifiable list, so filter and shuffleSuggestions work on a fresh
     * object. Gson replaces the list when the JSON has a suggestions key.
     */
    public SuggestionsListResponse() {
        super();
        setSuggestions(new ArrayList<SuggestedCallToActionsItem>());
    }

    /**
     * Scans the inherited product list for an exact sku match and returns false when nothing
     * matches.
     */
    public boolean containsProduct(String sku) {
        for (AvailableProductItem product : availableProductItems) {
            if (product.getSku().equals(sku))
                return true;
        }

        return false;
    }

    /**
     * Removes failing items in place through the iterator, so the list can shrink safely during
     * the walk. Any list reference obtained earlier from getSuggestions sees the change.
     */
    public void filter(Context context) {

        Iterator<SuggestedCallToActionsItem> iterator = suggestions.iterator();
        while (iterator.hasNext()) {
            SuggestedCallToActionsItem currentItem = iterator.next();
            if (!currentItem.preCheck(context)) {
                // Remove the current element from the iterator and the list.
                iterator.remove();
            }
        }
    }

    public Integer getAwardedCoin() {
        return awardedCoin;
    }

    public Boolean getCtaDisabled() {
        return ctaDisabled;
    }

    public String getCtaDisabledMessage() {
        return ctaDisabledMessage;
    }

    public Boolean getSelectDirectAdRandomly() {
        return selectDirectAdRandomly;
    }

    public List<SuggestedCallToActionsItem> getSuggestions() {
        return suggestions;
    }

    public void initSuggestions() {
        for (SuggestedCallToActionsItem suggestedCTA : suggestions) {
            suggestedCTA.init();
        }
    }

    public void setAwardedCoin(Integer awardedCoin) {
        this.awardedCoin = awardedCoin;
    }

    public void setCtaDisabled(Boolean ctaDisabled) {
        this.ctaDisabled = ctaDisabled;
    }

    public void setCtaDisabledMessage(String ctaDisabledMessage) {
        this.ctaDisabledMessage = ctaDisabledMessage;
    }

    public void setSelectDirectAdRandomly(Boolean selectDirectAdRandomly) {
        this.selectDirectAdRandomly = selectDirectAdRandomly;
    }

    public void setSuggestions(List<SuggestedCallToActionsItem> suggestions) {
        this.suggestions = suggestions;
    }

    public void shuffleSuggestions() {
        // Reorders the list in place, using a random source seeded from the current time in
        // milliseconds.
        Collections.shuffle(suggestions, new Random(new Date().getTime()));
    }
}
