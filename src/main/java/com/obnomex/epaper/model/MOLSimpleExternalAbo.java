/*
 * Checks an external subscription by posting stored credentials to the login URL and parsing the
 * XML reply into a map from product id to release dates. Access is granted when a document group's
 * external abo id maps to a list holding the document's release date. Credentials and that map are
 * written and read back in one fixed field order. After a valid check with credentials, and on
 * removal, a background task reports the subscription status for the main group. Checks are
 * scheduled at a one-minute interval.
 */
package com.obnomex.epaper.model;

import android.os.AsyncTask;
import android.util.Log;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.HttpHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MOLSimpleExternalAbo extends BaseExternalAbo {

    private static final String EXTERNAL_ABO_TEMPLATE = "MOLSimpleAbo";
    /**
     * Static and shared by product-string building and response date parsing, and it uses the
     * default locale.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyyMMdd", Locale.getDefault());
    private String mLogin;
    private String mPassword;
    private String mToken;
    private Map<String, List<Date>> mProducts;
    /**
     * Set by the credential constructor and again by every check that has credentials, so each
     * valid check reports its status.
     */
    private boolean mShouldReportAboStatus = false;

    @Override
    protected String getExternalAboUid() {
        return null;
    }

    public MOLSimpleExternalAbo() {
    }

    /**
     * The credentials go to the base class and are also kept here for serialize and performCheck.
     */
    public MOLSimpleExternalAbo(String login, String password) {
        super(login, password);
        this.mLogin = login;
        this.mPassword = password;
        mShouldReportAboStatus = true;
    }

    /**
     * Builds "MOLSimpleAbo.<group name>.<yyyyMMdd release date>", or null for a null document.
     */
    private String getExProduct(PdfDocument doc) {
        return doc != null ? EXTERNAL_ABO_TEMPLATE + "."
                + doc.getGroup().getName() + "." + dateFormat.format(doc.getReleaseDateFull())
                : null;
    }

    private String getLoginUrl() {
        return BaseApp.get().getLoginUrl();
    }

    /**
     * Writes login, password, the product count, then for each product its key, its date count and
     * each date as epoch milliseconds. A null map is written as count 0.
     */
    @Override
    protected boolean serialize(DataOutput out) throws IOException {
        out.writeUTF(mLogin);
        out.writeUTF(mPassword);
        if (mProducts == null)
            out.writeInt(0);
        else {
            out.writeInt(mProducts.keySet().size());
            for (String key : mProducts.keySet()) {
                out.writeUTF(key);
                List<Date> dateList = mProducts.get(key);
                out.writeInt(dateList.size());
                for (Date date : dateList)
                    out.writeLong(date.getTime());
            }
        }

        return true;
    }

    /**
     * Must read fields in exactly the order serialize wrote them. A count of 0 leaves mProducts
     * unassigned, so hasDocAccess returns false until a check fills it.
     */
    @Override
    protected boolean deserialize(DataInput in) throws IOException {
        mLogin = in.readUTF();
        mPassword = in.readUTF();
        int size = in.readInt();
        if (size > 0) {
            mProducts = new HashMap<String, List<Date>>();
            for (int i = 0; i < size; i++) {
                String key = in.readUTF();
                int valuesSize = in.readInt();
                List<Date> dateList = new ArrayList<Date>();
                for (int j = 0; j < valuesSize; j++) {
                    dateList.add(new Date(in.readLong()));
                }
                mProducts.put(key, dateList);
            }
        }

        return true;
    }

    @Override
    public String[] getDocAccessProducts(PdfDocument doc) {
        // Returns a one-element array, and that element is null when doc is null.
        return new String[]{getExProduct(doc)};
    }

    @Override
    public long getCheckIntervalMillis() {
        // 60 * 1000 = 60000 ms, one minute between checks.
        return 60 * 1000;
    }

    @Override
    public EXT_ABO_STATUS resetSessions(String token) {
        return null;
    }

    /**
     * Looks up by the group's external abo id, not by the getExProduct string. Date.equals
     * compares exact milliseconds, so the release date must equal the midnight value parsed from
     * yyyyMMdd.
     */
    @Override
    public boolean hasDocAccess(PdfDocument doc) {

        if (mProducts == null)
            return false;
        String externalAboId = doc.getGroup().getProperties().getExternalAboId();
        if (externalAboId == null) {
            return false;
        } else {
            List<Date> dateList = mProducts.get(externalAboId);
            if (dateList == null)
                return false;
            return dateList.contains(doc.getReleaseDateFull());

        }
    }

    /**
     * Any parse failure, including an id too short to split, yields null instead of an exception.
     */
    protected ParsedResponse parseResponse(String content) {
        try {
            return new ParsedResponse(content);
        } catch (Throwable t) {
            return null;
        }

    }

    @Override
    protected Date getExpireDate() {
        return null;
    }

    /**
     * FAILED_TO_CHECK means the server could not be reached or something threw, while INVALID
     * means missing credentials, an error reply or no products.
     */
    @Override
    protected EXT_ABO_STATUS performCheck() {
        try {
            Map<String, String> params = new HashMap<String, String>();
            HttpHelper.Response<String> commResponse = new HttpHelper.Response<String>();
            if (mLogin != null && mPassword != null) {
                mShouldReportAboStatus = true;
                params.clear();
                // The device UDID is posted along with the credentials, and the request carries a
                // "source: Android" header.
                params.put("uuid", Settings.get().getUDID());
                params.put("username", mLogin);
                params.put("password", mPassword);
                String url = getLoginUrl();

                P4PHttp.Response response = App.get().p4pHttp().POST(url, HttpHelper.getHttpClient())
                        .addHeader("source", "Android")
                        .postParams(params).execSync();
                // The HTTP code and body are copied only when communication succeeded, so content
                // is null on failure.
                commResponse.setCommStatus(response.commOk());
                if (response.commOk()) {
                    commResponse.setHttpCode(response.code());
                    commResponse.setContent(response.getContentStr());
                }

                String content = commResponse.getContent();


                if (!commResponse.commStatusOk()) {
                    return EXT_ABO_STATUS.FAILED_TO_CHECK;
                }


                // An unparseable body gives null, and reading products from it then throws, which
                // the outer catch reports as FAILED_TO_CHECK.
                ParsedResponse parsedResponse = parseResponse(content);
                List<String[]> products = parsedResponse.products;

                // Null products means the root element was not "products". The server's message,
                // or "" if there was none, becomes the error text.
                if (products == null) {
                    mLastCheckErrorMessage = parsedResponse.errorMessage;
                    return EXT_ABO_STATUS.INVALID;
                }
                if (products.isEmpty()) {
                    mLastCheckErrorMessage = App.get().getString(R.string.login_no_access);
                    return EXT_ABO_STATUS.INVALID;
                }

                // The map is rebuilt on each valid check, replacing earlier entries. A date that
                // fails to parse is skipped, but its product key is still created, possibly with
                // an empty list.
                mProducts = new HashMap<String, List<Date>>();
                for (int i = 0; i < products.size(); i++) {
                    String[] prodInfo = products.get(i);
                    List<Date> datesList = mProducts.get(prodInfo[0]);
                    if (datesList == null) {
                        datesList = new ArrayList<Date>();
                        mProducts.put(prodInfo[0], datesList);
                    }
                    try {
                        datesList.add(dateFormat.parse(prodInfo[1]));
                    } catch (Throwable t) {
                    }
                }
                if (mShouldReportAboStatus) {
                    new ReportAboStatusTask().execute(true);
                }
                return EXT_ABO_STATUS.VALID;
            } else {
                // Reached when no credentials are set, e.g. after the no-argument constructor and
                // before deserialize.
                return EXT_ABO_STATUS.INVALID;
            }
        } catch (Throwable t) {
            Log.e("ExtAbo", "MOLExtAboLight: performCheck error", t);
            return EXT_ABO_STATUS.FAILED_TO_CHECK;
        }
    }


    /**
     * Parses the login response into product entries (id, date) or an error message.
     */
    static class ParsedResponse {
        protected String statusText;
        protected int statusCode;
        protected String detail;

        /**
         * A root named "products" (any case) is a success. Each <id> whose parent is <product> is
         * split so that the last 8 characters are the date and the character before them is
         * dropped. For example, "ABC-12345678" gives product "ABC" and date "12345678". Any other
         * root yields an error message and leaves products null.
         */
        public ParsedResponse(String xml) throws IOException, ParserConfigurationException,
                SAXException {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities from the server response
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(xml)));
            Element docEl = document.getDocumentElement();
            // These fields start empty here. errorMessage stays "" if an error reply has no
            // <message> element.
            statusText = "";
            statusCode = 0;
            detail = "";
            errorMessage = "";

            if (docEl.getNodeName().equalsIgnoreCase("products")) { //not an error
                products = new ArrayList<String[]>();
                NodeList status = docEl.getElementsByTagName("id");
                if (status.getLength() > 0) {
                    for (int i = 0; i < status.getLength(); i++) {
                        Element el = (Element) status.item(i);

                        if (el.getParentNode().getNodeName().equals("product")) {
                            String id = el.getTextContent();
                            String productId = id.substring(0, id.length() - 9);
                            String date = id.substring(id.length() - 8);
                            products.add(new String[]{productId, date});
                        }
                    }
                }
            } else {
                // Only the first <message> element anywhere under the root is used.
                NodeList status = docEl.getElementsByTagName("message");
                if (status.getLength() > 0) {
                    Element el = (Element) status.item(0);
                    errorMessage = el.getTextContent();
                }
            }

        }

        List<String[]> products;
        String errorMessage;
    }

    /**
     * After base-class removal, reports the subscription as no longer active, in the background.
     */
    @Override
    public void remove() {
        super.remove();
        new ReportAboStatusTask().execute(false);
    }

    /**
     * Reports for the main group only, with a customer id "MOL_<prefix>_<group name>_Abo", e.g.
     * prefix "ab" and group "City" give "MOL_ab_City_Abo". Errors are printed, the result is
     * always false, and onPostExecute does nothing.
     */
    class ReportAboStatusTask extends AsyncTask<Boolean, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                boolean set = params[0];
                PdfGroup mainGroup = BaseApp.get().regionModel().getMainGroup();
                String customerId = String.format("MOL_%1$s_%2$s_Abo", BaseApp.get().getAppPreffix(), mainGroup.getName());
                ExternalAbo.reportAboStatusToP4P(new int[]{mainGroup.getGroupId()}, customerId, set);

            } catch (Throwable t) {
                t.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }

    }
}
