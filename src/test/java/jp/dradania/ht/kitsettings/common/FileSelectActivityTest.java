/*
 * Tests FileSelectActivity through MainActivity's Select button. The dialog title is the folder
 * listed, and its items are the go-up entry, subfolders with a leading "/" and files named like
 * the backup file. Choosing a file writes its full path into the path field. Choosing a folder
 * opens a new listing, whose positive button writes that folder plus the backup file name. It also
 * checks the fallback to the default volume for a missing path and the listing of the storage
 * root.
 */
package jp.dradania.ht.kitsettings.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;

import jp.dradania.ht.kitsettings.MainActivity;
import jp.dradania.ht.kitsettings.R;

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
public class FileSelectActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final String up = RuntimeEnvironment.getApplication().getString(R.string.str_goto_upper_dir);
    private EditText field;

    /**
     * Each call builds a new MainActivity and keeps its field, so the assertions read the field of
     * the activity that opened the dialog.
     */
    private AlertDialog select(String path) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        field = activity.findViewById(R.id.editText_file);
        field.setText(path);
        activity.findViewById(R.id.button_select).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks every item whose text matches exactly; no match clicks nothing and leaves the
     * assertions to fail.
     */
    private static void choose(AlertDialog dialog, String item) {
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(item)) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
    }

    @Test
    public void listsFoldersAndBackupFilesAndPutsTheChoiceInTheField() throws Exception {
        tmp.newFolder("sub");
        tmp.newFile("KitSettings.ab");
        String other = tmp.newFile("other.txt").getPath();
        String dir = tmp.getRoot().getPath();

        // Starting from a file lists its parent folder, and other.txt is left out because only
        // folders and backup-named files are shown.
        AlertDialog dialog = select(other);
        assertEquals(dir, shadowOf(dialog).getTitle().toString());
        assertArrayEquals(new String[] {up, "/sub", "KitSettings.ab"}, shadowOf(dialog).getItems());
        choose(dialog, "KitSettings.ab");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dir + "/KitSettings.ab", field.getText().toString());

        // The folder item replaces the dialog with a listing of that folder, which is now the
        // latest one.
        choose(select(other), "/sub");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dir + "/sub", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dir + "/sub/KitSettings.ab", field.getText().toString());
    }

    @Test
    public void aMissingPathOpensTheDefaultVolumeAndAnEmptyStorageShowsAToast() {
        // A path whose folder does not exist opens the default volume instead; going up from there
        // finds nothing available and shows a toast.
        AlertDialog dialog = select(new File(tmp.getRoot(), "missing/KitSettings.ab").getPath());
        assertEquals("/storage/sdcard0", shadowOf(dialog).getTitle().toString());
        choose(dialog, up);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_notavailable),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStorageRootListsOnlyTheVolumesThatExist() throws Exception {
        tmp.newFolder("sdcard0");
        // The browser is built by hand so its root can be pointed at the temporary folder before
        // display().
        FileSelectActivity browser = new FileSelectActivity(
                Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get(), null);
        browser.showActivity(null);
        // The root and the current folder are made the same, so the listing is of the root itself
        // and holds no go-up entry, only "/sdcard0", the one volume folder created.
        browser.DIR_ROOT = browser.m_strParentDir = tmp.getRoot().getPath();
        browser.display();
        assertArrayEquals(new String[] {"/sdcard0"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }
}
