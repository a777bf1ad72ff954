/*
 * Drives the real file browser activity under Robolectric to compress and extract archives as a
 * user would, then checks the results on disk with zip4j. User-side helpers read the local list
 * fragment's private fields by reflection, tap rows, enter selection mode, fire the zip item and
 * answer dialogs. File helpers write fixtures and inspect archives. Jobs run on a worker thread,
 * so each step after a tap polls with waitFor, letting Host.settle advance time until the expected
 * list or file appears. start must run before any helper that uses activity.
 */
package com.lenovo.compression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.activities.FileBrowserMain;
import com.lenovo.common.util.FBProgressDialog;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.MountPointManager;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import host.Host;

/**
 * Compress and extract from the app's start: the Storage tab, selection mode, the zip/extract
 * action, its dialogs (name, destination chooser, password, overwrite question), and browsing
 * inside an archive.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File storage;
    /**
     * Set by start; every user-side helper reaches the list fragment through it.
     */
    private FileBrowserMain activity;
    /**
     * Wall-clock time of the last row tap, used by click to space taps out; zero until the first
     * tap.
     */
    private long lastClick;

    @Before
    public void setUp() throws IOException {
        storage = tmp.newFolder("storage");
        Host.setUp(storage, null);
        // Drops the mount point singleton so its next use builds it against this test's storage
        // root.
        ReflectionHelpers.setStaticField(MountPointManager.class, "sInstance", null);
        // The selected-files list and the worker's error flag are static and survive between
        // tests, so both are reset before each one.
        FileGlobal.mSELFILELIST.clear();
        FileZip4jWorker.isError = false;
    }

    @Test
    public void compressOneFileSeveralFilesAndAFolder() throws Exception {
        write("a.txt", "alpha");
        write("b.txt", "beta");
        write("docs/x.txt", "x");
        write("docs/sub/y.txt", "y");
        start();

        select("a.txt");
        AlertDialog zip = zipAction();
        // With one file selected, the name field is prefilled with the file's name minus its
        // extension.
        assertEquals("a", field(zip, R.id.EditText_PROM).getText().toString());
        tap(zip, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> listed("a.zip"));
        assertEquals("[a.txt]", entries("a.zip").toString());

        select("a.txt", "b.txt", "docs");
        tap(zipAction(), DialogInterface.BUTTON_POSITIVE);
        // Several items selected give the default name Compress, and a folder's entries keep their
        // paths inside the archive.
        waitFor(() -> listed("Compress.zip"));
        assertEquals("[a.txt, b.txt, docs/, docs/sub/, docs/sub/y.txt, docs/x.txt]",
                entries("Compress.zip").toString());

        select("b.txt");
        zip = zipAction();
        // Ticking the box enables the password; the archive must then report itself encrypted and
        // open with that password.
        zip.findViewById(R.id.CheckBox_pwd).performClick();
        field(zip, R.id.EditText_pwd).setText("pw");
        tap(zip, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> listed("b.zip"));
        ZipFile b = new ZipFile(new File(storage, "b.zip"));
        assertTrue(b.isEncrypted());
        b.setPassword("pw");
        b.extractAll(tmp.newFolder("b").getPath());
        assertEquals("beta", read(new File(tmp.getRoot(), "b/b.txt")));

        // The name is taken: the overwrite question, then the archive is made again.
        write("a.txt", "alpha2");
        select("a.txt");
        tap(zipAction(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.File_overwriteCon), message(dialog()));
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The old a.zip is replaced, so the wait lasts until the archive is readable again and its
        // a.txt holds the new text.
        waitFor(() -> new File(storage, "a.zip").length() > 0
                && entries("a.zip").contains("a.txt") && unzipped("a.zip", "a.txt").equals("alpha2"));

        // A file in the folder that cannot be read fails the archive; none is left behind.
        Files.createSymbolicLink(new File(storage, "docs/gone.txt").toPath(), new File(storage, "none").toPath());
        select("docs");
        tap(zipAction(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.getString(R.string.File_ZipFail).equals(ShadowToast.getTextOfLatestToast()));
        // The failure toast alone is not enough: no docs.zip may remain.
        assertFalse(new File(storage, "docs.zip").exists());
    }

    @Test
    public void extractToChosenFolderAndAskBeforeOverwriting() throws Exception {
        archive("pics.zip", null, "top.txt", "docs/x.txt");
        write("bad.zip", "not a zip");
        new File(storage, "out").mkdir();
        start();

        select("pics.zip");
        AlertDialog unzip = zipAction();
        // The chooser starts in storage, so out is the only folder walked into; the archive
        // unpacks into a folder named after it, out/pics.
        choose(unzip, "out");
        tap(unzip, DialogInterface.BUTTON_POSITIVE);
        File dest = new File(storage, "out/pics");
        // After the job the list moves into the new folder, which shows the extract has finished.
        waitFor(() -> dest.getPath().equals(currentDirectory()) && listed("top.txt") && listed("docs"));
        assertEquals("docs/x.txt", read(new File(dest, "docs/x.txt")));

        // Extract again over a changed file and answer "keep it".
        write("out/pics/top.txt", "mine");
        // Deleting x.txt gives the second run something to restore, so its return shows the run
        // went on past the question.
        new File(dest, "docs/x.txt").delete();
        browse(storage);
        select("pics.zip");
        unzip = zipAction();
        choose(unzip, "out");
        tap(unzip, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.getString(R.string.File_overwriteCon).equals(message(dialog())));
        tap(dialog(), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> new File(dest, "docs/x.txt").exists() && dest.getPath().equals(currentDirectory()));
        assertEquals("mine", read(new File(dest, "top.txt")));

        // A file that is no archive: the job fails and the list stays where it was.
        browse(storage);
        select("bad.zip");
        tap(zipAction(), DialogInterface.BUTTON_POSITIVE);
        // A failure leaves nothing to wait for, so a fixed settle gives the job time before
        // checking that the list did not move.
        Host.settle(2000);
        assertEquals(storage.getPath(), currentDirectory());
    }

    @Test
    public void encryptedArchiveAsksForThePasswordAndTellsAWrongOne() throws Exception {
        archive("sec.zip", "right", "secret.txt");
        start();
        File dest = new File(storage, "sec");

        select("sec.zip");
        tap(zipAction(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog().findViewById(R.id.Et_unzip_pwd) != null);
        // The worker waits for the answer without spinning.
        Thread worker = zipWorkerThread();
        long cpu = ManagementFactory.getThreadMXBean().getThreadCpuTime(worker.getId());
        Thread.sleep(1000);
        assertTrue(ManagementFactory.getThreadMXBean().getThreadCpuTime(worker.getId()) - cpu < 50_000_000L);
        field(dialog(), R.id.Et_unzip_pwd).setText("wrong");
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Up to ten seconds for the worker to end after the wrong password.
        worker.join(10_000);
        Host.settle(300);
        assertEquals(activity.getString(R.string.File_pwd_error_tip), ShadowToast.getTextOfLatestToast());
        // A wrong password neither browses into sec nor leaves a sec folder behind.
        assertFalse(dest.getPath().equals(currentDirectory()));
        assertFalse(dest.exists());

        // The same inside the archive, extracting the selected entry.
        ShadowToast.reset();
        // Opening the archive lists its entries as if it were a folder.
        click("sec.zip");
        waitFor(() -> "[secret.txt]".equals(names()));
        select("secret.txt");
        tap(zipAction(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog().findViewById(R.id.Et_unzip_pwd) != null);
        field(dialog(), R.id.Et_unzip_pwd).setText("wrong");
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);
        // After the failure the list returns to storage with the archive in view, and nothing is
        // extracted.
        waitFor(() -> storage.getPath().equals(currentDirectory()) && listed("sec.zip"));
        assertEquals(activity.getString(R.string.File_pwd_error_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(storage, "secret.txt").exists());

        select("sec.zip");
        tap(zipAction(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog().findViewById(R.id.Et_unzip_pwd) != null);
        field(dialog(), R.id.Et_unzip_pwd).setText("right");
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);
        // With the right password the archive extracts into a folder named after it, and the list
        // browses there.
        waitFor(() -> dest.getPath().equals(currentDirectory()) && listed("secret.txt"));
        assertEquals("secret.txt", read(new File(dest, "secret.txt")));
    }

    @Test
    public void browseInsideAZipOpenAnEntryAndExtractSelectedEntries() throws Exception {
        archive("pics.zip", null, "top.txt", "docs/x.txt", "docs/y.txt", "docs2/z.txt");
        start();

        click("pics.zip");
        waitFor(() -> "[docs, docs2, top.txt]".equals(names()));
        click("docs");
        waitFor(() -> "[x.txt, y.txt]".equals(names()));

        click("x.txt");
        // Opening an entry starts a viewer; the wait ends once such an intent is queued.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The entry is handed over as a file whose path keeps its folder inside the archive.
        assertTrue(view.getData().getPath().endsWith("docs/x.txt"));

        select("x.txt");
        AlertDialog unzip = zipAction();
        tap(unzip, DialogInterface.BUTTON_POSITIVE);
        // Extracting from inside the archive writes into storage keeping the entry's folder, and
        // the list returns to storage.
        waitFor(() -> new File(storage, "docs/x.txt").exists() && listed("docs"));
        assertEquals("docs/x.txt", read(new File(storage, "docs/x.txt")));
        assertFalse(new File(storage, "docs/y.txt").exists());

        // A selected folder brings its own entries, not those of a folder named like its start.
        click("pics.zip");
        waitFor(() -> "[docs, docs2, top.txt]".equals(names()));
        select("docs");
        tap(zipAction(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> new File(storage, "docs/y.txt").exists() && storage.getPath().equals(currentDirectory()));
        // docs2 shares the prefix docs and must not come along.
        assertFalse(new File(storage, "docs2").exists());
    }

    @Test
    public void badNameAndATargetInsideTheSourceAreRefused() throws Exception {
        write("docs/sub/y.txt", "y");
        new File(storage, "docs2").mkdir();
        start();

        select("docs");
        AlertDialog zip = zipAction();
        field(zip, R.id.EditText_PROM).setText("a?b");
        tap(zip, DialogInterface.BUTTON_POSITIVE);
        // A question mark in the name is refused with a toast, and the dialog stays open for
        // another try.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.File_NameError)));
        assertTrue(zip.isShowing());

        field(zip, R.id.EditText_PROM).setText("docs");
        choose(zip, "docs", "sub");
        tap(zip, DialogInterface.BUTTON_POSITIVE);
        // A destination inside the folder being compressed, docs/sub, is refused the same way.
        assertEquals(activity.getString(R.string.file_zip_dest_path_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(zip.isShowing());
        tap(zip, DialogInterface.BUTTON_NEGATIVE);
        // Cancelling leaves no archive inside the source.
        assertFalse(new File(storage, "docs/sub/docs.zip").exists());

        // A sibling whose name starts with the folder's name is not inside it.
        select("docs");
        zip = zipAction();
        choose(zip, "docs2");
        tap(zip, DialogInterface.BUTTON_POSITIVE);
        // docs2 starts with docs but is not inside it, so this destination is allowed.
        waitFor(() -> new File(storage, "docs2/docs.zip").exists() && listed("docs.zip"));
    }

    // ---- the user's side ----

    private void start() {
        // Starts the app as the launcher would, through its own launch intent.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        activity = Robolectric.buildActivity(FileBrowserMain.class, launcher).setup().visible().get();
        Host.settle(300);
        // Permissions requested at start are granted so the storage list can load.
        Host.grantRequested(activity);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        // names() gives [] for an empty list, two characters, so a length above 2 means at least
        // one item is shown.
        waitFor(() -> storage.getPath().equals(currentDirectory()) && names().length() > 2);
    }

    private Object local() {
        // The fragment behind the storage list; list, currentDirectory, browse, row and zipAction
        // all read through it by field name.
        return ReflectionHelpers.getField(activity, "mFileLocalDetailFragment");
    }

    private List<ListItem> list() {
        return ReflectionHelpers.getField(local(), "mFileList");
    }

    private String currentDirectory() {
        return ReflectionHelpers.getField(local(), "mCurrentDirectory");
    }

    private boolean listed(String name) {
        for (ListItem item : list()) {
            if (name.equals(item.getText())) {
                return true;
            }
        }
        return false;
    }

    private String names() {
        TreeSet<String> names = new TreeSet<String>();
        for (ListItem item : list()) {
            names.add(item.getText());
        }
        return names.toString();
    }

    private void browse(File dir) {
        // Calls the fragment's own browseTo with 0 and false as its second and third arguments.
        ReflectionHelpers.callInstanceMethod(local(), "browseTo",
                ReflectionHelpers.ClassParameter.from(String.class, dir.getPath()),
                ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        // Waiting for a non-empty list keeps a test from acting on the previous folder's rows.
        waitFor(() -> dir.getPath().equals(currentDirectory()) && !list().isEmpty());
    }

    /** The row of the named item, laid out on screen. */
    private View row(String name) {
        RecyclerView rv = ReflectionHelpers.getField(local(), "mRecyclerView");
        // There is no break: with duplicate names the last match wins, and a missing name leaves
        // pos at -1.
        int pos = -1;
        for (int i = 0; i < list().size(); i++) {
            if (name.equals(list().get(i).getText())) {
                pos = i;
            }
        }
        rv.scrollToPosition(pos);
        // The view holder exists only after layout, which runs while the looper idles here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** A tap on a row; taps closer than the list allows (650 ms) are spaced out. */
    private void click(String name) throws InterruptedException {
        // For example, a tap 200 ms after the last one sleeps 500 ms; 700 leaves a margin over the
        // list's 650.
        Thread.sleep(Math.max(0, lastClick + 700 - System.currentTimeMillis()));
        row(name).performClick();
        lastClick = System.currentTimeMillis();
        Host.settle(50);
    }

    /** Selection mode by a long press on the first name, then taps on the others. */
    private void select(String... names) {
        // The long press opens selection mode and marks the first item; later plain taps add to
        // the selection, so at least one name is required.
        row(names[0]).performLongClick();
        for (int i = 1; i < names.length; i++) {
            row(names[i]).performClick();
        }
        Host.settle(50);
    }

    /** The selection bar's compress/extract item; returns the dialog it opens. */
    private AlertDialog zipAction() {
        // The menu sits on the live action mode, reached through three private fields in turn.
        Object manager = ReflectionHelpers.getField(local(), "mActionModeManager");
        Object callback = ReflectionHelpers.getField(manager, "mSelectionActionModeCallback");
        ActionMode mode = ReflectionHelpers.getField(callback, "mode");
        mode.getMenu().performIdentifierAction(R.id.select_mode_zip, 0);
        Host.settle(100);
        // The dialog returned is whichever was shown last, so the action must have opened one.
        return dialog();
    }

    /** Opens the destination chooser from the dialog's path field, walks into the folders, OK. */
    private void choose(AlertDialog dialog, String... folders) {
        dialog.findViewById(R.id.EditText_path).performClick();
        Host.settle(100);
        AlertDialog chooser = dialog();
        ListView lv = chooser.findViewById(R.id.path_lv);
        for (String folder : folders) {
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                // Each row is built afresh from the adapter to read its label; the first match is
                // clicked, moving the chooser into that folder before the next name is looked up.
                View item = lv.getAdapter().getView(i, null, lv);
                if (folder.equals(((TextView) item.findViewById(R.id.textView1)).getText().toString())) {
                    lv.performItemClick(item, i, 0);
                    break;
                }
            }
        }
        // A name that is not found gets no click, and the chooser is confirmed anyway.
        tap(chooser, DialogInterface.BUTTON_POSITIVE);
    }

    private static AlertDialog dialog() {
        // Later dialogs replace earlier ones here, so callers fetch it again after each step.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText field(AlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private static String message(AlertDialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // Gives null when the dialog has no message view, so callers can compare without a check.
        return message == null ? null : message.getText().toString();
    }

    private static void tap(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The settle lets click handlers and posted work run before the next step.
        Host.settle(100);
    }

    /** The worker thread of the running compress/extract job. */
    private static Thread zipWorkerThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Progress dialogs run as threads holding their worker in mWorker; the first live one
            // with a zip worker is returned.
            if (t instanceof FBProgressDialog && t.isAlive()
                    && ReflectionHelpers.getField(t, "mWorker") instanceof FileZip4jWorker) {
                return t;
            }
        }
        throw new AssertionError("no zip job running");
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls every 50 ms of settling for up to 20 seconds; a condition already true returns at
        // once, and passing the deadline fails with timed out.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.settle(50);
        }
    }

    // ---- files ----

    private void write(String path, String text) throws IOException {
        File f = new File(storage, path);
        // Parent folders are made so nested fixture paths like docs/sub/y.txt work.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** An archive made elsewhere: each entry holds its own name; AES when a password is given. */
    private void archive(String name, String password, String... paths) throws Exception {
        File src = tmp.newFolder();
        ZipFile zip = new ZipFile(new File(storage, name));
        for (String path : paths) {
            File f = new File(src, path);
            f.getParentFile().mkdirs();
            // Each entry's content is its own path, so an extracted file can be checked against
            // its name.
            Files.write(f.toPath(), path.getBytes("UTF-8"));
            ZipParameters p = new ZipParameters();
            // The root folder is the path's parent part: docs/x.txt is added with root docs and
            // stored as docs/x.txt, while top.txt gets an empty root.
            p.setRootFolderInZip(path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "");
            if (password != null) {
                p.setEncryptFiles(true);
                p.setEncryptionMethod(99);
                p.setAesKeyStrength(3);
                p.setPassword(password);
            }
            zip.addFile(f, p);
        }
    }

    private List<String> entries(String zip) {
        List<String> names = new ArrayList<String>();
        try {
            for (Object h : new ZipFile(new File(storage, zip)).getFileHeaders()) {
                names.add(((FileHeader) h).getFileName());
            }
        } catch (Exception e) {
            return names;
        }
        // Sorted so assertions do not depend on the order the entries were written.
        java.util.Collections.sort(names);
        return names;
    }

    private String unzipped(String zip, String entry) {
        try {
            File out = tmp.newFolder();
            new ZipFile(new File(storage, zip)).extractFile(entry, out.getPath());
            return read(new File(out, entry));
        } catch (Exception e) {
            // Any failure returns the empty string, which never equals the expected text, so
            // waitFor keeps polling.
            return "";
        }
    }
}
