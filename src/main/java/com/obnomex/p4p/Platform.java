/*
 * Client for a remote platform's HTTP and JSON endpoints covering app id handling, device
 * registration, payment listing and registration, coupon redemption, and print and external
 * subscription checks. Each request method builds a URL from a base or template, sends it as GET
 * or POST through HttpHelper, and wraps the outcome in a PlatformResult. In that wrapper,
 * comStatus reports whether the exchange reached an HTTP OK answer, and result holds the parsed
 * payload. Most responses are JSON arrays whose first object carries a status field, compared
 * case-insensitively with "ok". Payment arrays in several responses go through one shared parser
 * that drops repeated purchases. Some calls read shared app state (stored settings, the device
 * UDID and URL templates from the main JSON), and AppIdGetResult writes the server time into
 * preferences.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.model.PdfBundle;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All request methods are static and return a PlatformResult. In most of them a server answer with
 * a non-ok status still has comStatus true, with the rejection carried in the payload. comStatus
 * goes false when the exchange fails or throws.
 */
@SuppressWarnings("unused")
public class Platform {
	/**
	 * Parses the full timestamps in coupon, buy and probe responses using the device's default
	 * time zone, unlike AppIdGetResult, which reads its server time as GMT.
	 */
	private static final SimpleDateFormat PLATFORM_RESULT_DATE_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Day-only format used for purchase dates and for the optional start date in paymentsBuy.
	 */
	public static final SimpleDateFormat RESTORE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	public static final String DBG_TAG = "Platform";

	/**
	 * Shared by genPrintAboProductId and getPrintAboCodesFromProduct; the two must agree for a
	 * generated id to be split back into its parts.
	 */
	public static final String PRINT_ABO_PRODUCT_PREFFIX = "PrintAbo.";	

	public static final String NOT_EXISTS = "notexists";

	public static final String NOT_VALID_YET = "notvalidyet";
	/**
	 * Generic envelope. comStatus starts true, so a method that returns without touching it
	 * reports a successful exchange. statusStr is filled only by couponRedeem.
	 */
	public static class PlatformResult<T> {
		public boolean comStatus = true;
		public T result = null;
		public String statusStr = null;
	}


	//
	// Contains results of GET /app_id request
	// Status is true when the platform answered "ok"
	//
	public static class AppIdGetResult {
		/**
		 * isComplete and isRequestOldAppId are derived in the JSON constructor from status, new,
		 * reset and the stored app id. The no-argument constructor leaves every flag false.
		 */
		public boolean isComplete = false;
		public String appId = null;
		public String ssoId = null;
        public String p4pSsoId = null;
		public boolean isNew = false;
		public boolean isReset = false;
		public boolean isRequestOldAppId = false;
		public boolean status = false;

		public AppIdGetResult(){
		}

		/**
		 * Reads the first object of the response array. appId, new, reset and status are required,
		 * so a missing key throws JSONException and the caller gets no result object.
		 */
		public AppIdGetResult(String json) throws ParseException,
				JSONException {
			JSONArray array = new JSONArray(json);
			JSONObject self = array.getJSONObject(0);

			appId = self.getString("appId");
			isNew = (self.getInt("new") == 1);
			isReset = (self.getInt("reset") == 1);
			status = (self.getString("status").equalsIgnoreCase("ok"));
			ssoId = self.optString("sso_id", null);
            p4pSsoId = self.optString("p4pssoId", null);

			// When status is not ok, isComplete and isRequestOldAppId both stay false. A new or
			// reset id is complete at once. Otherwise the server id must match the stored one
			// ignoring case: stored "ABC" and server "abc" give isComplete true, while a null
			// stored id sets isRequestOldAppId instead.
			if (status) {
				if (isNew || isReset) {
					isComplete = true;
					isRequestOldAppId = false;
				} else {
					String storedAppId = Settings.get().getAppId();
					isRequestOldAppId = (storedAppId == null
							|| !storedAppId.equalsIgnoreCase(appId));
					isComplete = !isRequestOldAppId;
				}
			}

			// server time is stored for later comparisons
			String currentDate = self.optString("currentDate");
			// optString yields an empty string when currentDate is absent, so the stored
			// preference is left as it was. A malformed date throws ParseException out of the
			// constructor.
			if (!currentDate.isEmpty()) {
				SimpleDateFormat sdfEN = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdfEN.setTimeZone(TimeZone.getTimeZone("GMT"));
				Date serverDate = sdfEN.parse(currentDate);
				// Saved as epoch milliseconds under currServerTime; apply writes the preference
				// asynchronously.
				if(serverDate != null)
					App.getPreferences().edit().putLong("currServerTime", serverDate.getTime()).apply();
			}
		}
	}

