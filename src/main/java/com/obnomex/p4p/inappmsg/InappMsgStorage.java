/*
 * Keeps messages in memory with the highest id first and persists them as blob 1 of an encrypted
 * storage. The blob holds an int count followed by each message's serialized form. addMessage
 * enforces the size limit by evicting the lowest-id messages along with their downloaded HTML
 * directories. The filter methods return new lists, while getMessages returns the live list.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.util.CryptedStorage;
import com.obnomex.util.FilesUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Persistent storage for messages.
 * 
 */
class InappMsgStorage extends CryptedStorage {

	// sort in descending order
	static final Comparator<InappMessage> BY_ID_DESC = new Comparator<InappMessage>() {
		@Override
		public int compare(InappMessage v1, InappMessage v2) {
			// For ids 5 and 9, compare(5, 9) gives 9 - 5 = 4, which is positive, so 9 sorts before
			// 5.
			return v2.getId() - v1.getId(); // descend
		}
	};

	private final int maxSize;
	private List<InappMessage> messages = new ArrayList<InappMessage>();

	InappMsgStorage(String storageName, byte[] encKey, int maxSize) {
		super(storageName, encKey);
		setHardwareEnc(true);
		this.maxSize = maxSize;
	}

	/**
	 * Deletes the message with the lowest id
	 */
	private void removeOldest() {
		InappMessage oldest = null;
		for (InappMessage msg : messages) {
			if (oldest == null || oldest.getId() > msg.getId()) {
				oldest = msg;
			}
		}
		if (oldest != null) {
			messages.remove(oldest);
			FilesUtil.purgeDir(oldest.getDownloadedHtmlMsgDir(), true);
		}
	}

	void addMessage(InappMessage message) {
		// Evicts until one slot is free; for example, with maxSize 3 and three stored messages,
		// one removal happens before the add.
		while (messages.size() + 1 > maxSize) {
			removeOldest();
		}
		messages.add(message);
		// Re-sorting after every add keeps the highest id first.
		Collections.sort(messages, BY_ID_DESC);
	}

	boolean containsMessage(InappMessage message) {
		// Matching relies on InappMessage.equals.
		return messages.contains(message);
	}

	List<InappMessage> getMessages() {
		return messages;
	}

	@Override
	public void clear() {
		messages = new ArrayList<InappMessage>();
		save();
	}

	/**
	 * Returns the list of unconfirmed messages
	 */
	List<InappMessage> getUnconfirmedMessages() {
		List<InappMessage> unconfirmed = new ArrayList<InappMessage>();
		for (InappMessage msg : messages) {
			if (!msg.isConfirmed()) {
				unconfirmed.add(msg);
			}
		}
		return unconfirmed;
	}

	/**
	 * Returns the list of unsynced messages
	 */
	List<InappMessage> getUnsyncedMessages() {
		List<InappMessage> unsynced = new ArrayList<InappMessage>();
		for (InappMessage msg : messages) {
			// A message that is confirmed but not synced had a confirmation attempt that never got
			// an HTTP OK.
			if (msg.isConfirmed() && !msg.isSync()) {
				unsynced.add(msg);
			}
		}
		return unsynced;
	}

	/**
	 * Puts back the entry to the end of the queue
	 */
	boolean requeueForResend(InappMessage message) {
		// The stored entry's resendAfterHours decides the outcome; when it is above zero the
		// fetched object replaces it at the end of the list, outside the id order until the next
		// sort.
		int i = messages.indexOf(message);
		if (i < 0) {
			return false;
		}
		InappMessage oldMsg = messages.get(i);
		if (oldMsg.getResendAfterHours() > 0) {
			messages.remove(i);
			messages.add(message);

			return true;
		} else {
			return false;
		}
	}

	@Override
	public synchronized boolean load() {
		// Clearing first means a failed load leaves an empty list rather than stale entries.
		messages.clear();
		if (!super.load()) {
			return false;
		}
		try {
			byte[] bin = getBin(1);
			// A null blob means nothing has been saved yet, so the load yields an empty list and
			// returns true.
			if (bin != null) {
				DataInputStream stream = new DataInputStream(
						new ByteArrayInputStream(bin));
				int size = stream.readInt();
				for (int i = 0; i < size; ++i) {
					InappMessage message = new InappMessage(stream);
					messages.add(message);
				}
			}
			Collections.sort(messages, BY_ID_DESC); // sort in descending order
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	@Override
	public synchronized boolean save() {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(output);
			// The count is written first so that load knows how many messages to read back.
			stream.writeInt(messages.size());
			for (InappMessage message : messages) {
				message.writeToStream(stream);
			}
			setBin(1, output.toByteArray());
			return super.save();
		} catch (Throwable t) {
			return false;
		}
	}

}
