package com.obnomex.analytics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persisted event queue. The list is only changed by tasks run on tracker.mExecutor, and the
 * encrypted file is rewritten after each change.
 */
class EventQueue {

    //**************** Instance Attributes *****************
    protected P4PLifeTracker tracker;
    protected List<JSONObject> queue;
    protected JSONArray batch;
    protected int batchSize;

    //**************** Constructors and initialization *****************
    EventQueue(P4PLifeTracker p4PLifeTracker) {
        tracker = p4PLifeTracker;
        // The queue field stays null until this load task has run on the executor.
        loadQueueInBackground();
    }

    //**************** IO methods *****************
    private List<JSONObject> readQueueFromFile() {
        InputStream inputStream = null;
        try {
            inputStream = tracker.openDecryptedInputStream(tracker.mInitParams.mQueueFile);

            DataInputStream store = new DataInputStream(inputStream);
            // File layout is an int count followed by that many writeUTF JSON strings, matching
            // writeQueueToFile.
            int count = store.readInt();
            LinkedList<JSONObject> events = new LinkedList<JSONObject>();
            for (int i = 0; i < count; i++) {
                String str = store.readUTF();
                JSONObject event = new JSONObject(str);
                events.add(event);
            }
            return events;
        } catch (Throwable e) {
            tracker.log("loadQueue", e);
        } finally {
            try {
                inputStream.close();
            } catch (Throwable ignore) {
            }
        }
        // Any failure, including a missing file, yields an empty queue, so events read before the
        // error are dropped.
        return new LinkedList<JSONObject>(); //something's wrong, return empty linkedlist
    }

    private void writeQueueToFile() {
        OutputStream outputStream = null;
        try {
            //queue is persisted encrypted
            outputStream = tracker.openEncryptedOutputStream(tracker.mInitParams.mQueueFile);

            DataOutputStream store = new DataOutputStream(outputStream);
            store.writeInt(queue.size());
            for (JSONObject event : queue) {
                // writeUTF throws UTFDataFormatException for an event whose encoded form exceeds
                // 65535 bytes; the error is only logged.
                store.writeUTF(event.toString());
            }
        } catch (Throwable e) {
            tracker.log("saveQueue.run", e);
        } finally {
            try {
                outputStream.close();
            } catch (Throwable ignore) {
            }
        }
    }

    //**************** Queue activity methods *****************
    public void enqueue(final JSONObject event) {
        tracker.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                queue.add(event);
                if (queue.size() > P4PLifeTracker.MAX_EVENT_QUEUE_SIZE) {
                    // Once the size exceeds MAX_EVENT_QUEUE_SIZE the oldest event at the head is
                    // dropped, keeping the newest.
                    queue.remove(0);
                }
            }
        });
        saveQueueInBackground();
    }

    public void loadQueueInBackground() {
        tracker.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                queue = readQueueFromFile();
            }
        });
    }

    public JSONArray takeBatch(int maxBatchSize) {
        // Only one batch is outstanding at a time: until releaseBatch, repeated calls return the
        // same batch and ignore maxBatchSize.
        if (batch != null) {
            return batch;
        }

        batch = new JSONArray();
        batchSize = Math.min(maxBatchSize, queue.size());
        int count = 0;
        Iterator<JSONObject> iterator = queue.iterator();
        while (iterator.hasNext() && count < batchSize) {
            JSONObject o = iterator.next();
            batch.put(o);
            count++;
        }
        // Records how many head entries were copied; releaseBatch removes exactly that many from
        // the head.
        batchSize = count;
        return batch;
    }

    public void clearQueue() {
        tracker.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                queue.clear();
                writeQueueToFile();
            }
        });
    }

    public void saveQueueInBackground() {
        tracker.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                writeQueueToFile();
            }
        });
    }

    public void releaseBatch(boolean batchPurged) {
        if (batch == null) {
            return;
        }

        // Events are removed only when the batch was purged; otherwise they stay queued and go
        // into the next batch.
        if (batchPurged) {
            Iterator<JSONObject> iterator = queue.iterator();
            int count = 0;
            while (iterator.hasNext() && count < batchSize) {
                iterator.next();
                iterator.remove();
                count++;
            }
            saveQueueInBackground();
        }

        batch = null;
        batchSize = 0;
    }
}
