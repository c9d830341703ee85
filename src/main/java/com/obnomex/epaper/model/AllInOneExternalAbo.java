/*
 * Grants access to an issue when the same-date issue of another region group is available to the
 * user, and names that access as a product string. hasDocAccess walks the region model's groups
 * and skips the document's own group. For the same-date issue it accepts a purchase, a valid or
 * temporary subscription, or local access. getDocAccessProducts returns a single product only when
 * that check passes, otherwise an empty array.
 */
package com.obnomex.epaper.model;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.DocAccessFilter;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AllInOneExternalAbo implements DocAccessFilter {
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

	private static final String ALL_IN_ONE_ABO_TEMPLATE = "MOLAllInOneAbo";

	/**
	 * The product is the template name, the group name and the release date as yyyyMMdd, joined by
	 * dots.
	 */
	private String getExProduct(PdfDocument doc) {
		if (doc != null) {
			return ALL_IN_ONE_ABO_TEMPLATE + "." + doc.getGroup().getName() + "."
					+ dateFormat.format(doc.getReleaseDateFull());
		}
		return null;
	}

	@Override
	public String[] getDocAccessProducts(PdfDocument doc) {
		if (doc == null) {
			return new String[0];
		}
		if (hasDocAccess(doc)) {
			return new String[]{getExProduct(doc)};
		}
		return new String[0];
	}

	@Override
	public boolean hasDocAccess(PdfDocument doc) {
		AboModel model = App.get().abo();
		if (model != null) {
			if (BaseApp.get().regionModel() != null && BaseApp.get().regionModel().getRegionGroups() != null) {

				// Any throwable raised during the scan, including one caused by a null document,
				// ends it and yields false.
				try {
					for (PdfGroup group : BaseApp.get().regionModel().getRegionGroups()) {
						if (group.getGroupId() != doc.getGroupId()) {
							PdfDocument curDoc = group.getDocumentByDate(doc.getReleaseDateFull());
							if (curDoc != null) {
								if (model.hasPurchasedDoc(curDoc) || model.hasValidAbo(curDoc.getGroup(), curDoc.getReleaseDateFull())
										|| model.hasValidTmpAbo(curDoc.getGroup(), curDoc.getReleaseDateFull()) || model.hasLocalDocAccess(
										curDoc)) {
									return true;
								}
							}
						}
					}
				} catch (Throwable th) {

				}
			}
		}
		return false;
	}


}
