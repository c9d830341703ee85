/*
 * Base class for deeplink handlers, each keyed by a non-null url prefix. canHandleUrl matches by
 * prefix, and subclasses parse the url in handleUrl. Equality and hashing combine the exact class
 * and the prefix, so a collection treats two handlers of the same class and prefix as the same
 * entry.
 */
package com.obnomex.deeplinks;

public abstract class P4PDeeplinkHandler {

    protected final String mDeeplinkPreffix;

    public P4PDeeplinkHandler(String deeplinkPreffix) {

        if ( deeplinkPreffix == null){
            // A null prefix is rejected because canHandleUrl, equals and hashCode all dereference
            // it.
            throw new IllegalArgumentException();
        }

        mDeeplinkPreffix = deeplinkPreffix;
    }

    /**
     * Will do a simple preffix check.
     */
    public final boolean canHandleUrl(String url) {

        return url.startsWith(mDeeplinkPreffix);

    }

    public abstract boolean handleUrl(String url);

    @Override
    public final boolean equals(Object o) {

        if (this == o)
            return true;
        // Comparing classes makes different subclasses unequal even when their prefixes match.
        if (o == null || getClass() != o.getClass())
            return false;

        P4PDeeplinkHandler that = (P4PDeeplinkHandler) o;

        return mDeeplinkPreffix.equals(that.mDeeplinkPreffix);

    }

    @Override
    public final int hashCode() {
        return mDeeplinkPreffix.hashCode();
    }

    public String getDeeplinkPreffix() {
        return mDeeplinkPreffix;
    }

    /**
     * Override to react when this handler replaces another, equal one.
     */
    protected void suppresses(P4PDeeplinkHandler other){

    }

}
