/*
 * Checks that MediaStoreModel's query for each category, and its recent-files query, return rows
 * only from the storages the preferences keep. One file of each kind is written into an internal
 * folder and into an SD folder. rows() runs every query and sorts each row by whether its path
 * starts with FileGlobal.sROOTFOLDER2. assertRows then compares the result against the expected
 * counts for all four on/off combinations of the two switches.
 */
package com.lenovo.common.models;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileGlobal.fTypeMode;
import com.lenovo.common.util.MountPointManager;
import com.lenovo.common.util.Util;

import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import host.Host;

/** The drawer's storage filters (prefs file_filter_pre) in every category's media query. */
@RunWith(RobolectricTestRunner.class)
public class StorageFilterTest {
    /**
     * Failure messages name categories by their index here; index 6, one past this array, is the
     * recent-files query.
     */
    private static final fTypeMode[] CATEGORIES = {fTypeMode.FB_IMAGE, fTypeMode.FB_MUSIC,
            fTypeMode.FB_VIDEO, fTypeMode.FB_COMPRESS, fTypeMode.FB_APP, fTypeMode.FB_DOC};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /** One file of each category (a picture big enough to be shown). */
    private static void files(File root) throws IOException {
        for (String name : new String[] {"p.jpg", "m.mp3", "v.mp4", "z.zip", "a.apk", "d.txt"}) {
            File f = new File(root, "Files/" + name);
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                // 60,000 bytes is above the 50 KB small-picture limit; the file content itself is
                // never checked.
                out.write(new byte[60_000]);
            }
        }
    }

    private void keep(boolean internal, boolean sd) {
        // Each key appends the enum constant's name. commit() writes synchronously, so the next
        // query already sees the new filter.
        context.getSharedPreferences("file_filter_pre", Context.MODE_PRIVATE).edit()
                .putBoolean("file_filter_key" + fTypeMode.FB_CARD, internal)
                .putBoolean("file_filter_key" + fTypeMode.FB_CARD2, sd).commit();
    }

    /** Rows of every category on the internal storage and the SD card: {internal, sd}. */
    private int[][] rows() {
        int[][] rows = new int[CATEGORIES.length + 1][2];
        for (int i = 0; i <= CATEGORIES.length; i++) {
            fTypeMode mode = i < CATEGORIES.length ? CATEGORIES[i] : fTypeMode.FB_RECENTFILE;
            try (Cursor c = new MediaStoreModel(context).queryMediaStore(mode)) {
                while (c.moveToNext()) {
                    // Column 0 is read as the file path. Rows under sROOTFOLDER2 count as SD card
                    // and every other row as internal.
                    rows[i][c.getString(0).startsWith(FileGlobal.sROOTFOLDER2) ? 1 : 0]++;
                }
            }
        }
        return rows;
    }

    private static void assertRows(int internal, int sd, int[][] rows) {
        for (int i = 0; i < rows.length; i++) {
            // The recent query returns all six files for each kept storage, while every other
            // category returns one.
            int recent = i == CATEGORIES.length ? 6 : 1;
            assertEquals("category " + i + " internal", internal * recent, rows[i][0]);
            assertEquals("category " + i + " sd", sd * recent, rows[i][1]);
        }
    }

    @Test
    public void eachCategoryCountsOnlyTheStoragesKept() throws Exception {
        File internal = tmp.newFolder("internal");
        File sd = tmp.newFolder("sdcard");
        files(internal);
        files(sd);
        Host.setUp(internal, sd);
        // The mount points, the settings and the SD path are rebuilt against the new folders
        // before the first query.
        MountPointManager.getInstance(context).resetMountPointManagerObject();
        FileGlobal.mSETTING = null;
        Util.getNativeSdCardPath(context);

        assertRows(1, 1, rows());
        keep(true, false);
        assertRows(1, 0, rows());
        keep(false, true);
        assertRows(0, 1, rows());
        keep(false, false);
        assertRows(0, 0, rows());
    }
}