	//
	// Get appid
	//
	public static PlatformResult<AppIdGetResult> appIdGet(String base, String query){
		PlatformResult<AppIdGetResult> result = new PlatformResult<AppIdGetResult>();

		try	{
			// push_enabled carries the saved push state as 1 or 0.
			String request = base + "?push_enabled=" + (PushManager.get().getCurrentPushStateSaved()?"1":"0");
			// A failure while reading the old UDID is ignored so the request still goes out, just
			// without old_udid. An empty old UDID is left off the same way.
			try {
				final String oldUUID = Settings.get().getOldUDID();
				if(oldUUID != null && oldUUID.length() > 0)
					request += "&old_udid=" + oldUUID;
			} catch(Throwable t)  {
			}

			HttpHelper.Response<String> response = HttpHelper.RequestGet(request);

			// Only the HTTP OK path parses. If parsing throws, control reaches the catch with
			// result.result still null. A non-OK answer instead gets an empty AppIdGetResult whose
			// status is false.
			if (response.httpOK())	{
				result.result = new AppIdGetResult(response.getContent()); 
				result.comStatus = true;
			}	else	{
				result.result = new AppIdGetResult();
				result.comStatus = false;
			}



		} catch(Throwable thr)	{
			result.comStatus = false;
		}

		return result;
	}
	//
	// Get appid with a ticket
	//
	public static PlatformResult<AppIdGetResult> appIdGet(String base, String query, String ticket){
		// The ticket is appended to the query without URL encoding.
		return appIdGet(base, query + "&ticket=" + ticket);
	}


	//
	// Result of appIdSetResetFlag method
	//
	public static class AppIdSetResetFlagResult {
		public boolean status = false;
		public String appId = null;
		public String udid = null;
		public String errorMsg = null;

		public AppIdSetResetFlagResult(){

		}
	}

	// Set reset for app id
	//
	public static PlatformResult<AppIdSetResetFlagResult> appIdSetResetFlag(String base, String appId, String udid) {
		// The request goes to base unchanged. appId and udid are not sent; they are only copied
		// into the result.
		PlatformResult<AppIdSetResetFlagResult> result = new PlatformResult<AppIdSetResetFlagResult>();

		try {
			AppIdSetResetFlagResult resultData = new AppIdSetResetFlagResult();
			result.result = resultData;
			result.result.appId = appId;
			result.result.udid = udid;

			HttpHelper.Response<String> response = HttpHelper.RequestGet(base);

			if (response.httpOK()) {
				JSONArray array = new JSONArray(response.getContent());
				JSONObject self = array.getJSONObject(0);

				result.result.status = (self.getString("status")
						.equalsIgnoreCase("ok"));
				// A non-ok status still counts as a valid answer: comStatus stays true, and
				// errorMsg takes the server's error text or the literal "error".
				if (!result.result.status) {
					result.result.errorMsg = self.optString("error", "error");
					result.comStatus = true;
					return result;
				}

				result.comStatus = true;
			} else
				result.comStatus = false;

		} catch (Throwable thr) {
			result.comStatus = false;
		}

		return result;
	}

	//
	// Result of appIdReset method
	//
	public static class AppIdResetResult {
		public boolean status = false;
		public String appId = null;
		public String udid = null;
		public String errorMsg = null;

		public AppIdResetResult(){

		}
	}

	//
	// Resets app id
	//
	public static PlatformResult<AppIdResetResult> appIdReset(String base, String appId, String udid)	{
		// Same flow as appIdSetResetFlag: base is requested as given, and appId and udid only go
		// into the result.
		PlatformResult<AppIdResetResult> result = new PlatformResult<AppIdResetResult>();

		try	{
			AppIdResetResult resultData = new AppIdResetResult();
			result.result = resultData;
			result.result.appId = appId;
			result.result.udid = udid;

			HttpHelper.Response<String> response = HttpHelper.RequestGet(base);

			if (response.httpOK())	{
				JSONArray array = new JSONArray(response.getContent());
				JSONObject self = array.getJSONObject(0);

				result.result.status = (self.getString("status").equalsIgnoreCase("ok"));
				if (!result.result.status)	{
					result.result.errorMsg = self.optString("error", "error");
					result.comStatus = true;
					return result;
				}

				result.comStatus = true;
			} else
				result.comStatus = false;

		} catch(Throwable thr)	{
			result.comStatus = false;
		}

		return result;
	}

