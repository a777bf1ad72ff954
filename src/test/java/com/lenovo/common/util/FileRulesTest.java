/*
 * Exercises the file helpers and the copy worker against real folders in a temporary storage root
 * that Host sets up before each test. Each paste wraps the given files as list items and hands
 * them, with the destination and a message handler, to a FileCopyWorker. It runs work and onFinish
 * on the test thread, then drains the main looper so the handler has recorded the keys of every
 * message the worker sent. Tests then check both the files on disk and those recorded keys.
 */
package com.lenovo.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lenovo.FileBrowser.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.Host;

/** The shared rules under the file operations, on real files. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File storage;
    /**
     * Bundle keys of every message the worker posts, in arrival order; tests look for a key such
     * as no_enoughmemory or update_over rather than reading any values.
     */
    private final List<String> reports = new ArrayList<String>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            reports.addAll(msg.getData().keySet());
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        storage = tmp.newFolder("storage");
        Host.setUp(storage, null);
        // The mount point manager is a singleton: resetting it and fetching it again builds it
        // afresh against this test's storage folder instead of an earlier test's.
        MountPointManager.getInstance(app).resetMountPointManagerObject();
        MountPointManager.getInstance(app);
        // A static flag outlives each test, so it is put back to false before every one.
        FileGlobal.bISCUT = false;
    }

    /**
     * Builds the list item the worker reads, taking path, name, folder flag and length from the
     * file as it is on disk at this moment.
     */
    private static ListItem item(File f) {
        ListItem item = new ListItem(f.getPath(), null);
        item.setText(f.getName());
        item.setIsDir(f.isDirectory());
        item.setSize(f.length());
        return item;
    }

    /** Runs a copy or cut of the items into dest as the paste's thread does. */
    private void paste(boolean cut, File dest, File... items) {
        paste(new FileCopyWorker(cut), dest, items);
    }

    private void paste(FileCopyWorker worker, File dest, File... items) {
        List<ListItem> list = new ArrayList<ListItem>();
        for (File f : items) {
            list.add(item(f));
        }
        worker.setWorkItems(list);
        worker.setDstPath(dest.getPath());
        worker.attachHandler(handler);
        worker.work(app);
        worker.onFinish();
        // The worker's messages go to the main looper; idling it delivers them, so reports is
        // complete before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, names);
        Collections.sort(list);
        return list;
    }

    @Test
    public void fileUtilMakesRenamesAndDeletesFolders() throws IOException {
        File deep = new File(storage, "a/b/c");
        assertTrue(FileUtil.mkdir(deep, app));
        assertTrue(deep.isDirectory());
        // Making a folder that already exists still counts as success, while a path taken by a
        // plain file fails.
        assertTrue(FileUtil.mkdir(deep, app));
        File file = Host.write(new File(storage, "a/f.txt"), 1);
        assertFalse(FileUtil.mkdir(file, app));

        File renamed = new File(storage, "z");
        assertTrue(FileUtil.renameFolder(new File(storage, "a"), renamed, app));
        assertTrue(new File(renamed, "b/c").isDirectory());
        // The source was already moved away by the first rename, so renaming it again returns
        // false.
        assertFalse(FileUtil.renameFolder(new File(storage, "a"), new File(storage, "y"), app));

        assertTrue(FileUtil.deleteFolder(renamed, app));
        assertFalse(renamed.exists());
    }

    @Test
    public void aNameClashGetsTheNextFreeNumber() throws IOException {
        Host.write(new File(storage, "a.txt"), 1);
        Host.write(new File(storage, "a_1.txt"), 1);
        Host.write(new File(storage, "README"), 1);
        // a.txt and a_1.txt are both taken, so the number goes up to 2; a name without an
        // extension gets its suffix at the very end.
        assertEquals(new File(storage, "a_2.txt").getPath(),
                FileStr.disposeSameNameFile(app, new File(storage, "a.txt").getPath()));
        assertEquals(new File(storage, "README_1").getPath(),
                FileStr.disposeSameNameFile(app, new File(storage, "README").getPath()));
    }

    @Test
    public void notEnoughSpaceCopiesNothing() throws IOException {
        File src = Host.write(new File(storage, "big.bin"), 8192);
        File dest = new File(storage, "dest");
        dest.mkdirs();
        ShadowStatFs.registerStats(storage, 100, 1, 1); // one free block of 4096 bytes
        paste(false, dest, src);
        assertTrue(reports.contains("no_enoughmemory"));
        // The 8192-byte file would need two such blocks, and the refusal must leave dest empty
        // rather than partly written.
        assertArrayEquals(new String[0], dest.list());
    }

    @Test
    public void aCopyCancelledMidFileLeavesNoPartOfIt() throws IOException {
        File src = Host.write(new File(storage, "big.bin"), 1 << 20);
        File dest = new File(storage, "dest");
        dest.mkdirs();
        paste(new FileCopyWorker(false) {
            @Override
            public void updateCurrentSize(long size) {
                onCancel(); // the user cancels after the first chunk
            }
        }, dest, src);
        // The partial copy must be removed from dest, and the source keeps its full 1 << 20 bytes.
        assertArrayEquals(new String[0], dest.list());
        assertEquals(1 << 20, src.length());
    }

    @Test
    public void sizesOfAGigabyteAndMoreCountMegabytesIn1024ths() {
        // 1 GiB plus 1000 MiB is 2024 MiB, and 2024 / 1024 is about 1.98; the expected text is
        // 1.9, so the one decimal is cut rather than rounded up to 2.0.
        assertEquals("1.9" + app.getString(R.string.file_size_g),
                FileStr.getFileSizeStrShort(app, (1L << 30) + (1000L << 20)));
    }

    @Test
    public void cutMovesAFolderTreeAndRemovesTheSource() throws IOException {
        File tree = new File(storage, "Tree");
        Host.write(new File(tree, "one.txt"), 3);
        Host.write(new File(tree, "sub/two.txt"), 5);
        new File(tree, "sub/empty").mkdirs();
        File dest = new File(storage, "dest");
        dest.mkdirs();
        // A folder named Tree already sits in dest, which forces the name clash.
        Host.write(new File(dest, "Tree/old.txt"), 1);
        paste(true, dest, tree);
        assertFalse(tree.exists());
        // The tree lands beside the one already there, under the next free folder name.
        assertEquals(sorted(new String[] {"Tree", "Tree_1"}), sorted(dest.list()));
        assertEquals(3, new File(dest, "Tree_1/one.txt").length());
        assertEquals(5, new File(dest, "Tree_1/sub/two.txt").length());
        assertTrue(new File(dest, "Tree_1/sub/empty").isDirectory());
        // The worker posts update_over among its message keys by the end of the cut.
        assertTrue(reports.contains("update_over"));
    }
}
