package de.sollazo.weekliwebwidgets.services;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WISProductTypeDocument
 *
 * Describes the document structure of a Brochure or Publication.
 *
 * Example of the JSON structure in sollazoServices.json:
 *
 * {
 *   "brochure" : {
 *      "apiKey"       : "YOUR_API_KEY",
 *      "hostName"     : "https://kiosk.example/",
 *      "widgetUrl"    : "widget",
 *      "kioskUrl"     : "kiosk",
 *      "slot"         : "myApp",
 *      "config"       : "YOUR_CONFIG_ID"
 *   },
 *   "publication" : {
 *      "apiKey"       : "YOUR_API_KEY",
 *      "hostName"     : "https://publication.example/",
 *      "widgetUrl"    : "widget",
 *      "kioskUrl"     : "kiosk",
 *      "slot"         : "myApp",
 *      "config"       : "YOUR_CONFIG_ID"
 *   }
 * }
 *
 */
public class WISProductTypeDocument {

    /**
     * Used only to open the sollazoServices.json asset.
     */
    Activity activity;
    private WISDefinitions.ProductType productType;

    /**
     * WISProductTypeDocument
     *
     * @param activity - Used to read in the sollazoServices.json configuration file.
     *
     * @param productType - The product type we want to return the document for. E.g. Brochure,
     *                      Publication
     *
     */
    public WISProductTypeDocument(@NonNull Activity activity, @NonNull WISDefinitions.ProductType productType) {
        this.activity = activity;
        this.productType = productType;
    }

