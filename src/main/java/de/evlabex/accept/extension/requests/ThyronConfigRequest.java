/*
 * Fetches the terminal configuration descriptor from the backend. When its version differs from
 * the one requested, it downloads the zip at its URL and extracts the accepted .cfg entries into
 * private app files prefixed "thyron_". It then records their names in ThyronPreferences. All of
 * this happens inside parseResponse, with isStopped checked between steps, so a stopped request
 * returns null without calling setSuccess or fail. Otherwise each path ends in setSuccess or fail.
 * The returned Integer is the new version only when files were fetched.
 */
package de.evlabex.accept.extension.requests;

import android.content.Context;
import android.text.TextUtils;

import de.evlabex.accept.extension.thyron.ThyronPreferences;
import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.ApiResult;
import de.evlabex.accept.sdk.CustomRequest;
import de.evlabex.accept.sdk.L;
import de.evlabex.accept.sdk.RequestCollisionPolicy;
import de.evlabex.accept.sdk.RequestParam;

import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ThyronConfigRequest extends CustomRequest<Integer> {

    /**
     * These names are accepted exactly as written; the USB and Bluetooth terminal variants are
     * handled separately in isCorrectFile.
     */
    private final String[] filesNames = {
            "iccapp.cfg",
            "cakeys.cfg",
            "clapp.cfg",
            "currency.cfg",
            "securitymode.cfg",
            "terminal.cfg",
    };

    private final int configVersion;
    Context context = null;
    private final boolean isUsb;

    public ThyronConfigRequest(int configVersion, boolean usb, Context c) {
        super(CustomRequest.RequestType.GET, RequestCollisionPolicy.CANCEL_NEW);
        this.configVersion = configVersion;
        this.context = c;
        this.isUsb = usb;
        addGETParam("config_version", "0");
        addGETParam(RequestParam.AUTH_TOKEN);
    }

    @Override
    protected Integer parseResponse(String response) throws JSONException, ParseException {
        JSONObject jo = new JSONObject(response);
        Integer version = null;

        if (jo.has("url")) {
            String url = jo.getString("url");
            if (jo.has("version")) {
                version = jo.getInt("version");
                // The backend version is stored before the comparison, so it is saved even when
                // nothing is downloaded.
                ThyronPreferences.getInstance(context).setThyronConfVersionFromBC(version);

                // Example: requested 0 and response version 0 means no download and a null result;
                // response version 3 means a download and a result of 3.
                if (version == configVersion) {
                    L.d(this, "Version is same as value used for request.");
                    version = null;
                    setSuccess();
                } else {
                    L.d(this, "url: " + url + " version: " + version);
                    ZipInputStream input = null;
                    try {
                        FileOutputStream fos;
                        URL mURL = new URL(url);

                        URLConnection connection = mURL.openConnection();
                        connection.connect();
                        // Checked after connecting but before reading, so a stopped request ends
                        // without opening the zip stream.
                        if (isStopped()) {
                            return null;
                        }

                        input = new ZipInputStream(connection.getInputStream());
                        ZipEntry ze;
                        byte[] buffer = new byte[4096];
                        int count;
                        String fileName;
                        ArrayList<String> files = new ArrayList<>();

                        while ((ze = input.getNextEntry()) != null) {
                            if (isStopped()) {
                                input.close();
                                return null;
                            }
                            fileName = ze.getName();

                            if (isCorrectFile(fileName)) {
                                L.e(this, "Extracting: " + fileName);

                                // terminal_USB.cfg and terminal_BT.cfg are both saved as
                                // terminal.cfg, so the same file name is stored whichever variant
                                // was accepted.
                                if (fileName.startsWith("terminal")) {
                                    fileName = "terminal.cfg";
                                }

                                // Written through the SDK context rather than the field.
                                // MODE_PRIVATE replaces any existing file of the same name.
                                fos = AcceptSDK.getContext().openFileOutput("thyron_" + fileName, Context.MODE_PRIVATE);

                                // Read data per package
                                try {
                                    // On a ZipInputStream, read returns -1 at the end of the
                                    // current entry, so this loop copies one entry only.
                                    while ((count = input.read(buffer, 0, buffer.length)) != -1) {
                                        fos.write(buffer, 0, count);
                                    }
                                } catch (Exception ex) {
                                    L.d(this, "Failed to retrieve byte array from stream", ex);
                                    try {
                                        // If closing the output also fails, the input is closed
                                        // and the request fails right here. Otherwise the original
                                        // exception is rethrown to the outer catch, which closes
                                        // the input and fails the request.
                                        fos.close();
                                    } catch (Exception e) {
                                        L.w(this, "Failed to terminateAndCleanup output stream after failure", e);
                                        try {
                                            input.close();
                                        } catch (Exception ex2) {
                                            L.w(this, "failed to terminateAndCleanup input stream after failure", ex2);
                                        }
                                        fail(ApiResult.Fail.Unexpected, e);
                                        return null;
                                    }
                                    throw ex;
                                }
                                fos.close();
                                // Names are recorded without the "thyron_" prefix, and terminal
                                // files are already renamed.
                                files.add(fileName);
                            }
                            input.closeEntry();

                        }

                        L.e(this, "Files extracted.");
                        input.close();

                        if (TextUtils.isEmpty(url)) {
                            setSuccess();
                            return null;
                        }

                        if (isStopped()) {
                            return null;
                        }

                        // Saved only after every entry is processed. If the zip held no accepted
                        // entries, an empty array is stored.
                        ThyronPreferences.getInstance(context).setConfigFiles(files.toArray(new String[files.size()]));
                        L.e(this, "Saving configuration files.");
                    } catch (Exception ex) {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (Exception ex2) {
                                L.w(this, "failed to terminateAndCleanup input stream after failure", ex2);
                            }
                        }
                        fail(ApiResult.Fail.Unexpected, ex);
                        L.e(this, "Generic error while retrieving the configuration", ex);
                        return null;
                    }
                    setSuccess();
                }
            } else {
                L.d(this, "Response doesn't have version parameter");
                version = null;
                setSuccess();
            }
        } else {
            L.d(this, "Response doesn't have url parameter");
            version = null;
            setSuccess();
        }
        return version;
    }

    /**
     * Returns true for exact names in filesNames. terminal_USB.cfg is accepted only when isUsb is
     * true, and terminal_BT.cfg only when it is false. Both checks are decided in the first loop
     * pass. Any other name gives false.
     */
    private boolean isCorrectFile(String filename) {
        for (String name : filesNames) {
            if (filename.equals(name)) {
                return true;
            } else if ("terminal_USB.cfg".equals(filename)) {
                L.e(this, "Upload USB Terminal Config " + this.isUsb);
                return this.isUsb;
            } else if ("terminal_BT.cfg".equals(filename)) {
                L.e(this, "Upload BT Terminal Config " + !this.isUsb);
                return !this.isUsb;
            }
        }
        return false;
    }

    @Override
    protected String getURI() {
        // Relative path; CustomRequest supplies the base URL.
        return "device_configuration.json";
    }

    @Override
    protected void preExecuteRequest() {

    }
}
