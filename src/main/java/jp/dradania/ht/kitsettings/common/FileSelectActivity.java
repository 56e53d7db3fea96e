/*
 * A dialog-based file chooser implemented as a plain helper class, not an Activity, for choosing a
 * backup file or target folder. showActivity picks the storage volume paths from the device model
 * and starts in the folder of the given file when that file exists. It then calls display, which
 * lists the folder through getFileStrings in an AlertDialog. Tapping a directory or the go-up
 * entry changes m_strParentDir and redraws the dialog. Tapping a file, or OK, stores a path in
 * m_strFilePath and sends message 0 to the handler, after which the caller reads the path with
 * getSelectFile.
 */
package jp.dradania.ht.kitsettings.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.dradania.ht.kitsettings.R;

public class FileSelectActivity {
	final String TAG                            ="KitSettings";
	/**
	 * Only files whose names end with this are listed, so a name like old_KitSettings.ab also
	 * matches. OK builds its result from the current folder plus this name.
	 */
	public  static final String BACKUP_FILE_NAME="KitSettings.ab";
	
	/**
	 * Set in showActivity. A null volume entry is left out of the root listing; each non-null one
	 * starts with "/", so DIR_ROOT plus the value is a full path, and a tap on it is treated as a
	 * directory.
	 */
	protected String DIR_ROOT      ="";
	protected String DIR_MOUNT_SD  ="";
	protected String DIR_EXTERNAL1 ="";
	protected String DIR_EXTERNAL2 ="";
	protected String DIR_USB1      ="";
	protected String DIR_USB2      ="";
	protected String DIR_USB3      ="";
	protected String DIR_USB4      ="";

	protected Context  m_context    = null;
	protected Handler  m_hResult    = null;
	/**
	 * Folder being shown; navigation taps change it, and getFileStrings resets it at the root.
	 */
	protected String   m_strParentDir = null;
	protected String   m_strFilePath  = null;
	
	public FileSelectActivity(Context context, Handler hResult) {
		m_context = context;
		m_hResult = hResult;
	}

