/*
 * Chooses which zip file name and PDF size a PdfDocument should use, depending on whether the
 * device is a phone or a tablet and on an optional package type kept in the app preferences. Each
 * lookup first tries the document's issueZips JSON, then the document's phone or tablet field, and
 * finally its default value. Inside the JSON a "phone" block is used only on phones when present,
 * otherwise "default"; within that block the custom package type entry wins over its "default"
 * entry.
 */
package com.obnomex.p4p.model;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;

import org.json.JSONObject;

/**
 *
 *
 * PdfDocumentZipPackagePolicy implementation. Selects the se{g,z}ment-zip/pdf file based on the device type (tablet or smartphone).
 *
 */

public class DeviceSpecificPdfDocumentZipPackagePolicy implements PdfDocument.PdfDocumentZipPackagePolicy{

    /**
     * Preference key under which setCustomPackageType stores the selected package type and
     * getCustomPackageType reads it back.
     */
    public static final String CUSTOM_PACKAGE_TYPE_PREF_KEY = "custom_package_type_key";

    /**
     * Every missing key makes getJSONObject throw, which is caught here, so any gap in the
     * expected structure yields null and lets callers fall back to the document's plain fields.
     * Example on a phone with package type "hd": {"phone":{"hd":{...}}} returns the "hd" object,
     * while {"default":{"default":{...}}} returns the inner "default" object.
     */
    private @Nullable
    JSONObject getCustomPackageTypeJSONObject(final JSONObject inputJsonObj, final String customPackageType){
        if (inputJsonObj==null)
            return null;

        try {
            final JSONObject devicePdfObj;
            if (isSmartphone()) {
                if (inputJsonObj.has("phone"))
                    devicePdfObj = inputJsonObj.getJSONObject("phone");
                else
                    devicePdfObj = inputJsonObj.getJSONObject("default");
            }

            else
                devicePdfObj = inputJsonObj.getJSONObject("default");

            if (devicePdfObj==null)
                return null;
            else if (devicePdfObj.has(customPackageType))
                return devicePdfObj.getJSONObject(customPackageType);
            else
                return devicePdfObj.getJSONObject("default");
        } catch (Exception e){

        }
        return null;
    }

    public static void setCustomPackageType(final String customPackageType){
        App.editPreferences().putString(CUSTOM_PACKAGE_TYPE_PREF_KEY, customPackageType).apply();
    }

    /**
     * Returns null when no package type was ever stored, in which case the lookup falls through to
     * the "default" entry.
     */
    public @Nullable String getCustomPackageType(PdfDocument pdfDocument){
        return App.getPreferences().getString(CUSTOM_PACKAGE_TYPE_PREF_KEY, null);
    }

    /**
     * A JSON entry without "file" yields null via optString, so the device-specific field is tried
     * next; only if that is also null is getIssueZipDefault returned.
     */
    @Override
    public String getIssueZip(PdfDocument pdfDocument) {
        final JSONObject issueZipsJSONObject = pdfDocument.getIssueZips();

        String issueZip = null;

        if (issueZipsJSONObject!=null){
            final JSONObject relevantJSONObj = getCustomPackageTypeJSONObject(issueZipsJSONObject, getCustomPackageType(pdfDocument));
            if (relevantJSONObj!=null)
                issueZip = relevantJSONObj.optString("file", null);

        }

        if (issueZip == null){
            if (isSmartphone() && pdfDocument.getIssueZipPhone()!=null)
                issueZip = pdfDocument.getIssueZipPhone();
            else if (!isSmartphone() && pdfDocument.getIssueZipTablet()!=null)
                issueZip = pdfDocument.getIssueZipTablet();
        }

        if (issueZip!=null)
            return issueZip;
        else
            return pdfDocument.getIssueZipDefault();
    }

    /**
     * Uses -1 as the "not found" marker: optInt gives -1 when "size" is missing, and the phone or
     * tablet size is only taken when greater than 0. A JSON size of 0 is kept as is, because only
     * -1 triggers the fallbacks.
     */
    @Override
    public int getPdfSize(PdfDocument pdfDocument) {
        final JSONObject issueZipsJSONObject = pdfDocument.getIssueZips();

        int pdfSize = -1;

        if (issueZipsJSONObject!=null){
            final JSONObject relevantJSONObj = getCustomPackageTypeJSONObject(issueZipsJSONObject, getCustomPackageType(pdfDocument));
            if (relevantJSONObj!=null)
                pdfSize = relevantJSONObj.optInt("size", -1);

        }

        if (pdfSize == -1){
            if (isSmartphone() && pdfDocument.getPdfSizePhone()>0)
                pdfSize = pdfDocument.getPdfSizePhone();
            else if (!isSmartphone() && pdfDocument.getPdfSizeTablet()>0)
                pdfSize = pdfDocument.getPdfSizeTablet();
        }

        if (pdfSize != -1)
            return pdfSize;
        else
            return pdfDocument.getPdfSizeDefault();
    }

    /**
     * Any device not reported as a tablet, Kindle included, counts as a smartphone here.
     */
    public boolean isSmartphone(){
        return !App.get().ANDROID_TABLET();
    }
}
