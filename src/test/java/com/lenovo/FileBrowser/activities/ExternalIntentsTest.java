/*
 * Starts FileBrowserMain with intents that other apps send, over a temporary "storage" folder
 * holding Docs/Old and Docs/report.txt. Each test then checks the folder the Local tab shows, the
 * result the activity hands back and the toast it posts. The helpers find the Local tab fragment
 * and its RecyclerView and look up rows by their title text. The static FileGlobal flags are reset
 * around each test, because static state otherwise carries from one test to the next.
 */
package com.lenovo.FileBrowser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import com.lenovo.FileBrowser.Local.FileLocalDetailFragment;
import com.lenovo.FileBrowser.R;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.MountPointManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.Host;

/**
 * FileBrowserMain started by other apps: picking a file (GET_CONTENT, ADD_FILE), the download
 * location, a given folder (ENTER_SPECIFICPATH, select_path) and viewing a zip.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalIntentsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File root;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Docs therefore lists two rows, Old and report.txt, and Docs/Old lists none.
        root = tmp.newFolder("storage");
        new File(root, "Docs/Old").mkdirs();
        Files.write(new File(root, "Docs/report.txt").toPath(), "report".getBytes());
        Host.setUp(root, null);
        // getInstance hands out a shared manager, so it is reset to drop any state an earlier test
        // left behind.
        MountPointManager.getInstance(app).resetMountPointManagerObject();
        FileGlobal.mSETTING = null;
        FileGlobal.bISGETCONTENT = false;
        FileGlobal.bISGETDOWNLOADPATH = false;
    }

    @After
    public void tearDown() {
        FileGlobal.bISGETCONTENT = false;
        FileGlobal.bISGETDOWNLOADPATH = false;
    }

    /**
     * The activity is created, resumed and made visible, and Host.settle(300) runs before the test
     * looks at it.
     */
    private static ActivityController<FileBrowserMain> start(Intent intent) {
        ActivityController<FileBrowserMain> main =
                Robolectric.buildActivity(FileBrowserMain.class, intent).setup().visible();
        Host.settle(300);
        return main;
    }

    /**
     * Searches the fragment manager for the Local tab's fragment and fails the test if none is
     * present.
     */
    private static FileLocalDetailFragment local(FileBrowserMain main) {
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof FileLocalDetailFragment) {
                return (FileLocalDetailFragment) f;
            }
        }
        throw new AssertionError("no Local tab");
    }

    private static RecyclerView rows(FileBrowserMain main) {
        return (RecyclerView) local(main).getView().findViewById(R.id.recycler_view);
    }

    /** The Local tab is on screen, in {@code path}, listing {@code count} rows. */
    private static void assertLocalTabShows(final FileBrowserMain main, final String path, final int count) {
        // Waits until path and row count match before asserting, since loading the folder does not
        // finish at once.
        Host.until(() -> path.equals(local(main).getCurrentPath()) && rows(main).getAdapter() != null
                && rows(main).getAdapter().getItemCount() == count);
        // The Local tab is page 2 of the pager, the third tab.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(path, local(main).getCurrentPath());
        assertEquals(count, rows(main).getAdapter().getItemCount());
    }

    /** The row of the Local tab's list whose name is {@code name}, or null. */
    private static View row(FileBrowserMain main, String name) {
        RecyclerView list = rows(main);
        // RecyclerView children are only the rows currently laid out, so a row that is off screen
        // gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.viewTitle)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * A 1000dp-high screen lays out more rows, so the rows this test taps exist as children.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void getContentPicksAFileAndHandsBackItsUri() throws IOException {
        // A GET_CONTENT start titles the screen as a file picker.
        final FileBrowserMain main = start(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")).get();
        assertEquals(main.getString(R.string.File_SelectFile), main.getTitle());
        Host.grantRequested(main);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        Host.until(() -> ((RecyclerView) local(main).getView().findViewById(R.id.local_card_list_view)).getChildCount() > 0);
        ((RecyclerView) local(main).getView().findViewById(R.id.local_card_list_view)).getChildAt(0).performClick();
        Host.until(() -> row(main, "Docs") != null);
        row(main, "Docs").performClick();
        assertLocalTabShows(main, root.getPath() + "/Docs", 2);
        Host.until(() -> row(main, "report.txt") != null);
        Host.settle(700); // a second tap within 650 ms is taken for a double tap and dropped
        assertEquals(Integer.valueOf(0), Host.runCatchingExit(() -> row(main, "report.txt").performClick()));
        // Picking the file finishes with RESULT_OK and a uri whose content, read back through the
        // content resolver, is the file's text.
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        Uri uri = shadowOf(main).getResultIntent().getData();
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("report", new String(in.readAllBytes()));
        }
    }

    @Test
    public void addFileRefusesContactPicks() {
        // An ADD_FILE request for contact phone items is refused at start: the activity finishes
        // and shows the not-supported toast.
        FileBrowserMain main = start(new Intent("com.lenovo.filebrowser.ADD_FILE")
                .setType("vnd.android.cursor.item/phone_v2")).get();
        assertTrue(main.isFinishing());
        assertEquals(main.getString(R.string.current_operation_is_not_supported),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadLocationOpensTheGivenFolder() {
        // The "download path" extra names the folder the picker opens in.
        ActivityController<FileBrowserMain> controller = start(
                new Intent("com.lenovo.filebrowser.DOWNLOAD_LOCATION")
                        .putExtra("download path", root.getPath() + "/Docs"));
        Host.grantRequested(controller.get());
        assertLocalTabShows(controller.get(), root.getPath() + "/Docs", 2);

        // The picker closes once it leaves the screen.
        controller.pause();
        assertTrue(controller.get().isFinishing());
        // Leaving also clears the static download-path flag.
        assertFalse(FileGlobal.bISGETDOWNLOADPATH);
    }

    @Test
    public void downloadLocationHandsTheChosenFolderBack() {
        final FileBrowserMain main = start(new Intent("com.lenovo.filebrowser.DOWNLOAD_LOCATION")
                .putExtra("download path", root.getPath() + "/Docs")).get();
        Host.grantRequested(main);
        // Waits for the Old row and lets the double-tap window pass before tapping it.
        Host.until(() -> row(main, "Old") != null);
        Host.settle(700);
        row(main, "Old").performClick();
        // Entering the empty Old folder makes it the candidate download location.
        assertLocalTabShows(main, root.getPath() + "/Docs/Old", 0);
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // In this mode the paste item confirms the folder; tapping it finishes with the folder in
        // the "download path" extra.
        assertTrue(menu.findItem(R.id.menu_paste).isVisible());
        menu.performIdentifierAction(R.id.menu_paste, 0);
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals(root.getPath() + "/Docs/Old",
                shadowOf(main).getResultIntent().getStringExtra("download path"));
    }

    @Test
    public void enterSpecificPathOpensTheFolderOfTheGivenFile() {
        // Given a file, the activity opens the folder that holds it.
        FileBrowserMain main = start(new Intent("com.lenovo.filebrowser.ENTER_SPECIFICPATH")
                .putExtra("file_path", root.getPath() + "/Docs/report.txt")).get();
        Host.grantRequested(main);
        assertLocalTabShows(main, root.getPath() + "/Docs", 2);

        // A path that does not exist only posts the no-such-file toast.
        start(new Intent("com.lenovo.filebrowser.ENTER_SPECIFICPATH")
                .putExtra("file_path", root.getPath() + "/gone"));
        assertEquals(app.getString(R.string.File_FileNoExist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectPathOpensThatFolder() {
        // A plain MAIN start with a "select_path" extra opens that folder directly.
        FileBrowserMain main = start(new Intent(Intent.ACTION_MAIN)
                .putExtra("select_path", root.getPath() + "/Docs/Old")).get();
        Host.grantRequested(main);
        assertLocalTabShows(main, root.getPath() + "/Docs/Old", 0);
    }

    @Test
    public void viewingAZipOpensItForBrowsing() throws IOException {
        // A zip with two empty entries; viewing it shows the zip's own path as the current folder,
        // with two rows.
        File zip = new File(root, "box.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("b.txt"));
            out.closeEntry();
        }
        FileBrowserMain main = start(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(zip), "application/zip")).get();
        Host.grantRequested(main);
        assertLocalTabShows(main, zip.getPath(), 2);

        // A text file sent with the zip type cannot be opened for browsing, so the activity
        // finishes with the no-suitable-program toast.
        main = start(new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.fromFile(new File(root, "Docs/report.txt")), "application/zip")).get();
        Host.grantRequested(main);
        Host.until(main::isFinishing);
        assertEquals(app.getString(R.string.File_NoSuitableProgramToOpen), ShadowToast.getTextOfLatestToast());

        // A content uri that names no file opens nothing and the screen stays.
        main = start(new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("content://media/external/file/99999"), "application/zip")).get();
        Host.grantRequested(main);
        // Waits past the 650 ms window before checking that the activity is still open.
        Host.settle(700);
        assertFalse(main.isFinishing());
    }
}
