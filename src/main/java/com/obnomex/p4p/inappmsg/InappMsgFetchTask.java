/*
 * Fetches new messages by posting the application id and device id to the fetch URL, then reads
 * the first element of the JSON array reply. On status ok it builds messages from the "messages"
 * array and merges each one into storage. An already stored message is requeued; a new one is
 * added, which can evict the oldest. Storage is then saved, and HTML messages are downloaded one
 * after another on the same background thread before the result goes to the listener. executeSync
 * runs the same two steps on the caller's thread.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.util.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetch new messages from the application server
 * 
 */
class InappMsgFetchTask extends AsyncTask<String, Void, InappMsgFetchTask.FetchResult> {

    private String url;
    private InappMsgListener listener;
    private InappMsgStorage storage;


    InappMsgFetchTask(InappMsgStorage storage, InappMsgListener listener, String url) {
        this.storage = storage;
        this.listener = listener;
        this.url = url;
    }

    @Override
    protected FetchResult doInBackground(String... params) {
        FetchResult result = new FetchResult();
        try {
            HashMap<String, String> extraParams = new HashMap<>();
            extraParams.put("applicationId", params[0]);
            extraParams.put("udid", params[1]);
            // Only the two ids are sent here; no standard parameters are merged in.
            HttpHelper.Response<String> response = HttpHelper.RequestPost(InappMsgService.createHttpClient(), url, extraParams);

            if (response.httpOK()) {
                String content = response.getContent();
                JSONArray jsonArray = new JSONArray(content);
                JSONObject json = jsonArray.getJSONObject(0);
                if (json.getString("status").equalsIgnoreCase("ok")) {
                    JSONArray messages = json.getJSONArray("messages");
                    List<InappMessage> list = new ArrayList<>();
                    // A message missing id, msg, format or type throws a JSONException, so the
                    // whole fetch fails with GENERAL_ERROR and nothing is stored.
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject jsonObj = messages.getJSONObject(i);
                        int id = jsonObj.getInt("id");
                        String msg = jsonObj.getString("msg");
                        String format = jsonObj.getString("format");
                        String msgType = jsonObj.getString("type");

                        // The whole JSON object is passed along with the four extracted fields.
                        list.add(new InappMessage(id, msg, format, msgType, jsonObj));
                    }
                    result.setMessages(list);
                    result.setSuccess(true);
                    for (InappMessage message : list) {
                        // requeueForResend only moves the stored entry when its resendAfterHours
                        // is above zero; otherwise the stored copy stays in place and the fetched
                        // one is not added.
                        if (storage.containsMessage(message)) {
                            storage.requeueForResend(message);
                        } else {
                            storage.addMessage(message);
                        }
                    }
                    // Saving before the downloads means the list is persisted even if a download
                    // fails.
                    storage.save();
                    for (InappMessage message : list) {
                        if (message.getType().equals("HTML")) {
                            // startDownload(false) blocks, so each HTML file is fully written
                            // before this task returns.
                            new HtmlMsgDownloader(message).startDownload(false);
                        }
                    }

                } else {
                    result.setError(json.getString("error"));
                    result.setSuccess(false);
                }
            } else {
                result.setSuccess(false);
                result.setError("NETWORK_PROBLEM");
            }
        } catch (JSONException e) {
            result.setSuccess(false);
            result.setError("GENERAL_ERROR");
        }catch (Exception e) {
            result.setSuccess(false);
            result.setError("GENERAL_ERROR");
        }
        return result;
    }

    /**
     * Bypasses AsyncTask scheduling, so the network work and the listener callback both run on the
     * calling thread.
     */
    void executeSync(String applicationId , String udid) {
        onPostExecute(doInBackground(applicationId, udid));
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        if (listener != null) {
            // messages is null whenever the fetch failed.
            listener.onInappMsgRecived(result.getMessages(), result.isSuccess());
        }
    }

    /**
     * Result of the fetch process
     * 
     */
    class FetchResult {
        private List<InappMessage> messages;
        private boolean success;
        private String error;

        List<InappMessage> getMessages() {
            return messages;
        }

        boolean isSuccess() {
            return success;
        }

        void setError(String error) {
            this.error = error;
        }

        void setMessages(List<InappMessage> messages) {
            this.messages = messages;
        }

        void setSuccess(boolean success) {
            this.success = success;
        }

    }
}
