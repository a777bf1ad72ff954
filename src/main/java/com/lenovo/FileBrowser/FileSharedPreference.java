/*
 * Reads and writes the browser's settings in three preference stores. Instance methods use the
 * app's default SharedPreferences, opened once in the constructor. The static version methods use
 * the private preference_common file, and the static FTP charset methods use the file named by
 * FtpSettings. Every write goes through an editor and commit, which saves synchronously and
 * ignores the returned success flag.
 */
package com.lenovo.FileBrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.Util;
import com.lenovo.ftp.FtpSettings;

public class FileSharedPreference {

    /**
     * Default preferences used by every instance getter and setter.
     */
    private SharedPreferences mSharedPre;
    private Context mContext;
    public static final String PREFERENCE_COMMON = "preference_common";
    public static final String LASTVERSION = "FileBrowserLastVersion";
    public static final String SHOWEXTENSIONS = "FileBrowserShowExtensions";
    public static final String SHOWSMALLPIC = "FileBrowserShowSmallPic";
    public static final String SIMPLELIST = "FileBrowserSimpleList";
    public static final String SHOWHIDDENDIRS = "FileBrowserShowHiddenDirs";
    public static final String ENTERABOUT = "FileBrowserAbout";
    public static final String KEYTRANSFERLASTTIME = "KeyTransferLastTime";
    public static final String KEYTRANSFERLASTSIZE = "KeyTransferLastSize";
    public static final String FTP_CHARSET = "ftp_charset_value";

    public FileSharedPreference(Context inContext) {
        // The application context is kept instead of the caller's, so holding this object does not
        // keep an activity alive.
        mContext = inContext.getApplicationContext();
        mSharedPre = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public boolean getSimpleList() {
        return mSharedPre.getBoolean(SIMPLELIST, false);
    }

    public boolean getShowHiddenDirs() {
        return mSharedPre.getBoolean(SHOWHIDDENDIRS, false);
    }

    public void setShowHiddenDirs(boolean showHiddenDirs) {
        SharedPreferences.Editor sp = mSharedPre.edit();
        sp.putBoolean(SHOWHIDDENDIRS, showHiddenDirs);
        sp.commit();
    }

    /**
     * Only modes whose ordinal lies between FB_RECENTFILE and FB_HISTORY inclusive have a stored
     * time, keyed by Util.getReaperAnalyticsCategory(flag); other modes read 0, and 0 is also
     * returned when nothing was saved yet.
     */
    public long getNewFileTime(FileGlobal.fTypeMode flag) {
        if ((flag.ordinal() >= FileGlobal.fTypeMode.FB_RECENTFILE.ordinal())
                && (flag.ordinal() <= FileGlobal.fTypeMode.FB_HISTORY.ordinal())) {
            return mSharedPre.getLong(Util.getReaperAnalyticsCategory(flag), 0);
        } else
            return 0;
    }

    /**
     * Writes for modes outside the same ordinal range are silently dropped, matching what
     * getNewFileTime reads.
     */
    public void setNewFileTime(FileGlobal.fTypeMode flag, long time) {
        if ((flag.ordinal() >= FileGlobal.fTypeMode.FB_RECENTFILE.ordinal())
                && (flag.ordinal() <= FileGlobal.fTypeMode.FB_HISTORY.ordinal())) {
            SharedPreferences.Editor sp = mSharedPre.edit();
            sp.putLong(Util.getReaperAnalyticsCategory(flag), time);
            sp.commit();
        }
    }

    public boolean getShowFileExtensions() {
        return mSharedPre.getBoolean(SHOWEXTENSIONS, false);
    }

    /**
     * Reads the SHOWSMALLPIC key and defaults to true when it was never stored.
     */
    public boolean getHideSmallPic() {
        return mSharedPre.getBoolean(SHOWSMALLPIC, true);
    }

    public static void setLastVersion(Context ctx, String lastVersion) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_COMMON,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LASTVERSION, lastVersion);
        editor.commit();
    }

    public static String getLastVersion(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_COMMON,
                Context.MODE_PRIVATE);
        // Returns an empty string when no version was ever saved.
        return prefs.getString(LASTVERSION, "");
    }

    public long getLastKeyTransferTime() {
        return mSharedPre.getLong(KEYTRANSFERLASTTIME, 0);
    }

    public void setLastKeyTransferTime(long time) {
        SharedPreferences.Editor sp = mSharedPre.edit();
        sp.putLong(KEYTRANSFERLASTTIME, time);
        sp.commit();
    }

    public long getLastKeyTransferSize() {
        return mSharedPre.getLong(KEYTRANSFERLASTSIZE, 0);
    }

    public void setLastKeyTransferSize(long size) {
        SharedPreferences.Editor sp = mSharedPre.edit();
        sp.putLong(KEYTRANSFERLASTSIZE, size);
        sp.commit();
    }

    /**
     * Stored in the FTP settings file rather than the default preferences, so getFtpCharset must
     * read that same file.
     */
    public static void setFtpCharset(Context ctx, String charset) {
        SharedPreferences prefs = ctx.getSharedPreferences(
                FtpSettings.getSettingsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FTP_CHARSET, charset);
        editor.commit();
    }

    public static String getFtpCharset(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(
                FtpSettings.getSettingsName(), Context.MODE_PRIVATE);
        return prefs.getString(FTP_CHARSET, "");
    }

}
