/*
 * Backs up and restores the settings of a fixed list of packages through the platform backup
 * service, which is reached by reflection, using a single archive file whose path the user edits,
 * picks or passes in the start intent. A backup opens a local server socket and starts two
 * threads: one asks the service to write the archive into a client end of the socket, then sends a
 * marker; the other reads the socket into a temporary file and renames it over the target once the
 * marker and the application's backup status confirm success. A restore uses the same socket pair
 * in the opposite direction, streaming the file into the service. After a confirmed restore the
 * activity either reboots the device or finishes with a result.
 */
package jp.dradania.ht.kitsettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.UserHandle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import jp.dradania.ht.kitsettings.common.FileSelectActivity;

public class MainActivity extends AppCompatActivity {
    /**
     * Formats the time to the second; it only makes the local socket names differ between runs.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat( "yyyy-MM-dd_HHmmss", Locale.getDefault());
    /**
     * Broadcast actions the receiver listens for; receiving them only produces a log line.
     */
    public static final String ACTION_CASIO_DOBACKUP = "casio.intent.action.DoBackup";
    public static final String ACTION_CASIO_DORESTORE= "casio.intent.action.DoRestore";
    public static final String TAG = "KitSettings";
    public static final String BACKUP_FILE_NAME = "KitSettings.ab";
    /**
     * Message codes for mainhandler that enable or disable the backup and restore buttons.
     */
    public static final int MSG_DISABLE_BACKUP = 0;
    public static final int MSG_ENABLE_BACKUP = 1;
    public static final int MSG_DISABLE_RESTORE = 2;
    public static final int MSG_ENABLE_RESTORE = 3;
    /**
     * Marker that the backup client writes after the archive so the reading thread can tell a
     * finished stream from a dropped connection, which it sees as -1 from read.
     */
    private static final byte[] END_SOCKET = new byte[]
            {0x45, 0x4E, 0x44, 0x5F, 0x53, 0x4F, 0x43, 0x4B, 0x45, 0x54}; // "END_SOCKET"
    /**
     * Start-intent extra keys: PATH sets the file, OPTION holds reboot settings, and BACKUPRESTORE
     * names the mode to run at once.
     */
    public static final String EXTRA_KEY_PATH = "PATH";
    public static final String EXTRA_KEY_OPTION = "OPTION";
    public static final String EXTRA_KEY_MODE = "BACKUPRESTORE";
    /**
     * OPTION tokens, matched ignoring case: "reboot" followed by "yes" or "no".
     */
    public static final String OPTION_REBOOT = "reboot";
    public static final String OPTION_YES = "yes";
    public static final String OPTION_NO = "no";
    public static final String MODE_BACKUP = "backup";
    public static final String MODE_RESTORE = "restore";

    public KitSettngsApp m_KitSettngsApp;
    public Context myContext;
    Resources myRes;
    UserHandle myUserHandle;
    int myUID = 0;
    public Button button_backup;
    public Button button_restore;
    public Button button_select;
    EditText editText_file;
    /**
     * Package names passed unchanged as the package list of the backup service's fullBackup call;
     * the archive covers only these.
     */
    String[] backupTargets = new String[] {
            "com.android.providers.settings",  //設定
            "com.android.settings",            //初回セットアップ等
            "com.android.launcher",            //ランチャアイコン
            "device.settings.scanner",         //スキャナ設定
            "device.apps.button",              //ボタン1、2設定
            "device.apps.launcherlock",        //ランチャーロック
            "jp.dradania.ht.kitsettings",
    };

    /**
     * Runs on the thread that created it and turns MSG_* codes into button states; the null checks
     * cover messages handled before onCreate has looked up the buttons, and unknown codes are
     * ignored.
     */
    public Handler mainhandler = new Handler () {
        @Override
        public void handleMessage(Message msg) {
            switch ( msg.what ) {
                case MSG_DISABLE_BACKUP:
                    if (button_backup != null )
                        button_backup.setEnabled(false);//無効  ボタングレーになる
                    break;
                case MSG_ENABLE_BACKUP:
                    if (button_backup != null )
                        button_backup.setEnabled(true); //有効  ボタンが青になる
                    break;
                case MSG_DISABLE_RESTORE:
                    if (button_restore != null )
                        button_restore.setEnabled(false); //無効
                    break;
                case MSG_ENABLE_RESTORE:
                    if (button_restore != null )
                        button_restore.setEnabled(true); //有効
                    break;
            }
        }
    };

