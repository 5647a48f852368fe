/*
 * Gson-mapped envelope of a service reply: success flag, message, error code and identifier. JSON
 * keys come from the annotations; note the capitalised "IsSuccessful". Absent fields keep Java
 * defaults, so a reply with no flag reads as failure with error code 0.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.helper;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.tapsellvideosdk.NoProguard;

public class FailSuccessReply implements NoProguard {

    @SerializedName("IsSuccessful")
    private boolean success;
    @SerializedName("message")
    private String message;
    @SerializedName("errorCode")
    private int errorCode;
    @SerializedName("identifier")
    private int identifier;

    public int getErrorCode() {
        return this.errorCode;
    }

    public int getIdentifier() {
        return this.identifier;
    }

    public String getMessage() {
        return this.message;
    }

    public boolean isSuccess() {
        return this.success;
    }
}