	//
	// Result of unregistration of the device
	//
	public static class AppIdUnregisterDeviceResult{
		public boolean status = false;
		public String appId = null;
		public String udid = null;
		public String errorMsg = null;

	}

	//
	// Unregister device
	//
	public static PlatformResult<AppIdUnregisterDeviceResult> appIdUnregisterDevice(String base, String appId, String udid)	{

		PlatformResult<AppIdUnregisterDeviceResult> result = new PlatformResult<AppIdUnregisterDeviceResult>();

		try	{
			AppIdUnregisterDeviceResult callRes = new AppIdUnregisterDeviceResult();
			result.result = callRes;
			result.result.appId = appId;
			result.result.udid = udid;

			// udid and appid are appended raw, without URL encoding.
			HttpHelper.Response<String> response = HttpHelper.RequestGet(base + "?udid=" + udid + "&appid=" + appId);

			if (response.httpOK())	{
				JSONArray array = new JSONArray(response.getContent());
				JSONObject self = array.getJSONObject(0);

				result.result.status = (self.getString("status").equalsIgnoreCase("ok"));
				if (!result.result.status)	{
					result.result.errorMsg = self.optString("error", "error");
					result.comStatus = true;
					return result;
				}

				result.comStatus = true;
			} else
				result.comStatus = false;

		} catch(Throwable thr)	{
			result.comStatus = false;
		}

		return result;
	}

	//
	// Result of appIdRegisterDevice method
	//
	public static class AppIdRegisterDeviceResult {
		public boolean status  = false;
		public String appId = null;
		public String udid = null;
		public String errorMsg = null;

		public List<PaymentsResult> appIdPayments = null;

	}

	//
	//	Registers appId + device
	//
	public static PlatformResult<AppIdRegisterDeviceResult> appIdRegisterDevice(String base, String appId, String udid)	{

		PlatformResult<AppIdRegisterDeviceResult> result = new PlatformResult<AppIdRegisterDeviceResult>();

		try	{
			AppIdRegisterDeviceResult callRes = new AppIdRegisterDeviceResult();
			result.result = callRes;
			result.result.appId = appId;
			result.result.udid = udid;

			// Only appid is sent; udid is copied into the result.
			HttpHelper.Response<String> response = HttpHelper.RequestGet(base + "?appid=" + appId);

			if (response.httpOK())	{
				JSONArray array = new JSONArray(response.getContent());
				JSONObject self = array.getJSONObject(0);

				result.result.status = (self.getString("status").equalsIgnoreCase("ok"));
				// On an ok answer the payments array is required. If it is missing, getJSONArray
				// throws and the catch sets comStatus false, while status remains true from the
				// line above.
				if (result.result.status)
					result.result.appIdPayments = parsePayments(self.getJSONArray("payments"));
				else	{
					result.result.errorMsg = self.optString("error", "error"); 
				}

				result.comStatus = true;
			} else
				result.comStatus = false;

		} catch(Throwable thr)	{
			result.comStatus = false;
		}

		return result;
	}


	//
	// A payment with its purchases
	//
	public static class PaymentsResult {
		/**
		 * groupId comes from groupID and productSubscriptionPeriod from the nested product object.
		 * issueId stays -1 when the payment carries no issueID.
		 */
		public int groupId;
		public int productSubscriptionPeriod;
		public int issueId = -1;
		public Vector<PaymentResultPurchase> purchases;
		public String productId;
	}



	public static class ReportDownloadsResult {
		public boolean status = false;
		public String errMsg;
	}

	/**
	 * Delegates with block set to true.
	 */
	public static PlatformResult<Vector<PaymentsResult>> paymentsList(String base) {
		return paymentsList(base, true);
	}



