/*
 * Checks the settings screen opened from the drawer, and that each change shows in the main
 * screen's lists after returning. changeSettings replays by hand the lifecycle order of covering
 * the main screen with settings and coming back, so the main screen's own return handling has to
 * pick the changes up. Lists are read two ways: names from each fragment's mFileList model, and
 * row() from the bound RecyclerView row, which shows the title as drawn and whether a size view
 * exists. Loading is asynchronous, so checks go through waitFor.
 */
package com.lenovo.FileBrowser.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.FileBrowser.FileSharedPreference;
import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.activities.FileBrowserMain;
import com.lenovo.FileBrowser.license.FileSettingLicenseActivity;
import com.lenovo.FileBrowser.license.FileSettingLicenseDetailActivity;
import com.lenovo.about.FileSettingAbout;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.MountPointManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Host;

/**
 * The settings screen from the drawer: each setting, and what it does to the lists once the main
 * screen is back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File storage;
    private ActivityController<FileBrowserMain> mainScreen;
    private FileBrowserMain main;

    @Before
    public void setUp() throws IOException {
        // The mount point singleton and FileGlobal.mSETTING are static, so they are cleared to
        // keep one test's storage and settings out of the next.
        ReflectionHelpers.setStaticField(MountPointManager.class, "sInstance", null);
        FileGlobal.mSETTING = null;
        app = RuntimeEnvironment.getApplication();
        storage = tmp.newFolder("storage");
        // null: these tests have internal storage only.
        Host.setUp(storage, null);
    }

    /**
     * Polls up to 100 times with 50 ms of settling each, about 5 seconds, and returns the final
     * check so assertTrue fails on a timeout.
     */
    private static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Host.settle(50);
        }
        return condition.getAsBoolean();
    }

    private void startMain() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The controller is kept so changeSettings can pause, stop, restart and resume the main
        // screen.
        mainScreen = Robolectric.buildActivity(FileBrowserMain.class, launcher).setup().visible();
        main = mainScreen.get();
        Host.settle(300);
        Host.grantRequested(main);
    }

    /** The storage tab, then internal storage. */
    private Fragment openInternalStorage() {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        Host.settle(300);
        // The first card of the storage list enters internal storage; the wait for notes.txt
        // proves the listing loaded, so every caller must have written notes.txt.
        Fragment local = ReflectionHelpers.getField(main, "mFileLocalDetailFragment");
        ((RecyclerView) local.getView().findViewById(R.id.local_card_list_view)).getChildAt(0).performClick();
        assertTrue(waitFor(() -> names(local).contains("notes.txt")));
        return local;
    }

    private static List<String> names(Fragment list) {
        List<String> names = new ArrayList<String>();
        // Null until the fragment has loaded, which gives an empty list.
        List<ListItem> items = ReflectionHelpers.getField(list, "mFileList");
        for (int i = 0; items != null && i < items.size(); i++) {
            names.add(items.get(i).getText());
        }
        return names;
    }

    /** The row of a file as the list draws it: its title, and "+size" when it shows details. */
    private static String row(Fragment list, String name) {
        return row(list, R.id.recycler_view, name);
    }

    private static String row(Fragment list, int listId, String name) {
        int position = names(list).indexOf(name);
        // null for files missing from the model, such as a hidden file while hidden files are off.
        if (position < 0) {
            return null;
        }
        RecyclerView view = list.getView().findViewById(listId);
        // Scrolls and settles so the row is bound; findViewHolderForAdapterPosition only returns
        // bound rows.
        view.scrollToPosition(position);
        Host.settle(0);
        View row = view.findViewHolderForAdapterPosition(position).itemView;
        // For example "notes.txt +size" in the default detailed list, and "notes" after the three
        // setting taps in settingsChangeTheFolderListOnReturn.
        return ((TextView) row.findViewById(R.id.viewTitle)).getText()
                + (row.findViewById(R.id.viewSize) == null ? "" : " +size");
    }

    private String pictureCount() {
        return ((TextView) main.findViewById(R.id.pictureNum)).getText().toString();
    }

    /** The drawer's settings entry: the screen it starts for a result. */
    private ShadowActivity.IntentForResult openSettings() {
        // The drawer entry must start FileSettingActivity for a result; the captured intent is
        // returned for building it.
        main.findViewById(R.id.setting_ll).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FileSettingActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private static void tapPreference(Activity screen, String key) {
        // Preferences are found by key among the list adapter's items; the row view is built by
        // the adapter so the click carries a real view.
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Host.settle(100);
                return;
            }
        }
        throw new AssertionError("no setting " + key);
    }

    /** Opens settings over the main screen, taps the given settings, and goes back. */
    private void changeSettings(String... keys) {
        ShadowActivity.IntentForResult started = openSettings();
        // The main screen is paused and stopped before settings exist, as when a new screen covers
        // it.
        mainScreen.pause().stop();
        ActivityController<FileSettingActivity> settings =
                Robolectric.buildActivity(FileSettingActivity.class, started.intent).setup();
        for (String key : keys) {
            tapPreference(settings.get(), key);
        }
        // Settings pause before the main screen restarts, receives the result and resumes, and
        // settings are only stopped and destroyed afterwards, the order of a real return.
        settings.pause();
        mainScreen.restart();
        // Settings hand back RESULT_CANCELED with no data, so the lists must update without
        // relying on the result.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        mainScreen.resume();
        settings.stop().destroy();
        Host.settle(300);
    }

    @Test
    public void settingsChangeTheFolderListOnReturn() throws IOException {
        // Fixture: a plain file, a hidden file, and a folder whose name contains a dot.
        Host.write(new File(storage, "notes.txt"), 10);
        Host.write(new File(storage, ".secret"), 10);
        Host.write(new File(storage, "Docs.v1/x.txt"), 10);
        startMain();
        Fragment local = openInternalStorage();
        // Defaults: rows show sizes and the hidden file is absent from the model.
        assertEquals("notes.txt +size", row(local, "notes.txt"));
        assertNull(row(local, ".secret"));

        // One tap on each of three toggles; the saved preferences must then read true for all
        // three.
        changeSettings(FileSharedPreference.SIMPLELIST, FileSharedPreference.SHOWEXTENSIONS,
                FileSharedPreference.SHOWHIDDENDIRS);
        FileSharedPreference saved = new FileSharedPreference(app);
        assertTrue(saved.getSimpleList() && saved.getShowFileExtensions() && saved.getShowHiddenDirs());
        // The hidden file appearing shows the list reloaded; then rows lose their size views and
        // notes.txt shows as "notes", while Docs.v1 keeps its whole name.
        assertTrue(waitFor(() -> names(local).contains(".secret")));
        assertEquals("notes", row(local, "notes.txt"));
        assertEquals("Docs.v1", row(local, "Docs.v1"));
        assertEquals(".secret", row(local, ".secret"));
    }

    @Test
    public void smallPicturesShowOnceTheSettingIsOff() throws IOException {
        // 60 KB and 1 KB pictures; by default only the big one counts, so the count reads "(1)".
        Host.write(new File(storage, "DCIM/big.jpg"), 60 * 1024);
        Host.write(new File(storage, "DCIM/small.jpg"), 1024);
        startMain();
        assertTrue(waitFor(() -> "(1)".equals(pictureCount())));
        Fragment category = ReflectionHelpers.getField(main, "mFileCategoryDetailFragment");
        // Opens the picture category, which lists big.jpg alone.
        main.findViewById(R.id.filelistpicture).performClick();
        assertTrue(waitFor(() -> names(category).equals(List.of("big.jpg"))));

        // One tap leaves getHideSmallPic false, and the open category grows to two.
        changeSettings(FileSharedPreference.SHOWSMALLPIC);
        assertFalse(new FileSharedPreference(app).getHideSmallPic());
        assertTrue(waitFor(() -> names(category).size() == 2));
        // Back, sent as key down then up, leaves the category; the main screen's picture count
        // then reads "(2)".
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(waitFor(() -> "(2)".equals(pictureCount())));
    }

    @Test
    public void listSettingsReachTheRecentAndCategoryListsToo() throws IOException {
        Host.write(new File(storage, "Work/report.pdf"), 10);
        startMain();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        Fragment recent = ReflectionHelpers.getField(main, "mFileRecentListFragment");
        assertTrue(waitFor(() -> names(recent).contains("report.pdf")));
        assertEquals("report.pdf +size", row(recent, R.id.recentList, "report.pdf"));

        // Simple list and the extension toggle reach the recent list too: "report.pdf +size"
        // becomes "report".
        changeSettings(FileSharedPreference.SIMPLELIST, FileSharedPreference.SHOWEXTENSIONS);
        assertTrue(waitFor(() -> "report".equals(row(recent, R.id.recentList, "report.pdf"))));

        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
        Host.settle(300);
        Fragment category = ReflectionHelpers.getField(main, "mFileCategoryDetailFragment");
        // Page 0 holds the categories; the document category lists report.pdf with the same
        // "report" form.
        main.findViewById(R.id.filelistdoc).performClick();
        assertTrue(waitFor(() -> names(category).contains("report.pdf")));
        assertEquals("report", row(category, "report.pdf"));
    }

    @Test
    public void aboutShowsTheVersionAndEachLicenceText() throws Exception {
        startMain();
        // Built straight from the captured intent, without changeSettings, since this test only
        // reads the screens.
        Activity settings = Robolectric.buildActivity(FileSettingActivity.class, openSettings().intent).setup().get();
        assertEquals(app.getString(R.string.File_set), settings.getActionBar().getTitle());
        tapPreference(settings, FileSharedPreference.ENTERABOUT);
        Activity about = Robolectric.buildActivity(FileSettingAbout.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView aboutList = about.findViewById(android.R.id.list);
        // The installed versionName must appear among the texts of the about list's first row.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertTrue(Host.texts(aboutList.getAdapter().getView(0, null, aboutList)).contains(version));

        tapPreference(about, "about_license");
        Intent licences = shadowOf(about).getNextStartedActivity();
        assertEquals(FileSettingLicenseActivity.class.getName(), licences.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(FileSettingLicenseActivity.class, licences).setup().get();
        ListView rows = list.findViewById(R.id.license_item);
        // One license row per FileGlobal.LICENSE_MAP entry.
        assertEquals(FileGlobal.LICENSE_MAP.size(), rows.getCount());
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            String name = ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
            // Each row click starts a detail screen titled with the row's name, whose text must be
            // longer than 100 characters after trimming.
            rows.performItemClick(row, i, i);
            Activity detail = Robolectric.buildActivity(FileSettingLicenseDetailActivity.class,
                    shadowOf(list).getNextStartedActivity()).setup().get();
            assertEquals(name, detail.getActionBar().getTitle());
            String text = ((TextView) detail.findViewById(R.id.license_detail_text)).getText().toString();
            assertTrue(name + " has no text", text.trim().length() > 100);
        }
    }

}
