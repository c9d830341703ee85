/*
 * Base activity that first lets the consent manager consume a back press, and shows hello, update
 * and in-app messages as modal popups. Each message path returns early when the app state is
 * missing or invalid. Hello and update texts come from the hello message object in the state's
 * main JSON. In-app messages come from InappMsgService: the first one is confirmed, then shown as
 * a web URL or as plain text. The "New" entry points show only unseen or pending messages, while
 * the "All" entry points show them whether or not they were seen.
 */
package com.obnomex.epaper.base;

import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.obnomex.epaper.MessageFragment;
import com.obnomex.epaper.R;
import com.obnomex.epaper.model.ConsentManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.model.HelloMessage;

import java.util.Iterator;
import java.util.List;

public abstract class BaseActivity extends P4PActivity {

    @Override
    public void onBackPressed() {

        // Let the consent manager consume the back press first
        if(ConsentManager.get().onBackPressed()) {
            // Returning here skips the default handling, so the press neither pops a fragment nor
            // closes the activity.
            return;
        }

        super.onBackPressed();
    }

    public void showModalFragment(BaseDialogFragment fragment) {
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The transaction goes on the back stack, so a back press removes the popup like any
            // other entry; show commits it under the tag "bigPopup".
            transaction.addToBackStack(null);
            fragment.show(transaction, "bigPopup");
        }
    }

    /**
     * Does nothing in this class; subclasses may override it.
     */
    public void hideOnboardingFragment(boolean showMessages) {
    }

    @Override
    public void layoutShowAllHelloMessages(View v) {

        // Passing false shows both messages even if already seen; the update popup is shown
        // second, after the hello popup.
        this.layoutShowHelloMessage(false);
        this.layoutShowUpdateMessages(false);
    }

    @Override
    public void layoutShowAllInappMessages(View v) {

        AppState state = App.get().getState();
        if (state == null || !state.isValid()) {
            return;
        }

        List<InappMessage> allMessages = InappMsgService.get().getAllMessages();

        // A missing or empty list shows nothing.
        if (allMessages == null || allMessages.size() == 0)
            return;

        // Only the first message of the full list is shown, seen or not, and it is confirmed
        // before it is displayed.
        InappMessage messgage = allMessages.get(0);
        InappMsgService.get().confirmMessage(null, messgage);

        String webUrl = null;
        String textMsg = null;
        // The type picks the MessageFragment argument: HTML fills the web URL slot, preferring the
        // downloaded file and falling back to the message text as the URL; PLAIN fills the text
        // slot; any other type leaves both null.
        if (messgage.getType().equals("HTML")) {
            webUrl = messgage.getDownloadedHtmlMsgFileUrl();
            if (webUrl == null) {
                webUrl = messgage.getMessgeText();
            }
        } else if (messgage.getType().equals("PLAIN")) {
            textMsg = messgage.getMessgeText();
        }

        showModalFragment(MessageFragment.createInstance(getResources().getString(R.string.menu_inappmessage_button), textMsg, null, webUrl));

    }

    public void layoutShowHelloMessage(boolean showUnseen) {

        AppState state = App.get().getState();
        if (state == null || !state.isValid()) {
            return;
        }
        HelloMessage helloMsgObj = App.get().getState().getMainJSON().getHelloMessageObject();
        if (helloMsgObj == null) {
            return;
        }

        // With showUnseen true, a message already marked shown is skipped; with false it is shown
        // again.
        if (showUnseen == true && helloMsgObj.shouldShowNormalMessage() == false) {
            return;
        }

        String msg = helloMsgObj.getNormalMessage();
        // The message is marked shown before the length check, so an empty message is still
        // recorded as shown.
        helloMsgObj.setNormalMessageShowed();

        if (msg != null && msg.length() > 0) {
            showModalFragment(MessageFragment.createInstance(getResources().getString(R.string.hello_message_settings_button), null, msg, null));
        }

    }

    @Override
    public void layoutShowNewHelloMessages(View v) {
        // Passing true limits both popups to messages not yet marked shown.
        this.layoutShowHelloMessage(true);
        this.layoutShowUpdateMessages(true);
    }

    @Override
    public void layoutShowNewInappMessages(View v) {
        AppState state = App.get().getState();
        if (state == null || !state.isValid()) {
            return;
        }

        List<InappMessage> pendingMessages = InappMsgService.get().getPendingMessages();
        // Leave out coupon messages
        Iterator<InappMessage> it = pendingMessages.iterator();
        while(it.hasNext()) {
            if(it.next().getType().equals("COUPON")) {
                it.remove();
            }
        }

        // If only coupon messages were pending, nothing is shown.
        if (pendingMessages.size() == 0)
            return;

        InappMessage messgage = pendingMessages.get(0);
        InappMsgService.get().confirmMessage(null, messgage);

        String webUrl = null;
        String textMsg = null;
        if (messgage.getType().equals("HTML")) {
            webUrl = messgage.getDownloadedHtmlMsgFileUrl();
            if (webUrl == null) {
                webUrl = messgage.getMessgeText();
            }
        } else if (messgage.getType().equals("PLAIN")) {
            textMsg = messgage.getMessgeText();
        }

        showModalFragment(MessageFragment.createInstance(getResources().getString(R.string.menu_inappmessage_button), textMsg, null, webUrl));

    }

    public void layoutShowUpdateMessages(boolean showUnseen) {

        AppState state = App.get().getState();
        if (state == null || !state.isValid()) {
            return;
        }
        HelloMessage helloMsgObj = App.get().getState().getMainJSON().getHelloMessageObject();
        if (helloMsgObj == null) {
            return;
        }

        // With showUnseen false, the update message is shown again even if it was seen before.
        if (showUnseen == true && helloMsgObj.shouldShowUpdateMessage() == false) {
            return;
        }

        String msg = helloMsgObj.getUpdateMessage();
        // As with the hello message, this is marked shown even when the text turns out to be
        // empty.
        helloMsgObj.setUpdateMessageShowed();

        if (msg != null && msg.length() > 0) {
            showModalFragment(MessageFragment.createInstance(getResources().getString(R.string.update_message), null, msg, null));
        }

    }
}
