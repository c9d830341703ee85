/*
 * Shows a dialog that either sells access to a PDF issue or offers to download and read it,
 * depending on the mode argument. onResume looks up the issue and an optional parent issue from
 * the arguments and decides which document to sell. It then builds BuyItems, attaches them to the
 * buttons as view tags and asks PayLib for store data. Prices arrive later in
 * payLibItemDataLoaded, which matches SKUs to items and redraws the buttons. A click starts a
 * purchase through App and blocks the buttons until it fails to start or payLibPurchaseResult
 * arrives, while event-bus events close the dialog or refresh the login button.
 */
package com.obnomex.epaper;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.epaper.base.BaseDialogFragment;
import com.obnomex.epaper.gui.PdfDocumentViewHolder;
import com.obnomex.epaper.model.GA;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BuyDialogFragment extends BaseDialogFragment
		implements
		View.OnClickListener,
		EvReceiver,
		PayLib.PayLibItemDataListener,
		PayLib.PayLibPurchaseListener, ProgressDialogProvider {

	private static final boolean DBG = false;
	private static final String DBG_TAG = "BuyFragment";

	/**
	 * Argument keys: the two issue ids are looked up in onResume, and the mode selects BUY_MODE or
	 * DOWNLOAD_MODE.
	 */
	public static final String EXTRA_ISSUE_ID = "issueId";
	public static final String EXTRA_PARENT_ISSUE_ID = "parentIssueId";
	public static final String EXTRA_MODE = "dialogMode";

	public static final int BUY_MODE = 0;
	public static final int DOWNLOAD_MODE = 1;

	/**
	 * Links a product to the document it buys and, once PayLib has answered, to its store SKU;
	 * skuItem stays null until then, which keeps the matching button disabled.
	 */
	private final class BuyItem {
		AboProduct product;
		PdfDocument document;
		SkuItem skuItem;
	}

	protected View mBuyLayout;
	protected View mReadLayout;

	protected TextView mReadDownloadBtn;

	protected Button mLoginButton;
	protected Button mSingleIssueButton;
	protected Button mAbo30Button;
	protected Button mAbo90Button;
	protected Button mAbo180Button;
	protected Button mAbo365Button;

	protected View mDatenschutzButton;
	protected View mAGBButton;

	protected TextView mTitleView;

	/**
	 * Set by showBlockingProgressDialog and cleared by hideBlockingProgressDialog; while true,
	 * onClick ignores every purchase button so one purchase cannot be started twice.
	 */
	boolean mPurchaseInProgress = false;

	protected View mAboInfo;
	protected TextView mAboInfoTextView;

	/**
	 * Static, so it is built once by the first onCreateView from the buy_date_format string and
	 * then reused by every later instance.
	 */
	static SimpleDateFormat simpleDateFormat;

	/**
	 * mDocument is the requested issue, mParentDocument only a hint for choosing a parent, and
	 * mDocumentToBuy the document actually offered, which can be a parent of mDocument.
	 */
	private PdfDocument mDocument;
	private PdfDocument mParentDocument;
	private PdfDocument mDocumentToBuy;

	/**
	 * Filled only while empty, so a repeated onResume does not add the same products again, and
	 * the list is not rebuilt if mDocumentToBuy later changes.
	 */
	private List<BuyItem> mAvailableItems = new ArrayList<>();

	private BuyDocumentHolder mDocumentHolder;

	private class BuyDocumentHolder extends PdfDocumentViewHolder {

		public BuyDocumentHolder(View view) {
			super(view);
		}

		@Override
		protected boolean bigCover(PdfDocument document) {
			return true;
		}

		@Override
		protected String getDateText(PdfDocument document) {
			return simpleDateFormat.format(document.getReleaseDateFull());
		}

		@Override
		protected Fragment getFragment() {
			return BuyDialogFragment.this;
		}

		@Override
		public void onClick(View v) {
			// Cancelling stops the running zip download, hides the progress view and puts the
			// button label back to download.
			if (v == mDownloadCancelButton) {
				mZip.download(true).stop();
				mDownloadView.setVisibility(View.INVISIBLE);
				mReadDownloadBtn.setText(R.string.download);
			} else {
				this.onViewClicked(v);
			}
		}

		@Override
		public void onViewClicked(View v) {
			if (v == mCoverImageView) {
				// A cover tap starts the download only while a cancel button exists and is not
				// visible, so a download already in progress is not restarted.
				if (mDownloadCancelButton != null
						&& mDownloadCancelButton.getVisibility() != View.VISIBLE) {

					// download
					resumeDownload();
				}
			}
		}

		public void resumeDownload() {
			// Always downloads the requested issue, even when the dialog is offering a parent
			// document for sale.
			App.get().downloadDoc(BuyDialogFragment.this.mDocument);
			mReadDownloadBtn.setText(R.string.buy_read_button);
		}

		@Override
		protected void updateDocumentState() {
			super.updateDocumentState();

			// After the base class has refreshed the view, the dialog closes itself once the zip
			// status equals 3.
			if (mZip.getStatus() == 3) {
				dismiss();
			}
		}
	}

	private int getMode() {
		// With no arguments, or no mode key, the result is 0, which equals BUY_MODE.
		if (this.getArguments() != null)
			return this.getArguments().getInt(EXTRA_MODE, BUY_MODE);

		return 0;
	}

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

		if (simpleDateFormat == null) {
			simpleDateFormat = new SimpleDateFormat(getString(R.string.buy_date_format), Locale.getDefault());
		}

		final View rootView = inflater.inflate(R.layout.buy_fragment,
				container, false);

		mDocumentHolder = new BuyDocumentHolder(
				rootView.findViewById(R.id.buy_item));

		mTitleView = (TextView) rootView
				.findViewById(R.id.navigation_TitleTextView);

		mSingleIssueButton = (Button) rootView
				.findViewById(R.id.buy_singleIssueButton);
		mSingleIssueButton.setOnClickListener(this);

		mAbo30Button = (Button) rootView.findViewById(R.id.buy_abo30Button);
		mAbo30Button.setOnClickListener(this);

		mAbo90Button = (Button) rootView.findViewById(R.id.buy_abo90Button);
		mAbo90Button.setOnClickListener(this);

		mAbo180Button = (Button) rootView.findViewById(R.id.buy_abo180Button);
		mAbo180Button.setOnClickListener(this);

		mAbo365Button = (Button) rootView.findViewById(R.id.buy_abo365Button);
		mAbo365Button.setOnClickListener(this);

		mLoginButton = (Button) rootView.findViewById(R.id.buy_loginButton);
		mLoginButton.setOnClickListener(this);
		// Hidden straight away without external SSO; updateLoginButton decides between VISIBLE and
		// GONE later, in buy mode.
		if (!BaseApp.get().hasExternalSSO()) {
			mLoginButton.setVisibility(View.INVISIBLE);
		}

		mDatenschutzButton = rootView
				.findViewById(R.id.buy_datenschutzButton);
		mDatenschutzButton.setOnClickListener(this);

		mAGBButton = rootView.findViewById(R.id.buy_agbButton);
		mAGBButton.setOnClickListener(this);

		mReadLayout = rootView.findViewById(R.id.buy_readButtonsLayout);
		mReadDownloadBtn = (TextView) rootView
				.findViewById(R.id.buy_readButton);
		mReadDownloadBtn.setOnClickListener(this);

		mBuyLayout = rootView.findViewById(R.id.buy_buyButtonsLayout);

		mAboInfo = rootView.findViewById(R.id.buy_infoLayout);
		mAboInfoTextView = (TextView) rootView.findViewById(R.id.buy_aboInfoTextView);
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A missing id falls back to -1; if no document is found, mDocument is null and the dialog
		// closes. Without arguments, the values from an earlier resume stay in place.
		if (getArguments() != null) {
			mDocument = App
					.get()
					.getState()
					.getPdfPlaces()
					.findDocumentById(
							getArguments().getInt(EXTRA_ISSUE_ID, -1));
			mParentDocument = App
					.get()
					.getState()
					.getPdfPlaces()
					.findDocumentById(
							getArguments().getInt(EXTRA_PARENT_ISSUE_ID, -1));
		}
		if (mDocument == null) {
			dismiss();
			return;
		}

		// Reset on each resume so the choice below reflects the current catalogue.
		mDocumentToBuy = null;

		// Without a paid single issue product, look for a parent document to buy
		AboProduct singlePurchaseProduct = mDocument.getSinglePurchaseProduct();
		// Example: the parents, once sorted, are A (no product), B (product, other region) and C
		// (product, selected region), and no parent hint is given. The first loop finds nothing.
		// In the second, firstDocWithProduct moves to A, then to B, and C is chosen for its
		// region. Without C's region match the result would be B.
		if (singlePurchaseProduct == null || singlePurchaseProduct.isFreeIssueProduct()) {

			List<PdfDocument> parentDocs = BaseApp.get().regionModel().getParentDocs(mDocument);
			// Sorted with RELEASE_DATE_COMPARATOR, so "first" below means first in that order.
			Collections.sort(parentDocs, PdfDocument.RELEASE_DATE_COMPARATOR);

			for (PdfDocument doc : parentDocs) {
				if (doc.getSinglePurchaseProduct() == null)
					continue;

				// A parent named in the arguments wins only if it also has a single-issue product.
				if (mParentDocument != null && mParentDocument.getId() == doc.getId()) {
					mDocumentToBuy = doc;
					break;
				}
			}

			if (mDocumentToBuy == null) {
				PdfDocument firstDocWithProduct = null;
				AboProduct firstProduct = null;
				// firstDocWithProduct is reassigned on each doc until one with a product is seen,
				// so it ends as the first doc with a product, or as the last doc if none has one.
				for (PdfDocument doc : parentDocs) {
					AboProduct singlePurchaseProductOfParent = doc.getSinglePurchaseProduct();
					if (firstProduct == null) {
						firstDocWithProduct = doc;
						firstProduct = singlePurchaseProductOfParent;
					}

					if(singlePurchaseProductOfParent != null && BaseApp.get().regionModel().isSelectedRegionPdfGroup(doc.getGroup())) {
						mDocumentToBuy = doc;
						break;
					}
				}

				if (mDocumentToBuy == null && firstDocWithProduct != null) {
					mDocumentToBuy = firstDocWithProduct;
				}
			}
		}

		// fall back to the document itself
		if (mDocumentToBuy == null)
			mDocumentToBuy = mDocument;

		if (getMode() == BUY_MODE) {
			mDocumentHolder.setPdfDocument(mDocumentToBuy);
			// The holder shows the document being sold, but access is checked on the requested
			// issue; if it is already readable, nothing needs buying.
			if (App.get().abo().hasDocAccess(mDocument)) {
				dismiss();
				return;
			}

			mReadLayout.setVisibility(View.GONE);
			mBuyLayout.setVisibility(View.VISIBLE);
			// Order matters: updateProducts sets the button tags that updateBuyButtons reads.
			updateLoginButton();
			updateProducts();
			updateBuyButtons();

			EV.register("evDocAccessUpdated", this);
			EV.register("evLoginStateChanged", this);
			
			// A null parameter shows the built-in text, an empty one hides the info block, and any
			// other value is rendered as HTML.
			String aboInfoText = App.get().getState().getMainJSON().getParameter("aboInfoText");
			if(aboInfoText!=null) {
				if (aboInfoText.length() > 0) {
					mAboInfoTextView.setText(Html.fromHtml(aboInfoText));
					mAboInfo.setVisibility(View.VISIBLE);
				} else {
					mAboInfoTextView.setText(null);
					mAboInfo.setVisibility(View.GONE);
				}
			} else {
				// no aboInfoText configured 
				mAboInfoTextView.setText(R.string.buy_info_text); // use default
				mAboInfo.setVisibility(View.VISIBLE);
			}

			mTitleView.setText(R.string.buy_title);
			
		} else if (getMode() == DOWNLOAD_MODE) {
			// Download mode shows the requested issue itself, not a parent.
			mDocumentHolder.setPdfDocument(mDocument);
			mTitleView.setText(R.string.buy_read_title);

			mReadLayout.setVisibility(View.VISIBLE);
			mBuyLayout.setVisibility(View.GONE);
			mAboInfo.setVisibility(View.GONE);

		} else {
			// Any other mode value closes the dialog.
			dismiss();
		}
	}

	/**
	 * Without external SSO the button is INVISIBLE; with it, it is shown only while no external
	 * subscription is known.
	 */
	private void updateLoginButton() {
		if (!BaseApp.get().hasExternalSSO()) {
			mLoginButton.setVisibility(View.INVISIBLE);
		} else if (ExternalAbo.getAllAbos().isEmpty()) {
			mLoginButton.setVisibility(View.VISIBLE);
		} else {
			mLoginButton.setVisibility(View.GONE);
		}
	}

	private void updateProducts() {
		// With nothing to sell, every purchase button is disabled.
		if (mDocumentToBuy == null) {
			mSingleIssueButton.setEnabled(false);
			mAbo30Button.setEnabled(false);
			mAbo90Button.setEnabled(false);
			mAbo180Button.setEnabled(false);
			mAbo365Button.setEnabled(false);
			return;
		}

		if (mAvailableItems.size() == 0) {

			final AboProduct singlePurchaseProduct = mDocumentToBuy
					.getSinglePurchaseProduct();
			if (singlePurchaseProduct != null) {

				final BuyItem buyItem = new BuyItem();
				buyItem.product = singlePurchaseProduct;
				buyItem.document = mDocumentToBuy;
				mSingleIssueButton.setTag(buyItem);
				mAvailableItems.add(buyItem);
			} else {
				mSingleIssueButton.setTag(null);
			}
			// Abo tags are cleared first so these buttons stay hidden unless the group supplies a
			// matching product.
			mAbo30Button.setTag(null);
			mAbo90Button.setTag(null);
			mAbo180Button.setTag(null);
			mAbo365Button.setTag(null);

			PdfGroup pdfGroup = mDocumentToBuy.getGroup();

			// Abos are only available to latest docs 
			if (pdfGroup.getLatestDoc().equals(mDocumentToBuy)) {
				for (AboProduct product : pdfGroup.getProductsAvailable()) {

					switch (product.getType()) {
					case ABO_30:
						final BuyItem buyItem30 = new BuyItem();
						buyItem30.product = product;
						buyItem30.document = mDocumentToBuy;
						mAbo30Button.setTag(buyItem30);
						mAvailableItems.add(buyItem30);
						break;
					case ABO_90:
						final BuyItem buyItem90 = new BuyItem();
						buyItem90.product = product;
						buyItem90.document = mDocumentToBuy;
						mAbo90Button.setTag(buyItem90);
						mAvailableItems.add(buyItem90);
						break;
					case ABO_180:
						final BuyItem buyItem180 = new BuyItem();
						buyItem180.product = product;
						buyItem180.document = mDocumentToBuy;
						mAbo180Button.setTag(buyItem180);
						mAvailableItems.add(buyItem180);
						break;
					case ABO_365:
						final BuyItem buyItem365 = new BuyItem();
						buyItem365.product = product;
						buyItem365.document = mDocumentToBuy;
						mAbo365Button.setTag(buyItem365);
						mAvailableItems.add(buyItem365);
						break;
					default:
						break;
					}
				}
			}

			// Store data is requested only when something can be sold; the answer comes back
			// through payLibItemDataLoaded.
			if (mAvailableItems.size() > 0) {
				List<AboProduct> products = new ArrayList<>();
				for (BuyItem item : mAvailableItems) {
					products.add(item.product);
				}
				PayLib.get().loadItemData(this,
						AboProduct.getSkus(products),
						Settings.get().getLocaleForCountryCode());
			}
		}
	}

	private void updateBuyButtons() {

		// Returns early when detached; otherwise posts to the UI thread, because it is also called
		// from the PayLib callbacks.
		if (getActivity() == null) {
			return;
		}

		this.runOnUiThread(() -> {
		  try {
			// A button is shown only with a BuyItem tag, labelled with the product price, and
			// enabled only once its SKU has loaded.
			if (mSingleIssueButton.getTag() != null
					&& mSingleIssueButton.getTag() instanceof BuyItem) {

				final BuyItem buyItem = (BuyItem) mSingleIssueButton.getTag();

				mSingleIssueButton.setText(getString(
						R.string.buy_single_issue_button,
						buyItem.product.getPrice()));
				mSingleIssueButton.setVisibility(View.VISIBLE);
				mSingleIssueButton.setEnabled(buyItem.skuItem != null);
			} else {
				mSingleIssueButton.setVisibility(View.GONE);
			}

			if (mAbo30Button.getTag() != null
					&& mAbo30Button.getTag() instanceof BuyItem) {

				final BuyItem buyItem = (BuyItem) mAbo30Button.getTag();

				mAbo30Button.setText(getString(R.string.buy_abo30_button,
						buyItem.product.getPrice()));
				mAbo30Button.setVisibility(View.VISIBLE);
				mAbo30Button.setEnabled(buyItem.skuItem != null);
			} else {
				mAbo30Button.setVisibility(View.GONE);
			}

			if (mAbo90Button.getTag() != null
					&& mAbo90Button.getTag() instanceof BuyItem) {

				final BuyItem buyItem = (BuyItem) mAbo90Button.getTag();

				mAbo90Button.setText(getString(R.string.buy_abo90_button,
						buyItem.product.getPrice()));
				mAbo90Button.setVisibility(View.VISIBLE);
				mAbo90Button.setEnabled(buyItem.skuItem != null);
			} else {
				mAbo90Button.setVisibility(View.GONE);
			}

			if (mAbo180Button.getTag() != null
					&& mAbo180Button.getTag() instanceof BuyItem) {

				final BuyItem buyItem = (BuyItem) mAbo180Button.getTag();

				mAbo180Button.setText(getString(R.string.buy_abo180_button,
						buyItem.product.getPrice()));
				mAbo180Button.setVisibility(View.VISIBLE);
				mAbo180Button.setEnabled(buyItem.skuItem != null);
			} else {
				mAbo180Button.setVisibility(View.GONE);
			}

			if (mAbo365Button.getTag() != null
					&& mAbo365Button.getTag() instanceof BuyItem) {

				final BuyItem buyItem = (BuyItem) mAbo365Button.getTag();

				mAbo365Button.setText(getString(R.string.buy_abo365_button,
						buyItem.product.getPrice()));
				mAbo365Button.setVisibility(View.VISIBLE);
				mAbo365Button.setEnabled(buyItem.skuItem != null);
			} else {
				mAbo365Button.setVisibility(View.GONE);
			}

		  } catch (Exception e) {
			  // Errors while updating the views are printed and swallowed, so a failed refresh
			  // does not end the callback that triggered it.
			  e.printStackTrace();
		  }
		});
	}

	@Override
	public void onClick(View v) {

		if (v == mSingleIssueButton || v == mAbo30Button || v == mAbo90Button
				|| v == mAbo180Button || v == mAbo365Button) {

			if(!mPurchaseInProgress && v.getTag() != null && v.getTag() instanceof BuyItem) {

				this.showBlockingProgressDialog();

				BuyItem buyItem = (BuyItem) v.getTag();
				
				// The PurchaseTag travels through PayLib and comes back as payLibExtras. A null
				// return means no purchase started, so the buttons are unblocked at once;
				// otherwise they stay blocked until payLibPurchaseResult.
				if(App.get().purchaseWithPayLib(this.getActivity(), this, buyItem.product, buyItem.skuItem, new PurchaseTag(buyItem.product, buyItem.document, buyItem.skuItem)) == null) {
					this.hideBlockingProgressDialog();
				}

				String label = "";
				if (v == mSingleIssueButton) {
					label = "Einzelausgabe";
				} else if (v == mAbo30Button) {
					label = "Monatsabo";
				} else if (v == mAbo90Button) {
					label = "3Monateabo";
				} else if (v == mAbo180Button) {
					label = "6Monateabo";
				} else if (v == mAbo365Button) {
					label = "Jahresabo";
				}

				// The tracking value is the document label, a pipe, and the price known at click
				// time.
				BaseApp.get().getGA().trackEvent("buttonClick",
						"Ausgabe kaufen", label, GA.getDocumentTrackingLabel(buyItem.document) + "|"
								+ buyItem.product.getPrice());
			}
			
		} else if (v == mLoginButton) {
			// The dialog is closed before the login menu opens.
			dismiss();
			getMainActivity().showMenu(true, "showLogin");
			getMainActivity().hideSearchFragment(true);

			BaseApp.get().getGA().trackEvent("buttonClick",
					"Ausgabe kaufen", "Anmelden f\u00fcr Abonnenten",
					GA.getDocumentTrackingLabel(mDocumentToBuy));

		} else if (v == mDatenschutzButton) {
			Bundle args = new Bundle();
			args.putString("extraTitle", getString(R.string.menu_datenschutz_button));
			// Source order: the privacyUrl parameter, then the bundled privacy text, then the
			// app's default privacy URL.
			String url = null;
			if (App.get().getState() != null && App.get().getState().getMainJSON() != null) {
				url = App
						.get()
						.getState()
						.getMainJSON()
						.getParameter("privacyUrl");
			}
			if (url != null && url.length() > 0) {
				args.putString("extraUrl", url);
			} else {
				String data = App.get().getTextAssetManager()
						.getText("privacy");
				if (data != null && data.length() > 0) {
					args.putString("extraData", data);
				} else {
					args.putString("extraUrl", BaseApp.get().getPrivacyUrl());
				}
			}
		        
		    DatenschutzWebViewFragment f = new DatenschutzWebViewFragment();
		    f.setArguments(args);
		    getMainActivity().showModalFragment(f);

		} else if (v == mAGBButton) {

			Bundle args = new Bundle();
			args.putString("extraTitle", getString(R.string.menu_agb_button));
			// Same order as for privacy: the termsOfUseUrl parameter, then the bundled termsOfUse
			// text, then the default terms URL.
			String url = null;
			if (App.get().getState() != null && App.get().getState().getMainJSON() != null) {
				url = App
						.get()
						.getState()
						.getMainJSON()
						.getParameter("termsOfUseUrl");
			}
			if (url != null && url.length() > 0) {
				args.putString("extraUrl", url);
			} else {
				String data = App.get().getTextAssetManager()
						.getText("termsOfUse");
				if (data != null && data.length() > 0) {
					args.putString("extraData", data);
				} else {
					args.putString("extraUrl", BaseApp.get().getAGBUrl());
				}
			}
			
	        WebViewFragment f = new WebViewFragment();
	        f.setArguments(args);
		    getMainActivity().showModalFragment(f);


		} else if (v == this.mReadDownloadBtn) {
			// Triggers the same download as a cover tap, but without the visibility check.
			mDocumentHolder.resumeDownload();
		}
	}

	// --> PayLib

	@Override
	public void payLibItemDataLoaded(final List<SkuItem> items) {

		// A null list leaves the buttons as they are.
		if (items == null) {
			return;
		}

		for (int i = 0; i < items.size(); i++) {
			SkuItem skuItem = items.get(i);
			for (BuyItem item : mAvailableItems) {

				// Product ids and SKU names are compared ignoring case. On a match, the store
				// price replaces the product price, so labels show the store's price.
				if (item.product != null
						&& item.product.getProductId().equalsIgnoreCase(
								skuItem.getName())) {
					item.skuItem = skuItem;
					item.product.setPrice(skuItem.getPrice());
				}
			}
		}

		updateBuyButtons();
	}

	@Override
	public void payLibPurchaseResult(String outcome,
                                     final SkuItem skuItem,
                                     boolean success,
									 Object payLibExtras) {

		// Counts as success only if the store reports success and finalizePurchaseSuccess agrees.
		// On store failure the second call, and the transaction id lookup, are skipped.
		final boolean purchaseSuccess = success
				&& App.get().finalizePurchaseSuccess((PurchaseTag) payLibExtras, skuItem
						.getTransactionId(), false);

		// Event
		App.get().fireDocAccessUpdated();

		// Runs on the UI thread; the buttons are unblocked in every case, and the dialog closes
		// only after a confirmed purchase.
		getMainActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				hideBlockingProgressDialog();

				if (purchaseSuccess) {
					dismiss();
				}
			}
		});
	}

	// ProgressDialogProvider

	@Override
	public void showBlockingProgressDialog() {

		// All five purchase buttons are disabled, whatever state they had.
		mPurchaseInProgress = true;

		mSingleIssueButton.setEnabled(false);
		mAbo30Button.setEnabled(false);
		mAbo90Button.setEnabled(false);
		mAbo180Button.setEnabled(false);
		mAbo365Button.setEnabled(false);
	}

	@Override
	public void hideBlockingProgressDialog() {

		// updateBuyButtons re-enables only the buttons whose SKU data has loaded.
		mPurchaseInProgress = false;

		updateBuyButtons();
	}

	// evReceiver

	@Override
	public boolean uiEvent(String type, Object payLoad) {
		// Events that arrive after the fragment is detached or removed are ignored, and false is
		// returned.
		if (!isAdded() || isRemoving()) {
			return false;
		}

		if (type != null && type.equals("evDocAccessUpdated")) {

			// Checks the sold document, whereas onResume checks the requested issue.
			if (mDocumentToBuy != null && App.get().abo().hasDocAccess(mDocumentToBuy)) {
				dismiss();
			}
		} else if (type != null && type.equals("evLoginStateChanged")) {
			updateLoginButton();
		}

		return true;
	}

	@Override
	public int getStatusColor() {
		return R.color.colorBackground;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.buy_title);
	}
}
