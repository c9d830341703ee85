/*
 * Holds one brochure as a plain data record: an ID, type code, title, distributor, cover image,
 * HTML content or location, online and validity dates, plus lists of nested page and resource
 * entries. Every value is only stored and returned; nothing is checked, parsed or derived.
 */
package de.sollazo.weekliwebwidgets.services;

import java.util.ArrayList;

public class WISBrochureDocument {

    private String coverImageURL;
    private String distributorName;
    /**
     * The int fields stay 0 until their setter is called, and no range is enforced on the type
     * code, ID or page count.
     */
    private int documentType;
    private String html;
    private String htmlLocation;
    private int id;
    private int numberOfPages;
    /**
     * Dates are kept as plain strings exactly as given, so their format depends on whoever fills
     * the record.
     */
    private String onlineFrom;
    private String onlineTo;
    /**
     * Both lists start empty, so a new document returns an empty list rather than null; setPages
     * and setResources replace the reference outright, including with null.
     */
    private ArrayList<Pages> pages = new ArrayList<>();
    private ArrayList<Resources> resources = new ArrayList<>();
    private String title;
    private String validFrom;
    private String validTo;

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
     * Returns the stored list itself, so changes a caller makes to it show up in this document.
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

    public String getValidFrom() {
        return validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setCoverImageURL(String URL) {
        coverImageURL = URL;
    }

    public void setDistributorName(String name) {
        distributorName = name;
    }

    public void setDocumentType(int type) {
        documentType = type;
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

    /**
     * The count is stored independently of the pages list and is never compared with its size.
     */
    public void setNumberOfPages(int pages) {
        numberOfPages = pages;
    }

    public void setOnlineFrom(String date) {
        onlineFrom = date;
    }

    public void setOnlineTo(String date) {
        onlineTo = date;
    }

    public void setPages(ArrayList<Pages> pages) {
        this.pages = pages;
    }

    public void setResources(ArrayList<Resources> resources) {
        this.resources = resources;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValidFrom(String date) {
        validFrom = date;
    }

    public void setValidTo(String date) {
        validTo = date;
    }

    /**
     * One page of the brochure, with its number, file name and remote and local image locations,
     * each stored as given.
     */
    public static class Pages {

        private String fileName;
        private String imageLocal;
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
     * One extra file belonging to the brochure, with a remote URL and a local URL stored side by
     * side.
     */
    public static class Resources {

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

}