	/**
	 * Returns true only when a dialog was shown; it returns false when the listing is empty (a
	 * toast appears) or when an exception occurs.
	 */
	public boolean showActivity(String strFilePath) {
		boolean bRet = false;

		try {
			File   file       = null;
			Log.d(TAG, "device = " + Build.MODEL);
			// One device model has a single external volume. The chooser prefers that volume,
			// falls back to the internal one if the path is absent, and starts in /storage/sdcard1
			// or /storage/sdcard0.
			if (Build.MODEL.equalsIgnoreCase("IT-G400") == true) {
				DIR_ROOT      = "/storage";
				DIR_MOUNT_SD  = "/sdcard0";
				DIR_EXTERNAL1 = "/sdcard1";
				DIR_EXTERNAL2 = null;
				DIR_USB1      = null;
				DIR_USB2      = null;
				DIR_USB3      = null;
				DIR_USB4      = null;
				m_strParentDir = DIR_ROOT + DIR_EXTERNAL1;
				File parentDirFile = new File(m_strParentDir);
				if( parentDirFile.exists() == false ){
					m_strParentDir = DIR_ROOT + DIR_MOUNT_SD;
				}
			} else {
				DIR_ROOT      = "/storage";
				DIR_MOUNT_SD  = "/sdcard0";
				DIR_EXTERNAL1 = "/sdcard1";
				DIR_EXTERNAL2 = "/sdcard2";
				DIR_USB1      = null;
				DIR_USB2      = null;
				DIR_USB3      = null;
				DIR_USB4      = null;
				// Other models offer a second external volume but always start in the internal
				// one.
				m_strParentDir     = DIR_ROOT + DIR_MOUNT_SD;
			}
			// Cleared, so a selection from an earlier session is not returned.
			m_strFilePath      = "";

			// Adjust path for specified file path.
			if ((strFilePath != null) && (!strFilePath.isEmpty())) {
				file = new File(strFilePath);
				// A start path that does not exist is ignored, so the chooser opens in the default
				// folder and the selection stays empty.
				if (file.exists()) {
					m_strParentDir = file.getParent();
					m_strFilePath  = strFilePath;
				}
			}
			bRet = display();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "[FileSelectActivity::showActivity] " + e.toString());
		}
		return bRet;
	}

	public String getSelectFile() {
		return m_strFilePath;
	}

	/**
	 * Each call builds a new dialog. A tap on a list item closes the current dialog, and a
	 * navigation tap then calls display again for the new folder.
	 */
	protected boolean display() {
		final String[] strFileList;
		boolean        bRet = false;
		File   dirParent = null;

		try {
			dirParent  = new File(m_strParentDir);
			File[] items = dirParent.listFiles();
			strFileList = getFileStrings(dirParent, items);
			// Empty happens at the root when no volume reports any space; null happens when
			// parentDir is null, or when getFileStrings fails before building its array.
			if (strFileList == null || strFileList.length == 0) {
				Toast.makeText(m_context, m_context.getString(R.string.msg_notavailable), Toast.LENGTH_LONG).show();
				Log.i(TAG, "[FileSelectActivity::display] File not available: " + m_strParentDir);
			} else {
				// show choose file dialog.
				new AlertDialog.Builder(m_context).setIcon(android.R.drawable.ic_dialog_info).setTitle(m_strParentDir)
					.setItems(strFileList, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String strName = strFileList[which];
							if (strName.compareTo(m_context.getString(R.string.str_goto_upper_dir)) == 0) {
								// parent directory.
								m_strParentDir = new File(m_strParentDir).getParent();
								display();
							}else if (strName.startsWith("/")) {
								// directory.
								m_strParentDir = ("/".equals(m_strParentDir) ? "" : m_strParentDir) + strName;
								display();
							} else if (m_hResult != null){
								// file
								m_strFilePath = m_strParentDir + "/" + strFileList[which];
								m_hResult.sendEmptyMessage(0);
							}
						}
					})
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Done...
							m_strFilePath = m_strParentDir + "/" + BACKUP_FILE_NAME;
							m_hResult.sendEmptyMessage(0);
						}
					})
					.setNegativeButton(m_context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Canceled...
						}
					}).show();
				bRet = true;
			}
		} catch (Exception e) {
			Log.i(TAG, "[FileSelectActivity::display] " + e.toString());
		}

		return bRet;
	}

	/**
	 * Builds the dialog labels: directories prefixed with "/", matching files by bare name, and a
	 * go-up entry, sorted. At DIR_ROOT it lists only volumes that have storage.
	 */
	protected String[] getFileStrings( File parentDir, File[] items ) {
		String[]          strItems  = null;
		List<File>        list      = null;
		File              child       = null;
		File              file      = null;
		String            strMntSD  = null;
		String            strExt1   = null;
		String            strExt2   = null;
		String            strUSB1   = null;
		String            strUSB2   = null;
		String            strUSB3   = null;
		String            strUSB4   = null;
		int               iListCount;
		int               iItemCount;

		if( parentDir == null) {
			return strItems;
		}
		try {
			// listFiles gives null for a non-directory or an I/O error; list then stays null and
			// the count is 0, so only the go-up entry is shown.
			if( items != null ) {
				list = new ArrayList<File>();
				for(File file1 : items) {
					if( (file1.getName().endsWith(BACKUP_FILE_NAME)) || (file1.isDirectory()) ) {
						list.add(file1);
					}
				}
			}

			iListCount = 0;
			if (list != null) {
				iListCount = list.size();
			}
			// The match ignores case, so "/STORAGE" also yields the volume listing.
			if( iListCount < 0 || parentDir.toString().equalsIgnoreCase(DIR_ROOT) ) {
				iItemCount = 0;
				// list device root directories.
				strMntSD  = DIR_MOUNT_SD;
				strExt1   = DIR_EXTERNAL1;
				strExt2   = DIR_EXTERNAL2;
				strUSB1   = DIR_USB1;
				strUSB2   = DIR_USB2;
				strUSB3   = DIR_USB3;
				strUSB4   = DIR_USB4;
				if (strMntSD != null) {
					file = new File(DIR_ROOT +strMntSD);
					// getTotalSpace returns 0 for a path that names no partition, so only mounted
					// volumes are counted.
					if (file.getTotalSpace() > 0) {
						iItemCount++;
					}else {
						strMntSD = null;
					}
				}
				if (strExt1 != null) {
					file = new File(DIR_ROOT +strExt1);
					if (file.getTotalSpace() > 0) {
						iItemCount++;
					}else {
						strExt1 = null;
					}
				}
				if (strExt2 != null) {
					file = new File(DIR_ROOT +strExt2);
					if (file.getTotalSpace() > 0) {
						iItemCount++;
					}else {
						strExt2 = null;
					}
				}
				if (strUSB1 != null) {
					file = new File(DIR_ROOT +strUSB1);
					if (file.getTotalSpace() > 0) {
						iItemCount++;
					}else {
						strUSB1 = null;
					}
				}
				if (strUSB2 != null) {
					file = new File(DIR_ROOT +strUSB2);
					if (file.getTotalSpace() > 0) {
						iItemCount++;
					}else {
						strUSB2 = null;
					}
				}
				if (strUSB3 != null) {
					file = new File(DIR_ROOT +strUSB3);
					if (file.getTotalSpace() > 0) {
						iItemCount++;
					}else {
						strUSB3 = null;
					}
				}
				if (strUSB4 != null) {
					file = new File(DIR_ROOT +strUSB4);
					if (file.getTotalSpace() > 0) {
						iItemCount++;
					}else {
						strUSB4 = null;
					}
				}
				// Two passes: first count, then fill in the same order, so the array is exactly
				// full and has no null slots.
				strItems = new String[iItemCount];
				iItemCount = 0;
				if (strMntSD != null) { strItems[iItemCount] = strMntSD; iItemCount++;}
				if (strExt1 != null) { strItems[iItemCount]  = strExt1;  iItemCount++;}
				if (strExt2 != null) { strItems[iItemCount]  = strExt2;  iItemCount++;}
				if (strUSB1 != null) { strItems[iItemCount]  = strUSB1;  iItemCount++;}
				if (strUSB2 != null) { strItems[iItemCount]  = strUSB2;  iItemCount++;}
				if (strUSB3 != null) { strItems[iItemCount]  = strUSB3;  iItemCount++;}
				if (strUSB4 != null) { strItems[iItemCount]  = strUSB4;  iItemCount++;}

				// Resets the folder to DIR_ROOT's exact spelling, so later joins build on it.
				m_strParentDir = DIR_ROOT;
			} else {
				// After the loop, i equals list.size(), so the go-up entry takes the last slot;
				// for an empty list it takes slot 0.
				int i = 0;
				if (iListCount == 0) {
					strItems = new String[1];
				} else {
					strItems = new String[list.size() + 1];
					for (i = 0; i < list.size(); i++) {
						child = list.get(i);
						strItems[i] = (child.isDirectory() ? "/" : "") + child.getName();
					}
				}
				strItems[i] = m_context.getString(R.string.str_goto_upper_dir);
			}
			// Sorted by UTF-16 code unit, so "/" directories come before names that start with a
			// digit or a letter. Clicks look up the label in this sorted array, so indexes stay
			// consistent.
			Arrays.sort(strItems);

		} catch (Exception e) {
			e.printStackTrace();
			// Returns whatever was built before the failure, which may be null.
			Log.i(TAG, "[FileSelectActivity::getFileStrings] " + e.toString());
		}

		return strItems;
	}
}
