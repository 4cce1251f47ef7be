/*
 * Builds the single HTTP client that all SDK requests share, and hands each CustomRequest either
 * to an asynchronous start with a listener or to a synchronous run that returns its ApiResult. The
 * client's https scheme uses an AdditionalKeyStoresSSLSocketFactory fed with two BKS keystores
 * loaded from raw resources, chosen by Android SDK level, and plain http runs on port 80. Requests
 * call back into getParam and getParamPair for the base URL, the version path and the session
 * token, which is read from Preferences at call time.
 */
package de.evlabex.accept.sdk;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class EvlabexAPI {

	public static final String GATEWAY_SIGNATURE = "gateway_signature";
	private static final String API_VERSION = "api/v3/";
	private static final String PARAM_ACCESS_TOKEN = "access_token";

	/**
	 * Created once in the constructor and shared by every request; setTimeout replaces its
	 * parameters, so a new timeout affects all later requests.
	 */
	private final DefaultHttpClient httpClient;
	private String apiPath;
	private Preferences preferences;


	public EvlabexAPI(Context context, String apiPath, Preferences preferences) {
		this.apiPath = apiPath;
		this.httpClient = getNewHttpClient(context);
		this.preferences = preferences;
	}

	/**
	 * In ASYNCHRONOUS mode this returns null and the outcome reaches the listener instead;
	 * otherwise it blocks in startSynchronous and returns the request's ApiResult.
	 */
	protected <T> ApiResult executeRequest(CustomRequest<T> request,
										   RequestMode requestMode,
										   OnRequestFinishedListener<T> listener)
	throws RequestNotStartedException {
		ApiResult result = null;
		if (requestMode == RequestMode.ASYNCHRONOUS) {
			L.d(this, "Starting async request");
			request.startAsyncRequest(this, httpClient, listener);
		} else {
			L.d(this, "starting synchronous request");
			request.startSynchronous(this, httpClient);
			result = request.getApiResult();
		}
		return result;
	}

	/**
	 * Each pair of hex digits becomes one byte, high nibble first; for example "0A1B" gives {0x0A,
	 * 0x1B}. An odd-length input throws StringIndexOutOfBoundsException on its last pair.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len/2];
		for (int i = 0; i < len; i += 2) {
			data[i/2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	/**
	 * Wraps any keystore or registry failure in IllegalStateException, so a failure here makes the
	 * EvlabexAPI constructor throw instead of leaving a null client.
	 */
	private DefaultHttpClient getNewHttpClient(Context context) {

		DefaultHttpClient client = null;
		try {
			HttpParams params = new BasicHttpParams();

			ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(params, getSchemeRegistryWithTrustedFactory(context));

			client = new DefaultHttpClient(mgr, params);

		} catch (Exception e) {
			// Any failure while loading keystores or building the registry is raised with its cause.
			throw new IllegalStateException("Could not build HTTP client", e);
		}

		return client;
	}

	/**
	 * Only the https scheme gets the keystore-backed factory; plain http uses the default socket
	 * factory.
	 */
	public static SchemeRegistry getSchemeRegistryWithTrustedFactory(Context context)
			throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException,
			UnrecoverableKeyException, KeyManagementException {

		SchemeRegistry registry = new SchemeRegistry();

		registry.register(new Scheme("https", new AdditionalKeyStoresSSLSocketFactory(getKeyStores(context)), 443));
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		return registry;
	}

	/**
	 * API level 17 and above loads keystore and keystoren, and older levels load the _v1 variants.
	 * Index 0 and index 1 always hold the same pair of roles.
	 */
	public static KeyStore[] getKeyStores(Context context) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		KeyStore[] stores = new KeyStore[2];

		// Keystore resources differ between Android versions.
		if (Build.VERSION.SDK_INT >= 17) {
			stores[0] = getKeyStore(context, R.raw.keystore);
			stores[1] = getKeyStore(context, R.raw.keystoren);
		} else {
			stores[0] = getKeyStore(context, R.raw.keystore_v1);
			stores[1] = getKeyStore(context, R.raw.keystoren_v1);
		}
		return stores;
	}

	/**
	 * The resource stream is closed in the finally block even when KeyStore.load throws, so a
	 * corrupt resource does not leak the stream.
	 */
	public static KeyStore getKeyStore(Context context, int id) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		InputStream is = context.getResources().openRawResource(id);
		try {
			KeyStore keystore = KeyStore.getInstance("BKS");
			keystore.load(is, "KEYSTORE_PASSWORD".toCharArray());
			return keystore;
		} finally {
			is.close();
		}
	}

	/**
	 * Returns a fresh LinkedList holding the same pairs, so callers can append to the result
	 * without changing the caller's list.
	 */
	protected List<NameValuePair> wrapGetParams(List<NameValuePair> params) {
		List<NameValuePair> ret = new LinkedList<NameValuePair>();
		ret.addAll(params);
		return ret;
	}

	// Get a parameter by RequestParam enum
	protected String getParam(RequestParam param) {

		// Any RequestParam not handled below yields the empty string, not null.
		String ret = "";

		switch (param) {
			case API_URL:
				ret = apiPath;
				break;
			case API_VERSION:
				ret = API_VERSION;
				break;
			case AUTH_TOKEN:
				ret = getAccessToken();
				break;
			default:
				break;
		}

		return ret;
	}

	/**
	 * Only AUTH_TOKEN produces a pair, named access_token. Every other value returns null, so
	 * callers must check for null before adding it.
	 */
	protected NameValuePair getParamPair(RequestParam param) {

		NameValuePair ret = null;

		switch (param) {
			case AUTH_TOKEN:
				ret = new BasicNameValuePair(PARAM_ACCESS_TOKEN, getAccessToken());
				break;
			default:
				break;
		}

		return ret;
	}

	private String getAccessToken() {
		return preferences.getSessionToken();
	}

	/**
	 * The socket timeout is 1.4 times the connection timeout; for example, 10 seconds gives 10000
	 * ms to connect and 14000 ms for reads. A fresh BasicHttpParams replaces all of the client's
	 * previous parameters.
	 */
	void setTimeout(int seconds){

		HttpParams httpParameters = new BasicHttpParams();

		int timeoutConnection = seconds * 1000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection );

		int timeoutSocket = (int) (timeoutConnection * 1.4);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		httpClient.setParams(httpParameters);

	}

	public Preferences getPreferences(){
		return preferences;
	}
}
