/*
 * Minimal bookmark whose file name is its own file's name, with a fixed '.' type and a saveToFile
 * that does nothing.
 */
package com.obnomex.p4p.bookmarks;

import java.io.File;

public class BasicBookmark extends Bookmark {

    protected BasicBookmark(File f, BookmarksManager mgr) {
        super(f, mgr);
    }

    @Override
    public void saveToFile(File path) {
    }

    @Override
    public String getFileName() {
        return mFile.getName();
    }

    @Override
    public char getType() {
        return '.';
    }
}
