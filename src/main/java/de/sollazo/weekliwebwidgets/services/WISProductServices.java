/*
 * Stores, reads and removes downloadable brochure and publication documents in app-private
 * storage, and supplies helpers to build widget URLs, check connectivity and open web content.
 * Incoming JSON is parsed into a typed document, its HTML is written to an index.html file in a
 * folder named by document id, and the document is recorded in a per-type index.json map keyed by
 * id. The index.json map is the shared state: save, delete, list and lookup calls each reload it
 * from disk and, when they change it, write the whole map back. Download jobs for page images and
 * resources are derived from the stored document.
 */
package de.sollazo.weekliwebwidgets.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.download.WISDownloaderConf;
import de.sollazo.weekliwebwidgets.download.WISFilesDownloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WISProductServices {
    private static final String LOG = "WISProductServices";
    /**
     * Instance fields are declared here but no shown method reads or writes them; all shown
     * methods are static and take their inputs as parameters.
     */
    protected WISDefinitions.ProductType productType;
    protected Activity activity;
    protected WebView webView;
    protected String region;
    protected String slot;
    protected String queryStringAttr;
    protected String config;
    /**
     * WIDGET and KIOSK are the values getProductURL accepts for its widgetOrKiosk argument; any
     * other value yields an empty URL.
     */
    protected static final int WIDGET = 1;
    protected static final int KIOSK = 2;
    /**
     * Each document folder holds page images under Pages, extra files under Resources and the
     * document HTML as index.html.
     */
    private static final String IMAGES_DIR = "Pages";
    private static final String HTML_FILE = "index.html";
    private static final String RESOURCES_DIR = "Resources";


    /**
     * Loads the current index, parses data for the given type, writes the HTML and records the
     * document under its id, replacing any earlier entry with the same id. The index.json is
     * rewritten in every case, even when parsing or writing fails, so an unchanged map is saved
     * again. On failure the result is a bare Object with no fields, so callers must check its
     * runtime type before casting.
     */
    public static Object saveGetNewProduct(@NonNull Context context, @NonNull WISDefinitions.ProductType productType, @NonNull String data) {
        HashMap<Integer, Object> map = WISProductServices.getProductDocument(context, productType);
        Object oProduct = new Object();
        switch (productType) {
            case WISProductTypeBrochure:
                WISBrochureDocument brochure = setBrochureDocument(context, productType, data);
                if (brochure != null) {
                    String productDir = getProductDir(context, productType) + "/" + brochure.getId();
                    // Both subfolders are created before downloads run because getUrls points
                    // download storage at them; a failed mkdirs is only logged here.
                    createDir(productDir + "/" + IMAGES_DIR, productType);
                    createDir(productDir + "/" + RESOURCES_DIR, productType);
                    if (saveStringToHtmlFile(productDir, HTML_FILE, brochure.getHtml())) {
                        Log.i("WISBrochureProduct", HTML_FILE + " was successfully created.");
                        // The HTML body is cleared after it is on disk so that index.json stores
                        // only metadata and the htmlLocation path, not the full markup.
                        brochure.setHtml("");
                        map.put(brochure.getId(), brochure);
                        oProduct = brochure;
                    } else {
                        Log.e("WISBrochureProduct", HTML_FILE + " was not created.");
                    }
                }
                break;
            case WISProductTypePublication:
                WISPublicationDocument publication = setPublicationDocument(context, productType, data);
                if (publication != null) {
                    String productDir = getProductDir(context, productType) + "/" + publication.getId();
                    createDir(productDir + "/" + IMAGES_DIR, productType);
                    createDir(productDir + "/" + RESOURCES_DIR, productType);
                    if (saveStringToHtmlFile(productDir, HTML_FILE, publication.getHtml())) {
                        Log.i("WISBrochureProduct", HTML_FILE + " was successfully created.");
                        publication.setHtml("");
                        map.put(publication.getId(), publication);
                        oProduct = publication;
                    } else {
                        Log.e("WISBrochureProduct", HTML_FILE + " was not created.");
                    }
                }
                break;
        }
        // Gson writes the map with its Integer keys as JSON strings; getProductDocument reads them
        // back into Integer keys through its TypeToken.
        Gson gson = new Gson();
        String obj = gson.toJson(map);
        WISJsonServices.saveData(obj, getProductDir(context, productType) + "/" + "index.json");
        return oProduct;
    }

    /**
     * Every getString or getInt on a missing or wrong-typed key throws JSONException, which makes
     * the method return null; only documentType is optional here, while validFrom and validTo are
     * required for brochures.
     */
    private static WISBrochureDocument setBrochureDocument(Context context, WISDefinitions.ProductType productType, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            WISBrochureDocument brochureDocument = new WISBrochureDocument();

            brochureDocument.setId(jsonObject.getInt("id"));
            if (jsonObject.has("documentType") && !jsonObject.isNull("documentType")) {
                brochureDocument.setDocumentType(jsonObject.getInt("documentType"));
            }
            brochureDocument.setTitle(jsonObject.getString("title"));
            brochureDocument.setValidFrom(jsonObject.getString("validFrom"));
            brochureDocument.setValidTo(jsonObject.getString("validTo"));
            brochureDocument.setOnlineFrom(jsonObject.getString("onlineFrom"));
            brochureDocument.setOnlineTo(jsonObject.getString("onlineTo"));
            brochureDocument.setNumberOfPages(jsonObject.getInt("numberOfPages"));
            brochureDocument.setDistributorName(jsonObject.getString("distributorName"));
            brochureDocument.setCoverImageURL(jsonObject.getString("coverImageURL"));
            brochureDocument.setHtml(jsonObject.getString("html"));

            // Local paths are built on this folder, e.g. id 42 gives
            // <filesDir>/sollazo/brochure/42/ and a page "p1.jpg" maps to .../42/Pages/p1.jpg.
            String productDir = getProductDir(context, productType) + "/" + brochureDocument.getId() + "/";
            brochureDocument.setHtmlLocation("file:///" + productDir + HTML_FILE);

            JSONArray pages = jsonObject.getJSONArray("pages");
            ArrayList<WISBrochureDocument.Pages> pagesList = new ArrayList<>();
            for (int i = 0; i < pages.length(); i++) {
                WISBrochureDocument.Pages page = new WISBrochureDocument.Pages();
                page.setPageNum(pages.getJSONObject(i).getInt("page"));
                page.setUrl(pages.getJSONObject(i).getString("url"));
                page.setFileName(pages.getJSONObject(i).getString("fileName"));
                // localFilePath throws JSONException for a file name that resolves outside the
                // Pages folder, so one bad page entry rejects the whole document.
                page.setImageLocal(localFilePath(productDir + IMAGES_DIR, page.getFileName()));
                pagesList.add(page);
            }
            brochureDocument.setPages(pagesList);

            JSONArray resources = jsonObject.getJSONArray("resources");
            ArrayList<WISBrochureDocument.Resources> resourcesList = new ArrayList<>();
            for (int i = 0; i < resources.length(); i++) {
                WISBrochureDocument.Resources resource = new WISBrochureDocument.Resources();
                resource.setUrl(resources.getJSONObject(i).getString("url"));
                resource.setFileName(resources.getJSONObject(i).getString("fileName"));
                resource.setUrlLocal(localFilePath(productDir + RESOURCES_DIR, resource.getFileName()));
                resourcesList.add(resource);
            }
            brochureDocument.setResources(resourcesList);

            return brochureDocument;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same parsing as for brochures, except publications have no validFrom or validTo and
     * distributorName is optional; a missing required key makes the method return null.
     */
    private static WISPublicationDocument setPublicationDocument(Context context, WISDefinitions.ProductType productType, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            WISPublicationDocument publicationDocument = new WISPublicationDocument();

            publicationDocument.setId(jsonObject.getInt("id"));
            if (jsonObject.has("documentType") && !jsonObject.isNull("documentType")) {
                publicationDocument.setDocumentType(jsonObject.getInt("documentType"));
            }
            publicationDocument.setTitle(jsonObject.getString("title"));
            publicationDocument.setOnlineFrom(jsonObject.getString("onlineFrom"));
            publicationDocument.setOnlineTo(jsonObject.getString("onlineTo"));
            publicationDocument.setNumberOfPages(jsonObject.getInt("numberOfPages"));
            // When distributorName is absent or null it stays at whatever default the publication
            // object holds.
            if (jsonObject.has("distributorName") && !jsonObject.isNull("distributorName")) {
                publicationDocument.setDistributorName(jsonObject.getString("distributorName"));
            }
            publicationDocument.setCoverImageURL(jsonObject.getString("coverImageURL"));
            publicationDocument.setHtml(jsonObject.getString("html"));

            String productDir = getProductDir(context, productType) + "/" + publicationDocument.getId() + "/";
            publicationDocument.setHtmlLocation("file:///" + productDir + HTML_FILE);

            JSONArray pages = jsonObject.getJSONArray("pages");
            ArrayList<WISPublicationDocument.Pages> pagesList = new ArrayList<>();
            for (int i = 0; i < pages.length(); i++) {
                WISPublicationDocument.Pages page = new WISPublicationDocument.Pages();
                page.setPageNum(pages.getJSONObject(i).getInt("page"));
                page.setUrl(pages.getJSONObject(i).getString("url"));
                page.setFileName(pages.getJSONObject(i).getString("fileName"));
                page.setImageLocal(localFilePath(productDir + IMAGES_DIR, page.getFileName()));
                pagesList.add(page);
            }
            publicationDocument.setPages(pagesList);

            JSONArray resources = jsonObject.getJSONArray("resources");
            ArrayList<WISPublicationDocument.Resources> resourcesList = new ArrayList<>();
            for (int i = 0; i < resources.length(); i++) {
                WISPublicationDocument.Resources resource = new WISPublicationDocument.Resources();
                resource.setUrl(resources.getJSONObject(i).getString("url"));
                resource.setFileName(resources.getJSONObject(i).getString("fileName"));
                // Resource names go through the same folder check as page names, against the
                // Resources folder.
                resource.setUrlLocal(localFilePath(productDir + RESOURCES_DIR, resource.getFileName()));
                resourcesList.add(resource);
            }
            publicationDocument.setResources(resourcesList);

            return publicationDocument;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolves both the folder and the joined file name to canonical paths and accepts the name
     * only if the result is that folder or lies beneath it. For example "img.jpg" passes, while
     * "../other/img.jpg" resolves above dir and is rejected. The returned string is the
     * uncanonicalised dir + "/" + fileName, and an IOException during resolution is also turned
     * into JSONException so callers handle both through one catch.
     */
    private static String localFilePath(String dir, String fileName) throws JSONException {
        try {
            String basePath = new File(dir).getCanonicalPath();
            String targetPath = new File(dir, fileName).getCanonicalPath();
            if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
                throw new JSONException("Invalid file name: " + fileName);
            }
        } catch (IOException e) {
            throw new JSONException("Invalid file name: " + fileName);
        }
        return dir + "/" + fileName;
    }

    /**
     * Creates or overwrites path/file with the string's bytes in the platform default charset. It
     * returns false on any open or write error, including a parent folder that does not exist.
     */
    private static boolean saveStringToHtmlFile(String path, String file, String stringData) {
        File myFile = new File(path, file);
        try {
            FileOutputStream fOut = new FileOutputStream(myFile);
            fOut.write(stringData.getBytes());
            fOut.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * mkdirs also creates missing parent folders, so the per-document folder comes into being with
     * its first subfolder; a failure is only logged and the caller goes on.
     */
    private static void createDir(String path, WISDefinitions.ProductType productType) {
        final File dir = new File(path);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                switch (productType) {
                    case WISProductTypeBrochure:
                        Log.e("WISBrochureProduct", "Directory: " + path + " was not created.");
                        break;
                    case WISProductTypePublication:
                        Log.e("WISPublicationProduct", "Directory: " + path + " was not created.");
                        break;
                }
            }
        }
    }

    /**
     * Returns <filesDir>/sollazo/brochure or <filesDir>/sollazo/publication, with no trailing
     * slash; callers add "/" and the document id themselves.
     */
    public static String getProductDir(@NonNull Context context, @NonNull WISDefinitions.ProductType productType) {
        String productDir = null;
        switch (productType) {
            case WISProductTypeBrochure:
                productDir = "brochure";
                break;
            case WISProductTypePublication:
                productDir = "publication";
                break;
        }
        // getFilesDir is app-private internal storage, so this tree is removed with the app's
        // data.
        return context.getFilesDir().getPath() + "/sollazo/" + productDir;
    }

    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer, Object> getProductDocument(Context context, WISDefinitions.ProductType productType) {
        Type type = null;
        switch (productType) {
            case WISProductTypeBrochure:
                type = new TypeToken<HashMap<Integer, WISBrochureDocument>>() {
                }.getType();
                break;
            case WISProductTypePublication:
                type = new TypeToken<HashMap<Integer, WISPublicationDocument>>() {
                }.getType();
                break;
        }

        HashMap<Integer, Object> products = null;
        try {
            Gson gson = new Gson();
            String childJson = WISJsonServices.getData(getProductDir(context, productType) + "/" + "index.json");
            products = gson.fromJson(childJson, type);
        } catch (Exception e) {
            Log.w(LOG, e.getCause());
        }
        if (products == null) {
            products = new HashMap<>();
        }
        return products;
    }

    /**
     * Looks up the stored document by id and converts it. An unknown id gives null from the map,
     * and convertToJson then returns an empty JSONObject; null is returned only if building the
     * JSON throws.
     */
    public static JSONObject getJsonDocument(Context context, WISDefinitions.ProductType productType, int index) {
        HashMap<Integer, Object> map = getProductDocument(context, productType);
        Object obj = map.get(index);
        JSONObject jObj = null;
        try {
            jObj = convertToJson(obj, productType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    /**
     * Builds a JSON view of a stored document without html, htmlLocation or resources. Brochures
     * include validFrom and validTo while publications do not. The cast throws ClassCastException
     * if obj is not the class matching productType, and a null obj leaves the object empty.
     */
    private static JSONObject convertToJson(Object obj, WISDefinitions.ProductType productType) throws JSONException {
        JSONObject jObj = new JSONObject();
        switch (productType) {
            case WISProductTypeBrochure:

                WISBrochureDocument brochure = (WISBrochureDocument) obj;
                if (brochure != null) {
                    jObj.put("id", brochure.getId());
                    jObj.put("documentType", brochure.getDocumentType());
                    jObj.put("title", brochure.getTitle());
                    jObj.put("validFrom", brochure.getValidFrom());
                    jObj.put("validTo", brochure.getValidTo());
                    jObj.put("onlineFrom", brochure.getOnlineFrom());
                    jObj.put("onlineTo", brochure.getOnlineTo());
                    jObj.put("numberOfPages", brochure.getNumberOfPages());
                    jObj.put("distributorName", brochure.getDistributorName());
                    jObj.put("coverImageURL", brochure.getCoverImageURL());
                    // Pages are serialised through Gson, so their JSON keys follow the Pages class
                    // field names rather than the "page", "url" and "fileName" keys of the input.
                    jObj.put("pages", new JSONArray(new Gson().toJson(brochure.getPages())));
                }
                break;
            case WISProductTypePublication:
                WISPublicationDocument publication = (WISPublicationDocument) obj;
                if (publication != null) {
                    jObj.put("id", publication.getId());
                    jObj.put("documentType", publication.getDocumentType());
                    jObj.put("title", publication.getTitle());
                    jObj.put("onlineFrom", publication.getOnlineFrom());
                    jObj.put("onlineTo", publication.getOnlineTo());
                    jObj.put("numberOfPages", publication.getNumberOfPages());
                    jObj.put("distributorName", publication.getDistributorName());
                    jObj.put("coverImageURL", publication.getCoverImageURL());
                    jObj.put("pages", new JSONArray(new Gson().toJson(publication.getPages())));
                }
                break;
        }
        return jObj;
    }

    /**
     * Deletes the document's folder, then removes the id from the index and saves it. The index is
     * rewritten even when the id was not present, and the folder path uses the id stored in the
     * document rather than the argument.
     */
    public static void deleteProduct(@NonNull Context context, @NonNull WISDefinitions.ProductType productType, int documentId) {
        HashMap<Integer, Object> map = getProductDocument(context, productType);
        switch (productType) {
            case WISProductTypeBrochure:
                WISBrochureDocument brochure = (WISBrochureDocument) map.get(documentId);
                if (brochure != null) {
                    WISFilesDownloader.deleteDirectory(WISProductServices.getProductDir(context, productType) + "/" + brochure.getId());
                }
                break;
            case WISProductTypePublication:
                WISPublicationDocument publication = (WISPublicationDocument) map.get(documentId);
                if (publication != null) {
                    WISFilesDownloader.deleteDirectory(WISProductServices.getProductDir(context, productType) + "/" + publication.getId());
                }
                break;
        }
        map.remove(documentId);
        Gson gson = new Gson();
        String obj = gson.toJson(map);
        WISJsonServices.saveData(obj, getProductDir(context, productType) + "/" + "index.json");
    }

    /**
     * Builds the launch URL from a product configuration. For WIDGET, region, slot, config and key
     * are added as encoded query parameters when non-null, then "&" plus the raw queryStringAttr
     * is appended. For example a widget URL W with region "de" and attribute "a=1" gives
     * "W?region=de&a=1". For KIOSK the region is concatenated unencoded after "?region=".
     */
    public static String getProductURL(WISDefinitions.ProductType productType, Object obj, int widgetOrKiosk) {
        String url = "";
        switch (productType) {
            case WISProductTypeBrochure:
                WISProductTypeDocument.Brochure bProduct = (WISProductTypeDocument.Brochure) obj;
                switch (widgetOrKiosk) {
                    case WIDGET:
                        if (bProduct.getQueryStringAttr() != null) {
                            url = "&" + bProduct.getQueryStringAttr();
                        }
                        // Uri.Builder percent-encodes each appended value, whereas queryStringAttr
                        // is appended later as a literal string and must already be encoded.
                        Uri.Builder builder = Uri.parse(bProduct.getWidgetUrl()).buildUpon();
                        if (bProduct.getRegion() != null) {
                            builder.appendQueryParameter("region", bProduct.getRegion());
                        }
                        if (bProduct.getSlot() != null) {
                            builder.appendQueryParameter("slot", bProduct.getSlot());
                        }
                        if (bProduct.getConfig() != null) {
                            builder.appendQueryParameter("config", bProduct.getConfig());
                        }
                        if (bProduct.getApiKey() != null) {
                            builder.appendQueryParameter("key", bProduct.getApiKey());
                        }
                        // The attribute suffix is computed first but placed after the builder
                        // output so it follows the encoded parameters.
                        url = builder.toString() + url;
                        break;
                    case KIOSK:
                        if (bProduct.getQueryStringAttr() != null) {
                            url = "&" + bProduct.getQueryStringAttr();
                        }
                        // Here getRegion is concatenated directly, without the null check used in
                        // the widget branch.
                        url = bProduct.getKioskUrl() + "?region=" + bProduct.getRegion() + url;
                        break;
                }
                break;
            case WISProductTypePublication:
                WISProductTypeDocument.Publication pProduct = (WISProductTypeDocument.Publication) obj;
                switch (widgetOrKiosk) {
                    case WIDGET:
                        if (pProduct.getQueryStringAttr() != null) {
                            url = "&" + pProduct.getQueryStringAttr();
                        }
                        Uri.Builder builder = Uri.parse(pProduct.getWidgetUrl()).buildUpon();
                        if (pProduct.getRegion() != null) {
                            builder.appendQueryParameter("region", pProduct.getRegion());
                        }
                        if (pProduct.getSlot() != null) {
                            builder.appendQueryParameter("slot", pProduct.getSlot());
                        }
                        if (pProduct.getConfig() != null) {
                            builder.appendQueryParameter("config", pProduct.getConfig());
                        }
                        if (pProduct.getApiKey() != null) {
                            builder.appendQueryParameter("key", pProduct.getApiKey());
                        }
                        url = builder.toString() + url;
                        break;
                    case KIOSK:
                        if (pProduct.getQueryStringAttr() != null) {
                            url = "&" + pProduct.getQueryStringAttr();
                        }
                        url = pProduct.getKioskUrl() + "?region=" + pProduct.getRegion() + url;
                        break;
                }
                break;
        }
        return url;
    }

    /**
     * Delegates to URLUtil.isValidUrl, which checks the scheme prefix rather than reachability.
     */
    public static boolean isValidUrl(@NonNull String url) {
        return URLUtil.isValidUrl(url);
    }

    /**
     * Returns true when context is null, and otherwise only when a network whose type name is WIFI
     * or MOBILE reports connected. Connections of other type names are not counted.
     */
    public static boolean isInternetOn(Context context) {
        if (context == null) {
            return true;
        }
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info;

        boolean wifiConn = false;
        boolean mobileDataConn = false;
        info = conMgr.getAllNetworkInfo();
        for (NetworkInfo inf : info) {
            if (inf.getTypeName().equalsIgnoreCase("WIFI") && inf.isConnected())
                wifiConn = true;
            if (inf.getTypeName().equalsIgnoreCase("MOBILE") && inf.isConnected())
                mobileDataConn = true;
        }

        return wifiConn || mobileDataConn;
    }

    /**
     * Turns a stored document into download jobs: every page URL targets the Pages folder and
     * every resource URL targets the Resources folder of that document, pages listed before
     * resources. A null document gives an empty list. Each storage location ends with "/" and no
     * file name is set here.
     */
    public static ArrayList<WISDownloaderConf> getUrls(Object obj, WISDefinitions.ProductType productType, Context context) {
        ArrayList<WISDownloaderConf> urls = new ArrayList<>();
        if (obj == null) return urls;

        String productDir = getProductDir(context, productType);
        switch (productType) {
            case WISProductTypeBrochure:

                WISBrochureDocument brochure = (WISBrochureDocument) obj;
                String productPath;
                productPath = productDir + "/" + brochure.getId() + "/";
                // getPages and getResources are iterated directly, so a document read back from an
                // index without these arrays would throw NullPointerException in the loops below.
                List<WISBrochureDocument.Pages> pages = brochure.getPages();
                List<WISBrochureDocument.Resources> resources = brochure.getResources();

                for (WISBrochureDocument.Pages page : pages) {
                    WISDownloaderConf downloader = new WISDownloaderConf();
                    downloader.setUrl(page.getUrl());
                    downloader.setStorageLocation(productPath + IMAGES_DIR + "/");
                    urls.add(downloader);
                }
                for (WISBrochureDocument.Resources resource : resources) {
                    WISDownloaderConf downloader = new WISDownloaderConf();
                    downloader.setUrl(resource.getUrl());
                    downloader.setStorageLocation(productPath + RESOURCES_DIR + "/");
                    urls.add(downloader);
                }
                break;
            case WISProductTypePublication:
                WISPublicationDocument publication = (WISPublicationDocument) obj;
                productPath = productDir + "/" + publication.getId() + "/";
                List<WISPublicationDocument.Pages> pagesP = publication.getPages();
                List<WISPublicationDocument.Resources> resourcesP = publication.getResources();

                for (WISPublicationDocument.Pages page : pagesP) {
                    WISDownloaderConf downloader = new WISDownloaderConf();
                    downloader.setUrl(page.getUrl());
                    downloader.setStorageLocation(productPath + IMAGES_DIR + "/");
                    urls.add(downloader);
                }
                for (WISPublicationDocument.Resources resource : resourcesP) {
                    WISDownloaderConf downloader = new WISDownloaderConf();
                    downloader.setUrl(resource.getUrl());
                    downloader.setStorageLocation(productPath + RESOURCES_DIR + "/");
                    urls.add(downloader);
                }
                break;
        }
        return urls;
    }

    /**
     * Returns UTC time.
     *
     */
    public static long getUtcTime() {
        // System.currentTimeMillis counts milliseconds since the Unix epoch, which is independent
        // of the device time zone.
        return System.currentTimeMillis();
    }

    /**
     * Returns every document recorded in the index for the type, read from disk on each call.
     */
    protected static ArrayList<Object> offlineDocument(Context context, WISDefinitions.ProductType productType) {
        HashMap<Integer, Object> map = WISProductServices.getProductDocument(context, productType);
        return getDocumentsList(map);
    }

    /**
     * Values come out in HashMap iteration order, which is not guaranteed to follow the document
     * ids.
     */
    private static ArrayList<Object> getDocumentsList(HashMap<Integer, Object> map) {
        ArrayList<Object> objects = new ArrayList<>();
        for (Map.Entry entry : map.entrySet()) {
            objects.add(entry.getValue());
        }
        return objects;
    }

    /**
     * Starts WISWebDocumentActivity with the URL, identifier, product type code and browser
     * settings as extras. The extra key strings here must match the ones the receiving activity
     * reads.
     */
    public static void startWebDocumentActivity(@NonNull Activity activity, @NonNull String url, int identifier, int productType, WISDocumentBrowserConf readerSet) {
        Intent intent = new Intent(activity, WISWebDocumentActivity.class);
        intent.putExtra("brochureUrlTag", url);
        intent.putExtra("identifierTag", identifier);
        intent.putExtra("productTypeTag", productType);
        intent.putExtra("documentBrowserConf", readerSet);
        activity.startActivity(intent);
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException if no app can open it.
     */
    public static void openExternalWebBrowser(@NonNull Activity activity, @NonNull String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        activity.startActivity(i);
    }

    /**
     * Opens the URL in a Custom Tab with default styling, launched from the given activity.
     */
    public static void openInternalWebBrowser(@NonNull Activity activity, @NonNull String url) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(activity, Uri.parse(url));
    }

    /**
     * Adds days to the date through Calendar, so month and year rollovers are handled; for example
     * 30 January plus 3 gives 2 February. Zero or negative days leave the instant unchanged, and a
     * new Date is returned in every case.
     */
    public static Date getDate(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (days > 0) {
            calendar.add(Calendar.DATE, days);
        }
        date = calendar.getTime();
        return date;
    }

    /**
     * Takes the last path segment of a URL or path, dropping any query; for example
     * "a/b/c.jpg?x=1" becomes "c.jpg". Null or empty input gives "".
     */
    private static String getFileNameUrl(String path) {
        if ((path == null) || (path.length() == 0)) {
            return "";
        }

        // A '?' at index 0 is not treated as a query start, since q must be greater than zero.
        int q = path.lastIndexOf('?');
        if (q > 0) {
            path = path.substring(0, q);
        }

        // File.separatorChar is '/' on Android, which matches the separator in URLs.
        int s = path.lastIndexOf(File.separatorChar);
        if (s >= 0) {
            path = path.substring(s + 1);
        }

        return path;
    }

    /**
     * Reads the whole file into memory and returns it as Base64 text. It returns null for a null
     * path or a file that does not exist. Base64.DEFAULT inserts line breaks into long output, and
     * a read error is only logged, so the bytes read before it are still encoded.
     */
    public static String base64(String filePath) throws FileNotFoundException {
        if (filePath == null) return null;
        File file = new File(filePath);
        if (!file.exists()) return null;

        InputStream inputStream = new FileInputStream(filePath);
        // Copying in 8 KB chunks keeps each read bounded, but the output buffer still grows to the
        // full file size.
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
    }
}
