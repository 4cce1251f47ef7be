/*
 * Wraps the backend's REST calls in typed methods. Each public call builds a URL under baseUrl and
 * puts its arguments in a parameter map. It then hands both to fetchResponse along with the
 * classes expected for a success body and an error body. fetchResponse adds the parameters as a
 * query string and opens the connection with the socket factory prepared in the constructor. It
 * returns a Response that holds either the parsed body or an Error tagged IO, DESERIALIZER or
 * HTTP. JSON goes through one shared ObjectMapper, and only the product list is read as
 * semicolon-separated CSV.
 */
package de.evlabex.accept.sdk.backend;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.AdditionalKeyStoresSSLSocketFactory;
import de.evlabex.accept.sdk.L;
import de.evlabex.accept.sdk.EvlabexAPI;
import de.evlabex.accept.sdk.model.InventoryItemsConfiguration;
import de.evlabex.accept.sdk.model.ProductItems;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class AcceptBackendService
{
	
	private static final String AcceptBackendServiceTag = "AcceptBackendService";
	
    /**
     * Query parameter names used by the calls below; the bracketed names in changePassword and
     * certifyTransaction are written inline instead.
     */
    private static final String PARAMETER_ACCESS_TOKEN = "access_token";
    private static final String PARAMETER_FNC_TYPE = "fnc_type";
    private static final String PARAMETER_EMAIL = "email";
    private static final String PARAMETER_USER_ID = "external_id";
    private static final String PARAMETER_PHONE_NUMBER = "phone_number";
    private static final String PARAMETER_TERMINAL_TYPE = "terminal_type";
    private static final String PARAMETER_TERMINAL_CONFIG_VERSION = "config_version";

    private static final String HTTP_POST = "POST";
    private static final String HTTP_PUT = "PUT";
    private static final String HTTP_GET = "GET";
    private static final String HTTP_HEADER_ACCEPT = "Accept";
    private static final String JSON_ACCEPT_FORMAT = "application/json";
    private static final char CSV_SEPARATOR = ';';
    private static final char CSV_QUOTE = '"';

    /**
     * Endpoint paths are appended straight after this prefix with no separator, so it must end in
     * '/' for "api/v3/..." to form a valid path; fetchProductsList ignores it.
     */
    private final String baseUrl;
    /**
     * Shared by every JSON read in this service, both success and error bodies.
     */
    private final ObjectMapper objectMapper;
    /**
     * Assigned once by setupCertificates during construction and applied to each HTTPS connection;
     * never replaced afterwards.
     */
    private SSLSocketFactory additionalKeyStoresSSLSocketFactory;

    public AcceptBackendService(Context context, String baseUrl)
    {
        this.baseUrl = baseUrl;
        this.objectMapper = new ObjectMapper();
        // Unknown JSON fields are skipped rather than failing the whole response, and enum values
        // are matched against each constant's toString instead of its name.
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.objectMapper.configure(DeserializationFeature.READ_ENUMS_USING_TO_STRING, true);
    	// Any certificate or key store failure is rethrown as a RuntimeException, so the
    	// constructor never returns a service without its socket factory.
    	try 
    	{
			setupCertificates(context);
		} 
    	catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException("SSL connection factory problem "+ e.getMessage());
		}
    }

	private void setupCertificates(Context context)
			throws NoSuchAlgorithmException, CertificateException,
			KeyStoreException, IOException, UnrecoverableKeyException,
			KeyManagementException {

        // Built from the key stores that EvlabexAPI.getKeyStores returns, and set on every HTTPS
        // connection in fetchResponse.
        AdditionalKeyStoresSSLSocketFactory socketFactory = new AdditionalKeyStoresSSLSocketFactory(EvlabexAPI.getKeyStores(context));
        // Only the SSLContext's factory is kept; it is set per connection in fetchResponse rather
        // than installed as the process default.
        SSLContext sslContext = socketFactory.getSslContext();
		additionalKeyStoresSSLSocketFactory = sslContext.getSocketFactory();
	}
    
    /*
     * API logic
     */

    public Response<AcceptTerminalConfiguration, Void> fetchTerminalConfiguration(String accessToken, String terminalSerialNumber)
    {
        // The serial number goes into the path unencoded; with a null token the map stays empty
        // and the URL gets no query string.
        StringBuilder url = new StringBuilder();
        url.append(baseUrl).append("api/v3/terminals/").append(terminalSerialNumber).append(".json");
        HashMap<String, String> params = new HashMap<>();
        if (accessToken != null)
        {
            params.put(PARAMETER_ACCESS_TOKEN, accessToken);
        }
        
        return fetchResponse(AcceptTerminalConfiguration.class, Void.class, url.toString(), params, HTTP_GET);
    }

    public Response<AcceptFirmwareVersion, Void> fetchFirmwareVersionInfo(String accessToken, String terminalType)
    {

        StringBuilder url = new StringBuilder();
        url.append(baseUrl).append("api/v3/cnp_firmware_version.json");
        HashMap<String, String> params = new HashMap<>();
        params.put(PARAMETER_ACCESS_TOKEN, accessToken);
        // fromString never returns null: an unmatched or null text becomes spm2.
        TerminalTypeForFirmware tt = TerminalTypeForFirmware.fromString(terminalType);
        // On an SPM2 terminal, a parsed type is kept only if its name starts with "spm2" or is
        // "test", so "SPM2_O2" becomes spm2_o2 but "posmate" becomes spm2. Any other terminal, or
        // a missing terminal info, always sends posmate.
        if(AcceptSDK.getTerminalInfo() != null && AcceptSDK.getTerminalInfo().isSPM2()) {
            if (tt != null && (tt.name().startsWith("spm2") || "test".equals(tt.name())))
                params.put(PARAMETER_TERMINAL_TYPE, tt.name());
            else
                params.put(PARAMETER_TERMINAL_TYPE, TerminalTypeForFirmware.spm2.name());
        }
        else
            params.put(PARAMETER_TERMINAL_TYPE, TerminalTypeForFirmware.posmate.name());
        return fetchResponse(AcceptFirmwareVersion.class, Void.class, url.toString(), params, HTTP_GET);
    }

    public Response<InventoryItemsConfiguration, Void> fetchInventoryItemsConfiguration(String accessToken) {
        StringBuilder url = new StringBuilder();
        url.append(baseUrl).append("api/v3/merchant/product_list.json");
        HashMap<String, String> params = new HashMap<>();
        params.put(PARAMETER_ACCESS_TOKEN, accessToken);

        L.e(AcceptBackendServiceTag, "url: " + url.toString());
        return fetchResponse(InventoryItemsConfiguration.class , Void.class , url.toString() , params, HTTP_GET);
    }

    /**
     * Takes a complete URL instead of a baseUrl path, sends no parameters and has the body parsed
     * as CSV into ProductItems.
     */
    public Response<ProductItems, Void> fetchProductsList(String urlString) {
        StringBuilder url = new StringBuilder();
        url.append(urlString);
        HashMap<String, String> params = null;
        return fetchResponse(ProductItems.class , Void.class , url.toString() , params, HTTP_GET, true);
    }

    /**
     * POST with the email in the query string and no request body; because the success class is
     * Void, a successful Response carries a null body.
     */
    public Response<Void, Void> forgotExternalId(String email) {
        StringBuilder url = new StringBuilder();
        url.append(baseUrl).append("api/v3/user/forgot_external_id.json");

        HashMap<String, String> params = new HashMap<>();
        params.put(PARAMETER_EMAIL, email);

        return fetchResponse(Void.class, Void.class, url.toString(), params, HTTP_POST);
    }

    /**
     * Same endpoint as resetPasswordWithUserID, identified by phone number instead of external_id.
     */
    public Response<Void, Void> resetPassword(String phoneNumber) {
        StringBuilder url = new StringBuilder();
        url.append(baseUrl).append("api/v3/user/reset_password.json");

        HashMap<String, String> params = new HashMap<>();
        params.put(PARAMETER_PHONE_NUMBER, phoneNumber);

        return fetchResponse(Void.class, Void.class, url.toString(), params, HTTP_POST);
    }

    public Response<Void, Void> resetPasswordWithUserID(String external_id) {
        StringBuilder url = new StringBuilder();
        url.append(baseUrl).append("api/v3/user/reset_password.json");

        HashMap<String, String> params = new HashMap<>();
        params.put(PARAMETER_USER_ID, external_id);

        return fetchResponse(Void.class, Void.class, url.toString(), params, HTTP_POST);
    }

    /**
     * A failure response body is parsed into AcceptReverseErrors; refundTransaction follows the
     * same pattern with AcceptRefundErrors.
     */
    public Response<AcceptTransaction, AcceptReverseErrors> reverseTransaction(String accessToken, String transactionUUID) {
        StringBuilder url = new StringBuilder();
        url.append(baseUrl).append("api/v3/payments/").append(transactionUUID).append("/reverse.json");

        HashMap<String, String> params = new HashMap<>();
        params.put(PARAMETER_ACCESS_TOKEN, accessToken);

        return fetchResponse(AcceptTransaction.class, AcceptReverseErrors.class, url.toString(), params, HTTP_GET);
    }

    public Response<AcceptTransaction, AcceptRefundErrors> refundTransaction(String accessToken, String transactionUUID) {
        StringBuilder url = new StringBuilder();
        url.append(baseUrl).append("api/v3/payments/").append(transactionUUID).append("/refund.json");

        HashMap<String, String> params = new HashMap<>();
        params.put(PARAMETER_ACCESS_TOKEN, accessToken);

        return fetchResponse(AcceptTransaction.class, AcceptRefundErrors.class, url.toString(), params, HTTP_GET);
    }

    public Response<Void, AcceptChangePasswordErrors> changePassword(String accessToken, String newPassword) {
        StringBuilder url = new StringBuilder();
        url.append(baseUrl).append("api/v3/user.json");

        HashMap<String, String> params = new HashMap<>();
        params.put(PARAMETER_ACCESS_TOKEN, accessToken);
        // The same value fills both password and confirmation, so the two always match.
        params.put("user[password]", newPassword);
        params.put("user[password_confirmation]", newPassword);

        return fetchResponse(Void.class, AcceptChangePasswordErrors.class, url.toString(), params, HTTP_PUT);
    }

    public Response<AcceptTransaction, Void> certifyTransaction(String accessToken, String transactionUUID, String transactionCertificate) {
        StringBuilder url = new StringBuilder();
        url.append(baseUrl).append("api/v3/payments/").append(transactionUUID).append(".json");

        HashMap<String, String> params = new HashMap<>();
        params.put(PARAMETER_ACCESS_TOKEN, accessToken);
        // The certificate is sent only when non-empty, while expects_tc is always sent as "0".
        if (!TextUtils.isEmpty(transactionCertificate)) {
            params.put("payment[cnp_transaction_certificate]", transactionCertificate);
        }
        params.put("payment[expects_tc]", "0");

        return fetchResponse(AcceptTransaction.class, Void.class, url.toString(), params, HTTP_PUT);
    }

    /*
     * Fetch api response from api url.
     */
    public <T,K> Response<T, K> fetchResponse(Class<T> successClass, Class<K> errorClass, String url, Map<String,String> params, String httpMethod) {
        // Non-CSV variant: every JSON endpoint above goes through here.
        return fetchResponse(successClass, errorClass , url, params, httpMethod , false);
    }

    /**
     * Outcomes: 200 or 201 with a parsable body gives a success Response. Other HTTP statuses give
     * an HTTP Error with an optionally parsed body. Body parse failures give DESERIALIZER, and
     * connection or stream failures give IO.
     */
    public <T,K> Response<T, K> fetchResponse(Class<T> successClass, Class<K> errorClass, String url, Map<String,String> params, String httpMethod, boolean isCSV) {
        URLConnection connection = null;
        Response<T, K> response;
        try {
            // Parameters always travel in the query string, including for POST and PUT.
            String urlWithParams = urlWithParams(url, params);
            connection = new URL(urlWithParams).openConnection();
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                if (httpConnection instanceof HttpsURLConnection)
                {
                	((HttpsURLConnection)httpConnection).setSSLSocketFactory(additionalKeyStoresSSLSocketFactory);
                }
                httpConnection.setDoInput(true);

                // For example, a preference of 10 gives a 10000 ms connect timeout and a read
                // timeout of 10000 * 1.4 = 14000 ms.
                int timeoutConnection = AcceptSDK.getPrefTimeout() * 1000;
                //TODO: Do we even need timeout here
                L.d(AcceptBackendServiceTag, "fetchResponse timeout :" + timeoutConnection);
                httpConnection.setConnectTimeout(timeoutConnection);
                httpConnection.setReadTimeout((int) (timeoutConnection * 1.4));

                // This is a static setting, so it applies to every HttpURLConnection in the
                // process, not just this one.
                HttpURLConnection.setFollowRedirects(true);

                httpConnection.setRequestMethod(httpMethod);
                httpConnection.addRequestProperty(HTTP_HEADER_ACCEPT, JSON_ACCEPT_FORMAT);
                httpConnection.connect();
                InputStream input;
                // query parameters are left out, they carry tokens and passwords
                L.e(AcceptBackendServiceTag, "URL: " + url);
                try {
                    // HttpURLConnection throws here for status codes of 400 and above; the error
                    // body is then read from getErrorStream.
                    input = connection.getInputStream();
                    L.e(AcceptBackendServiceTag, "RECEIVED");
                } catch (InterruptedIOException e) {
                    // Read timeouts (SocketTimeoutException is an InterruptedIOException) land
                    // here. If getResponseCode then fails, its IOException reaches the outer catch
                    // and becomes an IO error.
                    return createErrorResponse(httpConnection, errorClass , isCSV); // handle http errors body
                } catch (IOException e) {
                    // A code of -1 means no valid HTTP response was received, so the exception is
                    // rethrown and reported as an IO error.
                    if (httpConnection.getResponseCode() == -1) {
                        throw e;
                    } else {
                        return createErrorResponse(httpConnection, errorClass, isCSV);
                    }
                }
                int statusCode = httpConnection.getResponseCode();
                // Any status that did not throw but is not 200 or 201, for example 204, also goes
                // to createErrorResponse; there the null error stream yields an HTTP error with a
                // null body.
                if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
                    try {
                        T value;
                        if (isCSV) {
                            if (successClass.equals(ProductItems.class)) {
                                value = (T) classInstanceFromInputForCSV(input);
                            } else {
                                // CSV parsing is implemented only for ProductItems; any other
                                // class in CSV mode becomes a DESERIALIZER error through the catch
                                // below.
                                throw new JsonMappingException("Parse imput to Inventory Items failed");
                            }
                        } else {
                            value = classInstanceFromInput(successClass, input);
                        }
                        response = new Response<>(value);
                    } catch (JsonMappingException e) {
                        // JsonMappingException and JsonParseException are both IOExceptions, so
                        // these catches must stay ahead of the IOException catch to be reported as
                        // DESERIALIZER.
                        Error<K> error = Error.deserializerError(e);
                        response = new Response<>(error);
                    } catch (JsonParseException e) {
                        Error<K> error = Error.deserializerError(e);
                        response = new Response<>(error);
                    } catch (IOException e) {
                        Error<K> error = Error.ioError(e);
                        response = new Response<>(error);
                    }
                } else {

                    response = createErrorResponse(httpConnection, errorClass , isCSV); //handle http errors body
                }
            } else { // Not an HTTP connection
                // Reached for URLs whose scheme does not give an HttpURLConnection, such as a file
                // URL.
                Error<K> error = Error.ioError(new Exception("Url is not a http link (" + urlWithParams + ")."));
                response = new Response<>(error);
            }

        } catch (IOException e) {
            Error<K> error = Error.ioError(e);
            response = new Response<>(error);
        } finally {
            // This also runs after the early returns above, which have already read the error
            // stream by then.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
        return response;
    }

    /**
     * Parsing failures of the error body are swallowed, so the HTTP status is reported even when
     * the body is missing or malformed. Only getResponseCode can throw from here.
     */
    private <T,K> Response<T, K> createErrorResponse(HttpURLConnection httpConnection, Class<K> error, boolean isCSV) throws IOException {
        Error<K> errorOut;
        if (isCSV)
        {
            errorOut = Error.httpError(httpConnection.getResponseCode(),
                    classInstanceFromInputIgnoreErrors(httpConnection.getErrorStream()));
        }
        else
        {
            errorOut = Error.httpError(httpConnection.getResponseCode(),
                    classInstanceFromInputIgnoreErrors(error, httpConnection.getErrorStream()));
        }

        return new Response<>(errorOut);
    }

    /**
     * Example: a url of "u" with {access_token: "a b"} gives "u?access_token=a+b". With several
     * keys, their order follows HashMap iteration and is not defined.
     */
    private String urlWithParams(String url, Map<String,String> postParams) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);

        if (null != postParams) {
            boolean isFirst = true;
            for (String keys : postParams.keySet()) {
                urlBuilder.append(isFirst ? '?' : '&');
                isFirst = false;
                // The one-argument URLEncoder.encode uses the platform default charset and turns
                // spaces into '+'.
                urlBuilder.append(URLEncoder.encode(keys));
                urlBuilder.append('=');
                // A null value still produces "key=" with nothing after the equals sign.
                if (postParams.get(keys) != null)
                {
                    urlBuilder.append(URLEncoder.encode(postParams.get(keys)));
                }
            }
        }
        return urlBuilder.toString();
    }


    /*
     * work with error resposne in format json
     */
    private <T> T classInstanceFromInputIgnoreErrors(Class<T> aClass, InputStream inputStream) {
        // Returns null without reading when the class is Void or there is no error stream.
        T value = null;
        if (aClass != Void.class && inputStream != null) {
            try {
                value = objectMapper.readValue(inputStream, aClass);
            } catch (IOException e) {
                // Cant mapp Class T inputStream
            }
        }
        return value;
    }

    /*
	 * Read response
	 */
    private <T> T classInstanceFromInput(Class<T> aClass, InputStream inputStream) throws IOException, JsonParseException, JsonMappingException {
        // For Void the stream is left unread, and the body is discarded when the connection
        // disconnects.
        if (aClass != Void.class) {
            return objectMapper.readValue(inputStream, aClass);
        } else {
            /* Void class does not map just drop the input */
            return null;
        }
    }


    /*
     * work with response in csv
     */
    private ProductItems classInstanceFromInputForCSV(InputStream inputStream) throws IOException {
        // Decodes with the platform default charset.
        Reader reader = new InputStreamReader((inputStream));
        CsvMapper csvMapper = new CsvMapper();
        // withHeader makes the first row supply the column names, so columns are matched by header
        // name rather than position.
        CsvSchema csvSchema = csvMapper.schemaFor(ProductItems.ProductItem.class).withColumnSeparator(CSV_SEPARATOR).withHeader();
        MappingIterator<ProductItems.ProductItem> objectMappingIterator = csvMapper.reader(ProductItems.ProductItem.class).with(csvSchema).readValues(reader);
        // Reads every row into memory before building the ProductItems.
        List<ProductItems.ProductItem> products = objectMappingIterator.readAll();
        return new ProductItems(products);
    }


    /**
     * CSV counterpart of the JSON error reader: a null stream or an unparsable body gives null.
     */
    private ProductItems classInstanceFromInputIgnoreErrors(InputStream inputStream) {
        ProductItems value = null;
        if (inputStream == null) {
            return null;
        }
        try {
            value = classInstanceFromInputForCSV(inputStream);
        } catch (IOException e) {
            // Cant mapp Class T inputStream
        }
        return value;
    }

    /**
	 * Immutable class, use full to pass the value through method.
	 */
    public static class Response<SUCCESS_CLASS,ERROR_CLASS>
    {
        private SUCCESS_CLASS value;
        /**
         * Exactly one of value and error is set by each constructor; a success with a null value
         * (such as a Void body) still has no error.
         */
        private Error error;

        public Response(SUCCESS_CLASS value) {
            this.error = null;
            this.value = value;
        }

        public Response(Error<ERROR_CLASS> error) {
            this.error = error;
            this.value = null;
        }

        /**
         * Callers should check this before using getBody, since a null body can also be a valid
         * success.
         */
        public boolean hasError() {
            return error != null;
        }

        public SUCCESS_CLASS getBody() {
            return value;
        }

        public Error<ERROR_CLASS> getError() {
            return error;
        }

        @Override
        public String toString() {
            return  "Response{" +
                    "value=" + value +
                    ", error=" + error +
                    '}';
        }

    }

    /**
     * Carries the failure category, the exception for IO and DESERIALIZER failures, and the status
     * and parsed body for HTTP failures.
     */
    public static class Error<T> {
        public static enum ErrorType
        {
            IO,
            DESERIALIZER,
            HTTP
        }
        public final ErrorType type;
        public final Exception optionalException;
        /**
         * Set to -1 for IO and DESERIALIZER errors; only HTTP errors carry a real status code.
         */
        public final int httpErrorCode;
        public final T optionalBody;

        Error(ErrorType type, Exception optionalException,  int httpErrorCode, T optionalBody) {
            this.type = type;
            this.optionalException = optionalException;
            this.httpErrorCode = httpErrorCode;
            this.optionalBody = optionalBody;
        }

        public static <T> Error<T> ioError(Exception e) { return new Error<>(ErrorType.IO, e, -1, null); }
        public static <T> Error<T> deserializerError(Exception e) { return new Error<>(ErrorType.DESERIALIZER, e, -1, null); }
        /**
         * Returns a raw Error, which the generic Response(Error) constructor accepts unchecked.
         */
        public static <T> Error httpError(int errorCode, T body) { return new Error<T>(ErrorType.HTTP, null, errorCode, body); }

        @Override
        public String toString() {
            return "Error{" +
                    "type=" + type +
                    ", optionalException=" + optionalException +
                    ", httpErrorCode=" + httpErrorCode +
                    ", optionalBody=" + optionalBody +
                    '}';
        }
    }

    private enum TerminalTypeForFirmware {
        spm2, spm2_o2, spm2_bijli, posmate, postmate2, spm20, test;
        /**
         * Matches constant names case-insensitively, so "SPM2_BIJLI" gives spm2_bijli. Null or any
         * unmatched text falls back to spm2.
         */
        public static TerminalTypeForFirmware fromString(String text) {
            for (TerminalTypeForFirmware b : TerminalTypeForFirmware.values()) {
                if (b.name().equalsIgnoreCase(text))
                    return b;
            }
            return spm2;
        }
    }
}
