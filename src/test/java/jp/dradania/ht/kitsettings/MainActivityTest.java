/*
 * Starts MainActivity with the package's launch intent plus optional extras and checks what the
 * screen does. The path field, the three buttons, file-name checks shown as toasts, the overwrite
 * and error dialogs, the start extras and the back-key dialog are all covered. click() types a
 * path into the field before clicking, so each button acts on that path. dialog() asserts the
 * latest alert is showing with the given title and message. press() idles the main looper so work
 * posted by the button runs before the next assertion.
 */
package jp.dradania.ht.kitsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Extras come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException. setup()
     * runs create, start and resume, so the extras have been handled when this returns.
     */
    private MainActivity start(String... extras) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.dradania.ht.kitsettings");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String field(MainActivity activity) {
        return ((EditText) activity.findViewById(R.id.editText_file)).getText().toString();
    }

    private static void click(MainActivity activity, int id, String path) {
        ((EditText) activity.findViewById(R.id.editText_file)).setText(path);
        activity.findViewById(id).performClick();
    }

    private static AlertDialog dialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /**
     * Without idling, handlers posted by the click would not have run and the status and finishing
     * checks would see the old state.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void startsWithTheDefaultPathAndThreeButtons() {
        MainActivity activity = start();
        assertEquals("/storage/sdcard0/KitSettings.ab", field(activity));
        assertEquals(string(R.string.btn_select), ((Button) activity.findViewById(R.id.button_select)).getText().toString());
        assertEquals(string(R.string.btn_backup), ((Button) activity.findViewById(R.id.button_backup)).getText().toString());
        assertEquals(string(R.string.btn_restore), ((Button) activity.findViewById(R.id.button_restore)).getText().toString());
    }

    @Test
    public void backupChecksTheNameAsksBeforeOverwritingAndNeedsAFolder() throws Exception {
        MainActivity activity = start();
        KitSettngsApp app = (KitSettngsApp) RuntimeEnvironment.getApplication();

        // A name other than BACKUP_FILE_NAME is rejected with a toast before any file work.
        click(activity, R.id.button_backup, tmp.getRoot() + "/backup.txt");
        assertEquals(string(R.string.msg_wrong_file), ShadowToast.getTextOfLatestToast());

        // The status is preset to true so that its turning false after the confirm proves the
        // backup was started.
        File existing = tmp.newFile(MainActivity.BACKUP_FILE_NAME);
        app.setBackupStatus(true);
        click(activity, R.id.button_backup, existing.getPath());
        AlertDialog ask = dialog(string(R.string.warning), string(R.string.overwrite_msg));
        assertEquals(string(R.string.btn_cancel), ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(app.getBackupStatus());
        press(ask, AlertDialog.BUTTON_POSITIVE);
        assertFalse(app.getBackupStatus()); // the backup started; the host has no socket for it

        // "plain" is a file, so the folder it would have to hold can't be made and the error
        // dialog appears instead.
        tmp.newFile("plain");
        click(activity, R.id.button_backup, tmp.getRoot() + "/plain/" + MainActivity.BACKUP_FILE_NAME);
        dialog(string(R.string.error), string(R.string.cannotmkdirs_msg));
    }

    @Test
    public void restoreChecksTheNameAndTheFile() {
        MainActivity activity = start();
        click(activity, R.id.button_restore, tmp.getRoot() + "/backup.txt");
        assertEquals(string(R.string.msg_wrong_file), ShadowToast.getTextOfLatestToast());
        // The right name but a missing file gives the not-available toast rather than a dialog.
        click(activity, R.id.button_restore, tmp.getRoot() + "/" + MainActivity.BACKUP_FILE_NAME);
        assertEquals(string(R.string.msg_notavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startExtrasSetThePathTheRebootOptionAndTheJob() throws Exception {
        String path = tmp.newFile(MainActivity.BACKUP_FILE_NAME).getPath();
        // "reboot=no" turns the reboot-after-restore flag off while "reboot yes" leaves it on, so
        // the check does not depend on the "=" sign.
        MainActivity activity = start("PATH", path, "OPTION", "reboot=no");
        assertEquals(path, field(activity));
        assertFalse(activity.m_rebootAfterRestore);
        assertTrue(start("PATH", path, "OPTION", "reboot yes").m_rebootAfterRestore);

        KitSettngsApp app = (KitSettngsApp) RuntimeEnvironment.getApplication();
        app.setBackupStatus(true);
        // With BACKUPRESTORE=backup and an existing file, the backup runs without the overwrite
        // dialog; the cleared status shows it ran.
        start("PATH", path, "BACKUPRESTORE", "backup");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(app.getBackupStatus());

        // A restore job whose folder is missing ends in the same toast as the button.
        start("PATH", tmp.getRoot() + "/missing/" + MainActivity.BACKUP_FILE_NAME, "BACKUPRESTORE", "restore");
        assertEquals(string(R.string.msg_notavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyAsksToExitUninstallOrCancel() {
        MainActivity activity = start();
        // The negative button cancels, the positive one starts ACTION_DELETE for this package, and
        // the neutral one sets RESULT_FIRST_USER with " OK" (leading space) and finishes.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(dialog(string(R.string.app_name), string(R.string.msg_exit_app)), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Each back press makes a new dialog, so the latest one is the one just opened.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:jp.dradania.ht.kitsettings", uninstall.getDataString());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        assertEquals(" OK", shadowOf(activity).getResultIntent().getStringExtra("Result"));
        assertTrue(activity.isFinishing());
    }
}
