/*
 * Request listener whose only addition to BaseRequestListener is reporting DataResponse as the
 * type to parse replies into. Its three constructors pass the activity, the progress dialog and a
 * ProfileService, a dialog click handler or both to the matching parent constructor unchanged.
 */
package in.co.dradatro.app.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.google.gson.reflect.TypeToken;

import in.co.dradatro.app.services.ProfileService;

import java.lang.reflect.Type;

public class SimpleListener extends BaseRequestListener{
    public SimpleListener(Activity parent, ProgressDialog progressDialog, ProfileService profileService){
        super(parent, progressDialog, profileService);
    }

    public SimpleListener(Activity parent, ProgressDialog progressDialog, DialogInterface.OnClickListener onClickListener){
        super(parent, progressDialog, onClickListener);
    }

    public SimpleListener(Activity parent, ProgressDialog progressDialog, DialogInterface.OnClickListener onClickListener, ProfileService profileService){
        super(parent, progressDialog, onClickListener, profileService);
    }

    @Override
    public Type responseType() {
        // The anonymous subclass is how Gson's TypeToken captures a reflective Type object.
        return new TypeToken<DataResponse>() {}.getType();
    }

}
