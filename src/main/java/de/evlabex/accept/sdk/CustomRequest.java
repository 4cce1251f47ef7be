/*
 * Base for every SDK HTTP call, run either as an AsyncTask or synchronously on the caller's
 * thread. Subclasses add query parameters, form fields, files and headers, give the path through
 * getURI, and turn the body text into a typed result through parseResponse. doInBackground builds
 * the URL from the API's base address and that path, and picks a GET, POST or PUT request with an
 * encoded or multipart body. It executes the request on the supplied HttpClient and records any
 * failure in one ApiResult, which the listener then receives with the parsed result.
 * startAsyncRequest or startSynchronous must run first, because they set the client and API object
 * the request reads.
 */
package de.evlabex.accept.sdk;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import de.evlabex.accept.sdk.model.TerminalInfo;
import de.evlabex.accept.sdk.util.ServiceCodeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * T is the parsed result type; the Boolean varargs handed to doInBackground are never read.
 */
public abstract class CustomRequest<T> extends AsyncTask<Boolean, Object, T> {
    /**
     * Null until doInBackground builds a POST/PUT body or setPostEntity supplies one.
     */
    protected final HttpEntity getEntity() {
        return mEntity;
    }

    private HttpEntity mEntity;
    private List<NameValuePair> mGetParams;
    private List<NameValuePair> mPostParams;
    private List<NameValuePair> mHeaders;
    private final RequestType mType;
    /**
     * Parsed value, set by doInBackground, setResult or preReturnResult and handed to the
     * listener.
     */
    private T result = null;
    /**
     * Starts as success in the constructor; fail, setSuccess, cancelRequest and validateResponse
     * change it, and the listener receives this same object.
     */
    private ApiResult apiResult = null;


    private HttpClient mClient = null;
    private EvlabexAPI mApi = null;
    private OnRequestFinishedListener<T> mListener = null;
    /**
     * A Set, so adding the same RequestParam twice sends it once; each entry is resolved to a
     * name/value pair through mApi only at send time.
     */
    private Set<RequestParam> mRequestParams = new HashSet<RequestParam>();
    private List<NameFilePair> mPostFiles;
    /**
     * Once true, isStopped reports true and later fail calls are ignored, so the first failure
     * code is the one kept.
     */
    private boolean failed = false;
    private String assignedName = "";

    private final RequestCollisionPolicy collisionPolicy;

    /**
     * Default headers are added first, so they lead the header list; apiResult starts as success,
     * so a request that never calls fail reports success.
     */
    public CustomRequest(RequestType type, RequestCollisionPolicy collisionPolicy, boolean addClientInfo) {
        mType = type;
        this.collisionPolicy = collisionPolicy;
        addHeader("User-Agent", "Android");
        addHeader("X-Compatibility-Level", "16");
        apiResult = new ApiResult();
        apiResult.success();
        if (addClientInfo) {
            initClientInfoParameters();
        }
    }
    protected final void setAPIResult(ApiResult result) {
        apiResult = result;
    }

    /**
     * Same as the three-argument constructor with client info always added.
     */
    public CustomRequest(RequestType type, RequestCollisionPolicy collisionPolicy) {
        this(type, collisionPolicy, true);
    }

