/*
 * Holds one offer's image URL and its redirect link.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class Offers {

    @SerializedName("imageUrl")
    public String image;

    @SerializedName("redirectUrl")
    public String link;

}
