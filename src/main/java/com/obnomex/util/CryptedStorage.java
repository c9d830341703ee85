package com.obnomex.util;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Values (binary, string, bool) stored by int keys in a file encrypted with AES.
 * Changes are written by save(), load() reads the file again.
 */
public class CryptedStorage {

	private static final int MAGIC = 0x43535431; // "CST1", checks the key on load

	private final File mFile;
	private final byte[] mKey;
	private boolean mHardwareEnc = false;

	private HashMap<Integer, byte[]> mBins = new HashMap<Integer, byte[]>();
	private HashMap<Integer, String> mStrings = new HashMap<Integer, String>();
	private HashMap<Integer, Boolean> mBools = new HashMap<Integer, Boolean>();

	/** storage in the file with the given path */
	public CryptedStorage(String filePath, byte[] key) {
		mFile = new File(filePath);
		mKey = key;
	}

	/** storage in the app's private file with the given name */
	public CryptedStorage(Context context, String fileName, byte[] key) {
		mFile = new File(context.getFilesDir(), fileName);
		mKey = key;
	}

	/** binds the encryption to this device model: the file cannot be read on another hardware */
	public void setHardwareEnc(boolean hardwareEnc) {
		mHardwareEnc = hardwareEnc;
	}

	/**
	 * This clears memory only. The file keeps its values until save() runs.
	 */
	public synchronized void clear() {
		mBins.clear();
		mStrings.clear();
		mBools.clear();
	}

	/** @return false if the file does not exist or cannot be decrypted with the key */
	public synchronized boolean load() {
		try {
			// A missing file has length 0, and opening it then throws, so load() returns false.
			byte[] data = new byte[(int) mFile.length()];
			DataInputStream fileIn = new DataInputStream(new FileInputStream(mFile));
			try {
				fileIn.readFully(data);
			} finally {
				fileIn.close();
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(cipher(Cipher.DECRYPT_MODE).doFinal(data)));
			// If a wrong key decrypts without throwing, this check still rejects the result.
			if (in.readInt() != MAGIC) return false;

			// The values are parsed into new maps and swapped in only at the end, so a truncated
			// or corrupt file leaves the current values untouched.
			HashMap<Integer, byte[]> bins = new HashMap<Integer, byte[]>();
			for (int n = in.readInt(); n > 0; n--) {
				int key = in.readInt();
				byte[] value = new byte[in.readInt()];
				in.readFully(value);
				bins.put(key, value);
			}
			HashMap<Integer, String> strings = new HashMap<Integer, String>();
			for (int n = in.readInt(); n > 0; n--) {
				int key = in.readInt();
				byte[] value = new byte[in.readInt()];
				in.readFully(value);
				strings.put(key, new String(value, CryptoUtil.UTF8));
			}
			HashMap<Integer, Boolean> bools = new HashMap<Integer, Boolean>();
			for (int n = in.readInt(); n > 0; n--) {
				bools.put(in.readInt(), in.readBoolean());
			}
			mBins = bins;
			mStrings = strings;
			mBools = bools;
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/** takes over all values of the other storage; false if there is none */
	public synchronized boolean loadFrom(CryptedStorage other) {
		if (other == null) return false;
		// The other storage is locked too, so its three maps are copied as one state. The byte
		// arrays themselves are shared, not copied.
		synchronized (other) {
			mBins = new HashMap<Integer, byte[]>(other.mBins);
			mStrings = new HashMap<Integer, String>(other.mStrings);
			mBools = new HashMap<Integer, Boolean>(other.mBools);
		}
		return true;
	}

	public synchronized boolean save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// This layout must match load(): the magic, then bins, strings and bools. Each section
			// is a count followed by its entries.
			out.writeInt(MAGIC);
			out.writeInt(mBins.size());
			for (Map.Entry<Integer, byte[]> e : mBins.entrySet()) {
				out.writeInt(e.getKey());
				out.writeInt(e.getValue().length);
				out.write(e.getValue());
			}
			out.writeInt(mStrings.size());
			for (Map.Entry<Integer, String> e : mStrings.entrySet()) {
				byte[] value = e.getValue().getBytes(CryptoUtil.UTF8);
				out.writeInt(e.getKey());
				out.writeInt(value.length);
				out.write(value);
			}
			out.writeInt(mBools.size());
			for (Map.Entry<Integer, Boolean> e : mBools.entrySet()) {
				out.writeInt(e.getKey());
				out.writeBoolean(e.getValue());
			}
			// Encryption happens before the file is opened, so a failing cipher leaves the old
			// file as it was.
			byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(bytes.toByteArray());

			FileOutputStream fileOut = new FileOutputStream(mFile);
			try {
				fileOut.write(data);
			} finally {
				fileOut.close();
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	private Cipher cipher(int mode) throws Exception {
		byte[] key = mKey;
		// The key changes when this flag is set, so load and save must use the same setting.
		if (mHardwareEnc) {
			// The result is MD5 of the key followed by manufacturer, model and device.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(key);
			key = md.digest((Build.MANUFACTURER + Build.MODEL + Build.DEVICE).getBytes(CryptoUtil.UTF8));
		}
		Cipher cipher = Cipher.getInstance(CryptoUtil.AES);
		cipher.init(mode, new SecretKeySpec(CryptoUtil.genPaddedPass(key), CryptoUtil.AES));
		return cipher;
	}

	//-- binary values

	public synchronized byte[] getBin(int key) {
		// This returns the stored array itself, so changing it changes the stored value before the
		// next save.
		return mBins.get(key);
	}

	/** the binary value as stream, or null if not set */
	public synchronized DataInputStream getBinAsStream(int key) {
		byte[] value = mBins.get(key);
		return value == null ? null : new DataInputStream(new ByteArrayInputStream(value));
	}

	public synchronized boolean isSetBin(int key) {
		return mBins.containsKey(key);
	}

	/** a null value unsets the key */
	public synchronized void setBin(int key, byte[] value) {
		if (value == null) mBins.remove(key);
		else mBins.put(key, value);
	}

	public synchronized void unsetBin(int key) {
		mBins.remove(key);
	}

	//-- string values

	public synchronized String getString(int key) {
		return mStrings.get(key);
	}

	public synchronized String getString(int key, String defaultValue) {
		String value = mStrings.get(key);
		return value == null ? defaultValue : value;
	}

	/** a null value unsets the key */
	public synchronized void setString(int key, String value) {
		if (value == null) mStrings.remove(key);
		else mStrings.put(key, value);
	}

	public synchronized void unsetString(int key) {
		mStrings.remove(key);
	}

	//-- bool values

	public synchronized boolean getBool(int key, boolean defaultValue) {
		Boolean value = mBools.get(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * Bools cannot be unset; only clear(), load() or loadFrom() drop them.
	 */
	public synchronized void setBool(int key, boolean value) {
		mBools.put(key, value);
	}
}
