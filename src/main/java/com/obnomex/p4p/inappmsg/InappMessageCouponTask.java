/*
 * Redeems the coupon code stored in an in-app message on a background thread and turns the message
 * into a local HTML page. After the platform call succeeds and its result is applied, the task
 * fetches an HTML template from the URL held in the message text. It fills the template's
 * placeholder tags with the subscriptions and single issues granted for that coupon, writes the
 * page to the message's download folder and switches the message type to HTML. Failures either
 * keep the message for a later retry or confirm it so it is dropped, and a success refreshes the
 * current activity's message display.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Platform.PlatformResult;
import com.obnomex.p4p.model.AboModel.AboItem;
import com.obnomex.p4p.model.AboModel.DocItem;
import com.obnomex.p4p.model.AboModel.Item;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4plib.R;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpHelper.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Vector;

public class InappMessageCouponTask extends P4PAsyncTask<InappMessage, Object, Boolean>  {
	
	
	
	//for msg template
	public static final String TAG_COUPON_DAYS = "{{COUPON_DAYS}}";
	public static final String TAG_COUPON_ABO_START_DATE = "{{COUPON_ABO_START_DATE}}";
	public static final String TAG_COUPON_ABO_END_DATE = "{{COUPON_ABO_END_DATE}}";
	public static final String TAG_COUPON_PDF_PLACE = "{{COUPON_PDF_PLACE}}";
	public static final String TAG_COUPON_SINGLE_ISSUE = "{{COUPON_SINGLE_ISSUE}}";
	public static final String TAG_COUPON_PDF_PLACES = "{{COUPON_PDF_PLACES}}";
	public static final String TAG_COUPON_SINGLE_ISSUES = "{{COUPON_SINGLE_ISSUES}}";

	
	
	/**
	 * Always returns false, so callers can return it directly as the task result; with cleanup
	 * set, the message is confirmed through the service.
	 */
	protected boolean error(InappMessage msg, boolean cleanupInappMsg) {
		if (cleanupInappMsg && msg!=null) {
			//remove pending message
			InappMsgService.get().confirmMessage(null, msg);		
		}

		return false;
	}


	@Override
	protected Boolean doInBackground(InappMessage... params) {
		Response<String> res;
		InappMessage inappMsg = null;
		PdfPlaces pdfPlaces;
		Iterator<Item> it;
		Item currItem;
		
		String couponCode;
		SimpleDateFormat df;
		StringBuilder pdfPlace;
		StringBuilder singleIssues;
		String msg, days, absStartDate, absEndDate, singlePdfPlace, singleSingleIssue;
		PdfDocument doc;
		String firstPdfPlaceFormat, pdfPlaceFormat, firstSingleIssueFormat, singleIssueFormat;
		File sink, targetHtmlFile;
		FileOutputStream fos = null;
		PrintWriter pw;
		PdfGroup currGroup;
		
		try {
			inappMsg = params[0];
			
			couponCode = inappMsg.getStrParam("couponCode", null);
			if (couponCode==null) {
				// Without a coupon code the message can never succeed, so it is confirmed away.
				return this.error(inappMsg, true);
			}
			
			//call the coupon webservice
			final PlatformResult pRes = Platform.couponRedeem(couponCode);

			
			if (!pRes.comStatus) {
				// A communication failure leaves the message unconfirmed, so the redemption can be
				// tried again later.
				return this.error(inappMsg, false);
			}
			if (pRes.result==null || ((Vector)pRes.result).isEmpty()) {
				// The server answered but granted nothing, so the message is discarded.
				return this.error(inappMsg, true);
			}
			
			
			
			
			//now process the coupons to abos/issues
			App.get().processCouponResult((Vector)pRes.result);
			
			
			// The first-place format receives name, days, start and end date, while the list
			// format gets only the name; both issue formats get name and release date.
			df = new SimpleDateFormat(App.get().getString(R.string.couponInappMsgDateFormat));
			firstPdfPlaceFormat = App.get().getString(R.string.couponInappMsgFirstPdfPlaceFormat);
			pdfPlaceFormat = App.get().getString(R.string.couponInappMsgPdfPlaceFormat);
			firstSingleIssueFormat = App.get().getString(R.string.couponInappMsgFirstSingleIssueFormat);
			singleIssueFormat = App.get().getString(R.string.couponInappMsgSingleIssueFormat);

			//now get the template from the server
			res = HttpHelper.RequestGet(inappMsg.getMessgeText());
			
			// The template is required, so a failed download drops the message as well.
			if (!res.commStatusOk()) {
				return this.error(inappMsg, true);
			}
			
			//now get the current pdf places
			pdfPlaces = App.get().getState().getPdfPlaces();
			
			//now verify the applied abos to the coupon
			days = null;
			absStartDate = null;
			absEndDate = null;
			singlePdfPlace = null;
			singleSingleIssue = null;
			singleIssues = new StringBuilder();
			pdfPlace = new StringBuilder();

			it = App.get().abo().getAllAbos().iterator();

			while (it.hasNext()) {
				currItem = it.next();

				// Only items whose product id is the coupon prefix followed by this coupon code
				// belong to this redemption.
				if (currItem.getProductId().equals(C.get.COUPON_PRODUCT_PREFFIX + couponCode)) {
					//abo item
					if (currItem instanceof AboItem) {
						currGroup = pdfPlaces.findGroupById(((AboItem)currItem).getGroupId());
						
						//only first atm
						if (singlePdfPlace==null) {
							// The first subscription alone fills the days, dates and single-place
							// text; every subscription, the first included, is appended to the
							// place list.
							days = Integer.toString(((AboItem)currItem).getProdPeriod());
							
							// A missing start or end date becomes an empty string rather than
							// null, so its tag is cleared.
							absStartDate = (((AboItem)currItem).getStartDate()==null?"":df.format(((AboItem)currItem).getStartDate()));
							absEndDate = (((AboItem)currItem).getEndDate()==null?"":df.format(((AboItem)currItem).getEndDate()));
						
							singlePdfPlace = String.format(firstPdfPlaceFormat, currGroup.getName(), days, absStartDate, absEndDate);
						}
						pdfPlace.append(String.format(pdfPlaceFormat, currGroup.getName()));	
					//single issue item	
					} else if (currItem instanceof DocItem) {
						doc = pdfPlaces.findDocumentById(((DocItem)currItem).getIssueId());
						
						//only first atm
						if (singleSingleIssue==null) {
							// As with subscriptions, only the first issue fills the single-issue
							// text while every issue goes into the list.
							singleSingleIssue = String.format(firstSingleIssueFormat, doc.getName(), df.format(doc.getReleaseDateFull()));
						}
						singleIssues.append(String.format(singleIssueFormat, doc.getName(), df.format(doc.getReleaseDateFull())));
					}
					
				}
			}

			
			
			
			msg = res.getContent();
			
			// Each tag with no value is replaced by an empty string, so no placeholder survives;
			// for example, a granted 30-day subscription turns {{COUPON_DAYS}} into 30.
			msg = (days!=null?msg.replace(TAG_COUPON_DAYS, days):msg.replace(TAG_COUPON_DAYS, ""));
			msg = (absStartDate==null?msg.replace(TAG_COUPON_ABO_START_DATE, ""):msg.replace(TAG_COUPON_ABO_START_DATE, absStartDate));
			msg = (absEndDate==null?msg.replace(TAG_COUPON_ABO_END_DATE, ""):msg.replace(TAG_COUPON_ABO_END_DATE, absEndDate));
			msg = (singlePdfPlace==null?msg.replace(TAG_COUPON_PDF_PLACE, ""):msg.replace(TAG_COUPON_PDF_PLACE, singlePdfPlace));
			msg = (singleSingleIssue==null?msg.replace(TAG_COUPON_SINGLE_ISSUE, ""):msg.replace(TAG_COUPON_SINGLE_ISSUE, singleSingleIssue));
			msg = msg.replace(TAG_COUPON_SINGLE_ISSUES, singleIssues.toString());
			msg = msg.replace(TAG_COUPON_PDF_PLACES, pdfPlace.toString());
			
			
			//write the filled template as the message's html file
			sink = inappMsg.getDownloadedHtmlMsgDir();
			if (!sink.isDirectory()) {
				sink.mkdirs();
			}
			
			// Writing to the folder and file name that getDownloadedHtmlMsgFileUrl checks lets the
			// message show this page without any download.
			targetHtmlFile = new File(sink, InappMessage.DOWNLOADED_HTML_FILENAME);
			if (!targetHtmlFile.exists()) {
				targetHtmlFile.createNewFile();
			}
			fos = new FileOutputStream(targetHtmlFile);
			pw = new PrintWriter(new OutputStreamWriter(fos, "utf-8"));
			pw.print(msg);
			pw.flush();
			pw.close();

			// Set only after the page is written, so the message becomes HTML only once its file
			// exists.
			inappMsg.setType(InappMessage.TYPE_HTML);
			return true;
			
		} catch (Throwable t) {
			// Any exception while redeeming, filling or writing drops the message.
			return this.error(inappMsg, true);
		} finally {
			try {fos.close();} catch (Throwable e) {}
		}
		
	}
	
	
	@Override
	protected void onPostExecute(Boolean result) {
		// Only a successful run refreshes the current activity's message display; errors from that
		// refresh are ignored.
		if (result) {
			try {
				App.get().getCurrActivity().layoutShowNewInappMessages(null);
			} catch (Throwable t) {
				//ignore
			}
		}

	}


}
