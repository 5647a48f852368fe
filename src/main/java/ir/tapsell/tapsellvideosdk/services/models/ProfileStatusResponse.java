/*
 * Gson-mapped profile status: the user's coin balance and the list of products available to buy.
 * Gson uses the no-argument constructor, so a reply without availableProductItems leaves an empty
 * list, not null. An explicit JSON null still replaces it with null. A missing balance reads as 0.
 */
package ir.tapsell.tapsellvideosdk.services.models;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.tapsellvideosdk.NoProguard;

import java.util.ArrayList;
import java.util.List;

public class ProfileStatusResponse implements NoProguard {
    @SerializedName("userTapCoinAmount")
    private int userTapCoinAmount;
    @SerializedName("availableProductItems")
    protected List<AvailableProductItem> availableProductItems;

    public ProfileStatusResponse() {
        setAvailableProductItems(new ArrayList<AvailableProductItem>());
    }

    public List<AvailableProductItem> getAvailableProductItems() {
        return availableProductItems;
    }

    public int getUserTapCoinAmount() {
        return userTapCoinAmount;
    }

    public void setAvailableProductItems(List<AvailableProductItem> availableProductItems) {
        this.availableProductItems = availableProductItems;
    }

    public void setUserTapCoinAmount(int userTapCoinAmount) {
        this.userTapCoinAmount = userTapCoinAmount;
    }

}
