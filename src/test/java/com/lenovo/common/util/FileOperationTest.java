/*
 * Tests that run the tabs' file operations the way a user does, checking both the files on disk
 * and the list the app shows. Each test writes files under a temporary storage folder. start()
 * launches the main activity, switches to the Storage page and opens the first storage card. The
 * fields shown and listId name the fragment and list view that the helpers act on. names() reads
 * that fragment's list by reflection, and row() waits for a name's view holder. select(), action()
 * and menu() then act through a long press, the action mode's items and the toolbar. FileGlobal's
 * static state is cleared before each test because it outlives the activity.
 */
package com.lenovo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import com.lenovo.FileBrowser.EnableSdGuideService;
import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.activities.FileBrowserMain;
import com.lenovo.Picture.ImageViewActivity;
import com.lenovo.Picture.PictureUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Host;

/**
 * The file operations of the tabs' selection mode, run as a user does: from the app's start, a
 * long press, the action mode's items, the dialogs' buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileOperationTest {
    /**
     * Pager page indices; the Storage tab, page 2, is used by number in the code.
     */
    private static final int TAB_CATEGORY = 0;
    private static final int TAB_RECENT = 1;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File storage;
    private FileBrowserMain main;
    /**
     * The storage fragment, read once in start(); openCard() points the helpers back at it.
     */
    private Fragment local;
    /** The fragment whose list the helpers below act on, and that list's view id. */
    private Fragment shown;
    private int listId;

    @Before
    public void setUp() throws IOException {
        storage = tmp.newFolder("storage");
        // The clipboard, selection, cut flag, highlight path and settings are static. Clearing
        // them keeps a copy or cut made in one test from being pasted in the next.
        FileGlobal.mCLIPBOARDLIST.clear();
        FileGlobal.mSELFILELIST.clear();
        FileGlobal.bISCUT = false;
        FileGlobal.sFileHighLightPath = "";
        FileGlobal.mSETTING = null;
        MountPointManager.getInstance(RuntimeEnvironment.getApplication()).resetMountPointManagerObject();
    }

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writing in UTF-8 matches read() below, so text round-trips exactly.
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }


    private static boolean waitFor(BooleanSupplier condition) {
        // The condition is checked again after Host.until, so the result is true only if it holds
        // once the wait ends.
        Host.until(condition);
        return condition.getAsBoolean();
    }

    /** The app from its launcher intent, then the Storage tab's internal storage. */
    private void start(File sd) {
        Host.setUp(storage, sd);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        main = Robolectric.buildActivity(FileBrowserMain.class, launcher).setup().visible().get();
        Host.settle(300);
        Host.grantRequested(main);
        local = ReflectionHelpers.getField(main, "mFileLocalDetailFragment");
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        Host.settle(300);
        // Card 0 is the internal storage.
        openCard(0);
    }

    private void openCard(int index) {
        shown = local;
        listId = R.id.recycler_view;
        // The storages are looked up on a thread of their own.
        RecyclerView cards = local.getView().findViewById(R.id.local_card_list_view);
        // The cards are filled from another thread, so the wait lasts until enough exist for the
        // requested index.
        assertTrue(waitFor(() -> cards.getChildCount() > index));
        cards.getChildAt(index).performClick();
        // The card counts as opened once its listing has any entry, so a storage with no files
        // would never pass this wait.
        assertTrue(waitFor(() -> names().size() > 0));
    }

    private void tab(int index, String field, int list) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(index);
        Host.settle(300);
        // The field name and list id differ per tab; the recent tab's list is R.id.recentList.
        shown = ReflectionHelpers.getField(main, field);
        listId = list;
    }

    /** The names the shown list holds. */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        // getText gives the name as the list shows it, matching what the tests pass to row().
        for (ListItem item : ReflectionHelpers.<List<ListItem>>getField(shown, "mFileList")) {
            names.add(item.getText());
        }
        return names;
    }

    private View row(String name) {
        RecyclerView list = shown.getView().findViewById(listId);
        // A one-element array lets the lambda hand the found holder back out.
        RecyclerView.ViewHolder[] holder = {null};
        assertTrue(name, waitFor(() -> {
            int position = names().indexOf(name);
            if (position < 0) {
                return false;
            }
            // The holder is null while the row is not laid out. Scrolling to it lets a later check
            // of the condition find it.
            holder[0] = list.findViewHolderForAdapterPosition(position);
            if (holder[0] == null) {
                list.scrollToPosition(position);
            }
            return holder[0] != null;
        }));
        return holder[0].itemView;
    }

    /**
     * True when the shown list takes a tap outside selection mode: one within 650 ms (wall
     * clock) of the last taken tap is dropped as a double tap.
     */
    private boolean tapTaken() {
        // The fragment's firstClick field holds the time of the last tap it took; 0 means it has
        // taken no tap yet.
        long last = ReflectionHelpers.getField(shown, "firstClick");
        return last == 0 || System.currentTimeMillis() - last >= 650;
    }

    /** True when no folder listing is in flight (one would drop the next folder asked for). */
    private boolean listed() {
        return !ReflectionHelpers.<Boolean>getField(shown, "bIsBrowsing");
    }

    private void open(String folder) {
        // The tap must wait for both conditions: one too soon is dropped as a double tap, and one
        // during a listing is lost.
        assertTrue(waitFor(() -> tapTaken() && listed()));
        row(folder).performClick();
        assertTrue(waitFor(() -> {
            Object dir = ReflectionHelpers.getField(shown, "mCurrentDirectory");
            // The folder counts as open only when the current directory ends in it and its listing
            // has finished.
            return dir != null && dir.toString().endsWith("/" + folder) && listed();
        }));
        Host.settle(100);
    }

    /** A long press on the first, taps on the others. */
    private void select(String... names) {
        // The long press enters selection mode with the first name; the taps that follow add the
        // rest.
        row(names[0]).performLongClick();
        Host.settle(0);
        for (int i = 1; i < names.length; i++) {
            row(names[i]).performClick();
            Host.settle(0);
        }
    }

    /** An item of the selection mode's bar. */
    private void action(int id) {
        Object manager = ReflectionHelpers.getField(shown, "mActionModeManager");
        // The action mode is reached through the manager's callback object, both read by
        // reflection.
        ActionMode mode = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(manager, "mSelectionActionModeCallback"), "getMode");
        // A disabled item fails here instead of silently doing nothing.
        assertTrue(mode.getMenu().findItem(id).isEnabled());
        mode.getMenu().performIdentifierAction(id, 0);
        Host.settle(100);
    }

    /** An item of the toolbar's menu. */
    private void menu(int id) {
        Toolbar bar = main.findViewById(R.id.toolbar);
        // A hidden toolbar item fails here instead of being run anyway.
        assertTrue(bar.getMenu().findItem(id).isVisible());
        bar.getMenu().performIdentifierAction(id, 0);
        Host.settle(100);
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // All texts of the dialog are joined into one string so callers can test it with contains.
        return Host.texts(d.getWindow().getDecorView()).toString();
    }

    /** Types into the name dialog and taps OK; true when the dialog closed. */
    private static boolean enterName(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.EditText_PROM)).setText(text);
        Host.tapDialog(DialogInterface.BUTTON_POSITIVE);
        // A rejected name leaves the dialog showing, which makes the result false.
        return !d.isShowing();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String string(int id) {
        return main.getString(id);
    }

    @Test
    public void copyAndPasteIntoAnotherFolderRenamesOnClash() throws Exception {
        write(new File(storage, "a.txt"), "alpha");
        write(new File(storage, "b.txt"), "beta");
        // Docs/b.txt clashes with the copied b.txt and must keep its own content.
        write(new File(storage, "Docs/b.txt"), "old");
        start(null);
        select("a.txt", "b.txt");
        action(R.id.select_mode_copy);
        open("Docs");
        menu(R.id.menu_paste);
        // The pasted b.txt lands as b_1.txt, leaving the existing Docs/b.txt untouched.
        File clash = new File(storage, "Docs/b_1.txt");
        assertTrue(waitFor(clash::exists));
        assertTrue(waitFor(() -> names().containsAll(Arrays.asList("a.txt", "b.txt", "b_1.txt"))));
        assertEquals("alpha", read(new File(storage, "Docs/a.txt")));
        assertEquals("old", read(new File(storage, "Docs/b.txt")));
        assertEquals("beta", read(clash));
        // Copying leaves both sources in place.
        assertTrue(new File(storage, "a.txt").exists());
        assertTrue(new File(storage, "b.txt").exists());
    }

    @Test
    public void cutFromCategoryTabMovesTheFile() throws Exception {
        write(new File(storage, "notes.txt"), "notes");
        write(new File(storage, "Docs/x.txt"), "x");
        start(null);
        tab(TAB_CATEGORY, "mFileCategoryDetailFragment", R.id.recycler_view);
        // This opens the documents category, where notes.txt is listed.
        shown.getView().findViewById(R.id.filelistdoc).performClick();
        select("notes.txt");
        action(R.id.select_mode_cut);
        // The Storage tab asks where to: the storage, then the folder, then Paste.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        openCard(0);
        open("Docs");
        menu(R.id.menu_paste);
        // A cut removes the source once the paste completes.
        assertTrue(waitFor(() -> !new File(storage, "notes.txt").exists()));
        assertEquals("notes", read(new File(storage, "Docs/notes.txt")));
        assertTrue(waitFor(() -> names().contains("notes.txt")));
    }

    @Test
    public void deleteFromRecentTabAsksThenRemoves() throws Exception {
        write(new File(storage, "a.txt"), "alpha");
        write(new File(storage, "b.txt"), "beta");
        write(new File(storage, "c.txt"), "gamma");
        start(null);
        tab(TAB_RECENT, "mFileRecentListFragment", R.id.recentList);
        select("a.txt", "b.txt");
        action(R.id.select_mode_delete);
        // The dialog asks first, and the file stays until the positive button is tapped.
        assertTrue(dialogText().contains(string(R.string.file_delete_ask_many)));
        assertTrue(new File(storage, "a.txt").exists());
        Host.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> !new File(storage, "a.txt").exists() && !new File(storage, "b.txt").exists()));
        assertTrue(waitFor(() -> !names().contains("a.txt") && !names().contains("b.txt")));
        assertTrue(names().contains("c.txt"));
    }

    @Test
    public void renameChecksTheNameThenRenamesFileAndFolder() throws Exception {
        write(new File(storage, "a.txt"), "alpha");
        write(new File(storage, "b.txt"), "beta");
        write(new File(storage, "Docs/x.txt"), "x");
        start(null);
        select("a.txt");
        action(R.id.select_mode_rename);
        // Each rejected name shows its own toast and leaves the dialog open. The checks run for an
        // empty name, a forbidden character, 256 characters, and the name of an existing file.
        assertFalse(enterName(""));
        assertEquals(string(R.string.FileName_empty), toast());
        assertFalse(enterName("a?.txt"));
        assertTrue(toast().startsWith(string(R.string.File_NameError)));
        char[] tooLong = new char[256];
        Arrays.fill(tooLong, 'n');
        assertFalse(enterName(new String(tooLong)));
        assertEquals(string(R.string.File_NameTooLong), toast());
        assertFalse(enterName("b.txt"));
        assertEquals(string(R.string.File_file_name_exist), toast());
        // A new extension is asked about first.
        enterName("c.doc");
        assertTrue(new File(storage, "a.txt").exists());
        assertTrue(dialogText().contains(string(R.string.msg_rename_ext)));
        Host.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("alpha", read(new File(storage, "c.doc")));
        assertFalse(new File(storage, "a.txt").exists());
        assertTrue(waitFor(() -> names().contains("c.doc") && !names().contains("a.txt")));
        // A folder's "extension" is no question.
        select("Docs");
        action(R.id.select_mode_rename);
        // This folder's rename closes the dialog at once, with no extension question.
        assertTrue(enterName("Docs.old"));
        assertTrue(new File(storage, "Docs.old/x.txt").exists());
        assertTrue(waitFor(() -> names().contains("Docs.old") && !names().contains("Docs")));
    }

    @Test
    public void newFolderChecksTheNameThenCreatesIt() throws Exception {
        new File(storage, "Docs").mkdirs();
        start(null);
        menu(R.id.menu_new_folder);
        // A single space is rejected as an empty name.
        assertFalse(enterName(" "));
        assertEquals(string(R.string.DirName_empty), toast());
        assertFalse(enterName("a:b"));
        assertTrue(toast().startsWith(string(R.string.File_NameError)));
        assertFalse(enterName("Docs"));
        assertEquals(string(R.string.File_file_name_exist), toast());
        assertTrue(enterName("Music 2"));
        assertEquals(string(R.string.File_newfolderOk), toast());
        assertTrue(new File(storage, "Music 2").isDirectory());
        // After creating the folder, the storage fragment moves into it.
        assertTrue(waitFor(() -> ReflectionHelpers.getField(local, "mCurrentDirectory").toString()
                .equals(new File(storage, "Music 2").getPath())));
    }

    @Test
    public void propertiesFromCategoryTabAndThePathLinkOpensTheFolder() throws Exception {
        // Seven characters give a size of "7 B" in the properties dialog.
        write(new File(storage, "Docs/x.txt"), "1234567");
        start(null);
        tab(TAB_CATEGORY, "mFileCategoryDetailFragment", R.id.recycler_view);
        shown.getView().findViewById(R.id.filelistdoc).performClick();
        select("x.txt");
        action(R.id.select_mode_attr);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView size = dialog.findViewById(R.id.attribute_size);
        // The size is filled in later, so the test waits for the text rather than reading it at
        // once.
        assertTrue(waitFor(() -> size.getText().toString().equals(string(R.string.File_AttrSize) + " 7 B")));
        assertEquals(string(R.string.File_AttrFile),
                ((TextView) dialog.findViewById(R.id.attribute_type)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.attribute_time)).getText().toString()
                .startsWith(string(R.string.File_AttrTime) + " "));
        TextView path = dialog.findViewById(R.id.attribute_path);
        assertTrue(path.getText().toString().endsWith("/Docs/x.txt"));
        // Tapping the path closes the dialog and opens the folder on the Storage page.
        path.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(waitFor(() -> new File(storage, "Docs").getPath()
                .equals(ReflectionHelpers.getField(local, "mCurrentDirectory"))));
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        // The folder opened in the storage fragment, so the helpers are pointed at it before
        // names() is checked.
        shown = local;
        listId = R.id.recycler_view;
        assertTrue(waitFor(() -> names().contains("x.txt")));
    }

    @Test
    public void shareSendsTheFilesUrisWithinTheLimits() throws Exception {
        write(new File(storage, "a.txt"), "alpha");
        write(new File(storage, "Docs/x.txt"), "x");
        write(new File(storage, "Docs/sub/y.txt"), "y");
        new File(storage, "Empty").mkdirs();
        // The loop runs 0 through 100 inclusive, which makes 101 files, one more than the limit of
        // 100 in the toast.
        for (int i = 0; i <= 100; i++) {
            write(new File(storage, "Many/" + i + ".txt"), "");
        }
        start(null);
        select("a.txt");
        action(R.id.select_mode_send);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // A single file goes out as ACTION_SEND with its own MIME type.
        assertTrue(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/storage/a.txt"));
        // A folder is sent as the files in it.
        select("Docs");
        action(R.id.select_mode_send);
        sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        // Docs holds x.txt and sub/y.txt, and both are sent, so files in subfolders count too.
        assertEquals(2, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        select("Empty");
        action(R.id.select_mode_send);
        assertEquals(string(R.string.file_share_empty_folder_string), toast());
        select("Many");
        action(R.id.select_mode_send);
        assertEquals(main.getString(R.string.share_too_many_files, 100), toast());
        // The two earlier sends were taken from the queue already, so null shows that the refused
        // shares started nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void addFolderToHomeScreenAndTheShortcutOpensIt() throws Exception {
        write(new File(storage, "Docs/x.txt"), "x");
        start(null);
        select("Docs");
        action(R.id.select_mode_shortcut);
        List<ShortcutInfo> pinned = main.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        Intent shortcut = pinned.get(0).getIntent();
        assertEquals(new File(storage, "Docs").getPath(), shortcut.getStringExtra("file_path"));
        select("Docs");
        // Adding the same folder a second time shows a dialog instead of pinning a second
        // shortcut.
        action(R.id.select_mode_shortcut);
        assertTrue(dialogText().contains(string(R.string.add_shoutcut_already_exist_alert_dialog)));
        // The home screen starts the app with the shortcut's intent.
        main = Robolectric.buildActivity(FileBrowserMain.class, shortcut).setup().visible().get();
        shown = ReflectionHelpers.getField(main, "mFileLocalDetailFragment");
        assertTrue(waitFor(() -> new File(storage, "Docs").getPath()
                .equals(ReflectionHelpers.getField(shown, "mCurrentDirectory"))));
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(waitFor(() -> names().contains("x.txt")));
    }

    @Test
    public void openingAFileViewsItAndAPictureGoesToTheViewer() throws Exception {
        write(new File(storage, "a.txt"), "alpha");
        write(new File(storage, "b.png"), "png");
        start(null);
        row("a.txt").performClick();
        Host.settle(100);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue(view.getData().getPath().endsWith("/storage/a.txt"));
        assertTrue(waitFor(this::tapTaken)); // a second tap within 650 ms is taken for a double tap
        row("b.png").performClick();
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals(ImageViewActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The viewer's list holds b.png first, the only picture in the folder.
        assertTrue(PictureUtil.imageFileList.get(0).getCompleteText().endsWith("/storage/b.png"));
    }

    private static void immutable(File dir, boolean on) throws Exception {
        // inheritIO passes chattr's output through, and a non-zero exit status fails the test.
        Process chattr = new ProcessBuilder("chattr", on ? "+i" : "-i", dir.getPath()).inheritIO().start();
        assertEquals(0, chattr.waitFor());
    }

    @Test
    public void writeToSdCardAsksForAccessAndTheGuideComesAndGoes() throws Exception {
        // The volume id is the folder's name; an immutable folder refuses direct writes as an
        // SD card does.
        File sd = tmp.newFolder("1234-ABCD");
        write(new File(sd, "s.txt"), "sd");
        // The folder is made immutable before start, so the app meets it unwritable from the first
        // listing.
        immutable(sd, true);
        try {
            start(sd);
            openCardOf("s.txt");
            menu(R.id.menu_new_folder);
            // The first press asks for directory access instead of going ahead with the write.
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(45, request.requestCode);
            assertEquals("android.os.storage.action.OPEN_EXTERNAL_DIRECTORY", request.intent.getAction());
            // The user allows it: the grant is kept and the write goes ahead.
            Intent granted = new Intent()
                    .setData(Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3A"))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, granted);
            assertEquals(string(R.string.sd_root_permission_tip3), toast());
            // Exactly one URI permission is persisted after the grant.
            assertEquals(1, main.getContentResolver().getPersistedUriPermissions().size());
            menu(R.id.menu_new_folder);
            // Writes are allowed again before the name is entered, so creating Made can succeed.
            immutable(sd, false);
            assertTrue(enterName("Made"));
            assertTrue(new File(sd, "Made").isDirectory());
        } finally {
            // The flag is cleared even when an assertion fails, so TemporaryFolder can delete the
            // folder.
            immutable(sd, false);
        }
        // Back from the overlay setting (request 44): the floating guide starts over the folder
        // picker; the Home key takes it away.
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // Request 44's result is delivered directly, with overlays already allowed.
        shadowOf(main).callOnActivityResult(44, Activity.RESULT_OK, null);
        assertEquals(EnableSdGuideService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(main).getNextStartedActivity().getAction());
        // A close-system-dialogs broadcast with reason "homekey" is what a Home key press sends.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Host.settle(100);
        assertEquals(EnableSdGuideService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The guide the service floats.
        Robolectric.buildService(EnableSdGuideService.class).create().startCommand(0, 1);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
                app.getSystemService(WindowManager.class))).getViews();
        // The last view added to the window manager is taken as the floating guide.
        View guide = windows.get(windows.size() - 1);
        assertTrue(Host.texts(guide).contains(app.getResources().getStringArray(R.array.sd_steps)[0]));
    }

    /** Back to the storages, then the one holding the file. */
    private void openCardOf(String name) {
        // Back is sent as a key down followed by a key up, leaving the folder for the list of
        // storages.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.settle(100);
        // Card 1 is the second storage, here the SD folder.
        openCard(1);
        // row() waits until s.txt is listed, proving the SD card's folder is open.
        row(name);
    }
}