	/**
	 * Turns each element of a payments array into a PaymentsResult, keeping server order. product,
	 * subscriptionPeriod, productId, groupID, purchases and each purchase's date and days are
	 * required, so one missing key throws JSONException and the caller gets no list at all.
	 */
	private static Vector<PaymentsResult> parsePayments(JSONArray paymentsArray) throws JSONException {
		Vector<PaymentsResult> result = new Vector<PaymentsResult>();
		for(int i = 0; i < paymentsArray.length(); i+=1)	{
			JSONObject pmt = paymentsArray.getJSONObject(i);
			JSONObject prod = pmt.getJSONObject("product");

			final PaymentsResult single = new PaymentsResult();
			single.productSubscriptionPeriod = prod.getInt("subscriptionPeriod"); 
			single.productId = prod.getString("productId");
			single.groupId = pmt.getInt("groupID");
			if(pmt.has("issueID")) { // issue id is optional
				single.issueId = pmt.getInt("issueID");
			}

			JSONArray purchases = pmt.getJSONArray("purchases");
			single.purchases = new Vector<PaymentResultPurchase>();
			for(int c = 0; c < purchases.length(); c+=1)	{
				JSONObject purchase = purchases.getJSONObject(c);

				// Optional fields fall back to null. The argument order matches the constructor,
				// which takes the original store product id last.
				final PaymentResultPurchase aPurchase = 
						new PaymentResultPurchase(purchase.getString("date"), purchase.getInt("days")
								, purchase.optString("transactionId", null)
								, purchase.optString("gpToken", null)
								, purchase.optString("originalStoreProductId", null))
				;

				// duplicate purchases are filtered out
				if(!single.purchases.contains(aPurchase)) {
					// contains relies on PaymentResultPurchase.equals, which compares only the
					// date and days. Two entries with the same date text and days but different
					// transaction ids count as one, and the first is kept.
					single.purchases.add(aPurchase);
				}

			}

			result.add(single);
		}

		return result;
	}

	/**
	 * issueId stays -1 unless the response names a PDF document. mTransactionId holds the server's
	 * orderId.
	 */
	public static class CouponRedeemResult {
		public String aboCode;
		public int days;
		public int pdfPlace;
		public Date currentDate;
        public int issueId = -1;
		public String mTransactionId;
	}

	public static PlatformResult<Vector<CouponRedeemResult>> couponRedeem(String aboCode) {
		final String uuid = App.get().p4pInstanceParams().getUDID();
		final String url = App.get().getState().getMainJSON().getCouponCheck();

		// The coupon-check template holds %@ placeholders. The first becomes the device UDID as
		// is, and every later one becomes the URL-encoded coupon code.
		final String urlFormatted = url.replaceFirst("%@", uuid).replace("%@", encodeQueryValue(aboCode));
		PlatformResult<Vector<CouponRedeemResult>> resultz = new PlatformResult<Vector<CouponRedeemResult>>();
		resultz.result = new Vector<Platform.CouponRedeemResult>();

		String responseStr = null;
		// A transport failure returns comStatus false with an empty list. Past this block,
		// comStatus stays true whatever the body holds.
		try {
			HttpHelper.Response<String> response = HttpHelper.RequestPost(urlFormatted);
			if(response.httpOK()) {
				responseStr = response.getContent();
			} else {
			    resultz.comStatus = false;
				return resultz;
			}
		} catch(Exception thr) {
			resultz.comStatus = false;
			return resultz;
		}
		// Parse errors are swallowed, so the list may be filled only up to the failing entry. A
		// non-ok status leaves the list empty, with statusStr holding the server's text.
		try {
			JSONArray array = new JSONArray(responseStr);
			JSONObject self = array.getJSONObject(0);
			resultz.statusStr = self.getString("status");

			if(resultz.statusStr .equalsIgnoreCase("ok")) {
				// currentDate is required on ok and is shared by every result item.
				Date serverDate = PLATFORM_RESULT_DATE_SDF.parse(self.getString("currentDate"));
				if(self.has("multiplePdfDocuments")) {
					JSONArray docs = self.getJSONArray("multiplePdfDocuments");
					for(int i=0; i < docs.length(); i+=1) {
						JSONObject multiDoc = docs.getJSONObject(i);
						CouponRedeemResult redeemSingle = new CouponRedeemResult();
						redeemSingle.issueId = multiDoc.getInt("pdfDocument");
						redeemSingle.days = multiDoc.getInt("days");
						redeemSingle.mTransactionId = multiDoc.optString("orderId", null);

                        // pdfPlace is read from the top-level object, not the entry, so all
                        // document entries share one place. If the top-level pdfPlace is missing,
                        // the first entry throws and the list stays empty.
                        redeemSingle.pdfPlace = self.getInt("pdfPlace");

						redeemSingle.aboCode = aboCode;
						redeemSingle.currentDate = serverDate;

						resultz.result.add(redeemSingle);
					}
					
				} else if(self.has("multiplePdfPlaces")) {
					// Each entry names its own place and days; issueId keeps its default of -1.
					JSONArray docs = self.getJSONArray("multiplePdfPlaces");
					for(int i=0; i < docs.length(); i+=1) {
						CouponRedeemResult redeemSingle = new CouponRedeemResult();

						JSONObject multiDoc = docs.getJSONObject(i);
						redeemSingle.days = multiDoc.getInt("days");
						redeemSingle.pdfPlace = multiDoc.getInt("pdfPlace");
                        redeemSingle.mTransactionId = multiDoc.optString("orderId", null);

						redeemSingle.aboCode = aboCode;
						redeemSingle.currentDate = serverDate;

						resultz.result.add(redeemSingle);
					}	
				} else {
					// Single-result shape, where any missing field becomes -1.
					CouponRedeemResult redeemSingle = new CouponRedeemResult();
					redeemSingle.issueId = self.optInt("pdfDocument", -1);
					redeemSingle.days = self.optInt("days", -1);
					redeemSingle.pdfPlace = self.optInt("pdfPlace", -1);
					redeemSingle.aboCode = aboCode;
					redeemSingle.currentDate = serverDate;


					// Only a result with a place is kept. For example, a body with pdfDocument 12
					// but no pdfPlace yields an empty list despite an ok status.
					if(redeemSingle.pdfPlace >= 0) {
						resultz.result.add(redeemSingle);	
					}
				}

			}
		} catch(Exception exc) {
		}
		return resultz;
	}


