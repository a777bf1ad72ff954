/*
 * Builds list items from real files in a temporary folder and hands them to a TypeManager as its
 * source list. Each check then opens the type submenu for a category mode and fires one entry by
 * its title. The TypeManager's click listener copies the names of the items it reports into
 * `shown`, which the check reads back. The test covers three things: entries match extensions
 * regardless of case, the DOC mode's "Other" entry takes neither pdf nor txt, and the card mode
 * splits folders from files.
 */
package com.lenovo.FileBrowser.Local;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.PopupMenu;

import com.lenovo.common.models.FileOperationModel;
import com.lenovo.common.util.FileGlobal.fTypeMode;
import com.lenovo.common.util.ListItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

/** The type filter submenu of the category and folder lists. */
@RunWith(RobolectricTestRunner.class)
public class TypeFilterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A set-up Activity, not the Application, serves as the context for the PopupMenu and View
     * built in pick.
     */
    private final Context context = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> shown = new ArrayList<String>();
    /**
     * The cast tells the lambda which listener interface it implements; each report replaces what
     * `shown` held.
     */
    private final TypeManager types = new TypeManager(context, (TypeManager.OnTypeClickListener) list -> {
        shown.clear();
        for (ListItem item : list) {
            shown.add(item.getText());
        }
    });

    /** Items for new files (a name ending in "/" is a folder), as the lists hold them. */
    private void source(String... names) throws Exception {
        File dir = tmp.newFolder();
        List<ListItem> items = new ArrayList<ListItem>();
        for (String name : names) {
            File f = new File(dir, name);
            // java.io.File drops the trailing slash, so "Music/" becomes a folder whose item text
            // is "Music".
            if (name.endsWith("/")) {
                f.mkdir();
            } else {
                f.createNewFile();
            }
            items.add(new FileOperationModel(context).createListItem(f));
        }
        // Later picks filter the items given here.
        types.setSrcList(items);
    }

    /** Opens the submenu for the mode and taps the entry with the title; returns what is shown. */
    private List<String> pick(fTypeMode mode, String title) {
        // A throwaway PopupMenu supplies a real SubMenu, whose own item initDialog fills with the
        // mode's entries.
        SubMenu sub = new PopupMenu(context, new View(context)).getMenu().addSubMenu("Type");
        types.initDialog(mode, sub.getItem());
        for (int i = 0; i < sub.size(); i++) {
            // Titles are CharSequences, so contentEquals compares them without requiring a String.
            if (title.contentEquals(sub.getItem(i).getTitle())) {
                // performItemAction is not public API, so it is called by reflection; it runs the
                // entry's handling as a tap would, with flag 0.
                ReflectionHelpers.callInstanceMethod(sub, "performItemAction",
                        ReflectionHelpers.ClassParameter.from(MenuItem.class, sub.getItem(i)),
                        ReflectionHelpers.ClassParameter.from(int.class, 0));
                // Cleared first, so the loop waits for this tap's report and not an earlier one.
                shown.clear();
                // Polls at most 100 rounds of Host.settle(20); if nothing is reported, an empty
                // list comes back and the caller's assertion fails.
                for (int wait = 0; wait < 100 && shown.isEmpty(); wait++) {
                    Host.settle(20);
                }
                return new ArrayList<String>(shown);
            }
        }
        // Thrown when the mode offers no entry with this title.
        throw new AssertionError(title + " is not offered");
    }

    @Test
    public void eachEntryKeepsItsTypes() throws Exception {
        source("a.doc", "b.DOCX", "c.pdf", "d.txt", "e.odt", "f.rtf", "g.xlsx");
        // "b.DOCX" shows that the extension match ignores case.
        assertEquals(Arrays.asList("a.doc", "b.DOCX"), pick(fTypeMode.FB_DOC, "DOC"));
        assertEquals(Arrays.asList("g.xlsx"), pick(fTypeMode.FB_DOC, "XLS"));
        assertEquals(Arrays.asList("e.odt", "f.rtf"), pick(fTypeMode.FB_DOC, "Other"));
        // "All" keeps all seven, including c.pdf and d.txt, which the three entries above leave
        // out.
        assertEquals(7, pick(fTypeMode.FB_DOC, "All").size());

        source("a.jpg", "b.jpeg", "c.png", "d.webp");
        assertEquals(Arrays.asList("a.jpg", "b.jpeg"), pick(fTypeMode.FB_IMAGE, "JPEG"));
        assertEquals(Arrays.asList("d.webp"), pick(fTypeMode.FB_IMAGE, "Other"));

        source("a.mp4", "b.mkv", "c.3gp");
        assertEquals(Arrays.asList("b.mkv"), pick(fTypeMode.FB_VIDEO, "Other"));

        // "b" has no extension and still counts as a file under "Files".
        source("Music/", "a.txt", "Docs/", "b");
        assertEquals(Arrays.asList("Music", "Docs"), pick(fTypeMode.FB_CARD, "Folders"));
        assertEquals(Arrays.asList("a.txt", "b"), pick(fTypeMode.FB_CARD, "Files"));
    }
}
