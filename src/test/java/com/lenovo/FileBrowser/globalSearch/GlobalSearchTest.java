/*
 * Drives the global search end to end: each test builds files under temporary storage roots,
 * starts the main screen, taps its search button, builds the search screen from the captured
 * intent and types a query. Rows are read back as full paths and compared with an expected list,
 * polling through Host.until because the list fills in asynchronously. Taps and selection actions
 * are checked first as result codes on the search screen, then fed into the main screen by
 * returnToMain, which must follow a search() call because it reuses the searchIntent that call
 * stored. setUp clears static singletons and FileGlobal flags so one test's storages, USB devices
 * or pick mode do not carry into the next.
 */
package com.lenovo.FileBrowser.globalSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.lenovo.FileBrowser.Local.FileLocalDetailFragment;
import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.activities.FileBrowserMain;
import com.lenovo.Picture.ImageViewActivity;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.MountPointManager;
import com.lenovo.otg.OtgManagerFactory;
import com.lenovo.otg.impl.OtgFileStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.Host;
import host.usb.UsbDiskFolder;

/**
 * The global search from the main screen's search button: matches from the media store and USB
 * sticks, newest first; opening a result; selection actions handed back to the main screen; and
 * the search's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {
    /**
     * Milliseconds in a day, passed to file() as an age so matches can be ordered by modification
     * time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Gives each test fresh storage, sd and usb directories that are removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File root;
    private File sd;
    private FileBrowserMain main;
    /**
     * Set by each search() call, so returnToMain always answers the most recent search screen.
     */
    private Intent searchIntent;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        root = tmp.newFolder("storage");
        sd = tmp.newFolder("sd");
        // The USB disk helper reads its root from a system property, which outlives the test, so
        // tearDown clears it again.
        System.setProperty(UsbDiskFolder.ROOT_PROPERTY, tmp.newFolder("usb").getPath());
        // root and sd become the two storages searched below; typingListsMatchesNewestFirst finds
        // files on both.
        Host.setUp(root, sd);
        // Mount points, the OTG manager singleton and the OTG file store are static, so they are
        // reset before each test rather than left from the previous one.
        MountPointManager.getInstance(app).resetMountPointManagerObject();
        ReflectionHelpers.setStaticField(OtgManagerFactory.class, "sOtgManager", null);
        OtgFileStore.removeInstance();
        FileGlobal.mSETTING = null;
        // Also cleared in tearDown so a pick-mode run cannot leave later tests handing files back
        // to a caller.
        FileGlobal.bISGETCONTENT = false;
    }

    @After
    public void tearDown() {
        System.clearProperty(UsbDiskFolder.ROOT_PROPERTY);
        FileGlobal.bISGETCONTENT = false;
    }

    /**
     * Creates a test file relative to dir and backdates it by age milliseconds: a name ending in
     * ".zip" gets a real archive with one empty entry, a trailing "/" makes a directory, anything
     * else an empty file. For example file(root, "abc-old.txt", 30 * DAY) is thirty days old and
     * so lists after a three-day-old match.
     */
    private static File file(File dir, String path, long age) throws IOException {
        File f = new File(dir, path);
        // Needed for nested paths such as "Work/ABC notes/"; File drops the trailing slash, so the
        // parent is "Work".
        f.getParentFile().mkdirs();
        if (path.endsWith(".zip")) {
            // The archive has to be valid: opening it in the storage tab must list its single
            // entry, as openingAResult expects.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
                zip.putNextEntry(new ZipEntry("inner.txt"));
                zip.closeEntry();
            }
        } else if (path.endsWith("/")) {
            f.mkdirs();
        } else {
            f.createNewFile();
        }
        // Set last, after the content is written, because writing would move the modification time
        // again.
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    private void startMain() {
        // Launches the main screen the way the launcher would, then grants the permissions it
        // asked for and lets its startup work run.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(FileBrowserMain.class, launcher).setup().visible().get();
        Host.settle(300);
        Host.grantRequested(main);
        Host.settle(500);
    }

    /** Taps the search button and types the query on the screen it opens. */
    private FileGlobalSearchActivity search(String query) {
        // The search button starts the search screen for a result; 10001 is the request code the
        // main screen must use.
        main.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10001, started.requestCode);
        searchIntent = started.intent;
        // The search screen is built from the captured intent so it receives exactly what the main
        // screen sent.
        FileGlobalSearchActivity screen = Robolectric.buildActivity(FileGlobalSearchActivity.class,
                searchIntent).setup().visible().get();
        type(screen, query);
        return screen;
    }

    private static void type(Activity screen, String query) {
        ((SearchView) screen.getActionBar().getCustomView()).setQuery(query, false);
    }

    /** The paths of the result list's rows, top down; none while the empty text shows. */
    private static List<String> rows(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.myList);
        List<String> paths = new ArrayList<String>();
        // While the empty message shows, the list counts as having no rows whatever its adapter
        // holds.
        if (screen.findViewById(R.id.search_empty_tv).getVisibility() == View.VISIBLE) {
            return paths;
        }
        // A null adapter ends the loop at once and yields an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // getCompleteText is the full path, matching File.getPath(), or a "USB1/..." path for
            // files on a stick.
            paths.add(((ListItem) list.getItemAtPosition(i)).getCompleteText());
        }
        return paths;
    }

    private static List<String> waitForRows(final Activity screen, final List<String> expected) {
        // Returns the rows read after the wait, so on a timeout the caller's assertEquals shows
        // what the list actually held.
        Host.until(() -> rows(screen).equals(expected));
        return rows(screen);
    }

    private static List<String> paths(File... files) {
        List<String> paths = new ArrayList<String>();
        for (File f : files) {
            paths.add(f.getPath());
        }
        return paths;
    }

    private static void tapRow(Activity screen, int row) {
        ListView list = (ListView) screen.findViewById(R.id.myList);
        // Uses the visible child at the same index, which matches the row only while the list is
        // not scrolled; the lists here are short.
        list.performItemClick(list.getChildAt(row), row, row);
        Host.settle(100);
    }

    /** Long-presses a row (selection mode), then taps an item of the selection bar. */
    private static void selectionAction(Activity screen, int row, int itemId) {
        ListView list = (ListView) screen.findViewById(R.id.myList);
        // Calls the long-click listener directly to enter selection mode.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        Fragment fragment = screen.getFragmentManager().findFragmentById(R.id.content_frame);
        // The selection bar's ActionMode is reached through the fragment's mActionModeManager and
        // its callback; the menu item is then fired by id as a tap would.
        Object callback = ReflectionHelpers.getField(
                ReflectionHelpers.getField(fragment, "mActionModeManager"), "mSelectionActionModeCallback");
        ActionMode mode = ReflectionHelpers.callInstanceMethod(callback, "getMode");
        mode.getMenu().performIdentifierAction(itemId, 0);
        Host.settle(100);
    }

    /** Hands the search screen's result to the main screen, as the system does when it closes. */
    private FileLocalDetailFragment returnToMain(Activity screen) {
        // A result only exists once the screen has finished.
        assertTrue(screen.isFinishing());
        // Delivering against the stored search intent keeps the request code the main screen
        // checks in its result handling.
        shadowOf(main).receiveResult(searchIntent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof FileLocalDetailFragment) {
                return (FileLocalDetailFragment) f;
            }
        }
        // Reached only if the main screen has no storage fragment.
        throw new AssertionError("no Local tab");
    }

    private int localRowCount(FileLocalDetailFragment local) {
        RecyclerView.Adapter adapter = ((RecyclerView) local.getView().findViewById(R.id.recycler_view)).getAdapter();
        // -1 when no adapter is set, so an unloaded list is never taken for an empty one.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    private void assertLocalTabShows(final FileLocalDetailFragment local, final String path, final int rows) {
        // Waits for both the path and the row count, since the list may show the new path before
        // its rows load; page 2 of the pager is the storage tab.
        Host.until(() -> path.equals(local.getCurrentPath()) && localRowCount(local) == rows);
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(path, local.getCurrentPath());
        assertEquals(rows, localRowCount(local));
    }

    @Test
    public void typingListsMatchesNewestFirst() throws IOException {
        // Fixture: a folder (now), a song on SD (3 days), an old text file (30 days), a non-match,
        // and a file on a stick that is not yet attached. The expected order folder, song, old is
        // newest first across both storages, with "ABC" matching "abc".
        File folder = file(root, "Work/ABC notes/", 0);
        File song = file(sd, "Music/abc.mp3", 3 * DAY);
        File old = file(root, "abc-old.txt", 30 * DAY);
        file(root, "other.txt", 0);
        // The stick's file exists on disk but must not appear until the device is attached and
        // allowed.
        file(UsbDiskFolder.folderOf("/dev/bus/usb/001/002"), "docs/abc usb.txt", DAY);
        startMain();

        FileGlobalSearchActivity screen = search("abc");
        assertEquals(paths(folder, song, old), waitForRows(screen, paths(folder, song, old)));
        type(screen, "zzz");
        // "zzz" matches nothing: the empty message shows and the adapter is empty.
        Host.until(() -> screen.findViewById(R.id.search_empty_tv).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search_empty_tv).getVisibility());
        assertEquals(0, ((ListView) screen.findViewById(R.id.myList)).getAdapter().getCount());

        // A USB stick is plugged in and allowed: its files join the results.
        UsbDevice stick = UsbDiskFolder.newMassStorageDevice("/dev/bus/usb/001/002", "Stick");
        // Registers the stick with permission granted, then sends the attach and permission
        // broadcasts; the wait holds until device "USB1" is set up.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(stick, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
        app.sendBroadcast(new Intent("com.lenovo.USB_PERMISSION"));
        Host.until(() -> OtgManagerFactory.createOtgManagerImpl(app, 0).getOtgDeviceByRootPath("USB1") != null
                && OtgManagerFactory.createOtgManagerImpl(app, 0).getOtgDeviceByRootPath("USB1").isInitialized());
        type(screen, "abc");
        // The stick adds a "USB1" row and its one-day-old match, placed between the brand-new
        // folder and the three-day-old song.
        List<String> withStick = Arrays.asList(folder.getPath(), "USB1", "USB1/docs/abc usb.txt",
                song.getPath(), old.getPath());
        assertEquals(withStick, waitForRows(screen, withStick));
        // An empty query leaves the adapter with no rows.
        type(screen, "");
        assertEquals(0, ((ListView) screen.findViewById(R.id.myList)).getAdapter().getCount());
    }

    @Test
    public void openingAResult() throws IOException {
        // The folder holds one file so the storage tab can be checked for exactly one row after
        // opening it.
        File folder = file(root, "Trips/", 0);
        file(root, "Trips/day1.txt", 0);
        File zip = file(root, "tripbox.zip", 0);
        File picture = file(root, "trip.png", 0);
        File notes = file(root, "tripnotes.txt", 0);
        startMain();

        // "Trips" matches only the folder: day1.txt sits inside it and, per searchRules, a file
        // only inside a matching folder is not listed.
        FileGlobalSearchActivity screen = search("Trips");
        waitForRows(screen, paths(folder));
        tapRow(screen, 0);
        // A folder row finishes the search with 10002, and the main screen then shows that folder
        // in its storage tab.
        assertEquals(10002, shadowOf(screen).getResultCode());
        assertLocalTabShows(returnToMain(screen), folder.getPath(), 1);

        screen = search("tripbox");
        waitForRows(screen, paths(zip));
        tapRow(screen, 0);
        // A zip row finishes with 10003, and the storage tab then lists the archive's one entry.
        assertEquals(10003, shadowOf(screen).getResultCode());
        assertLocalTabShows(returnToMain(screen), zip.getPath(), 1);

        screen = search("trip.png");
        waitForRows(screen, paths(picture));
        tapRow(screen, 0);
        // A picture opens the image viewer through the application rather than returning; the
        // start may come later, hence the wait.
        Host.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(ImageViewActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        screen = search("tripnotes");
        waitForRows(screen, paths(notes));
        tapRow(screen, 0);
        // A plain text file is opened with ACTION_VIEW and type text/plain.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void selectionActionsReturnToTheMainScreen() throws IOException {
        File letter = file(root, "Post/letter.txt", 0);
        startMain();

        FileGlobalSearchActivity screen = search("letter");
        waitForRows(screen, paths(letter));
        // Copy finishes with 10006; the main screen then shows the storage root in paste mode with
        // the file on the clipboard.
        selectionAction(screen, 0, R.id.select_mode_copy);
        assertEquals(10006, shadowOf(screen).getResultCode());
        assertLocalTabShows(returnToMain(screen), root.getPath(), root.list().length);
        assertEquals(main.getString(R.string.File_paste_to), main.getActionBar().getTitle());
        assertEquals(letter.getPath(), FileGlobal.mCLIPBOARDLIST.get(0).getCompleteText());

        screen = search("letter");
        waitForRows(screen, paths(letter));
        selectionAction(screen, 0, R.id.select_mode_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EditText_PROM)).setText("note.txt");
        Host.tapDialog(DialogInterface.BUTTON_POSITIVE);
        Host.until(screen::isFinishing);
        assertEquals(10007, shadowOf(screen).getResultCode());
        assertTrue(new File(root, "Post/note.txt").exists());
        // After a rename the storage tab opens the file's folder, which now holds only note.txt.
        assertLocalTabShows(returnToMain(screen), letter.getParent(), 1);

        File note = new File(root, "Post/note.txt");
        screen = search("note");
        waitForRows(screen, paths(note));
        // Delete is confirmed in a dialog; it reports 10009 but, unlike copy and rename, leaves
        // the search screen open.
        selectionAction(screen, 0, R.id.select_mode_delete);
        Host.tapDialog(DialogInterface.BUTTON_POSITIVE);
        // A final copy for the lambda, since screen is reassigned above.
        final Activity deleting = screen;
        Host.until(() -> shadowOf(deleting).getResultCode() == 10009);
        assertFalse(note.exists());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void searchRules() throws IOException {
        File lower = file(root, "abc.txt", 0);
        // The child is written before the folder is backdated, because adding a file would reset
        // the folder's modification time.
        file(root, "ABCdir/readme.txt", 0);
        File folder = file(root, "ABCdir/", DAY);
        File onSd = file(sd, "xAbCx.jpg", 2 * DAY);
        // 205 matches, five more than the cap checked below.
        for (int i = 0; i < 205; i++) {
            file(root, "many/many" + i + ".txt", 3 * DAY);
        }
        // Built without the main screen or an intent: the search works on its own.
        Activity screen = Robolectric.buildActivity(FileGlobalSearchActivity.class).setup().visible().get();

        // Any case matches, on both storages; a file only inside a matching folder does not.
        type(screen, "ABC");
        assertEquals(paths(lower, folder, onSd), waitForRows(screen, paths(lower, folder, onSd)));

        // The media store gives at most 200 rows.
        type(screen, "many");
        // More than 3 rows means the previous query's rows are gone; of 205 matches exactly 200
        // show.
        Host.until(() -> rows(screen).size() > 3);
        assertEquals(200, rows(screen).size());
    }

    @Test
    public void pickModeHandsBackTheFileUri() throws IOException {
        File picked = file(root, "pickme.txt", 0);
        // Content is written so the returned URI can be checked by reading it back.
        Files.write(picked.toPath(), "picked".getBytes());
        main = Robolectric.buildActivity(FileBrowserMain.class,
                new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")).setup().visible().get();
        Host.settle(500);

        final FileGlobalSearchActivity screen = search("pickme");
        waitForRows(screen, paths(picked));
        // The tap is wrapped in Host.runCatchingExit, which must report 0; the search screen then
        // holds RESULT_OK.
        assertEquals(Integer.valueOf(0), Host.runCatchingExit(() -> tapRow(screen, 0)));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The search screen's result reaches FileBrowserMain, which hands it to the calling app.
        assertEquals(Integer.valueOf(0), Host.runCatchingExit(() -> shadowOf(main).receiveResult(
                searchIntent, Activity.RESULT_OK, shadowOf(screen).getResultIntent())));
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertTrue(main.isFinishing());
        // The handed-back URI must open through the content resolver and yield the file's bytes.
        Uri uri = shadowOf(main).getResultIntent().getData();
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("picked", new String(in.readAllBytes()));
        }
    }
}
