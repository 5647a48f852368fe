/*
 * Gson-mapped product offered for coins, holding its id, title, icon address, coin price and sku,
 * with plain getters and setters. Gson parses guid from its string form into a UUID, so a
 * malformed id fails the whole parse. A missing coinPrice reads as 0, and missing strings read as
 * null.
 */
package ir.tapsell.tapsellvideosdk.services.models;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.tapsellvideosdk.NoProguard;

import java.util.UUID;

public class AvailableProductItem implements NoProguard {
    @SerializedName("guid")
    private UUID guid;
    @SerializedName("title")
    private String title;
    @SerializedName("iconUrl")
    private String iconUrl;
    @SerializedName("coinPrice")
    private int coinPrice;
    @SerializedName("sku")
    private String sku;

    public int getCoinPrice() {
        return coinPrice;
    }

    public UUID getGuid() {
        return guid;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public void setCoinPrice(int coinPrice) {
        this.coinPrice = coinPrice;
    }

    public void setGuid(UUID guid) {
        this.guid = guid;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