    /**
     * Reads device, terminal, app and SDK details when the request is constructed, not when it is
     * sent; each terminal, app, SDK and service-code value is sent only if its source is present.
     */
    private void initClientInfoParameters() {
        addGETParam("client_info[os]", "android");
        addGETParam("client_info[os_version]", Build.VERSION.RELEASE);
        addGETParam("client_info[device_name]", Build.MODEL);
        TerminalInfo terminal = AcceptSDK.getTerminalInfo();
        if (terminal != null) {
            addGETParam("client_info[terminal_serial_no]", terminal.serialNumber);
            addGETParam("client_info[terminal_firmware_version]", terminal.firmwareVersion);
            addGETParam("client_info[terminal_family_name]", terminal.familyName);
            if (terminal.vendor != null) {
                addGETParam("client_info[terminal_vendor_sdk_version]", terminal.vendor);
            }
        }
        PackageInfo appInfo = AcceptSDK.getAppPackageInfo();
        if (appInfo != null) {
            // Version name and code are joined, e.g. name "2.1" and code 45 give "2.1(45)".
            addGETParam("client_info[app_version]", appInfo.versionName + "(" + appInfo.versionCode + ")");
            addGETParam("client_info[app_id]", "" + appInfo.packageName);
        }
        String version = AcceptSDK.getSDKVersion();
        if (!TextUtils.isEmpty(version)) {
            addGETParam("client_info[accept_sdk_version]", version);
        }
        // The track-2 service code goes out only when the flag is on and the code is non-empty,
        // and it is sent through ServiceCodeUtils.encodeServiceCode rather than as given.
        if(AcceptSDK.getSendTrack2ServiceCodeFlag()){
            String t2sc = AcceptSDK.getTrack2ServiceCode();
            if(!TextUtils.isEmpty(t2sc)){
                addGETParam("client_info[t2sc]", ServiceCodeUtils.encodeServiceCode(t2sc));
            }
        }
    }

    protected HttpClient getHttpClient() {
        return mClient;
    }

    public void assignName(String assignedName) {
        this.assignedName = assignedName;
    }

    /**
     * When true, the API version is put between the base URL and getURI(); subclasses return false
     * for paths that hang directly off the base URL.
     */
    protected boolean useFullPath() {
        return true;
    }

    public String getAssignedName() {
        return assignedName;
    }

    /**
     * Client, listener and API must be stored before execute, because doInBackground reads them on
     * the worker thread; AsyncTask lets one instance execute only once.
     */
    protected final void startAsyncRequest(EvlabexAPI api, HttpClient client, OnRequestFinishedListener<T> listener) {
        mClient = client;
        mListener = listener;
        mApi = api;
        this.execute();
    }

