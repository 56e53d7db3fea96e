/*
 * Builds the package's launch intent and adds only the properties that are set, so an absent one
 * leaves its extra out instead of adding null. The launcher class is read from the intent's
 * component, so the manifest decides which activity runs. After setup and a looper idle, it prints
 * the path field, the three button labels, any showing dialog with its labelled buttons, and the
 * latest toast.
 */
package jp.dradania.ht.kitsettings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start of the app, not a test of it: Robolectric is the Android host here. Starts the
 * manifest's launcher activity, with the extras PATH, OPTION and BACKUPRESTORE taken from -D
 * properties of those names as another app passes them, and prints what the screen shows.
 * mvn -q test -Dtest=Start [-DPATH=... -DOPTION=... -DBACKUPRESTORE=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.dradania.ht.kitsettings");
        for (String key : new String[] {"PATH", "OPTION", "BACKUPRESTORE"}) {
            if (System.getProperty(key) != null) {
                intent.putExtra(key, System.getProperty(key));
            }
        }
        // asSubclass throws ClassCastException if the manifest's launcher is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Idling runs work posted during setup, such as a job from BACKUPRESTORE, so its dialog or
        // toast exists before printing.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("File: " + ((EditText) activity.findViewById(R.id.editText_file)).getText());
        for (int id : new int[] {R.id.button_select, R.id.button_backup, R.id.button_restore}) {
            System.out.println("[" + ((Button) activity.findViewById(id)).getText() + "]");
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog returns null when no dialog was built; a dismissed one is skipped
        // too.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                // Buttons the dialog did not set have empty text and are left out.
                if (button != null && button.getText().length() > 0) {
                    System.out.println("  [" + button.getText() + "]");
                }
            }
        }
        // Printed only when a toast was shown.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
