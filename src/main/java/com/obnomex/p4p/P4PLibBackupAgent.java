/*
 * Backs up and restores the app's shared preferences through the platform backup service. onCreate
 * registers one SharedPreferencesBackupHelper for the store names returned by
 * getBackedUpPrefStoreNames. The backup and restore callbacks defer to the helper machinery and
 * log afterwards.
 */
package com.obnomex.p4p;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;

public class P4PLibBackupAgent extends BackupAgentHelper {
	static final String TAG = P4PLibBackupAgent.class.getSimpleName();

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		super.onBackup(oldState, data, newState);
		Log.i(TAG, "onBackup");
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		// Subclasses can override getBackedUpPrefStoreNames to change which preference files are
		// saved; the helper is keyed "backupPreferences".
		final String[] backedUpPrefStoreNames = getBackedUpPrefStoreNames();
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(
				this, backedUpPrefStoreNames);
		addHelper("backupPreferences", helper);
	}

	public static final String PREF_STORE_NAME = "appPreferences";

	@NonNull
	protected String[] getBackedUpPrefStoreNames() {
		// Default result is the single store "backup_appPreferences".
		return new String[] { "backup" + "_" + PREF_STORE_NAME };
	}

	@Override
	public void onFullBackup(FullBackupDataOutput data) throws IOException {
		super.onFullBackup(data);
		Log.i(TAG, "onFullBackup");
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		super.onRestore(data, appVersionCode, newState);
		Log.i(TAG, "onRestore");
	}

}
