/*
 * Lets callers decide whether a PdfGroup is shown, as group or subgroup.
 */
package com.obnomex.p4p.model;

public interface GroupVisibilityFilter {
    public boolean isSubGroupVisible(PdfGroup group);
    public boolean isGroupVisible(PdfGroup group);
}