	/**
	 * One purchase within a payment. Identity for equals and hashCode rests only on the date text,
	 * the parsed date and days.
	 */
	public static class PaymentResultPurchase {
		public String purchaseDate;
		public Date purchaseDateParsed;
		public int days;
		public String orignalStoreProductId;
		public String gpToken;
		public String transactionId;

		public PaymentResultPurchase(String date, int days, String transactionId, String token, String orignal){
			this.purchaseDate = date;
			this.days = days;
			this.orignalStoreProductId = orignal;
			this.gpToken = token;
			this.transactionId = transactionId;

			// purchaseDateParsed stays null when the date is null or does not fit yyyy-MM-dd.
			try {
				this.purchaseDateParsed = RESTORE_DATE_FORMAT.parse(this.purchaseDate);
			} catch(Throwable thr)  {
			}
		}

		/**
		 * Transaction id, token and original product id are not compared, which is what lets
		 * parsePayments drop repeated purchases.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PaymentResultPurchase other = (PaymentResultPurchase) obj;
			if (days != other.days)
				return false;
			if (purchaseDate == null) {
				if (other.purchaseDate != null)
					return false;
			} else if (!purchaseDate.equals(other.purchaseDate))
				return false;
			if (purchaseDateParsed == null) {
				if (other.purchaseDateParsed != null)
					return false;
			} else if (!purchaseDateParsed.equals(other.purchaseDateParsed))
				return false;
			return true;
		}

		/**
		 * Hashes the same three fields as equals, so equal purchases give equal hashes; a null
		 * field adds 0.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + days;
			result = prime * result
					+ ((purchaseDate == null) ? 0 : purchaseDate.hashCode());
			result = prime
					* result
					+ ((purchaseDateParsed == null) ? 0 : purchaseDateParsed
							.hashCode());
			return result;
		}

	}
	
	//
	// Results of payment buy
	//
	public static class PaymentsBuyResult {
		public boolean status = false;
		public Date currentDate;
		public Date startDate;
		public Date endDate;
		public int days;
        public String orderId;
		
		public List<PaymentsResult> payments;	
		public int groupId;
		public int issueId;
		public String productId;

		public String verify;
		public boolean tryAgain;

		public PaymentsBuyResult() {

		}


		/**
		 * True when the server's verify value equals either the verified marker or the disabled
		 * marker; a null verify gives false.
		 */
		public boolean verified() {
			return P4PConsts.get.VERIFY_OK.equals(verify) || P4PConsts.get.VERIFY_DISABLED.equals(verify);
		}
	}

