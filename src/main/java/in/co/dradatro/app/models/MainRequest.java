package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * The envelope the backend expects around every request body: Gson writes it as
 * {"request": ...}.
 */
public class MainRequest<T> {

    @SerializedName("request")
    private T request;

    public MainRequest(T request) {
        this.request = request;
    }
}
