/*
 * Drives BackupAgent's full-backup, file-restore and key-value callbacks directly under
 * Robolectric. Each test checks the side effects they share: a timestamped line appended to
 * BackupRestore.txt in the agent's files folder, the status flag on the KitSettngsApp application,
 * and the action of the last broadcast. Helpers open temporary files as descriptors and read the
 * log and the broadcast list back.
 */
package jp.dradania.ht.kitsettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test method, so every test gets its own agent; the agent
     * and app share the Robolectric application, which is why flags the agent sets are read back
     * through app.
     */
    private final BackupAgent agent = Robolectric.buildBackupAgent(BackupAgent.class).create().get();
    private final KitSettngsApp app = (KitSettngsApp) RuntimeEnvironment.getApplication();

    /**
     * MODE_CREATE lets the descriptor open a file that does not exist yet, and read/write suits
     * both the output and the input side.
     */
    private ParcelFileDescriptor open(File file) throws Exception {
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    /**
     * Throws IndexOutOfBoundsException if nothing was broadcast, so call it only after the agent
     * has acted.
     */
    private String lastBroadcast() {
        List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return intents.get(intents.size() - 1).getAction();
    }

    /**
     * readAllLines throws if the agent never created the log, so a missing log fails the test
     * here.
     */
    private List<String> log() throws Exception {
        return Files.readAllLines(new File(agent.getFilesDir(), "BackupRestore.txt").toPath());
    }

    @Test
    public void fullBackupLogsSetsTheStatusAndBroadcasts() throws Exception {
        // Two backups must leave two lines, which shows the log is appended to, not rewritten; the
        // pattern expects digits grouped 8, 6 and 3 around dashes.
        agent.onFullBackup(new FullBackupDataOutput(open(tmp.newFile())));
        agent.onFullBackup(new FullBackupDataOutput(open(tmp.newFile())));
        assertEquals(2, log().size());
        assertTrue(log().get(1).matches("Backup : \\d{8}-\\d{6}-\\d{3}"));
        assertTrue(app.getBackupStatus());
        assertEquals(MainActivity.ACTION_CASIO_DOBACKUP, lastBroadcast());
    }

    @Test
    public void restoreFileWritesTheFileLogsSetsTheStatusAndBroadcasts() throws Exception {
        File source = tmp.newFile();
        Files.write(source.toPath(), "settings".getBytes());
        File destination = new File(tmp.getRoot(), "restored");
        // The size 8 is the byte length of "settings"; TYPE_FILE chooses the plain-file restore
        // path, which writes the stream to the destination.
        agent.onRestoreFile(open(source), 8, destination, BackupAgent.TYPE_FILE, -1, 0);
        assertArrayEquals("settings".getBytes(), Files.readAllBytes(destination.toPath()));
        // Only the last line is checked, so lines already in the log don't matter.
        assertTrue(log().get(log().size() - 1).matches("Restore : \\d{8}-\\d{6}-\\d{3}"));
        assertTrue(app.getRestoreStatus());
        assertEquals(MainActivity.ACTION_CASIO_DORESTORE, lastBroadcast());
    }

    @Test
    public void keyValueBackupAndRestoreBroadcast() throws Exception {
        // A null old state stands for a first backup; the output and new-state descriptors point
        // at empty temporary files.
        agent.onBackup(null, new BackupDataOutput(open(tmp.newFile()).getFileDescriptor()), open(tmp.newFile()));
        assertEquals(MainActivity.ACTION_CASIO_DOBACKUP, lastBroadcast());
        // Restoring from an empty data stream with app version 1 must still broadcast the restore
        // action.
        agent.onRestore(new BackupDataInput(open(tmp.newFile()).getFileDescriptor()), 1, open(tmp.newFile()));
        assertEquals(MainActivity.ACTION_CASIO_DORESTORE, lastBroadcast());
    }
}