	/**
	 * Buys with the bundle's product, group and purchase document, with days 0 and a null date, so
	 * no date argument is ever sent from this overload.
	 */
	public static PlatformResult<PaymentsBuyResult> paymentsBuy(PdfBundle bundle, String transactionId, String base, String googleToken, String orignalProduct, String amount, String currency) {
		return paymentsBuy(bundle.getProductId(), 
		                        0, 
		                        bundle.getPurchaseGroup().getGroupId(), 
		                        bundle.getPurchaseDocument().getId(), 
		                        null, 
		                        transactionId
							    , base, googleToken, orignalProduct, amount, currency);
	}
	
	//
	// Registers a payment for a product
	//
	public static PlatformResult<PaymentsBuyResult> paymentsBuy(String productId, int days, int groupId
													, int issueId, Date date, String transactionId
													, String base, String googleToken, String orignalProduct
	                                                , String amount, String currency) {

		// Builds the POST URL from the purchase fields, records the server's verification and
		// retry flags, and on an ok answer computes the subscription end date.
		final PlatformResult<PaymentsBuyResult> result = new PlatformResult<PaymentsBuyResult>();
		final PaymentsBuyResult payment = new PaymentsBuyResult();
		result.result = payment;
		payment.groupId = groupId;
		payment.issueId = issueId;
		payment.productId = productId;

        String dateEncodedQueryArg = "";

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // With a null date, as the bundle overload passes, format throws and the catch leaves
            // the date argument out.
            dateEncodedQueryArg = "&date="+ java.net.URLEncoder.encode(sdf.format(date), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            dateEncodedQueryArg = "";
        }


		// For example, productId X, days 0, group 5, issue 7 and no date give
		// ?product_id=X&days=0&pdf_place_id=5&pdf_document_id=7.
		String resultString = base
				+ String.format("?product_id=%s&days=%d&pdf_place_id=%d&pdf_document_id=%d%s",
				productId, days, groupId, issueId, dateEncodedQueryArg);
		
		// transactionId, gpToken and originalStoreProduct are appended raw and only when
		// non-empty. amount is added whenever it is non-null, even if empty, and only currency is
		// URL-encoded.
		if(transactionId != null && transactionId.length() > 0) 
			resultString += "&transactionId=" + transactionId;
		
		if(googleToken != null && googleToken.length() > 0) 
			resultString += "&gpToken=" + googleToken;

		if(orignalProduct != null && orignalProduct.length() > 0) 
			resultString += "&originalStoreProduct=" + orignalProduct;

        if(amount != null)
            resultString +="&amount="+amount;

        if(currency != null) {
            try {
                resultString += "&currency="+ URLEncoder.encode(currency, "utf-8");
			} catch(UnsupportedEncodingException ex) {
                ex.printStackTrace();
			}
		}


		String responseText = null;
		try {
			HttpHelper.Response<String> response = HttpHelper.RequestPost(resultString);
			if(response.httpOK()) {
				responseText = response.getContent();
			} else {
				result.comStatus = false;
				return result;
			}

		} catch(Exception exc) {
			result.comStatus = false;
			return result;
		}
		// Reaching this line means an HTTP OK answer. comStatus stays true even if the body then
		// fails to parse, in which case status remains false.
		result.comStatus = true;
		result.result.status = false;

		try {
			JSONArray array = new JSONArray(responseText);

			JSONObject self = array.getJSONObject(0);
			if(self.has(P4PConsts.get.VERIFY_WORD)) {
				payment.verify = self.getString(P4PConsts.get.VERIFY_WORD);
			}
			// tryAgain is first set true for the string "1". optBoolean then replaces it only when
			// the value reads as a boolean; otherwise the earlier result is kept.
			result.result.tryAgain = self.optString("tryAgain", "").equals("1");
			payment.tryAgain = self.optBoolean("tryAgain", payment.tryAgain);

			if(self.getString("status").equalsIgnoreCase("ok")) {
                Calendar cal = Calendar.getInstance();

				result.result.currentDate = PLATFORM_RESULT_DATE_SDF.parse(self.getString("currentDate"));
				// startDate is day-only when present, otherwise the full currentDate. endDate adds
				// days to it: a start plus days 30 ends 30 calendar days later, and days 0 makes
				// the two equal.
				payment.startDate = self.has("startDate") ? RESTORE_DATE_FORMAT.parse(self.getString("startDate")) :result.result.currentDate;
				payment.days = self.optInt("days", 0);
                cal.setTime(payment.startDate);

                cal.add(Calendar.DAY_OF_YEAR, payment.days);
				payment.endDate =  cal.getTime();

                if(self.has("orderId"))
                    payment.orderId = self.getString("orderId");

				// A missing verify word becomes "no" on an ok answer.
				if(payment.verify == null) {
					payment.verify = "no";
				}
				// status is set before payments are read. A body without payments therefore
				// returns status true with payments null, and a malformed payments array ends the
				// same way.
				result.result.status = true;

				// parse payments
				if(!self.has("payments"))
					return result;

				try {
					result.result.payments = parsePayments(self.getJSONArray("payments"));
				} catch(Throwable thr)  {
				}
			} 
		} catch(Exception exc) {

		}

		return result; 
	}


	
	public static class PrintAboResult {
		public boolean status = false;
		public String objectId;
	}	
	
