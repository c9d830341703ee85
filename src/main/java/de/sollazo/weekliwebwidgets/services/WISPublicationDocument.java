/*
 * Holds one publication's metadata in memory: scalar fields such as id, title, HTML and the online
 * window, plus two ordered lists of nested Pages and Resources records. Every member is a plain
 * getter or setter with no validation, parsing or cross-field checks, so values are stored exactly
 * as given. A document is filled field by field through its setters and read back the same way.
 */
package de.sollazo.weekliwebwidgets.services;

import java.util.ArrayList;

/**
 * WISPublicationDocument
 *
 * Contains the data of a publication document.
 *
 * Document example:
 * {
 *   "coverImageURL" : "https://api.example/v1/Documents/1616681/CoverConverted",
 *   "distributorName" : "Example Store",
 *   "documentType" : 2,
 *   "html" : "<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"UTF-8\"></head><body>TEST</body></html>",
 *   "htmlLocation" : "HTML/Public.html",
 *   "id" : 1616681,
 *   "numberOfPages" : 4,
 *   "onlineFrom" : "2017-04-26T00:00:00Z",
 *   "onlineTo" : "2020-04-26T00:00:00Z",
 *   "pages"     : [
 *      {"fileName" :"Fri_Nov_17_19-55-28_CET_2017/Converted/Thumbs/Page1.thumb",
 *       "imageLocal" : "Thumbs/Page1.thumb",
 *       "pageNum" : 1,
 *       "url": "http://kiosk.example/kioskapi/kiosk/4/760/1295/publication/1/download?fileUrl=Fri_Nov_17_19-55-28_CET_2017/Converted/Thumbs/Page1.thumb"
 *     },
 *      {"fileName" :"Fri_Nov_17_19-55-28_CET_2017/Converted/Thumbs/Page2.thumb",
 *       "imageLocal" : "Thumbs/Page2.thumb",
 *       "pageNum" : 2,
 *       "url": "http://kiosk.example/kioskapi/kiosk/4/760/1295/publication/1/download?fileUrl=Fri_Nov_17_19-55-28_CET_2017/Converted/Thumbs/Page2.thumb"
 *     },
 *      {"fileName" :"Fri_Nov_17_19-55-28_CET_2017/Converted/Thumbs/Page3.thumb",
 *       "imageLocal" : "Thumbs/Page3.thumb",
 *       "pageNum" : 3,
 *       "url": "http://kiosk.example/kioskapi/kiosk/4/760/1295/publication/1/download?fileUrl=Fri_Nov_17_19-55-28_CET_2017/Converted/Thumbs/Page3.thumb"
 *     },
 *      {"fileName" :"Fri_Nov_17_19-55-28_CET_2017/Converted/Thumbs/Page4.thumb",
 *       "imageLocal" : "Thumbs/Page4.thumb",
 *       "pageNum" : 4,
 *       "url": "http://kiosk.example/kioskapi/kiosk/4/760/1295/publication/1/download?fileUrl=Fri_Nov_17_19-55-28_CET_2017/Converted/Thumbs/Page4.thumb"
 *     },
 *   ],
 *   "resources"   : [
 *     {"fileName" :"Fri_Nov_17_19-55-28_CET_2017/Converted/00_top_cover_images.jpg",
 *       "urlLocal" : "Resources/00_top_cover_images.jpg",
 *       "url": "http://kiosk.example/kioskapi/kiosk/4/760/1295/publication/1/download?fileUrl=Fri_Nov_17_19-55-28_CET_2017/Converted/00_top_cover_images.jpg"
 *     },
 *     {"fileName" :"Fri_Nov_17_19-55-28_CET_2017/Converted/master.css",
 *       "urlLocal" : "Resources/master.css",
 *       "url": "http://kiosk.example/kioskapi/kiosk/4/760/1295/publication/1/download?fileUrl=Fri_Nov_17_19-55-28_CET_2017/Converted/master.css"
 *     },
 *   ],
 *    "title": "HappyFish"
 * }
 *
 */
