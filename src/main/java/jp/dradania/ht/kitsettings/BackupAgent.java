/*
 * Wraps the framework's key-value and full backup and restore callbacks, running every base-class
 * call while holding one shared static lock and sending a broadcast intent once each operation
 * finishes. Full backup and per-file restore also append a timestamped line to BackupRestore.txt
 * in the app's files directory, then set the matching flag on the KitSettngsApp application
 * object. The key-value onBackup and onRestore only broadcast. copyFile is a standalone helper
 * that the callbacks do not call.
 */
package jp.dradania.ht.kitsettings;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupAgent extends BackupAgentHelper {
	public static final String TAG = "KitBackupAgent";
	/**
	 * Actions of the intents sent at the end of the backup and restore callbacks; full and
	 * key-value variants share the same action.
	 */
	public static final String  ACTION_CASIO_DOBACKUP ="casio.intent.action.DoBackup";
	public static final String  ACTION_CASIO_DORESTORE="casio.intent.action.DoRestore";
	/**
	 * Static, so every agent instance in the process locks the same object, and no two base-class
	 * backup or restore calls overlap; package-private, so other classes in this package can also
	 * synchronize on it.
	 */
	static final Object LOCK = new Object();

	/**
	 * Copies the whole source over the destination, which FileOutputStream creates or truncates.
	 * Returns false if the source is missing or opening or transferring throws, otherwise true.
	 */
	protected boolean copyFile(String strSrcFile, String strDisFile) {
		FileChannel iChannel = null;
		FileChannel oChannel = null;
		File iFile = new File(strSrcFile);
		File oFile = new File(strDisFile);
		if (iFile.exists() == false) {

			return false;
		}
		try {
			iChannel = new FileInputStream(iFile).getChannel();
			oChannel = new FileOutputStream(oFile).getChannel();
			
			oChannel.transferFrom(iChannel, 0, iChannel.size());
			// Passing false for ownerOnly grants read and write to all users, not just the owner.
			oFile.setReadable(true, false);
			oFile.setWritable(true, false);
			iChannel.close();
			oChannel.close();
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Local time as yyyyMMdd, hour-minute-second and milliseconds joined by hyphens; it is
	 * fixed-width, so the log lines sort as text in time order.
	 */
	public String getSystemDate()
	{
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
		return sdf.format(date);
	}

	// バックアップ処理をトリガーする
	@Override
	public void onFullBackup(FullBackupDataOutput data) throws IOException {
		String  strBackupDate;
		File    mDataFile;
	
		Log.i(TAG, "KitSettings onFullBackup...");

		strBackupDate = "Backup : " + getSystemDate() + "\n";

		mDataFile = new File(getFilesDir(), "BackupRestore.txt");
			
		// Append mode, so each backup adds a line instead of replacing the log.
		FileOutputStream fileOutputStream = new FileOutputStream(mDataFile, true);

		try {
			byte bytWrite[] = strBackupDate.getBytes();
			fileOutputStream.write(bytWrite, 0, strBackupDate.length());
			fileOutputStream.getFD().sync();
			fileOutputStream.close();

			Log.i(TAG, "backup-" + strBackupDate);
		} catch (IOException ie) {
			ie.printStackTrace();
		} finally {
			fileOutputStream.close();
		}
		// The log is written before the base backup runs, so whenever the files directory is
		// included, the new line goes into this same backup.
		synchronized (LOCK) {
			super.onFullBackup(data);
		}
	
		// The cast requires the application class to be KitSettngsApp; otherwise
		// ClassCastException is thrown. If the super call throws, neither the flag nor the
		// broadcast happens.
		KitSettngsApp kitSettngsApp =(KitSettngsApp)getApplicationContext();
		kitSettngsApp.setBackupStatus(true);
		Intent intent = new Intent(BackupAgent.ACTION_CASIO_DOBACKUP);
		sendBroadcast(intent);
 	}
    
	// ファイルをリストアした後、リストア日時を記録して通知する
	@Override
	public void onRestoreFile(ParcelFileDescriptor data, long size,
			File destination, int type, long mode, long mtime)
			throws IOException {
		
		Log.i(TAG, "KitSettings onRestoreFile...");
		// The base class writes the incoming file to destination first; if that file is
		// BackupRestore.txt itself, the restore line below is appended to the restored copy.
		synchronized (LOCK) {
	
			super.onRestoreFile(data, size, destination, type, mode, mtime);
		
		}
        String strBackupDate;
		File   mDataFile;
		strBackupDate = "Restore : " + getSystemDate() + "\n";
		mDataFile = new File(getFilesDir(), "BackupRestore.txt");	
		FileOutputStream fileOutputStream = new FileOutputStream(mDataFile, true);
		try {			
			byte bytWrite[] = strBackupDate.getBytes();
		
			fileOutputStream.write(bytWrite, 0, strBackupDate.length());
			fileOutputStream.getFD().sync();
			fileOutputStream.close();
		} catch (IOException ie) {
			ie.printStackTrace();
		} finally {
			fileOutputStream.close();
		}
	
		KitSettngsApp   kitSettngsApp =(KitSettngsApp)getApplicationContext();
		// Only this per-file path sets the restore flag; onRestore only broadcasts.
		kitSettngsApp.setRestoreStatus(true);
		Intent intent = new Intent(BackupAgent.ACTION_CASIO_DORESTORE);
		sendBroadcast(intent);
	}

	// バックアップを実行し、バックアップ通知をブロードキャストする
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {

		Log.i(TAG, "KitSettings Backup...");

		synchronized (LOCK) {
			super.onBackup(oldState, data, newState);
		}
		// Key-value backup sends the same action as full backup, but it leaves the backup flag
		// unset.
		Intent intent = new Intent(BackupAgent.ACTION_CASIO_DOBACKUP);
		sendBroadcast(intent);
	}

	// リストアを実行し、リストア通知をブロードキャストする
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,ParcelFileDescriptor newState) throws IOException {
		Log.i(TAG, "KitSettings Restore...");
		synchronized (LOCK) {
			super.onRestore(data, appVersionCode, newState);
		}
		Intent intent = new Intent(BackupAgent.ACTION_CASIO_DORESTORE);
		sendBroadcast(intent);
	}

	@Override
	public void onRestoreFinished() {

		// Only logs; it sets no flag and sends no broadcast.
		Log.i(TAG, "KitSettings Restore Finish"); 	
	}
}