	/**
	 * Encodes as UTF-8 form data, so a space becomes +. The raw value is returned only if the
	 * charset is reported unsupported.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, "utf-8");
		} catch(UnsupportedEncodingException ex) {
			return value;
		}
	}

	/**
	 * Joins the prefix, group, code and params with dots; for example, group G, code C and params
	 * 2 give PrintAbo.G.C.2.
	 */
	public static String genPrintAboProductId(String group, String code, int params) {
		return PRINT_ABO_PRODUCT_PREFFIX + group + "." + code + "." + params;
	}
	
	/**
	 * Reverses genPrintAboProductId, so PrintAbo.G.C.2 gives [G, C, 2]. Two or three dot-separated
	 * parts are accepted. Any other count, a null id or an id without the prefix gives null.
	 */
	public static String[] getPrintAboCodesFromProduct(String productId) {
		if(productId != null && productId.startsWith(PRINT_ABO_PRODUCT_PREFFIX)) {
			final String subscr = productId.substring(PRINT_ABO_PRODUCT_PREFFIX.length());
			final String[] items = subscr.split("\\.");
			if(items.length != 2 && items.length != 3)
				return null;
			return items;
		}
		return null;
	}

	
	//
	// Print subscription
	//
	public static PlatformResult<PrintAboResult> printAbo(String aboCode, String aboPassword, 
															String objectId, PdfGroup group, String url) {
		final PlatformResult<PrintAboResult> res = new PlatformResult<PrintAboResult>();
		res.result = new PrintAboResult();
		// Fills the template's first three %@ in order with the encoded code, the encoded password
		// and the object id as is.
		String urlRes = url.replaceFirst("%@", encodeQueryValue(aboCode)).replaceFirst("%@", encodeQueryValue(aboPassword))
				.replaceFirst("%@", objectId);
		
		try {
			HttpHelper.Response<String> response = HttpHelper.RequestGet(urlRes, false);
			if(response.httpOK()) {
				final String resultStr = response.getContent();
				// Success is a plain substring test on the body, so the letters ok anywhere count.
				// A body without them keeps status false with comStatus true.
				if(resultStr.contains("Alles o.k.") || resultStr.contains("ok")) {
					res.result.status = true;
					res.result.objectId = objectId;
				}
				
			} else {
				res.comStatus = false;
				return res;
			}
		} catch(Throwable thr) {
			res.comStatus = false;
			return res;
		}
		
		return res;
	}

	//
	// Lists the payments of this device
	//
	public static PlatformResult<Vector<PaymentsResult>> paymentsList(String paymentsURI, boolean block) {

		// The result starts as an empty vector, which is what callers get on a non-ok status or an
		// unparsable body. comStatus is false only for a failed exchange.
		final PlatformResult<Vector<PaymentsResult>> res = new PlatformResult<Vector<PaymentsResult>>();
		res.result = new Vector<PaymentsResult>();

		// Every %@ in the URI, not just the first, becomes the device UDID.
		String paymentsURIFormatted = paymentsURI.replace("%@", App.get().p4pInstanceParams().getUDID());
		String responseText = null;

		try {
			HttpHelper.Response<String> response = HttpHelper.RequestPost(paymentsURIFormatted);
			if(response.httpOK()) {
				responseText = response.getContent();
			} else {
				res.comStatus = false;
				return res;
			}

		} catch(Exception exc) {
			res.comStatus = false;
			return res;
		}

		try {
			JSONArray array = new JSONArray(responseText);

			JSONObject self = array.getJSONObject(0);
			if(self.getString("status").equalsIgnoreCase("ok")) {
				res.result = parsePayments(self.getJSONArray("payments"));
			} 
		} catch(Exception exc) {
		}

		return res;
	}
	
