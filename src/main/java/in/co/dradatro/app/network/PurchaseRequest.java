/*
 * Holds the fields of a product purchase and turns them into form parameters for RequestFactory.
 * Builder fills one PurchaseRequest in place, deriving transactionType from the purchase type and
 * quantity, and create hands back that same instance. getRequestInfo and getRequestInfoWithJson
 * send the same parameters to different factory methods, the second adding the extra() text as
 * jsonParameters.
 */
package in.co.dradatro.app.network;

import in.co.dradatro.app.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PurchaseRequest
{
	// transactionType
	// 1 for flexi, 2 for a single evd and 3 otherwise

	private String mobile;

	private String email;

	private String subscriberId;

	private int productId;

	private int quantity;

	private int basketId;

	/**
	 * Set only by Builder: first in its constructor from the purchase type, then again by every
	 * quantity() call.
	 */
	private int transactionType;

    private double amount;
	private String info;

    private int cbId;

	private final String sessionKey;

	public PurchaseRequest(String sessionKey)
	{
		this.sessionKey = sessionKey;
	}

	public RequestInfo getRequestInfo()
	{
		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("mobile", mobile));
		nvp.add(new BasicNameValuePair("email", email));
		nvp.add(new BasicNameValuePair("subscriberid", subscriberId));
		nvp.add(new BasicNameValuePair("productid", Integer.toString(productId)));
		nvp.add(new BasicNameValuePair("quantity", Integer.toString(quantity)));
		nvp.add(new BasicNameValuePair("basketid", Integer.toString(basketId)));
		nvp.add(new BasicNameValuePair("transactiontype", Integer.toString(transactionType)));
		nvp.add(new BasicNameValuePair("aggid", "3"));
		// Current time in ms plus the first ten characters of CommonUtil.shaHex(subscriberId)
		// parsed as base 16 (a value below 2^40), so for one subscriber two calls a millisecond
		// apart give different values.
		nvp.add(new BasicNameValuePair("uniqueid", Long.toString(System.currentTimeMillis()
                + Long.parseLong(CommonUtil.shaHex(subscriberId).substring(0, 10), 16))));

		// The fractional part is dropped: 49.99 is sent as 49.
		nvp.add(new BasicNameValuePair("amount", Integer.toString((int)amount)));
        nvp.add(new BasicNameValuePair("cbid", Integer.toString(cbId)));

		return RequestFactory.purchase(sessionKey, nvp);
	}


	public RequestInfo getRequestInfoWithJson()
	{

		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("mobile", mobile));
		nvp.add(new BasicNameValuePair("email", email));
		nvp.add(new BasicNameValuePair("subscriberid", subscriberId));
		nvp.add(new BasicNameValuePair("productid", Integer.toString(productId)));
		nvp.add(new BasicNameValuePair("quantity", Integer.toString(quantity)));
		nvp.add(new BasicNameValuePair("basketid", Integer.toString(basketId)));
		nvp.add(new BasicNameValuePair("transactiontype", Integer.toString(transactionType)));
		nvp.add(new BasicNameValuePair("aggid", "3"));
		nvp.add(new BasicNameValuePair("uniqueid", Long.toString(System.currentTimeMillis()
                + Long.parseLong(CommonUtil.shaHex(subscriberId).substring(0, 10), 16))));

		nvp.add(new BasicNameValuePair("amount", Integer.toString((int)amount)));
		nvp.add(new BasicNameValuePair("cbid", Integer.toString(cbId)));
		// Only this variant sends extra(); without that call the value is null.
		nvp.add(new BasicNameValuePair("jsonParameters", info));

		return RequestFactory.purchaseProductOtherCategory(sessionKey, nvp);
	}

	public static class Builder
	{
		private PurchaseType purchaseType;

		private PurchaseRequest purchaseRequest;
        /**
         * FLEXI sets quantity and transactionType to 1; EVD starts transactionType at 2.
         */
        public Builder(String sessionKey, PurchaseType purchaseType)
		{
			this.purchaseType = purchaseType;
			this.purchaseRequest = new PurchaseRequest(sessionKey);
			switch (purchaseType)
			{
				case FLEXI:
					this.purchaseRequest.quantity = 1;
					this.purchaseRequest.transactionType = 1;
					break;
				case EVD:
					this.purchaseRequest.transactionType = 2;
					break;
			}
		}

		/**
		 * Returns the builder's own instance, so builder calls made after create still change it.
		 */
		public PurchaseRequest create()
		{
			return purchaseRequest;
		}

		public Builder subscriberId(String subscriberId)
		{
			this.purchaseRequest.subscriberId = subscriberId;
			return this;
		}

		public Builder mobile(String mobile)
		{
			this.purchaseRequest.mobile = mobile;
			return this;
		}

		public Builder email(String email)
		{
			this.purchaseRequest.email = email;
			return this;
		}

		public Builder productId(int productId)
		{
			this.purchaseRequest.productId = productId;
			return this;
		}

		public Builder quantity(int quantity)
		{
			this.purchaseRequest.quantity = quantity;
			// EVD with quantity 1 stays 2, and EVD with 5 becomes 3. Any call on a FLEXI builder
			// gives 3, replacing the 1 set in the constructor.
			this.purchaseRequest.transactionType = PurchaseType.EVD.equals(this.purchaseType) && quantity == 1 ? 2 : 3;
			return this;
		}

		public Builder basketId(int basketId)
		{
			this.purchaseRequest.basketId = basketId;
			return this;
		}

        public Builder cbId(int cbId)
		{
			this.purchaseRequest.cbId = cbId;
			return this;
		}

        public Builder amount(double amount)
        {
            this.purchaseRequest.amount = amount;
            return this;
        }
		public Builder extra(String info )
		{
			this.purchaseRequest.info = info;
			return this;
		}

		public static  enum PurchaseType
		{EVD, FLEXI}
	}
}
