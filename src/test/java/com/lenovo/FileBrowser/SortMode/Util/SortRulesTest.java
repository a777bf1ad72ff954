/*
 * Creates files with set modification times, turns them into list items the way the app does, and
 * sorts that list in place with a FileSortingWorker. The test then checks the resulting order and
 * the SectionIndexer the worker builds for each order: first-letter sections for name order, day
 * sections for time order and extension sections for type order. Two tests call FileSortUtil and
 * HanziToPinyin2 directly, for first letters and for the local-day split.
 */
package com.lenovo.FileBrowser.SortMode.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.SectionIndexer;

import com.lenovo.common.models.FileOperationModel;
import com.lenovo.common.util.FileCompare;
import com.lenovo.common.util.ListItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** The sort orders of the lists and the section indexes (letter bar, day and type groups) they build. */
@RunWith(RobolectricTestRunner.class)
public class SortRulesTest {
    /**
     * The tests take a letter section's number as its index in this string: "#" is 0, "A" is 1,
     * "Z" is 26.
     */
    private static final String ALL = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /** List items for new files (name, last modified; a name ending in "/" is a folder), made as the app makes them. */
    private List<ListItem> items(Object... nameAndTime) throws Exception {
        File dir = tmp.newFolder();
        List<ListItem> items = new ArrayList<ListItem>();
        // Arguments alternate name and time; each time must be a long, because an int literal
        // would box to Integer and the cast below would throw ClassCastException.
        for (int i = 0; i < nameAndTime.length; i += 2) {
            String name = (String) nameAndTime[i];
            File f = new File(dir, name);
            if (name.endsWith("/")) {
                f.mkdir();
            } else {
                f.createNewFile();
            }
            // Set after creating, since creating the file stamps it with the current time.
            f.setLastModified((Long) nameAndTime[i + 1]);
            items.add(new FileOperationModel(context).createListItem(f));
        }
        return items;
    }

    /**
     * The results are read right after work returns, so the sort and the sections must be complete
     * by then.
     */
    private FileSortingWorker sort(List<ListItem> items, FileCompare.sortOrder order) {
        FileSortingWorker worker = new FileSortingWorker(items);
        worker.setSortOrder(order);
        worker.setIsAsec(false);
        worker.attachHandler(new Handler(Looper.getMainLooper()));
        worker.work(context);
        return worker;
    }

    private static List<String> names(List<ListItem> items) {
        List<String> names = new ArrayList<String>();
        for (ListItem item : items) {
            names.add(item.getText());
        }
        return names;
    }

    @Test
    public void nameOrderGroupsByFirstLetterAndIndexesTheLetterBar() throws Exception {
        long t = System.currentTimeMillis();
        // Mixes a digit, both cases of A, an accented capital and a Chinese name.
        List<ListItem> items = items("banana.txt", t, "中文.doc", t, "Apple.txt", t, "1st.txt", t,
                "Échec.txt", t, "apricot.pdf", t);
        FileSortingWorker worker = sort(items, FileCompare.sortOrder.fileCom_name);

        // Digits come first, "Apple" sorts before "apricot" regardless of case, "Échec" files
        // under E and the Chinese name files under Z.
        assertEquals(Arrays.asList("1st.txt", "Apple.txt", "apricot.pdf", "banana.txt", "Échec.txt", "中文.doc"),
                names(items));
        // Only letters that have rows are listed, in list order.
        assertEquals(Arrays.asList("#", "A", "B", "E", "Z"), worker.getLetters());
        // The letter bar scrolls to a letter's first row; a letter with no rows gives -1.
        SectionIndexer index = worker.getSectionIndexer();
        // Rows: 0 is 1st.txt (#), 1–2 are the A names, 3 is B, 4 is E, 5 is Z, so the worked
        // positions below follow.
        assertEquals(0, index.getPositionForSection(ALL.indexOf("#")));
        assertEquals(1, index.getPositionForSection(ALL.indexOf("A")));
        assertEquals(3, index.getPositionForSection(ALL.indexOf("B")));
        assertEquals(-1, index.getPositionForSection(ALL.indexOf("C")));
        assertEquals(5, index.getPositionForSection(ALL.indexOf("Z")));
        assertEquals(ALL.indexOf("A"), index.getSectionForPosition(2));
        assertEquals(ALL.indexOf("E"), index.getSectionForPosition(4));
        assertEquals(ALL.indexOf("Z"), index.getSectionForPosition(5));
        // There are six rows, so position 6 lies past the end.
        assertEquals(-1, index.getSectionForPosition(6));
    }