	public static class ProbeAboResult {
		public boolean status = false;
		public Date currentDate;
		public int groupId;
		public String productId;
	}
	
	//
	// Probe subscription - check its states
	//
	public static PlatformResult<ProbeAboResult> probeAboAvailable(int groupId, String productId) {
		final PlatformResult<ProbeAboResult> result = new PlatformResult<ProbeAboResult>();
		final ProbeAboResult probeResult = new ProbeAboResult();
		result.result = probeResult;
		
		// Posts product_id and pdf_place_id to the probe URL from the main JSON; productId is
		// formatted in without encoding.
		final String resModifiedPaymentsURI = String.format(App.get().getState().getMainJSON().getPaymentsProbeAbo()
				+ "?product_id=%s&pdf_place_id=%d", productId, groupId);
		
		String responseText = null;

		
		try {
			HttpHelper.Response<String> response = HttpHelper.RequestPost(resModifiedPaymentsURI);
			if(response.httpOK()) {
				responseText = response.getContent();
			} else {
				result.comStatus = false;
				return result;
			}

		} catch(Exception exc) {
			result.comStatus = false;
			return result;
		}
		
		try {
			JSONArray array = new JSONArray(responseText);

			JSONObject self = array.getJSONObject(0);
			// productId and groupId are echoed only after the body parses as a JSON array, so a
			// JSON error leaves them unset.
			probeResult.productId = productId;
			probeResult.groupId = groupId;
			
			
			// A non-ok answer returns with status false and comStatus true.
			if(self.getString("status").equalsIgnoreCase("ok")) {
				probeResult.status = true;
			} else {
				return result;
			}
			

			// A missing or malformed currentDate leaves it null but keeps status true.
			try {
				probeResult.currentDate = PLATFORM_RESULT_DATE_SDF.parse(self.getString("currentDate"));
			} catch(Throwable thr)  {
			}

		} catch(JSONException exc) {
			return result;
		}
		
		return result;
	}

	public static class ReportExternalAboResult {
		public boolean status;
	}

	public static PlatformResult<ReportExternalAboResult> reportExternalAbo(String baseUrl, boolean ok, int pdfId, String abotype) {
		// Delegates without an abonumber.
		return reportExternalAbo(baseUrl, ok, pdfId, abotype, null);
	}
	
	//
	// Reports if external abo is ready for usage
	// abotype is cut to 12 characters
	// status is 1 if ok, 0 otherwise
	//
	public static PlatformResult<ReportExternalAboResult> reportExternalAbo(String baseUrl, boolean ok
																	, int pdfId, String abotype, String abonumber) {
		final PlatformResult<ReportExternalAboResult> res = new PlatformResult<ReportExternalAboResult>();
		res.result = new ReportExternalAboResult();
		// ok maps to status 1 or 0. pdf_place_id is sent for any pdfId of 0 or more.
		baseUrl += "?status=" + (ok?"1":0);
		if(pdfId > -1)
			baseUrl += "&pdf_place_id=" + pdfId;
		if(abotype != null)
            if (abotype.length() > 12) {
                // abotype is cut before encoding, so a 16-character value keeps only its first 12
                // characters.
                baseUrl += "&abotype=" + encodeQueryValue(abotype.substring(0, 12));
            } else {
                baseUrl += "&abotype=" + encodeQueryValue(abotype);
            }

        if(abonumber != null)
            baseUrl += "&abonumber=" + encodeQueryValue(abonumber);
        // Logs the complete URL at debug level, including any abo number.
        Log.d("ExternalAbo", "platform report "+baseUrl);

		try {
			final HttpHelper.Response<String> httpResponse = HttpHelper.RequestPost(baseUrl);

			// comStatus and status both follow the HTTP outcome; the response body is not read.
			res.comStatus = httpResponse.httpOK();
			if(httpResponse.httpOK()) {
				res.result.status = true;
			}
		} catch(Exception exc) {
			res.comStatus = false;
			return res;
		}

		return res;
	}
}