    /**
     * getJSONFromAsset
     *
     * Get the json from the sollazoServices.json.
     *
     */
    private String getJSONFromAsset() {
        // Stays null when the asset cannot be opened or read, and getDocument then returns its
        // default document.
        String json = null;

        try {
            InputStream input = this.activity.getAssets().open("sollazoServices.json");
            // The buffer is sized from available() at the moment the stream is opened, and that
            // size is what gets decoded below.
            int size = input.available();

            byte[] buffer = new byte[size];

            input.read(buffer);
            input.close();

            // The asset bytes are decoded as UTF-8.
            json = new String(buffer, "UTF-8");
        } catch(IOException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * A URL of the configuration resolved against the host: the one the "p4p.baseUrl" setting names, else hostName.
     */
    private static String hostUrl(JSONObject jsonObject, String key) throws JSONException {
        return URI.create(System.getProperty("p4p.baseUrl", jsonObject.getString("hostName"))).resolve(jsonObject.getString(key)).toString();
    }

    /**
     * setBrochuresData
     *
     * Updates the brochure data class with token values:
     *
     *   apiKey    = Brochure api key.
     *
     *   hostName  = Url of the brochure website.
     *
     *   widgetUrl = Path of the widget on the brochure hostname server.
     *
     *   kioskUrl  = Path of the kiosk on the brochure hostname server.
     *
     *   slot      = Optional, the platform where the brochure will be used, for example: 'mobileApp'
     *
     *   config    = Optional, a sollazo config id string that is passed to the server.
     */
    private Brochure setBrochuresData(JSONObject jsonObject) throws JSONException {
        // apiKey, hostName, widgetUrl and kioskUrl are required, and a missing one throws
        // JSONException up to getDocument. slot and config are optional: optString gives "" when
        // absent, and "" leaves the field null.
        Brochure brochure = new Brochure();
        brochure.setApiKey(jsonObject.getString("apiKey"));
        // hostName is stored as written in the JSON, even when "p4p.baseUrl" overrides the base
        // used for the two URLs below.
        brochure.setHostName(jsonObject.getString("hostName"));
        brochure.setWidgetUrl(hostUrl(jsonObject, "widgetUrl"));
        brochure.setKioskUrl(hostUrl(jsonObject, "kioskUrl"));

        String slot = jsonObject.optString("slot");
        if (!slot.isEmpty()) {
            brochure.setSlot(slot);
        }

        String config = jsonObject.optString("config");
        if (!config.isEmpty()) {
            brochure.setConfig(config);
        }

        return brochure;
    }

    /**
     * setPublicationsData
     *
     * Updates the publication data class with token values:
     *
     *   apiKey    = Publication api key.
     *
     *   hostName  = Url of the publication website.
     *
     *   widgetUrl = Path of the widget on the publication hostname server.
     *
     *   kioskUrl  = Path of the kiosk on the publication hostname server.
     *
     *   slot      = Optional, the platform where the publication will be used, for example: 'mobileApp'
     *
     *   config    = Optional, a sollazo config id string that is passed to the server.
     */
    private Publication setPublicationsData(JSONObject jsonObject) throws JSONException {
        // Same rules as setBrochuresData: the four keys above are required, while slot and config
        // stay null when absent or empty.
        Publication publication = new Publication();
        publication.setApiKey(jsonObject.getString("apiKey"));                       
        // Kept raw from the JSON. Only widgetUrl and kioskUrl go through the "p4p.baseUrl"
        // override.
        publication.setHostName(jsonObject.getString("hostName"));              
        publication.setWidgetUrl(hostUrl(jsonObject, "widgetUrl"));                 
        publication.setKioskUrl(hostUrl(jsonObject, "kioskUrl"));

        String slot = jsonObject.optString("slot");
        if (!slot.isEmpty()) {
            publication.setSlot(slot);
        }

        String config = jsonObject.optString("config");
        if (!config.isEmpty()) {
            publication.setConfig(config);
        }

        return publication;
    }

    /**
     * getDocument
     *
     * Returns the document structure for a product type
     *
     */
    public Object getDocument() {

        // Default doc
        Object document = new Object();
        // This method never returns null. On a missing asset, bad JSON, a missing section or an
        // unhandled product type, the caller gets the plain Object created above instead of a
        // Brochure or Publication.
        try {

            // Get json string
            String json = getJSONFromAsset();
            if (json == null) {
                return document;
            }

            // Parse json
            JSONObject jsonObject = new JSONObject(json);

            // Return the document of the specified product type
            switch (productType) {
                case WISProductTypeBrochure:
                    // A missing "brochure" section throws JSONException, so the default Object is
                    // returned.
                    JSONObject brochuresJSONObj = jsonObject.getJSONObject("brochure");
                    document = setBrochuresData(brochuresJSONObj);
                    break;
                case WISProductTypePublication:
                    // A missing "publication" section throws JSONException, so the default Object
                    // is returned.
                    JSONObject publicationsJSONObj = jsonObject.getJSONObject("publication");
                    document = setPublicationsData(publicationsJSONObj);
                    break;
                default:
                    break;
            }

        } catch (JSONException ex) {
            // Errors are only printed. The method still returns normally with the default
            // document.
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return document;
    }

    /**
     * Brochure
     *
     * Holds the brochure document data values.
     *
     */
    public class Brochure {

        /**
         * Inner (non-static) class, so every Brochure keeps a reference to the
         * WISProductTypeDocument that created it.
         */
        private String apiKey;
        private String hostName;
        private String widgetUrl;
        private String kioskUrl;
        /**
         * queryStringAttr and region are never read from the JSON. They stay null unless a caller
         * sets them.
         */
        private String queryStringAttr;
        private String region;
        private String slot;
        private String config;

        public Brochure() {}

        /**
         * Getter
         */

        public String getApiKey() {
            return apiKey;
        }

        public String getHostName() {
            return hostName;
        }

        public String getWidgetUrl() {
            return widgetUrl;
        }

        public String getKioskUrl() {
            return kioskUrl;
        }

        public String getQueryStringAttr() {
            return queryStringAttr;
        }

        public String getRegion() {
            return region;
        }

        public String getSlot() {
            return slot;
        }

        public String getConfig() {
            return config;
        }

        /**
         * Setter
         */

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }

        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        public void setWidgetUrl(String widgetUrl) {
            this.widgetUrl = widgetUrl;
        }

        public void setKioskUrl(String kioskUrl) {
            this.kioskUrl = kioskUrl;
        }

        public void setQueryStringAttr(String queryStringAttr) {
            this.queryStringAttr = queryStringAttr;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public void setSlot(String slot) {
            this.slot = slot;
        }

        public void setConfig(String config) {
            this.config = config;
        }
    }

    /**
     * Publication
     *
     * Holds the publication document data values.
     *
     */
    public class Publication {

        /**
         * Inner (non-static) class, so every Publication keeps a reference to the
         * WISProductTypeDocument that created it.
         */
        private String apiKey;
        private String hostName;
        private String widgetUrl;
        private String kioskUrl;
        /**
         * Not read from the JSON. PublicationWebView.execute sets queryStringAttr and region on
         * each run.
         */
        private String queryStringAttr;
        private String region;
        private String slot;
        private String config;

        public Publication() {}

        /**
         * Getter
         */

        public String getApiKey() {
            return apiKey;
        }

        public String getHostName() {
            return hostName;
        }

        public String getWidgetUrl() {
            return widgetUrl;
        }

        public String getKioskUrl() {
            return kioskUrl;
        }

        public String getQueryStringAttr() {
            return queryStringAttr;
        }

        public String getRegion() {
            return region;
        }

        public String getSlot() {
            return slot;
        }

        public String getConfig() {
            return config;
        }

        /**
         * Setter
         */

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }

        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        public void setWidgetUrl(String widgetUrl) {
            this.widgetUrl = widgetUrl;
        }

        public void setKioskUrl(String kioskUrl) {
            this.kioskUrl = kioskUrl;
        }

        public void setQueryStringAttr(String queryStringAttr) {
            this.queryStringAttr = queryStringAttr;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public void setSlot(String slot) {
            this.slot = slot;
        }

        public void setConfig(String config) {
            this.config = config;
        }
    }

}