    @Test
    public void firstLettersComeFromTheReading() {
        // Chinese takes the first letter of its pinyin, an accented letter takes its base letter,
        // and a digit, underscore or empty string gives "#".
        assertEquals("Z", FileSortUtil.getFirstLetter("中文"));
        assertEquals("B", FileSortUtil.getFirstLetter("北京"));
        assertEquals("E", FileSortUtil.getFirstLetter("élan"));
        assertEquals("Q", FileSortUtil.getFirstLetter("quiet"));
        assertEquals("#", FileSortUtil.getFirstLetter("2024 report"));
        assertEquals("#", FileSortUtil.getFirstLetter("_draft"));
        assertEquals("#", FileSortUtil.getFirstLetter(""));
        // getPinyins returns an array; a Latin letter comes back as itself.
        assertEquals("zhong", HanziToPinyin2.getPinyins('中')[0]);
        assertEquals("k", HanziToPinyin2.getPinyins('k')[0]);
    }

    @Test
    public void timeOrderGroupsByDayNewestFirst() throws Exception {
        long now = System.currentTimeMillis();
        // b.txt and a.txt fall today, y.txt yesterday and old.txt five days back, and the list is
        // expected newest first.
        List<ListItem> items = items("old.txt", now - 5 * DAY, "a.txt", now - 1000, "y.txt", now - DAY,
                "b.txt", now);
        FileSortingWorker worker = sort(items, FileCompare.sortOrder.fileCom_time);

        assertEquals(Arrays.asList("b.txt", "a.txt", "y.txt", "old.txt"), names(items));
        // A day older than yesterday is labelled with this date pattern.
        String oldDay = new java.text.SimpleDateFormat("MMM d, yyyy").format(new java.util.Date(now - 5 * DAY));
        SectionIndexer index = worker.getSectionIndexer();
        assertEquals(Arrays.asList("Today", "Yesterday", oldDay), Arrays.asList(index.getSections()));
        // getMap gives the row count of each section label: today holds b.txt and a.txt.
        assertEquals(2, (int) worker.getMap().get("Today"));
        // Yesterday starts at row 2 (y.txt) and the older day at row 3, and position 4 lies past
        // the four rows.
        assertEquals(2, index.getPositionForSection(1));
        assertEquals(3, index.getPositionForSection(2));
        assertEquals(0, index.getSectionForPosition(1));
        assertEquals(1, index.getSectionForPosition(2));
        assertEquals(2, index.getSectionForPosition(3));
        assertEquals(-1, index.getSectionForPosition(4));
    }

    @Test
    public void daysSplitAtLocalMidnight() {
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
            long localMidnight = 16L * 3600 * 1000; // 1970-01-02 00:00 at UTC+8
            // One millisecond before local midnight falls on the previous day, and the last
            // millisecond of a day still falls on that day.
            assertFalse(FileSortUtil.isSameDayOfMillis(localMidnight - 1, localMidnight));
            assertTrue(FileSortUtil.isSameDayOfMillis(localMidnight, localMidnight + DAY - 1));
            assertFalse(FileSortUtil.isSameDayOfMillis(localMidnight, localMidnight + DAY));
        } finally {
            // The default zone is process-wide, so it is restored even if an assertion fails.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void typeOrderKeepsEachTypeTogetherAndIndexesIt() throws Exception {
        long t = System.currentTimeMillis();
        // Two txt files, two pdf files, two folders and one file without an extension give four
        // types.
        List<ListItem> items = items("b.txt", t, "Music/", t, "a.pdf", t, "c.txt", t, "Docs/", t,
                "README", t, "d.pdf", t);
        FileSortingWorker worker = sort(items, FileCompare.sortOrder.fileCom_type);

        SectionIndexer index = worker.getSectionIndexer();
        List<String> types = new ArrayList<String>();
        for (Object type : index.getSections()) {
            types.add((String) type);
        }
        // The order of the type sections is not fixed here, so only their count and set are
        // checked.
        assertEquals(4, types.size());
        // "unknow" is the label, as it stands, for a file without an extension.
        assertTrue(types.containsAll(Arrays.asList("dir", "txt", "pdf", "unknow")));
        // Each type's rows follow one another, from the position its section gives.
        for (int section = 0; section < types.size(); section++) {
            int first = index.getPositionForSection(section);
            int count = worker.getMap().get(types.get(section));
            for (int i = first; i < first + count; i++) {
                ListItem item = items.get(i);
                // The expected type is derived again from each row: "dir", the text after the last
                // dot, or "unknow".
                String ext = item.getIsDir() ? "dir" : item.getText().contains(".")
                        ? item.getText().substring(item.getText().lastIndexOf('.') + 1) : "unknow";
                // Every row in a section's run must carry that type and must map back to that
                // section.
                assertEquals(types.get(section), ext);
                assertEquals(section, index.getSectionForPosition(i));
            }
        }
    }
}
