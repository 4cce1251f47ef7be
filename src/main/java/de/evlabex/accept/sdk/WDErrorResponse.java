/*
 * Parses an XML gateway reply, through XmlWDResponseHandler into ContentValues, and decides
 * whether it is an error. A FunctionResult of NOK takes the error number, message, type, advice,
 * GUWID, authorisation code and EMV data from the reply. Any other FunctionResult is accepted only
 * when StatusCode is absent or in a fixed list. A missing result, missing FunctionResult, unlisted
 * status or parsing exception sets an internal code, and its message comes from the string
 * resources through AcceptSDK.getContext().
 */
package de.evlabex.accept.sdk;

import android.content.ContentValues;
import android.text.TextUtils;

import de.evlabex.accept.sdk.model.WCDCode;

@Deprecated
class WDErrorResponse extends ErrorResponse{

	private static final String UNEXPECTED="-200";
	private static final String NOTSUCCESSFUL="-300";
	private static final String UNEXPECTED_PARSING="-100";

	private static final String NOK="NOK";

	/**
	 * Starts true, so hasErrors depends only on mCode until parseErrors finds a NOK or a rejected
	 * status.
	 */
	private boolean isValid=true;
	private String mResponse;
	private String mType;
	private String mAdvice;
	private String mGuwid;
	private String mAuthCode;

	private String mStatusCode;

	private String mFunctionResult;

	private String mTimestamp;

	private WCDCode mErrorCode;

	private String emvICCData;

	public WCDCode getEvlabexError(){
		return mErrorCode;
	}

	@Override
	void parseErrors(String response){
		mResponse= response;
		try {

			// Parse the response body as XML to check if it is an error.
			ContentValues result = XmlWDResponseHandler.doParse(mResponse, new XmlWDResponseHandler());
			// When the XML cannot be read, isValid stays true, but setting mCode still makes
			// hasErrors return true.
			if(result == null){
				setCode(UNEXPECTED_PARSING);
			}else{

				mFunctionResult = result.getAsString("FunctionResult");
				if(mFunctionResult == null){
					setCode(UNEXPECTED_PARSING);
				}else if(mFunctionResult.equalsIgnoreCase(NOK)){
					// We have at least one WDError.

					isValid=false;

					// Get the error code.
					mCode = result.getAsString("Number");
					// For a NOK reply, mCode is assigned directly rather than through setCode, so
					// the message comes from the reply's Message field and not from the resources.
					if(TextUtils.isEmpty(mCode)){
						mCode = "Unknown code";
					}else{
						try{
							// A number that WCDCode.forValue can map sets mErrorCode; a
							// non-numeric code leaves it null.
							int code = Integer.parseInt(mCode);
							mErrorCode = WCDCode.forValue(code);
						}catch (Exception e){
							// Non-numeric code: no WCDCode mapping.
						}
					}

					mMessage = result.getAsString("Message");
					mType = result.getAsString("Type");
					mAdvice = result.getAsString("Advice");
					mGuwid = result.getAsString("GuWID");
					mAuthCode = result.getAsString("AuthorizationCode");
					try {
						emvICCData = result.getAsString("EMVICCData");
					} catch (Exception ignored) {

					}
				}else{

					// Get the status code.
					mStatusCode = result.getAsString("StatusCode");
					// Only these nine status codes let a non-NOK reply count as valid.
					String[] validStatusCodes={"C10","C70","D10","D70","G10","S10","X10","A10","R10"};

					// Check if the status code is one of those allowing the merchant to continue.
					isValid=false;
					// A reply with no StatusCode at all is treated as valid.
					if(mStatusCode!=null){
						for( String statusCode: validStatusCodes ){
							if( statusCode.equals( mStatusCode )){
								isValid=true;
								break;
							}
						}
					}else{
						isValid=true;
					}

					// Status code won't allow the merchant to continue.
					if(!isValid){
						setCode(NOTSUCCESSFUL);
					}
				}
			}
		} catch (Exception e) {
			// Any exception during parsing marks the reply invalid and reports UNEXPECTED_PARSING.
			isValid=false;
			setCode(UNEXPECTED_PARSING);
		}
	}

	boolean hasErrors(){
		// Returns true when the reply was judged invalid or any code was set, either by setCode or
		// from a NOK error number.
		return !isValid || mCode != null;
	}

	String getType() {
		return mType;
	}

	String getAdvice() {
		return mAdvice;
	}

	String getGuwid() {
		return mGuwid;
	}

	String getAuthCode() {
		return mAuthCode;
	}

	String getEMVICCData() {
		return emvICCData;
	}

	String getTimestamp() {
		return mTimestamp;
	}

	String getFunctionResult() {
		return mFunctionResult;
	}

	String getResponse() { return mResponse; }

	private void setCode(String code) {
		// The message is set from the same code, so the two stay in step; this needs AcceptSDK's
		// context to be available.
		mCode = code;
		setMessage(code);
	}
	
	private void setMessage(String code) {
		if(code.equalsIgnoreCase(UNEXPECTED_PARSING))
			mMessage = AcceptSDK.getContext().getResources().getString(R.string.acceptsdk_wd_unexpectedparsing);
		else if(code.equalsIgnoreCase(UNEXPECTED))
			mMessage = AcceptSDK.getContext().getResources().getString(R.string.acceptsdk_wd_unexpected);
		else if(code.equalsIgnoreCase(NOTSUCCESSFUL))
			mMessage = AcceptSDK.getContext().getResources().getString(R.string.acceptsdk_wd_invalidstatuscode);
		else
			mMessage = AcceptSDK.getContext().getResources().getString(R.string.acceptsdk_wd_unknown);
	}
}
