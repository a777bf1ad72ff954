/*
 * Drives the file browser's main activity under Robolectric over real files written into a
 * temporary folder, and checks what its three tabs, category counts, menus, drawer, selection mode
 * and back handling show. Each test writes files, hands the storage roots to Host.setUp, starts
 * the activity through start() (the first test builds it itself to deny storage first), then polls
 * with waitFor until the asynchronous lists and counts reach the expected state. Helpers read list
 * contents from the adapter's mItems field, find rows by position or name, and tap toolbar items,
 * submenu entries, back and up, each followed by a Host.settle pause. setUp clears app-wide static
 * state, since tests share one process.
 */
package com.lenovo.FileBrowser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.setting.FileSettingActivity;
import com.lenovo.FileBrowser.storageInfo.FileBrowserStorageInfoActivity;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.MountPointManager;
import com.lenovo.ftp.FTPActivity;
import com.lenovo.keytransfer.activity.FilekeytransferMainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Host;
import lenovo.support.design.widget.TabLayout;
import lenovo.support.v4.widget.DrawerLayout;
import lenovo.support.v7.view.ViewPager;

/** The main screen's jobs, each from the app's start over files in the storage folders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenTest {
    /**
     * JUnit gives each test a new temporary folder and deletes it afterwards, so files written by
     * one test are never seen by the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root handed to Host.setUp as the internal storage; every test writes its files under it.
     */
    private File internal;
    /**
     * The activity under test, set by start() or by the first test directly; every view helper
     * reads from it, so none may run before it is set.
     */
    private FileBrowserMain main;

    @Before
    public void setUp() throws IOException {
        internal = tmp.newFolder("internal");
        // App statics outlive one test.
        FileGlobal.mSETTING = null;
        FileGlobal.mSELFILELIST.clear();
        FileGlobal.mCLIPBOARDLIST.clear();
        FileGlobal.bISGETCONTENT = false;
        FileGlobal.bISGETDOWNLOADPATH = false;
        FileGlobal.bISCUT = false;
        // Resets the mount point manager singleton, clears the static sOtgManager field and drops
        // the OtgFileStore instance, so storage state from an earlier test does not carry into
        // this one.
        MountPointManager.getInstance(RuntimeEnvironment.getApplication()).resetMountPointManagerObject();
        ReflectionHelpers.setStaticField(com.lenovo.otg.OtgManagerFactory.class, "sOtgManager", null);
        com.lenovo.otg.impl.OtgFileStore.removeInstance();
    }

    /** Pictures of 60 KB (smaller ones are hidden by default), and one file of each other kind. */
    private void files(File root) throws IOException {
        Host.write(new File(root, "DCIM/beach.jpg"), 60_000);
        Host.write(new File(root, "DCIM/cat.png"), 60_000);
        Host.write(new File(root, "DCIM/tiny.png"), 100);
        Host.write(new File(root, "Music/song.mp3"), 10);
        Host.write(new File(root, "Movies/clip.mp4"), 10);
        Host.write(new File(root, "Download/pack.zip"), 10);
        Host.write(new File(root, "Download/tool.apk"), 10);
        Host.write(new File(root, "Documents/notes.txt"), 10);
        Host.write(new File(root, "Documents/paper.pdf"), 10);
    }

    /**
     * Starts the activity the way the launcher would, then grants whatever it asked for; the grant
     * comes after the first pause so that the request made during start-up is there to answer.
     */
    private FileBrowserMain start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        main = Robolectric.buildActivity(FileBrowserMain.class, launcher).setup().visible().get();
        Host.settle(300);
        Host.grantRequested(main);
        Host.settle(1500);
        return main;
    }

    /**
     * Polls up to 200 times with 50 ms pauses, about 10 s in all, and fails with the given message
     * if the condition is still false; a condition already true returns without any pause.
     */
    private static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Host.settle(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Fragments come from the pager's FragmentAdapter: index 0 is the category tab, 1 the recent
     * tab and 2 the local tab, as the list helpers below use them.
     */
    private Fragment tab(int index) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        return ((FragmentAdapter) pager.getAdapter()).getItem(index);
    }

    private void showTab(int index) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(index);
        Host.settle(200);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The names the list shows, in order. */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<String>();
        if (list.getAdapter() != null) {
            List<ListItem> items = ReflectionHelpers.getField(list.getAdapter(), "mItems");
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                names.add(items.get(i).getText());
            }
        }
        return names;
    }

    /**
     * Scrolls first and pauses so the row is bound; if it is still not bound,
     * findViewHolderForAdapterPosition returns null and this throws.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        Host.settle(40);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The position comes from names(), so the name must match a ListItem's text exactly.
     */
    private static View row(RecyclerView list, String name) {
        return row(list, names(list).indexOf(name));
    }

    /**
     * Collects the text of every visible TextView below the view, depth first in child order;
     * hidden TextViews are skipped, while ViewGroups are walked whatever their visibility.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Returns null when the toolbar menu has no item with this id.
     */
    private MenuItem menu(int id) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Asserting visibility first makes a hidden item fail the test instead of being invoked
     * anyway.
     */
    private void tapMenu(int id) {
        assertTrue(menu(id).isVisible());
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        Host.settle(100);
    }

    /** Taps the entry of a submenu the app filled when its item was tapped. */
    private void tapSubMenu(int id, String title) {
        tapMenu(id);
        Menu sub = menu(id).getSubMenu();
        for (int i = 0; i < sub.size(); i++) {
            if (title.equals(String.valueOf(sub.getItem(i).getTitle()))) {
                // The entries share one id: tap the entry itself, as the menu does.
                ReflectionHelpers.callInstanceMethod(sub, "performItemAction",
                        ReflectionHelpers.ClassParameter.from(MenuItem.class, sub.getItem(i)),
                        ReflectionHelpers.ClassParameter.from(int.class, 0));
                Host.settle(100);
                return;
            }
        }
        throw new AssertionError(title + " not in the submenu");
    }

    /**
     * Sends both the key-down and the key-up events, so the back press is seen whichever of the
     * two the activity acts on.
     */
    private void back() {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.settle(250);
    }

    /**
     * Feeds the activity a home item, as the action bar's up button would.
     */
    private void up() {
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Host.settle(250);
    }

    /**
     * The tab's fragment must already have its view, or getView() is null.
     */
    private RecyclerView list(int tab, int id) {
        return tab(tab).getView().findViewById(id);
    }

    private RecyclerView categoryList() {
        return list(0, R.id.recycler_view);
    }

    private RecyclerView localList() {
        return list(2, R.id.recycler_view);
    }

    /**
     * Denying storage first lets the test check that the declaration dialog comes before any
     * permission request.
     */
    @Test
    public void firstStartAsksForDeclarationAndStorage() throws Exception {
        // Overrides a system property through Robolectric's shadow before the activity is built,
        // so the app sees it at start.
        ShadowSystemProperties.override("ro.lenovo.region", "prc");
        files(internal);
        Host.setUp(internal, null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Host.STORAGE_PERMISSIONS);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(FileBrowserMain.class, launcher).setup().visible().get();
        Host.settle(200);

        AlertDialog declaration = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(declaration.isShowing());
        assertTrue(((TextView) declaration.findViewById(R.id.tv_cta_message)).getText().toString()
                .contains(app.getString(R.string.app_name)));
        // Nothing is requested while the declaration is showing; the request only follows the
        // positive button.
        assertNull(shadowOf(main).getLastRequestedPermission());
        ((CheckBox) declaration.findViewById(R.id.check)).setChecked(true);
        Host.tapDialog(DialogInterface.BUTTON_POSITIVE);

        // Both permissions are asked for in a single request.
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(app).grantPermissions(Host.STORAGE_PERMISSIONS);
        Host.grantRequested(main);
        // The counts stay unset until storage is granted, so the wait is on a count value and not
        // on a fixed pause.
        waitFor("the counts load once storage is granted", () -> text(R.id.docNum).equals("(2)"));
        assertEquals("(2)", text(R.id.pictureNum));
        assertEquals(3, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());

        // Ticked "do not ask again": the next start shows no declaration.
        main.finish();
        // Clearing the shadow's latest dialog makes the null check see only dialogs shown by the
        // new start.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void categoryTilesOpenTheirListsAndStorageRowsOpenTheLocalTab() throws Exception {
        files(internal);
        Host.setUp(internal, null);
        start();
        // Waits on two counts, then checks the other four directly once loading is done.
        waitFor("six tiles counted", () -> text(R.id.docNum).equals("(2)") && text(R.id.appNum).equals("(1)"));
        assertEquals("(2)", text(R.id.pictureNum));
        assertEquals("(1)", text(R.id.musicNum));
        assertEquals("(1)", text(R.id.videoNum));
        assertEquals("(1)", text(R.id.zipNum));

        // Pictures open in the three-column grid; the menu switches to a list and back.
        main.findViewById(R.id.filelistpicture).performClick();
        // The picture grid lives in the category tab beside categoryList, and the change item
        // switches which of the two is visible.
        RecyclerView grid = list(0, R.id.myGrid);
        waitFor("pictures in the grid", () -> grid.getVisibility() == View.VISIBLE && names(grid).size() == 2);
        assertEquals(3, ((android.support.v7.widget.GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals("Pictures", main.getActionBar().getTitle());
        tapMenu(R.id.menu_change);
        assertEquals(View.VISIBLE, categoryList().getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(2, names(categoryList()).size());

        // The type filter keeps one kind, "All" brings the rest back.
        tapSubMenu(R.id.menu_type, "PNG");
        waitFor("only the PNG", () -> names(categoryList()).equals(Arrays.asList("cat.png")));
        tapSubMenu(R.id.menu_type, "All");
        waitFor("all pictures again", () -> names(categoryList()).size() == 2);
        tapMenu(R.id.menu_change);
        assertEquals(View.VISIBLE, grid.getVisibility());

        // Documents, searched inside the category from the search button.
        back();
        main.findViewById(R.id.filelistdoc).performClick();
        waitFor("documents listed", () -> names(categoryList()).size() == 2);
        // The floating button puts a SearchView into the action bar as its custom view.
        main.findViewById(R.id.fab).performClick();
        Host.settle(100);
        SearchView search = (SearchView) main.getActionBar().getCustomView();
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setQuery("pap", false);
        waitFor("search narrows the list", () -> names(categoryList()).equals(Arrays.asList("paper.pdf")));
        // The first back only closes the search; the second leaves the documents category.
        back();
        assertEquals(View.GONE, search.getVisibility());
        back();

        // The storage row shows used and free space and opens the storage in the Local tab.
        RecyclerView home = list(0, R.id.categoryMain);
        // Position 1 of the home list is the internal storage row checked here.
        View storage = row(home, 1);
        assertEquals("Internal storage", ((TextView) storage.findViewById(R.id.storage_name_tv)).getText().toString());
        String usage = ((TextView) storage.findViewById(R.id.storage_info_tv)).getText().toString();
        assertTrue(usage, usage.startsWith("Used: ") && usage.contains("free: "));
        storage.performClick();
        Host.settle(100);
        // Tapping the storage row switches the pager to index 2, the local tab.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        waitFor("the storage's folders", () -> names(localList()).containsAll(
                Arrays.asList("DCIM", "Documents", "Download", "Movies", "Music")));
    }

    /** The group headers the list shows above its rows, in order. */
    private static List<String> headers(RecyclerView list) {
        List<String> headers = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView header = row(list, i).findViewById(R.id.group_title);
            if (header.getVisibility() == View.VISIBLE) {
                headers.add(header.getText().toString());
            }
        }
        return headers;
    }

    @Test
    public void recentTabGroupsTheNewestFilesByDay() throws Exception {
        // Times are set relative to now so the Today and Yesterday groups hold whenever the test
        // runs.
        long now = System.currentTimeMillis();
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        long day = 24L * 3600 * 1000;
        Host.write(new File(internal, "Documents/today.txt"), 10).setLastModified(now);
        Host.write(new File(internal, "Music/today.mp3"), 10).setLastModified(now - 60_000);
        Host.write(new File(internal, "Download/yesterday.zip"), 10).setLastModified(now - day);
        Host.write(new File(internal, "Documents/old.pdf"), 10).setLastModified(now - 5 * day);
        // skip.dat is as new as today.txt but is not expected in the recent list, which holds only
        // the other four files.
        Host.write(new File(internal, "Documents/skip.dat"), 10).setLastModified(now);
        Host.setUp(internal, null);
        start();
        showTab(1);
        RecyclerView recent = list(1, R.id.recentList);
        waitFor("recent files listed", () -> names(recent).size() == 4);
        // Newest first: today.txt (now) before today.mp3 (one minute older), then yesterday.zip,
        // then old.pdf five days back.
        assertEquals(Arrays.asList("today.txt", "today.mp3", "yesterday.zip", "old.pdf"), names(recent));
        // Older days are headed by their date in the default locale's "MMM d, yyyy" form, computed
        // the same way here.
        String oldDay = new java.text.SimpleDateFormat("MMM d, yyyy").format(new java.util.Date(now - 5 * day));
        assertEquals(Arrays.asList("Today  2 items", "Yesterday  1 items", oldDay + "  1 items"),
                headers(recent));
    }

    /**
     * Returns null for a hidden crumb, so a test can assert that a folder level is no longer
     * shown.
     */
    private String crumb(int id) {
        TextView crumb = tab(2).getView().findViewById(id);
        return crumb.getVisibility() == View.VISIBLE ? crumb.getText().toString() : null;
    }

    /** The local list's names, without the folders the app makes at its first start. */
    private List<String> mine() {
        // Removing FileGlobal.quickDirString keeps the counts below fixed whatever folders the app
        // adds at start.
        List<String> names = names(localList());
        names.removeAll(Arrays.asList(FileGlobal.quickDirString));
        return names;
    }

    /**
     * The root holds a.txt, big.bin (50,000 bytes), Documents, Music and the hidden .secret; the
     * timestamps give Music the newest time so each sort puts a known entry first.
     */
    @Test
    public void localTabBrowsesFoldersWithItsMenu() throws Exception {
        long now = System.currentTimeMillis();
        Host.write(new File(internal, "Documents/notes.txt"), 10);
        Host.write(new File(internal, "Documents/sub/inner.txt"), 10);
        Host.write(new File(internal, "Music/song.mp3"), 3000).setLastModified(now - 1000);
        new File(internal, "Music").setLastModified(now);
        Host.write(new File(internal, ".secret/key.txt"), 10);
        Host.write(new File(internal, "big.bin"), 50_000).setLastModified(now - 5000);
        Host.write(new File(internal, "a.txt"), 10).setLastModified(now - 9000);
        new File(internal, "Documents").setLastModified(now - 20000);
        // A second root makes the storage list show two cards: internal storage and SD card.
        File sd = tmp.newFolder("sdcard");
        Host.setUp(internal, sd);
        start();
        showTab(2);

        // The storage list, then the folders of a storage with the breadcrumb.
        RecyclerView cards = list(2, R.id.local_card_list_view);
        waitFor("two storages", () -> cards.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Internal storage", "SD card"), Arrays.asList(
                ((TextView) row(cards, 0).findViewById(R.id.storage_name_tv)).getText().toString(),
                ((TextView) row(cards, 1).findViewById(R.id.storage_name_tv)).getText().toString()));
        row(cards, 0).performClick();
        // By name the root lists a.txt, big.bin, Documents, Music, so case does not split files
        // from folders.
        waitFor("the root listed by name", () -> mine().equals(
                Arrays.asList("a.txt", "big.bin", "Documents", "Music")));
        assertEquals("Internal storage", crumb(R.id.dirbtn1));
        // Once a storage is opened, the card list's stub is hidden.
        assertEquals(View.GONE, tab(2).getView().findViewById(R.id.localCardViewStub).getVisibility());

        // A folder opens; back and up leave it.
        row(localList(), "Documents").performClick();
        waitFor("Documents opened", () -> names(localList()).equals(Arrays.asList("notes.txt", "sub")));
        assertEquals("Documents", crumb(R.id.dirbtn2));
        assertEquals("Documents", main.getActionBar().getTitle());
        back();
        waitFor("back to the root", () -> mine().size() == 4);
        assertNull(crumb(R.id.dirbtn2));
        Host.settle(650); // the list takes a second tap within 650 ms for a double tap
        row(localList(), "Documents").performClick();
        waitFor("Documents again", () -> names(localList()).size() == 2);
        up();
        waitFor("up to the root", () -> mine().size() == 4);

        // Sorting, kept in the prefs for the next start.
        tapMenu(R.id.menu_sort_bytime);
        // Music's folder time was set to now, newer than every other entry, so sorting by time
        // puts it first.
        waitFor("newest first", () -> mine().get(0).equals("Music"));
        tapMenu(R.id.menu_sort_bysize);
        // big.bin at 50,000 bytes is the largest entry, so sorting by size puts it first.
        waitFor("biggest first", () -> mine().get(0).equals("big.bin"));
        tapMenu(R.id.menu_sort_bytype);
        // Sorting by type only promises that the two folders sit next to each other, in either
        // order.
        waitFor("grouped by type", () -> mine().indexOf("Documents")
                - mine().indexOf("Music") == 1 || mine().indexOf("Music")
                - mine().indexOf("Documents") == 1);
        tapMenu(R.id.menu_sort_bysize);
        waitFor("biggest first again", () -> mine().get(0).equals("big.bin"));
        // The last chosen sort is stored under sort_order in the "sort" preferences, which the
        // restart at the end reads back.
        assertEquals("fileCom_size", main.getSharedPreferences("sort", 0).getString("sort_order", null));

        // New folder: made on disk and opened; back lists it.
        tapMenu(R.id.menu_new_folder);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EditText_PROM)).setText("Fresh");
        // The positive button creates the folder on disk and then opens it, so the crumb shows its
        // name.
        Host.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(internal, "Fresh").isDirectory());
        waitFor("new folder opened", () -> "Fresh".equals(crumb(R.id.dirbtn2)));
        back();
        waitFor("new folder listed", () -> mine().contains("Fresh"));

        // Refresh shows what changed on disk.
        Host.write(new File(internal, "later.txt"), 10);
        // The file was written behind the app's back; only the refresh item makes it appear.
        tapMenu(R.id.menu_refresh);
        waitFor("refreshed", () -> mine().contains("later.txt"));

        // Folder sizes.
        tapMenu(R.id.menu_show_folder_size);
        waitFor("folder size shown", () -> ((TextView) row(localList(), "Music").findViewById(R.id.viewSize))
                .getText().toString().trim().length() > 0);
        // Once sizes are shown, the same item's title offers to hide them.
        assertEquals("Hide folder sizes", menu(R.id.menu_show_folder_size).getTitle().toString());

        // Hidden files.
        assertFalse(mine().contains(".secret"));
        // The same item toggles: the first tap shows .secret, the second hides it again.
        tapMenu(R.id.menu_show_hidden_file);
        waitFor("hidden folder shown", () -> mine().contains(".secret"));
        tapMenu(R.id.menu_show_hidden_file);
        waitFor("hidden folder hidden", () -> !mine().contains(".secret"));

        // The All / Folders / Files filter.
        tapSubMenu(R.id.menu_type, "Folders");
        // With hidden files off again, the three folders are Documents, Music and Fresh.
        waitFor("folders only", () -> mine().size() == 3 && mine().containsAll(
                Arrays.asList("Documents", "Music", "Fresh")));
        tapSubMenu(R.id.menu_type, "Files");
        waitFor("files only", () -> mine().size() == 3 && mine().containsAll(
                Arrays.asList("a.txt", "big.bin", "later.txt")));
        tapSubMenu(R.id.menu_type, "All");
        // All gives the three folders plus the three files a.txt, big.bin and later.txt, six in
        // all.
        waitFor("everything", () -> mine().size() == 6);

        // The sort order is kept across starts.
        main.finish();
        start();
        showTab(2);
        // After the restart the storage card must be tapped again before its list can be read.
        row(list(2, R.id.local_card_list_view), 0).performClick();
        waitFor("sorted by size after a new start", () -> mine().size() == 6
                && mine().get(0).equals("big.bin"));
    }

    private DrawerLayout drawer() {
        return main.findViewById(R.id.dl_main_drawer);
    }

    /** Lets the drawer slide: it moves as the window is drawn, which the host does not do by itself. */
    private void frames(long ms) {
        View decor = main.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (long waited = 0; waited < ms; waited += 20) {
            Host.settle(20);
            decor.draw(canvas);
        }
    }

    /** Opens the drawer with the up button and taps one of its rows. */
    private void drawerTap(int id) {
        openDrawerWithUp();
        main.findViewById(id).performClick();
        frames(400);
    }

    @Test
    public void drawerFiltersStoragesAndOpensItsScreens() throws Exception {
        Host.write(new File(internal, "Documents/in.txt"), 10);
        File sd = tmp.newFolder("sdcard");
        Host.write(new File(sd, "Documents/sd1.txt"), 10);
        Host.write(new File(sd, "Documents/sd2.pdf"), 10);
        Host.setUp(internal, sd);
        start();
        // Documents counted over both storages: in.txt on internal plus sd1.txt and sd2.pdf on the
        // SD card makes 3.
        waitFor("both storages counted", () -> text(R.id.docNum).equals("(3)"));

        // Leaving the SD card out: the drawer closes and the categories count the rest.
        drawerTap(R.id.extend_rl);
        assertFalse(drawer().isDrawerOpen(main.findViewById(R.id.nv_main_navigation)));
        waitFor("the SD card left out", () -> text(R.id.docNum).equals("(1)"));
        // The choice is stored per storage type in file_filter_pre; a missing key reads as true,
        // so false proves it was written.
        assertFalse(main.getSharedPreferences("file_filter_pre", Context.MODE_PRIVATE)
                .getBoolean("file_filter_key" + FileGlobal.fTypeMode.FB_CARD2, true));

        // Kept across starts; the internal storage can be left out as well.
        main.finish();
        start();
        // With the SD card still left out after the restart, only in.txt counts.
        waitFor("still without the SD card", () -> text(R.id.docNum).equals("(1)"));
        assertFalse(((CheckBox) main.findViewById(R.id.extend_cb)).isChecked());
        assertTrue(((CheckBox) main.findViewById(R.id.native_cb)).isChecked());
        drawerTap(R.id.native_rl);
        // Leaving the internal storage out too leaves no documents at all.
        waitFor("nothing left", () -> text(R.id.docNum).equals("(0)"));
        drawerTap(R.id.extend_rl);
        // Taking the SD card back while internal stays out gives its two documents.
        waitFor("the SD card only", () -> text(R.id.docNum).equals("(2)"));

        // The drawer's screens.
        drawerTap(R.id.storageinfo_ll);
        // getNextStartedActivity removes the intent it returns, so each check sees only the screen
        // its own tap started.
        assertEquals(FileBrowserStorageInfoActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        drawerTap(R.id.keytransfer_ll);
        assertEquals(FilekeytransferMainActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        drawerTap(R.id.ftp_ll);
        assertEquals(FTPActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        drawerTap(R.id.setting_ll);
        // Settings is started for a result, so it is read from the for-result queue, with its
        // request code checked alongside.
        org.robolectric.shadows.ShadowActivity.IntentForResult settings =
                shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FileSettingActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(2, settings.requestCode);
    }

    /** The selection title the action mode shows ("3 selected"), or null outside selection mode. */
    private String selectionTitle() {
        // Searches every visible text in the window, so it finds the title wherever the action
        // mode draws it.
        for (String text : texts(main.getWindow().getDecorView())) {
            if (text.endsWith(" selected")) {
                return text;
            }
        }
        return null;
    }

    /** Opens the selection title's menu and taps "Select all" or "Deselect all". */
    private void selectAll(boolean all) {
        List<View> found = new ArrayList<View>();
        // The raw cast only satisfies findViewsWithText's ArrayList parameter; the first view with
        // the title text is clicked to open the popup.
        main.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List) found, selectionTitle(),
                View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Host.settle(50);
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup uses the platform ids android.R.id.selectAll for "Select all" and
        // android.R.id.empty for "Deselect all".
        popup.getContentView().findViewById(all ? android.R.id.selectAll : android.R.id.empty).performClick();
        Host.settle(100);
    }

    @Test
    public void longPressSelectsOnAllThreeTabs() throws Exception {
        Host.write(new File(internal, "Documents/notes.txt"), 10);
        Host.write(new File(internal, "Documents/paper.pdf"), 10);
        Host.write(new File(internal, "Documents/plan.doc"), 10);
        Host.setUp(internal, null);
        start();

        main.findViewById(R.id.filelistdoc).performClick();
        waitFor("documents", () -> names(categoryList()).size() == 3);
        row(categoryList(), 0).performLongClick();
        Host.settle(100);
        assertEquals("1 selected", selectionTitle());
        // The search button is hidden during selection and shown again once it ends.
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());
        row(categoryList(), 1).performClick();
        Host.settle(100);
        assertEquals("2 selected", selectionTitle());
        selectAll(true);
        assertEquals("3 selected", selectionTitle());
        selectAll(false);
        // Deselecting everything keeps selection mode open at zero; only back ends it.
        assertEquals("0 selected", selectionTitle());
        back();
        assertNull(selectionTitle());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());

        showTab(1);
        RecyclerView recent = list(1, R.id.recentList);
        waitFor("recent files", () -> names(recent).size() == 3);
        // Long-pressing the last of the three recent rows starts selection there.
        row(recent, 2).performLongClick();
        Host.settle(100);
        assertEquals("1 selected", selectionTitle());
        selectAll(true);
        assertEquals("3 selected", selectionTitle());
        back();
        assertNull(selectionTitle());

        showTab(2);
        waitFor("internal storage opened", () -> names(localList()).contains("Documents"));
        row(localList(), "Documents").performLongClick();
        Host.settle(100);
        assertEquals("1 selected", selectionTitle());
        selectAll(true);
        // Select all in the local tab takes every listed entry, the app's own folders included,
        // hence the count from names() instead of mine().
        assertEquals(names(localList()).size() + " selected", selectionTitle());
        // A new tab ends the selection.
        showTab(0);
        assertNull(selectionTitle());
    }

    private int currentTab() {
        return ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem();
    }

    @Test
    public void backKeyAndUpButtonLeaveEachLevel() throws Exception {
        Host.write(new File(internal, "Documents/notes.txt"), 10);
        // Thirty folders f10 to f39 make the Documents list long enough that a deep row must be
        // scrolled to before it can be tapped.
        for (int i = 10; i < 40; i++) {
            new File(internal, "Documents/f" + i).mkdirs();
        }
        File sd = tmp.newFolder("sdcard");
        Host.setUp(internal, sd);
        start();
        View navigation = main.findViewById(R.id.nv_main_navigation);

        // Category tab: up at the tiles opens the drawer, back closes it.
        openDrawerWithUp();
        back();
        frames(400);
        assertFalse(drawer().isDrawerOpen(navigation));
        // In a category, up and back return to the tiles.
        main.findViewById(R.id.filelistdoc).performClick();
        waitFor("documents", () -> names(categoryList()).size() == 1);
        up();
        assertEquals(View.VISIBLE, list(0, R.id.categoryMain).getVisibility());
        // At the tiles the action bar shows the app's title again.
        assertEquals("File Manager", main.getActionBar().getTitle());
        main.findViewById(R.id.filelistdoc).performClick();
        Host.settle(100);
        back();
        assertEquals(View.VISIBLE, list(0, R.id.categoryMain).getVisibility());

        // Recent tab: back goes to the category tab; up opens the drawer.
        showTab(1);
        back();
        assertEquals(0, currentTab());
        showTab(1);
        openDrawerWithUp();
        back();
        frames(400);

        // Local tab: back leaves a folder, then the storage, then the tab.
        showTab(2);
        row(list(2, R.id.local_card_list_view), 0).performClick();
        waitFor("root", () -> names(localList()).contains("Documents"));
        row(localList(), "Documents").performClick();
        waitFor("Documents", () -> names(localList()).contains("notes.txt"));
        // Back from a subfolder reopens the folder at the row that was tapped in it.
        int tapped = names(localList()).indexOf("f35");
        // Waits past the 650 ms double-tap window after the previous tap in this list.
        Host.settle(700);
        row(localList(), tapped).performClick();
        // bIsBrowsing turning false is taken as the sign that the subfolder finished loading.
        waitFor("f35", () -> !(boolean) ReflectionHelpers.getField(tab(2), "bIsBrowsing"));
        back();
        waitFor("Documents again", () -> names(localList()).contains("notes.txt"));
        // mSelPosition holds the row the back press returns to, which must be the one tapped.
        assertEquals(tapped, (int) ReflectionHelpers.getField(tab(2), "mSelPosition"));
        back();
        waitFor("root again", () -> names(localList()).contains("Documents"));
        up();
        // Up at a storage's root brings back the card list.
        assertEquals(View.VISIBLE, tab(2).getView().findViewById(R.id.localCardViewStub).getVisibility());
        // A second back within 200 ms is taken for the same press and ignored.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.settle(100);
        // The first press moved to the category tab; the ignored second press did not close the
        // app.
        assertEquals(0, currentTab());
        assertFalse(main.isFinishing());

        // Back at the category tiles closes the app.
        Host.settle(200);
        back();
        assertTrue(main.isFinishing());
    }

    /** Up at a tab's top level opens the drawer. */
    private void openDrawerWithUp() {
        // The drawer's open state is asserted only after 400 ms of drawn frames, since it moves
        // only as frames are drawn.
        up();
        frames(400);
        assertTrue(drawer().isDrawerOpen(main.findViewById(R.id.nv_main_navigation)));
    }
}
