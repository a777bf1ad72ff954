/*
 * Orders ListItem entries for a file list by name, size, modification time or type, chosen through
 * setSortOrder. Name and type orders put directories before files and sort names A to Z with a
 * Chinese-locale collator on lowercased text. Size and time orders put larger and newer entries
 * first. With setIsRootDir(true), the name, time and type orders also put quick-directory items
 * ahead of everything else. The name and type helpers return reversed signs and compare flips them
 * back, so each helper's sign must be read together with that flip.
 */
package com.lenovo.common.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class FileCompare implements Comparator<Object> {
    public enum sortOrder {
        fileCom_name, fileCom_size, fileCom_time, fileCom_type
    }

    private sortOrder mSortOrder = sortOrder.fileCom_name;
    private boolean bIsRootDir = false;
    /**
     * Collator for the Chinese locale, so names are compared by that locale's rules rather than by
     * raw char values.
     */
    private Collator collator = java.text.Collator.getInstance(Locale.CHINA);

    public void setIsAsec(boolean pIsAsec) {
    }

    public void setIsRootDir(boolean pIsRootDir) {
        bIsRootDir = pIsRootDir;
    }

    public void setRootDir(String pRootDiv) {
    }

    public void setSortOrder(sortOrder pSortOrder) {
        mSortOrder = pSortOrder;
    }

    // implements interface Comparator; .
    @Override
    public int compare(Object pFile1, Object pFile2) {
        // Both arguments must be ListItem; anything else throws ClassCastException.
        ListItem listitem_1 = (ListItem) pFile1;
        ListItem listitem_2 = (ListItem) pFile2;
        int nResult = 0;
        switch (mSortOrder) {
        case fileCom_name:
            nResult = compareByFileName(listitem_1, listitem_2);
            break;
        case fileCom_size:
            nResult = compareByFileSize(listitem_1, listitem_2);
            break;
        case fileCom_time:
            nResult = compareByFileTime(listitem_1, listitem_2);
            break;
        case fileCom_type:
            nResult = compareByFileType(listitem_1, listitem_2);
            break;
        default:
            break;
        }
        // Example: directory A against file b by name: compareByFileName returns 1, which is
        // flipped to -1, so the directory comes first.
        if (mSortOrder == sortOrder.fileCom_name || mSortOrder == sortOrder.fileCom_type) {
            nResult *= -1;
        }
        return nResult;
    }

    private int compareItemsByFileName(ListItem pListItem1, ListItem pListItem2) {
        String strFileName1 = pListItem1.getText().toLowerCase();
        String strFileName2 = pListItem2.getText().toLowerCase();
        // The arguments are swapped so that the later sign flip in compare yields A-to-Z order.
        return (collator.compare(strFileName2, strFileName1));
    }

    /**
     * Returns 100 as a sentinel meaning both items are ordinary and another rule must decide. Two
     * quick directories return 0 and keep their relative order under a stable sort. The name and
     * type cases use the opposite sign to the size and time cases because compare flips only name
     * and type, so in every mode a quick directory ends up first.
     */
    private int compareAddQuickDir(ListItem pListItem1, ListItem pListItem2) {
        final int nDefult = 100;
        int nResult = nDefult;
        boolean bIsQuickDir_1 = pListItem1.isQuickDir();
        boolean bIsQuickDir_2 = pListItem2.isQuickDir();
        if (bIsQuickDir_1 == bIsQuickDir_2) {
            nResult = (bIsQuickDir_1) ? 0 : nDefult;
        } else {
            switch (mSortOrder) {
            case fileCom_name:
                nResult = (bIsQuickDir_1) ? 1 : -1;
                break;
            case fileCom_size:
                nResult = (bIsQuickDir_1) ? -1 : 1;
                break;
            case fileCom_time:
                nResult = (bIsQuickDir_1) ? -1 : 1;
                break;
            case fileCom_type:
                nResult = (bIsQuickDir_1) ? 1 : -1;
                break;
            default:
                break;
            }
        }
        return nResult;
    }

    private int compareByFileName(ListItem pListItem1, ListItem pListItem2) {
        int nResult;

        if (bIsRootDir) {
            nResult = compareAddQuickDir(pListItem1, pListItem2);
            if (nResult != 100) {
                return nResult;
            }
        }

        boolean bIsDir_1 = pListItem1.getIsDir();
        boolean bIsDir_2 = pListItem2.getIsDir();

        if (bIsDir_1 == bIsDir_2) {
            nResult = compareItemsByFileName(pListItem1, pListItem2);
        } else {
            nResult = (bIsDir_1) ? 1 : -1;
        }
        return nResult;
    }

    /**
     * Larger sizes come first; this order neither separates directories from files nor handles
     * quick directories.
     */
    private int compareByFileSize(ListItem pfile1, ListItem pfile2) {
        long nFileSize_1 = pfile1.getSize(); // get file1 size;.
        long nFileSize_2 = pfile2.getSize();

        int nResult;
        if (nFileSize_1 > nFileSize_2) {
            nResult = -1;
        } else if (nFileSize_1 < nFileSize_2) {
            nResult = 1;
        } else {
            nResult = 0;
        }
        return nResult;
    }

    private int compareByFileTime(ListItem pListItem1, ListItem pListItem2) {
        int nResult;

        if (bIsRootDir) {
            nResult = compareAddQuickDir(pListItem1, pListItem2);
            if (nResult != 100) {
                return nResult;
            }
        }

        long lFileTime_1 = pListItem1.getTime();
        long lFileTime_2 = pListItem2.getTime();

        // Newer times come first; compare does not flip this result.
        if (lFileTime_1 > lFileTime_2) {
            nResult = -1;
        } else if (lFileTime_1 < lFileTime_2) {
            nResult = 1;
        } else {
            nResult = 0;
        }
        return nResult;
    }

    private int compareByFileType(ListItem pListItem1, ListItem pListItem2) {
        int nResult = 0;

        if (bIsRootDir) {
            nResult = compareAddQuickDir(pListItem1, pListItem2);
            if (nResult != 100) {
                return nResult;
            }
        }

        boolean bIsDir_1 = pListItem1.getIsDir();
        boolean bIsDir_2 = pListItem2.getIsDir();

        if (bIsDir_1 && bIsDir_2) {// compare two file and the datatype is the
                                   // same;.
            nResult = compareItemsByFileName(pListItem1, pListItem2);
        } else if (!bIsDir_1 && !bIsDir_2) { // compare types;.
            String strFileName1 = pListItem1.getText();
            String strFileName2 = pListItem2.getText();
            String strFileExt_1 = FileStr.getFileNameExt(strFileName1);
            String strFileExt_2 = FileStr.getFileNameExt(strFileName2);
            // After the flip in compare, a file without an extension sorts after files that have
            // one. Two files with the same extension (ignoring case), or with none, sort by name;
            // otherwise they sort by extension, A to Z.
            if (strFileExt_1 == null && strFileExt_2 != null) {
                nResult = -1; // when file without type is biger than files has
                              // type
            } else if (strFileExt_1 != null && strFileExt_2 == null) {
                nResult = 1;
            } else if (strFileExt_1 == null && strFileExt_2 == null) {
                nResult = collator.compare(strFileName2.toLowerCase(), strFileName1.toLowerCase());
            } else if (strFileExt_1.equalsIgnoreCase(strFileExt_2)) {
                nResult = collator.compare(strFileName2.toLowerCase(), strFileName1.toLowerCase());
            } else {
                nResult = collator.compare(strFileExt_2.toLowerCase(), strFileExt_1.toLowerCase());
            }
        } else {
            // After the flip, a directory sorts ahead of a file.
            nResult = (bIsDir_1) ? 1 : -1;
        }
        return nResult;
    }

}