    /**
     * Runs the hooks on the caller's thread; onPostExecute never runs here, so no listener is
     * called and the caller reads getResult and getApiResult instead. If preExecuteRequest
     * cancels, nothing is sent.
     */
    protected final void startSynchronous(EvlabexAPI api, HttpClient client) {
        mClient = client;
        mApi = api;
        onPreExecute();
        if (!this.isCancelled()) {
            result = doInBackground();
            // Stores the result in the ApiResult too, since synchronous callers get no listener
            // callback.
            apiResult.setResult(result);
            AcceptSDK.requestStopped(this);
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        preExecuteRequest();
    }

    /**
     * Kept as a field so cancelRequest, called from another thread, can abort the request in
     * flight.
     */
    private HttpUriRequest request;

    @Override
    protected final T doInBackground(Boolean... params) {
        AcceptSDK.requestStarted(this);
        request = null;
        // URL is base + version (if useFullPath) + getURI(), e.g. base B, version V and path
        // "payments.json" give B+V+"payments.json"; a getURI() starting with "http" replaces the
        // whole address.
        String URI = mApi.getParam(RequestParam.API_URL);
        if (useFullPath()) {
            URI += mApi.getParam(RequestParam.API_VERSION);
        }
        String additional = getURI();
        if (additional.startsWith("http")) {
            URI = additional;
        } else {
            URI += getURI();
        }

        // RequestParam entries are resolved now, at send time, and appended after the parameters
        // added in the constructors.
        for (RequestParam param : mRequestParams) {
            addGETParam(mApi.getParamPair(param));
        }

        List<NameValuePair> params2 = mApi.wrapGetParams(getGETParams());

        // A "?" and the UTF-8 encoded query string are appended only when the wrapped list is
        // non-empty.
        if (params2.size() > 0) {
            String paramsString = URLEncodedUtils.format(getGETParams(), "utf-8");
            URI += "?" + paramsString;
        }

        L.e("AcceptSDK-SENDING >> ", URI);

        // Checked before building the body so a request cancelled early does no further work.
        if (isCancelled()) {
            return null;
        }

        switch (mType) {
            case POST:
            case PUT:
                HttpEntity entity;
                // The body is built once and cached in mEntity, so a body given through
                // setPostEntity or built on an earlier run is reused as is.
                if (mEntity == null) {
                    try {
                        // With any files the body is multipart: file parts first, then each form
                        // field as a text part; a part that throws is skipped and the rest are
                        // still added.
                        if (getPOSTFiles().size() > 0) {
                            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                            List<NameFilePair> nvp = getPOSTFiles();
                            for (NameFilePair nvp1 : nvp) {
                                try {
                                    // The file name is used both as the part name and as the file
                                    // name of the part.
                                    multipartEntity.addPart(nvp1.getFilename(), new ByteArrayBody(nvp1.getData(), nvp1.getFilename()));
                                } catch (Exception ignored) {
                                }
                            }

                            List<NameValuePair> nvp2 = getPOSTParams();
                            for (NameValuePair nvp11 : nvp2) {
                                try {
                                    multipartEntity.addPart(nvp11.getName(), new StringBody(nvp11.getValue()));
                                } catch (Exception ignored) {
                                }
                            }

                            entity = multipartEntity;
                        } else {
                            // With no files the fields go out URL-encoded; an empty field list
                            // gives an empty body.
                            entity = new UrlEncodedFormEntity(getPOSTParams(), "utf-8");
                        }
                        // If the encoding is refused, mEntity stays null and the request is sent
                        // without a body.
                        mEntity = entity;
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }

                if (mType == RequestType.POST) {
                    HttpPost request = new HttpPost(URI);
                    if (mEntity != null) {
                        request.setEntity(mEntity);
                    }
                    this.request = request;
                } else {
                    HttpPut request = new HttpPut(URI);
                    if (mEntity != null) {
                        request.setEntity(mEntity);
                    }
                    this.request = request;
                }

                // The body is written into a buffer so its text can go to logRequest, which does
                // nothing unless a subclass overrides it.
                if (mEntity != null) {
                    ByteArrayOutputStream outTracer = new ByteArrayOutputStream();
                    try {
                        mEntity.writeTo(outTracer);
                    } catch (IOException e) {
                        L.e(this, "Failed to create entity", e);
                    }
                    String log = outTracer.toString();
                    logRequest(log);
                }
                break;
            default:
                this.request = new HttpGet(URI);
                break;
        }
        // The timeout is applied through the API object before the request is executed.
        mApi.setTimeout(getTimeout());
        // Headers are added in list order, so the same name added twice is sent twice.
        for (NameValuePair header : getHeaders()) {
            request.addHeader(header.getName(), header.getValue());
        }

        // Marks a network failure when the SDK reports no connection; the execute step below runs
        // only while apiResult still reports success.
        if (!AcceptSDK.isNetworkConnected()) {
            fail(ApiResult.Fail.Network, null);
        }
        if (isCancelled()) {
            return null;
        }


        HttpResponse response = null;
        if (apiResult.isSuccess()) {
            try {
                // InterruptedIOException is a subclass of IOException and is caught first, so
                // timeouts get NetworkTimeOut rather than Network.
                response = mClient.execute(request);
            } catch (InterruptedIOException e) {
                L.e(this, "Network error occurred - Timeout", e);
                fail(ApiResult.Fail.NetworkTimeOut, e);
            } catch (IOException e) {
                L.e(this, "Network error occurred", e);
                L.e(this, Log.getStackTraceString(e));
                fail(ApiResult.Fail.Network, e);
            }

            if (isCancelled()) {
                return null;
            }
        }

        // The body is read when the call succeeded, or on failure when a subclass opts in through
        // parseOnFailure.
        if (apiResult.isSuccess() || parseOnFailure()) {

            try {
                String _result = null;

                if (response.getEntity() != null) {
                    _result = EntityUtils.toString(response.getEntity(), "utf-8");
                } else {
                    L.i(this, "Response is empty");
                }

                // validateResponse runs only on success and may turn apiResult into a failure,
                // which changes the branch taken just below.
                if (apiResult.isSuccess()) {
                    validateResponse(apiResult, _result, response);
                }

                L.d("DONE >> ", _result);


                // On success, parse errors reach the catches below and become failures; on the
                // parseOnFailure path they are only logged, so the failure already recorded stays.
                if (apiResult.isSuccess()) {
                    result = parseResponse(_result);
                } else if (parseOnFailure()) {
                    try {
                        result = parseResponse(_result);
                    } catch (Exception e) {
                        L.e(this, "Error occured", e);
                    }
                }
            } catch (ClientProtocolException e) {
                L.e(this, "Network error occured", e);
                fail(ApiResult.Fail.Network, e);
            } catch (IOException e) {
                L.e(this, "Network error occured", e);
                fail(ApiResult.Fail.Network, e);
            } catch (JSONException e) {
                L.e(this, "Error occured when processing response", e);
                fail(ApiResult.Fail.IllegalArguments, e);
            } catch (Exception e) {
                L.e(this, "Uneexpected error occured when processing request", e);
                fail(ApiResult.Fail.Unexpected, e);
            }
        }
        // Every path that gets this far passes through preReturnResult, which may replace the
        // result; by default it returns it unchanged.
        result = preReturnResult();
        // Only requests that asked for AUTH_TOKEN end the SDK session, and only when the failure
        // code is Unauthorized.
        if (authorizationRequired && !apiResult.isSuccess()) {
            if (apiResult.getCode() == ApiResult.Code.Unauthorized) {
                AcceptSDK.sessionTerminated();
            }
        }
        return result;
    }

    /**
     * Return true to have the body read and parsed even after a failure.
     */
    protected boolean parseOnFailure() {
        return false;
    }

    protected int getTimeout() {
        return AcceptSDK.getPrefTimeout();
    }

    /**
     * Only called while apiResult reports success; by default it hands the HTTP response and body
     * text to apiResult.handleResponse.
     */
    protected void validateResponse(ApiResult apiResult, String result, HttpResponse response) {
        apiResult.handleResponse(response, result);
    }

    protected void logRequest(String request) {
    }

    protected T preReturnResult() {
        return result;
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so the SDK must be told here
     * that the request stopped; the listener is not called.
     */
    @Override
    protected void onCancelled() {
        AcceptSDK.requestStopped(this);
        super.onCancelled();
    }

    /**
     * Runs on the UI thread: deregisters the request, runs the subclass hook, then passes the
     * ApiResult and result to the listener if one was given.
     */
    @Override
    protected final void onPostExecute(T result) {
        AcceptSDK.requestStopped(this);
        postExecuteRequest();
        if (mListener != null) {
            mListener.onRequestFinished(apiResult, result);
        }
    }


    /**
     * Runs on UI thread
     */
    protected void postExecuteRequest() {
    }

    /**
     * Implemented by subclasses.
     * Runs on both UI and background thread.
     */
    protected abstract void preExecuteRequest();

    /**
     * Aborting the HTTP request unblocks a worker stuck in execute, and errors from abort are
     * ignored. The subclass is told whether this runs on the main thread, the task is cancelled
     * with interruption, and apiResult is marked cancelled last.
     */
    public final void cancelRequest() {
        if (request != null) {
            try {
                request.abort();
            } catch (Exception ignored) {
            }
        }
        cancelRequested(Thread.currentThread() == Looper.getMainLooper().getThread());
        this.cancel(true);
        apiResult.cancel();
    }

    protected void cancelRequested(boolean onUIThread) {
    }

    protected abstract String getURI();

    protected abstract T parseResponse(String result) throws JSONException, ParseException;

    public RequestType getRequestType() {
        return mType;
    }

    public RequestCollisionPolicy getCollisionPolicy() {
        return collisionPolicy;
    }

    /**
     * Package-private way to supply a ready body that doInBackground uses instead of building one.
     */
    final void setPostEntity(HttpEntity entity) {
        mEntity = entity;
    }

    /**
     * Created lazily, so callers always get a list, never null.
     */
    protected final List<NameValuePair> getGETParams() {
        if (mGetParams == null) {
            mGetParams = new LinkedList<NameValuePair>();
        }
        return mGetParams;
    }

    protected final List<NameValuePair> getPOSTParams() {
        if (mPostParams == null) {
            mPostParams = new LinkedList<NameValuePair>();
        }
        return mPostParams;
    }

    /**
     * Replaces the whole list, including any client_info parameters the constructor added.
     */
    protected final void setGETParams(List<NameValuePair> params) {
        mGetParams = params;
    }

    protected final void addGETParam(String name, String value) {
        getGETParams().add(new BasicNameValuePair(name, value));
    }

    /**
     * Set only through addGETParam(RequestParam) with AUTH_TOKEN; enables the Unauthorized session
     * check at the end of doInBackground.
     */
    private boolean authorizationRequired = false;

    /**
     * Only records the parameter; its value is read from the API object when the request is sent.
     */
    protected final void addGETParam(RequestParam param) {
        mRequestParams.add(param);
        if (param == RequestParam.AUTH_TOKEN) {
            authorizationRequired = true;
        }
    }

    protected final void addGETParam(NameValuePair param) {
        getGETParams().add(param);
    }

    protected void addPOSTParam(NameValuePair param) {
        getPOSTParams().add(param);
    }

    protected void addPOSTParam(String name, String value) {
        getPOSTParams().add(new BasicNameValuePair(name, value));
    }

    protected final List<NameValuePair> getHeaders() {
        if (mHeaders == null) {
            mHeaders = new LinkedList<NameValuePair>();
        }
        return mHeaders;
    }

    protected final void setHeaders(List<NameValuePair> headers) {
        mHeaders = headers;
    }

    protected final void addHeader(String name, String value) {
        getHeaders().add(new BasicNameValuePair(name, value));
    }

    public T getResult() {
        return result;
    }

    public ApiResult getApiResult() {
        return apiResult;
    }

    /**
     * The first failure wins: once cancelled or failed, later calls do nothing. A null Throwable
     * gives an empty message, as Log.getStackTraceString returns "" for null.
     */
    protected final void fail(ApiResult.Fail code, Throwable msg) {
        if (isStopped()) {
            return;
        }
        apiResult.fail(code, Log.getStackTraceString(msg));
        failed = true;
    }

    protected boolean isStopped() {
        return isCancelled() || failed;
    }

    /**
     * Does not clear the failed flag, so once fail has been called, later fail calls stay ignored.
     */
    protected void setSuccess() {
        apiResult.success();
    }

    public enum RequestType {
        GET, PUT, POST,
    }

    protected final EvlabexAPI getAPI() {
        return mApi;
    }

    protected void setResult(T result) {
        this.result = result;
    }

    protected void addPOSTFile(String fileName, byte[] data) {
        getPOSTFiles().add(new NameFilePair(fileName, data));
    }

    protected List<NameFilePair> getPOSTFiles() {
        if (mPostFiles == null) {
            mPostFiles = new LinkedList<NameFilePair>();
        }
        return mPostFiles;
    }

    /**
     * Wraps a key as a payment field name, e.g. "amount" gives "payment[amount]".
     */
    protected static String payBracket(String key) {
        StringBuilder sb = new StringBuilder("");
        sb.append("payment[").append(key).append("]");
        return sb.toString();
    }

    /**
     * Holds a file name and its bytes for a multipart part; the array is kept as passed in, not
     * copied.
     */
    protected class NameFilePair {
        private String filename;
        private byte[] data;

        NameFilePair(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }

        protected String getFilename() {
            return filename;
        }

        protected byte[] getData() {
            return data;
        }
    }
}