public class WISPublicationDocument {

    /**
     * Pages
     *
     * The pages of a publication document are stored in an array of Pages objects.
     */
    public static class Pages {

        /**
         * Each page keeps its stored file name, a local image path, its page number and a remote
         * URL side by side; no method links the local path to the remote one.
         */
        private String fileName;
        private String imageLocal;
        /**
         * Defaults to 0 until set; nothing checks that it is positive or unique among a document's
         * pages.
         */
        private int pageNum;
        private String url;

        public String getFileName() {
            return fileName;
        }

        public String getImageLocal() {
            return imageLocal;
        }

        public int getPageNum() {
            return pageNum;
        }

        public String getUrl() {
            return url;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setImageLocal(String imageLocal) {
            this.imageLocal = imageLocal;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public void setUrl(String url) {
            this.url = url;
        }


    }

    /**
     * Resources
     *
     * The resource information for a publication document are stored in an array of Resources objects.
     */
    public static class Resources {

        /**
         * A resource pairs a file name with a remote URL like a page does, but has no number, and
         * its local path is kept in urlLocal.
         */
        private String fileName;
        private String url;
        private String urlLocal;

        public String getFileName() {
            return fileName;
        }

        public String getUrl() {
            return url;
        }

        public String getUrlLocal() {
            return urlLocal;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setUrlLocal(String urlLocal) {
            this.urlLocal = urlLocal;
        }
    }

    private String coverImageURL;
    private String distributorName;
    /**
     * Kept as a raw int; it reads 0 when no setter is called, as do id and numberOfPages.
     */
    private int documentType;
    private String html;
    private String htmlLocation;
    private int id;
    /**
     * Stored independently of the pages list, so it can differ from pages.size() when only one of
     * them is set.
     */
    private int numberOfPages;
    /**
     * onlineFrom and onlineTo stay as unparsed strings; no date parsing or comparison happens
     * here.
     */
    private String onlineFrom;
    private String onlineTo;
    /**
     * A new document gets its own empty list here and in resources, so both list getters return a
     * non-null list until a setter replaces it.
     */
    private ArrayList<Pages> pages = new ArrayList<>();
    private ArrayList<Resources> resources = new ArrayList<>();
    private String title;


    /**
     * Leaves every field at its default, so each string field reads null until set.
     */
    public WISPublicationDocument() {}

    /**
     * Getter
     */

    public String getCoverImageURL() {
        return coverImageURL;
    }

    public String getDistributorName() {
        return distributorName;
    }

    public int getDocumentType() {
        return documentType;
    }

    public String getHtml() {
        return html;
    }

    /**
     * WISPublicationService.documentWebView passes this value unchanged as the URL that the web
     * document browser opens.
     */
    public String getHtmlLocation() {
        return htmlLocation;
    }

    public int getId() {
        return id;
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    public String getOnlineFrom() {
        return onlineFrom;
    }

    public String getOnlineTo() {
        return onlineTo;
    }

    /**
     * Returns the stored list itself, not a copy; adding or removing pages through it alters this
     * document.
     */
    public ArrayList<Pages> getPages() {
        return pages;
    }

    public ArrayList<Resources> getResources() {
        return resources;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Setter
     */

    public void setCoverImageURL(String coverImageURL) {
        this.coverImageURL = coverImageURL;
    }

    public void setDistributorName(String distributorName) {
        this.distributorName = distributorName;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setHtmlLocation(String htmlLocation) {
        this.htmlLocation = htmlLocation;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    public void setOnlineFrom(String onlineFrom) {
        this.onlineFrom = onlineFrom;
    }

    public void setOnlineTo(String onlineTo) {
        this.onlineTo = onlineTo;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show through getPages;
     * passing null makes getPages return null.
     */
    public void setPages(ArrayList<Pages> pages) {
        this.pages = pages;
    }

    /**
     * Like setPages, this keeps the given reference, and a null argument replaces the initial
     * empty list.
     */
    public void setResources(ArrayList<Resources> resources) {
        this.resources = resources;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
