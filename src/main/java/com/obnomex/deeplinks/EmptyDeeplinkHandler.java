package com.obnomex.deeplinks;

/**
 * A deeplink handler that will do nothing, just gobble up the url
 *
 */
public class EmptyDeeplinkHandler extends P4PDeeplinkHandler {

    public EmptyDeeplinkHandler(String deeplinkPreffix) {
        super(deeplinkPreffix);
    }

    @Override
    public boolean handleUrl(String url) {

        // Matching urls count as handled, so nothing further happens for them.
        if ( url.startsWith(mDeeplinkPreffix) ) {

            return true;

        }

        return false;
    }


}
