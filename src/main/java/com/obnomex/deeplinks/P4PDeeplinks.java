package com.obnomex.deeplinks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class P4PDeeplinks {

    /**
     * Registered deeplink handlers, checked in list order.
     */

    private static List<P4PDeeplinkHandler> mHandlers;

    static {

        // Kept in insertion order until the first setHandler call sorts it.
        mHandlers = new ArrayList<>();

        mHandlers.add(new BuyDeeplinkHandler());
        mHandlers.add(new RedeemCouponDeeplinkHandler());

    }

    public static P4PDeeplinkHandler findHandlerForUrl(String url) {

        P4PDeeplinkHandler handler;

        synchronized (mHandlers) {

            for (int i = 0; i < mHandlers.size(); i++) {

                handler = mHandlers.get(i);
                if (handler.canHandleUrl(url)) {

                    return handler;

                }

            }

        }

        return null;

    }

    /**
     * Adds a deeplinkhandler, replacing an equal one if already there.
     * In the end the sorting based on character string length will make sure shorter ones will be called first.
     *
     * @param newHandler
     * @return the replaced handler, might be null.
     */
    public static P4PDeeplinkHandler setHandler(P4PDeeplinkHandler newHandler) {

        P4PDeeplinkHandler oldHandler = null;
        synchronized (mHandlers) {

            // indexOf uses equals, which matches only the same class and prefix.
            int idx = mHandlers.indexOf(newHandler);
            if (idx >= 0) {

                oldHandler = mHandlers.remove(idx);

            }

            mHandlers.add(newHandler);

            // Collections.sort is stable, so handlers with equal prefix lengths keep their order
            // and the new one goes after them.
            Collections.sort(mHandlers, new Comparator<P4PDeeplinkHandler>() {
                @Override
                public int compare(P4PDeeplinkHandler lhs, P4PDeeplinkHandler rhs) {

                    return lhs.getDeeplinkPreffix().length() - rhs.getDeeplinkPreffix().length();

                }
            });

        }

        if ( oldHandler != null ) {

            newHandler.suppresses(oldHandler);

        }

        return oldHandler;

    }

}
