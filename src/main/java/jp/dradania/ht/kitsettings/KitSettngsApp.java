/*
 * Application object holding two in-memory flags that BackupAgent sets after a full backup or
 * restored file; both start false and change only through the setters.
 */
package jp.dradania.ht.kitsettings;

import android.app.Application;

public class KitSettngsApp extends Application {
	public final static String TAG = "KitSettings";

	private boolean bDoBackup = false;
	private boolean bDoRestore = false;

	public boolean getBackupStatus(){
		return this.bDoBackup;
	}
	public void setBackupStatus(boolean status){
		this.bDoBackup = status;
	}

	public boolean getRestoreStatus(){
		return this.bDoRestore;
	}
	public void setRestoreStatus(boolean status){
		this.bDoRestore = status;
	}
}