    /**
     * Called once the file chooser has a result: it copies the chosen path into the edit box and
     * puts the cursor at the end, so the longest part of the path stays in view.
     */
    public Handler m_hFileSelectResult = new Handler () {
        @Override
        public void handleMessage(Message msg) {
            m_strDefFile = m_actFileSelect.getSelectFile();
            editText_file.setText(m_strDefFile);
            editText_file.setSelection(editText_file.getText().length());
        }
    };

    /**
     * File chooser helper, created in onCreate with m_hFileSelectResult as its callback handler;
     * the select button does nothing while it is null.
     */
    public FileSelectActivity m_actFileSelect = null;
    public String m_strDefFile = "";
    /**
     * Set by the overwrite prompt's buttons; doBackup itself decides overwriting from its
     * bForceBackup argument.
     */
    public boolean m_bOverWrite = true;
    /**
     * Read by DoFullRestoreRunnable after a confirmed restore: true reboots the device, false
     * finishes the activity with a result. onCreate resets it to true before reading OPTION.
     */
    public boolean m_rebootAfterRestore = true;

    /**
     * Registered on the application context in onCreate and unregistered in onDestroy; the two
     * calls must stay paired.
     */
    public BroadcastReceiver KitSettingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_CASIO_DOBACKUP)) {
                Log.i(TAG, "KitSettingsReceiver Backup");
            }
            if (action.equals(ACTION_CASIO_DORESTORE)) {
                Log.i(TAG, "KitSettingsReceiver Restore");
            }
        }
    };

    /**
     * Shows a modal message that cannot be dismissed by back or outside taps; each button given a
     * non-null label just closes the dialog, and a null label leaves that button out.
     */
    public void showErrorDialog(final Context ct, String strtitle, String text, String strPos, String strNeg) {
        AlertDialog.Builder ad = new AlertDialog.Builder(ct);
        ad.setCancelable(false);
        ad.setTitle(strtitle);
        ad.setMessage(text);
        if ( strPos != null ) {
            ad.setPositiveButton(strPos, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        if ( strNeg != null ) {
            ad.setNegativeButton(strNeg, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        ad.create().show();
    }
    /**
     * Overwrite prompt shown by doBackup when the target file already exists. The positive button
     * reruns doBackup with force set, which skips this prompt and starts the backup; the negative
     * button only records the refusal.
     */
    public void showChkResDialog(final Context ct, String strtitle, String text, String strPos, String strNeg) {
        AlertDialog.Builder ad = new AlertDialog.Builder(ct);
        ad.setCancelable(false);
        ad.setTitle(strtitle);
        ad.setMessage(text);
        if ( strPos != null ) {
            ad.setPositiveButton(strPos, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doBackup(myContext, true);
                    m_bOverWrite = true;
                }
            });
        }
        if ( strNeg != null ) {
            ad.setNegativeButton(strNeg, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    m_bOverWrite = false;
                }
            });
        }
        ad.create().show();
    }
    /**
     * Picks sdcard1 if that directory exists, otherwise sdcard0, and appends BACKUP_FILE_NAME;
     * both branches of the model check compute this same result.
     */
    public String getDefaultFilePath() {
        String defaultFilePath;
        if ( Build.MODEL.equalsIgnoreCase("IT-G400") ) {	/* IT-G400 */
            defaultFilePath = "/storage/sdcard1";
            File checkPath = new File(defaultFilePath);
            if(checkPath.exists()){
                defaultFilePath = "/storage/sdcard1/"+ BACKUP_FILE_NAME;
            }else{
                defaultFilePath = "/storage/sdcard0/"+ BACKUP_FILE_NAME;
            }
        } else {	/* other */
            defaultFilePath = "/storage/sdcard1";
            File checkPath = new File(defaultFilePath);
            if(checkPath.exists()){
                defaultFilePath = "/storage/sdcard1/"+ BACKUP_FILE_NAME ;
            }else{
                defaultFilePath = "/storage/sdcard0/"+ BACKUP_FILE_NAME;
            }
        }
        return defaultFilePath;
    }


    /**
     * One listener serves all three buttons by comparing the view with each field; a manual backup
     * is not forced, so an existing file brings up the overwrite prompt.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v==button_select){
                if(m_actFileSelect != null) {
                    m_actFileSelect.showActivity(editText_file.getText().toString());
                }
            }

            if(v==button_backup){
                doBackup(myContext, false);
            }

            if(v==button_restore) {
                doRestore(myContext);
            }
        }
    };
    /**
     * Sets up the fields, receiver, chooser and buttons, then applies the start intent; the intent
     * is read last because doBackup and doRestore read editText_file and m_rebootAfterRestore.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        myContext   = this;
        myUID       = android.os.Process.myUid();
        myUserHandle= android.os.Process.myUserHandle();
        myRes       = getResources();

        // The cast requires the manifest to name KitSettngsApp as the application class; its
        // backup and restore status flags are what the worker threads check.
        m_KitSettngsApp     = (KitSettngsApp) getApplicationContext();
        m_rebootAfterRestore = true;

        // Replaces the calling thread's StrictMode policy with one built only with permitNetwork.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CASIO_DOBACKUP);
        filter.addAction(ACTION_CASIO_DORESTORE);
        // Registered on the application context, so it is not tied to this activity's own receiver
        // list and must be unregistered with the same context.
        getApplicationContext().registerReceiver(KitSettingsReceiver, filter);

        m_actFileSelect     = new FileSelectActivity( myContext, m_hFileSelectResult);

        //表示ファイルパス。直接編集可能。
        editText_file = findViewById(R.id.editText_file);
        // The default path is shown first; a PATH extra below overwrites it.
        editText_file.setText(getDefaultFilePath());

        //ファイル選択ダイアログ
        button_select = findViewById(R.id.button_select);
        button_select.setAllCaps(false);
        button_select.setOnClickListener(onClickListener);

        //バックアップボタン
        button_backup = findViewById(R.id.button_backup);
        button_backup.setAllCaps(false);
        button_backup.setOnClickListener(onClickListener);

        //リストアボタン
        button_restore = findViewById(R.id.button_restore);
        button_restore.setAllCaps(false);
        button_restore.setOnClickListener(onClickListener);

        //スタートインデントにからの値があれば利用する。
        Intent startIntent = getIntent();
        // OPTION and BACKUPRESTORE are only looked at when PATH is present.
        if( startIntent.getStringExtra(EXTRA_KEY_PATH) != null){
            editText_file.setText(startIntent.getStringExtra(EXTRA_KEY_PATH));

            if(startIntent.getStringExtra(EXTRA_KEY_OPTION)!=null){
                // Builds a character class of space, '|' and '=', so one or more of them separate
                // tokens; "reboot=no", "reboot no" and "reboot|NO" all split into ["reboot",
                // "no"].
                String splitdata = "[" + Pattern.quote(" ") + "|" + Pattern.quote("=") + "]+";

                String options[] = startIntent.getStringExtra(EXTRA_KEY_OPTION).split(splitdata);
                if (options.length > 0) {
                    for (int i = 0; i < options.length; i++) {
                        if(options[i].equalsIgnoreCase(OPTION_REBOOT)){
                            // The value is the token after "reboot"; a trailing "reboot" with
                            // nothing after it, or a value other than yes or no, leaves the flag
                            // unchanged. If "reboot" appears more than once, the last valid pair
                            // wins.
                            if(i+1 < options.length){
                                if(options[i+1].equalsIgnoreCase(OPTION_YES)){
                                    m_rebootAfterRestore = true;
                                }else  if(options[i+1].equalsIgnoreCase(OPTION_NO)){
                                    m_rebootAfterRestore = false;
                                }
                            }
                        }
                    }
                }
            }
            if(startIntent.getStringExtra(EXTRA_KEY_MODE)!=null){
                String backup_restore_mode = startIntent.getStringExtra(EXTRA_KEY_MODE);

                if(backup_restore_mode.equalsIgnoreCase(MODE_BACKUP)){
                    // A backup started from the intent is forced, so an existing file is
                    // overwritten without the prompt.
                    doBackup(myContext, true);
                }

                // Both ifs are tested; a mode that is neither backup nor restore starts nothing.
                if(backup_restore_mode.equalsIgnoreCase(MODE_RESTORE)){
                    doRestore(myContext);
                }
            }
        }
    }

    /**
     * Unregisters from the same application context used in onCreate.
     */
    @Override
    protected void onDestroy() {
        getApplicationContext().unregisterReceiver(KitSettingsReceiver);
        super.onDestroy();
    }

    //KEYDOWN処理
    /** キーダウンイベントを受け取る **/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key never closes the activity directly: it opens a choice between uninstalling,
        // exiting or cancelling, and returns true so the default back handling is skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder	activityExit = new AlertDialog.Builder(this);

            activityExit.setTitle(R.string.app_name)
                    .setMessage(R.string.msg_exit_app)
                    .setIcon(android.R.drawable.ic_menu_more)
                    .setPositiveButton(R.string.btn_uninstall, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The Java package of this class is used as the application id for
                                // the uninstall request, so the two must stay the same.
                                String packageName	= getClass().getPackage().getName();
                                Uri uri	 			= Uri.fromParts("package", packageName, null);
                                Intent _intent 		= new Intent(Intent.ACTION_DELETE,uri);
                                startActivity(_intent);
                            } catch ( Exception e) {}
                            return;
                        }
                    } )
                    .setNeutralButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.putExtra("Result"," OK");
                            // Exiting reports RESULT_FIRST_USER with a "Result" extra to any
                            // caller, then removes the whole task.
                            setResult(Activity.RESULT_FIRST_USER, intent);
                            finishAndRemoveTask();
                            return;
                        }
                    } )
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    } );
            activityExit.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //doBackup
    public boolean doBackup(Context ctx ,boolean bForceBackup) {
        // Checks the path in the edit box, makes sure its parent directory exists, and either
        // starts the backup or asks before overwriting. The returned value only reports whether
        // the worker threads were started; the archive is written later. While the overwrite
        // prompt is open it returns true.
        boolean result = true;

        String filename = editText_file.getText().toString();
        // Only names ending in BACKUP_FILE_NAME are accepted; "/storage/sdcard0/KitSettings.ab"
        // passes, "/storage/sdcard0/x.ab" shows the wrong-file toast and returns false.
        if ( filename.endsWith(BACKUP_FILE_NAME) ) {

            try {
                File file = new File(filename);

                // A bare file name has no parent, so getParentFile returns null and the resulting
                // exception lands in the catch below, showing the directory error.
                File parentDir = new File(file.getParentFile().getCanonicalPath());
                if (parentDir.exists() == true) {
                    if (parentDir.isDirectory() == false) {
                        showErrorDialog(myContext, myRes.getString(R.string.error), myRes.getString(R.string.cannotmkdirs_msg), myRes.getString(R.string.btn_ok), null);
                        return false;
                    }
                } else {
                    if (parentDir.mkdirs() == false) {
                        showErrorDialog(myContext, myRes.getString(R.string.error), myRes.getString(R.string.cannotmkdirs_msg), myRes.getString(R.string.btn_ok), null);
                        return false;
                    }
                }

                // Forced calls (from the overwrite prompt or the start intent) and new files go
                // straight to the backup.
                if (bForceBackup || (file.exists() == false)) {
                    result = start_Backup(myContext, file);
                } else {
                    showChkResDialog(myContext, myRes.getString(R.string.warning), myRes.getString(R.string.overwrite_msg), myRes.getString(R.string.btn_ok), myRes.getString(R.string.btn_cancel));
                }
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
                showErrorDialog(myContext, myRes.getString(R.string.error), myRes.getString(R.string.cannotmkdirs_msg), myRes.getString(R.string.btn_ok), null);
            }
        } else {
            result = false;
            Toast.makeText(myContext, myRes.getString(R.string.msg_wrong_file), Toast.LENGTH_LONG).show();
        }
        return result;
    }



    /**
     * Clears the application's backup status, binds a uniquely named local server socket and
     * starts the reader and writer threads on it. The socket is bound when it is constructed, so
     * the writer may connect before the reader reaches accept. If the name is still bound from
     * another run in the same second, the constructor throws and false is returned.
     */
    public boolean start_Backup(Context ctx, File file) {
        boolean result = true;

        int storage = 1;

        m_KitSettngsApp.setBackupStatus(false);
        try {
            String timestamp = DATE_FORMAT.format(new Date());
            LocalServerSocket server = new LocalServerSocket("socket_backup_" + timestamp);
            new Thread(new PrepareBackupRunnable(server, storage, file)).start();
            new Thread(new DoFullBackupRunnable(server, backupTargets)).start();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    //backup実処理
    private class PrepareBackupRunnable implements Runnable {
        /**
         * Reader side of a backup: accepts the single connection, writes the stream to
         * "<target>.tmp" and replaces the target only after a clean end.
         */
        public LocalServerSocket mServer;
        public int mStorage;
        public File mBackupFile;
        public File mBackupFile_tmp;

        public PrepareBackupRunnable(LocalServerSocket server, int storage, File backupFile) {
            mServer = server;
            mStorage = storage;
            mBackupFile = backupFile;
            mBackupFile_tmp	= new File( mBackupFile.getPath() + ".tmp");
        }

        /**
         * Reads up to 32768 bytes at a time. A read of exactly the marker ends the loop; a longer
         * read ending in the marker is trimmed and marks the last chunk, e.g. 1000 bytes read are
         * written as 990. A read of -1 (closed without a marker) deletes the temporary file and
         * returns, so a broken backup never replaces an existing file.
         */
        @Override
        public void run() {
            Log.i(TAG, "PrepareBackupRunnable run");
            try {
                // ソケットサーバで受信待ちし、ソケットクライアントからの接続を受け入れます。
                LocalSocket socket = mServer.accept();
                InputStream is = new FileInputStream(socket.getFileDescriptor());
                OutputStream os = new FileOutputStream(mBackupFile_tmp);
                byte[] b = new byte[32768];
                boolean bLastData = false;

                while (true) {
                    int length = is.read(b);

                    // Math.max keeps the copy length at 0 when read returns -1, since a negative
                    // length would make copyOf throw.
                    byte[] checkData = Arrays.copyOf(b, Math.max(length, 0));

                    if ((length == END_SOCKET.length) && Arrays.equals(checkData, END_SOCKET)) {
                        break;
                    }

                    // Reset after the lone-marker check, so when the marker arrives on its own
                    // bLastData keeps the previous pass's false value and the path logging below
                    // is skipped, while the rename still happens.
                    bLastData = false;

                    if (checkData.length > END_SOCKET.length) {
                        byte[] checkBuf = Arrays.copyOfRange(checkData, checkData.length - END_SOCKET.length, checkData.length);
                        if (Arrays.equals(checkBuf, END_SOCKET)) {
                            Log.i(TAG, "Find END_SOCKET!");
                            bLastData = true;
                            length = length - END_SOCKET.length;
                        }
                    }

                    if (length == -1) {
                        Log.i(TAG, "PrepareBackupRunnable = -1");
                        os.close();
                        is.close();
                        socket.close();
                        mServer.close();
                        mBackupFile_tmp.delete();
                        return;
                    }
                    try {
                        os.write(b, 0, length);
                        os.flush();
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        Log.i(TAG, "run backup ioexception");
                        os.close();
                        is.close();
                        socket.close();
                        mServer.close();
                        mBackupFile_tmp.delete();
                        return;
                    }

                    if (bLastData) {
                        break;
                    }
                }
                os.close();
                is.close();
                socket.close();
                mServer.close();

                // The temporary file replaces the target only if the application's backup status
                // is true by now; start_Backup set it to false before the threads began. The old
                // target is deleted first, and a media-scan broadcast then makes the new file
                // visible to other apps.
                if ( m_KitSettngsApp.getBackupStatus() ) {
                    Log.i(TAG, "Finished backup");
                    // 終端マーカーがデータ末尾に付いていた場合のみパスを出力する
                    if (bLastData) {
                        Log.i(TAG, "getAbsolutePath  = " + mBackupFile.getAbsoluteFile().toString());
                        Log.i(TAG, "getCanonicalPath = " + mBackupFile.getCanonicalFile().toString());
                    }
                    mBackupFile.delete();
                    mBackupFile_tmp.renameTo(mBackupFile);
                    Uri contentUri = Uri.fromFile(mBackupFile.getCanonicalFile());
                    Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                    myContext.sendBroadcast(mediaScanIntent);
                }else {
                    Log.i(TAG, "Cancel backup");
                    mBackupFile_tmp.delete();
                }
            } catch (Exception e) {
                Log.i(TAG, "run backup exception");
                e.printStackTrace();
                // Any exception removes the partial temporary file; the target file is left as it
                // was.
                mBackupFile_tmp.delete();
            }
        }
    }

    /**
     * Writer side of a backup: connects to the server, hands a duplicate of its descriptor to the
     * backup service, then sends the marker on the same socket.
     */
    private class DoFullBackupRunnable implements Runnable {
        private LocalServerSocket mServer;
        private String[] mBackupPackages;

        public DoFullBackupRunnable(LocalServerSocket server, String[] packages) {
            mServer = server;
            mBackupPackages = packages;
        }

        @Override
        public void run() {
            try {
                // ソケットクライアントとしてソケットサーバのアドレスに接続します。
                LocalSocket socket = new LocalSocket();
                socket.connect(mServer.getLocalSocketAddress());

                // The service gets its own duplicate, which is closed once fullBackup returns; the
                // original descriptor is still open for writing the marker afterwards.
                ParcelFileDescriptor backupfid = ParcelFileDescriptor.dup(socket.getFileDescriptor());

                String packages_off[]  = new String[0];

                Log.d(TAG, "call fullBackup");
                fullBackup(myContext, backupfid, false /* saveApks */, false /* doEverything */, false /* allIncludesSystem */, false /* excludeSetting */,mBackupPackages,packages_off);
                Log.d(TAG, "return fullBackup");
                backupfid.close();

                FileOutputStream os = new FileOutputStream(socket.getFileDescriptor());
                // Sent only after fullBackup has returned, so the reader sees it after the archive
                // data; if fullBackup throws past here the socket is closed without a marker and
                // the reader deletes its temporary file.
                os.write(END_SOCKET, 0, END_SOCKET.length);
                os.close();

                socket.close();
                Log.d(TAG, "close socket");
            } catch (Exception e) {
                Log.d(TAG, "DoFullBackupRunnable Exception");
                e.printStackTrace();
            }
        }
    }
    /**
     * Reaches the hidden backup manager by reflection: ServiceManager.getService("backup") gives a
     * binder, and the nested Stub class's asInterface turns it into a proxy on which fullBackup is
     * called with the descriptor, boolean flags and package list. Returns false when every step
     * completes and true when any step throws, including a missing Stub, which leaves the class
     * variable null.
     */
    private boolean fullBackup(Context ctx, ParcelFileDescriptor backupfid, boolean saveApks, boolean doEverything, boolean allIncludesSystem, boolean excludeSetting, String[] packages, String[] excludePackages) {
        boolean rtnvalue = false;
        boolean saveShared= false;
        try {
            Log.d(TAG, "saveApks=" + saveApks);
            Log.d(TAG, "saveShared=" + saveShared);
            Log.d(TAG, "doEverything=" + doEverything);
            Log.d(TAG, "allIncludesSystem=" + allIncludesSystem);

            Class<?> c_service_manager = Class.forName("android.os.ServiceManager");
            Class<?> c_i_backup_manager = Class.forName("android.app.backup.IBackupManager");
            Class<?> css[] = c_i_backup_manager.getDeclaredClasses();
            Class<?> c_i_backup_manager_stub = null;
            for (Class<?> c : css) {
                if (c.getSimpleName().equals("Stub")) {
                    c_i_backup_manager_stub = c;
                }
            }
            Method m_as_interface = c_i_backup_manager_stub.getMethod("asInterface", IBinder.class);
            Method m_get_service = c_service_manager.getMethod("getService", String.class);
            // The proxy object is what fullBackup is invoked on below.
            Object ibm = m_as_interface.invoke(null, m_get_service.invoke(null, "backup"));

            Class<?> c_i_full_backup_restore_observer = Class.forName("android.app.backup.IFullBackupRestoreObserver");
            Class<?> cssifbr[] = c_i_full_backup_restore_observer.getDeclaredClasses();
            Class<?> c_i_full_backup_restore_observer_stub = null;
            for (Class<?> c : cssifbr) {
                if (c.getSimpleName().equals("Stub")) {
                    c_i_full_backup_restore_observer_stub = c;
                }
            }
            Method m_as_interface_ifbr_obs = c_i_full_backup_restore_observer_stub.getMethod("asInterface", IBinder.class);
            m_as_interface_ifbr_obs.invoke(null,m_get_service.invoke(null, "backup"));

            // Looks the method up by exact signature, a descriptor, seven booleans and a String
            // array, so a service whose signature differs makes getMethod throw and the method
            // returns true.
            Method fullbackup = c_i_backup_manager.getMethod(
                    "fullBackup",
                    ParcelFileDescriptor.class,
                    boolean.class,
                    boolean.class,
                    boolean.class,
                    boolean.class,
                    boolean.class,
                    boolean.class,
                    boolean.class,
                    String[].class);
            // The booleans are passed by position: a fixed true and false, the four flags from the
            // arguments and saveShared, then a fixed false, followed by the package list.
            fullbackup.invoke(ibm, backupfid, true, false, saveApks, saveShared, doEverything, allIncludesSystem, false, packages);

        } catch (Exception ex) {
            Log.d(TAG, "ex=" + ex);
            ex.printStackTrace();
            rtnvalue = true;
        }
        return rtnvalue;
    }

    //doRestore
    private boolean fullRestore(Context ctx, ParcelFileDescriptor backupfid) {
        // Same reflective lookup as fullBackup, then calls fullRestore with the descriptor;
        // returns false when the call completes and true when any step throws.
        boolean rtnvalue = false;
        try {
            Class<?> c_service_manager = Class.forName("android.os.ServiceManager");
            Class<?> c_i_backup_manager = Class.forName("android.app.backup.IBackupManager");

            Class<?> css[] = c_i_backup_manager.getDeclaredClasses();
            Class<?> c_i_backup_manager_stub = null;
            for (Class<?> c : css) {
                if (c.getSimpleName().equals("Stub")) {
                    c_i_backup_manager_stub = c;
                }
            }
            Method m_as_interface = c_i_backup_manager_stub.getMethod("asInterface", IBinder.class);
            Method m_get_service = c_service_manager.getMethod("getService", String.class);
            Object ibm = m_as_interface.invoke(null, m_get_service.invoke(null, "backup"));

            Method fullRestore = c_i_backup_manager.getMethod(  "fullRestore", ParcelFileDescriptor.class);
            fullRestore.invoke(ibm, backupfid);

        } catch (Exception ex) {
            Log.d(TAG, "ex=" + ex);
            ex.printStackTrace();
            rtnvalue = true;
        }
        return rtnvalue;
    }
    /**
     * Checks the edited path and, if the file exists, starts the restore reader and writer threads
     * on a freshly bound local server socket. The file check happens here on the calling thread;
     * any error opening the file later is only printed by the worker thread.
     */
    public void doRestore(Context ctx) {
        String filename = editText_file.getText().toString();
        File file = new File(filename);

        // The same name rule as doBackup applies, so a restore can only read a file whose name
        // ends in BACKUP_FILE_NAME.
        if ( ! filename.endsWith(BACKUP_FILE_NAME) ) {
            Toast.makeText(myContext, myRes.getString(R.string.msg_wrong_file), Toast.LENGTH_LONG).show();
        }else {
            if ((file != null) && file.exists()) {
                try {
                    String timestamp = DATE_FORMAT.format(new Date());
                    LocalServerSocket server = new LocalServerSocket("socket_restore_" + timestamp);
                    new Thread(new PrepareRestoreRunnable(server, file)).start();
                    new Thread(new DoFullRestoreRunnable(server)).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(myContext, myRes.getString(R.string.msg_notavailable), Toast.LENGTH_LONG).show();
            }
        }
    }

    //Restore実処理
    private class PrepareRestoreRunnable implements Runnable {
        /**
         * Feeds the archive into the socket: accepts the one connection from DoFullRestoreRunnable
         * and copies the file in 32768-byte chunks until read returns -1.
         */
        private LocalServerSocket mServer;
        private File mRestoreFile;

        public PrepareRestoreRunnable(LocalServerSocket server, File restoreFile) {
            mServer = server;
            mRestoreFile = restoreFile;
        }

        @Override
        public void run() {
            try {
                // ソケットサーバで受信待ちし、ソケットクライアントからの接続を受け入れます。
                LocalSocket socket = mServer.accept();
                OutputStream os = new FileOutputStream(socket.getFileDescriptor());

                InputStream is = new FileInputStream(mRestoreFile);
                byte[] b = new byte[32768];
                int length;
                while (true) {
                    length = is.read(b);
                    if (length == -1) {
                        break;
                    }
                    os.write(b, 0, length);
                    os.flush();
                }

                is.close();
                // Closing the output and the socket after the last chunk is what gives the service
                // the end of the archive stream.
                os.close();

                socket.close();
                mServer.close();

                Log.i(TAG, "Finished restore");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Client side of a restore: connects to the server, passes a duplicate descriptor to
     * fullRestore, then acts on the application's restore status.
     */
    private class DoFullRestoreRunnable implements Runnable {
        private LocalServerSocket mServer;

        public DoFullRestoreRunnable(LocalServerSocket server) {
            mServer = server;
        }

        @Override
        public void run() {
            try {
                // ソケットクライアントとしてソケットサーバのアドレスに接続します。
                LocalSocket socket = new LocalSocket();
                socket.connect(mServer.getLocalSocketAddress());

                ParcelFileDescriptor backupfid = ParcelFileDescriptor.dup(socket.getFileDescriptor());

                // Cleared before the service call; only if it reads true after fullRestore returns
                // is the restore treated as finished, otherwise it is only logged as cancelled.
                m_KitSettngsApp.setRestoreStatus( false );
                fullRestore(myContext, backupfid);
                backupfid.close();
                socket.close();
                if ( m_KitSettngsApp.getRestoreStatus() == true ) {
                    Log.d(TAG, "-------- fullRestore Finish --------");
                    // Rebooting passes TAG as the reboot reason; without a reboot the activity
                    // ends with the same RESULT_FIRST_USER result the exit dialog reports.
                    if( m_rebootAfterRestore) {
                        Log.d(TAG, "reboot system!");
                        PowerManager pm = (PowerManager) myContext.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                        pm.reboot(TAG);
                        finishAndRemoveTask();
                    }else{
                        Intent intent = new Intent();
                        intent.putExtra("Result", " OK");
                        setResult(Activity.RESULT_FIRST_USER, intent);
                        finishAndRemoveTask();
                    }
                }else {
                    Log.d(TAG, "-------- fullRestore cancel --------");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
