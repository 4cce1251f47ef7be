/*
 * Gson model for an app entry, mapping server keys for description, icon URL, name and link.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class Apps {
    @SerializedName("AppDescription")
    public String desc;

    @SerializedName("AppIconUrl")
    public String icon;

    @SerializedName("AppName")
    public String name;

    @SerializedName("AppUrl")
    public String url;
}
