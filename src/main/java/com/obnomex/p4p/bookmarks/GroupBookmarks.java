/*
 * Declares a public class with no members.
 */
package com.obnomex.p4p.bookmarks;

public class GroupBookmarks {
}
