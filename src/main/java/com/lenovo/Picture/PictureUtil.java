package com.lenovo.Picture;

import android.app.Activity;
import android.content.Intent;

import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.ListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared state of the picture viewer: the pictures to page through, the screen size and the
 * toolbar fade time, and the two ways of opening the viewer.
 */
public class PictureUtil {
    /**
     * The pictures the viewer pages through. Never null; ImageUtilInitList replaces it before the
     * viewer opens, and the viewer removes the pictures it deletes.
     */
    public static List<ListItem> imageFileList = new ArrayList<ListItem>();

    /** Screen size in pixels, set when the viewer starts. */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    /** Fade time of the viewer's title bar and menu, in milliseconds. */
    public static int sTOOLBARANIMATIONDURATION = 300;

    /**
     * Opens the viewer on the picture at pos of imageFileList. Deleting is allowed; the caller gets
     * the original positions of the deleted pictures under "delete_pic_pos_list".
     */
    public static void startImageViewActivity(Activity activity, int pos) {
        Intent intent = new Intent(activity, ImageViewActivity.class);
        intent.putExtra("image_sel_pos", pos);
        intent.putExtra("image_can_delete", true);
        activity.startActivityForResult(intent, FileGlobal.requestCodeViewPicture);
    }

    /**
     * Opens the viewer on one picture only: imageFileList becomes a one-item list holding path.
     * requestCode is handed to startActivityForResult.
     */
    public static void startImageViewActivity(Activity activity, String path, int requestCode,
            boolean canDelete) {
        File file = new File(path);
        ListItem item = new ListItem(path, null);
        item.setText(file.getName());
        // Size and time make the picture's cache signature, as for the items of a file list.
        item.setSize(file.length());
        item.setTime(file.lastModified());
        item.setOriginalPos(0);
        imageFileList = new ArrayList<ListItem>();
        imageFileList.add(item);
        Intent intent = new Intent(activity, ImageViewActivity.class);
        intent.putExtra("image_sel_pos", 0);
        intent.putExtra("image_can_delete", canDelete);
        activity.startActivityForResult(intent, requestCode);
    }
}
