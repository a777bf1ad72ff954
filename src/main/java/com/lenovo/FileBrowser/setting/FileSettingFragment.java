/*
 * Shows the settings screen built from the file_settings XML, with values kept in the preference
 * screen's shared preferences. While the screen is resumed it listens for changes, and a change to
 * the small-picture key sends a local broadcast so the picture category is counted again. A click
 * on the about entry opens the about screen.
 */
package com.lenovo.FileBrowser.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.lenovo.FileBrowser.FileSharedPreference;
import com.lenovo.FileBrowser.R;
import com.lenovo.about.FileSettingAbout;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileUtil;

/**
 * The settings list. Its values live in the default shared preferences under the keys that
 * FileSharedPreference reads. A change of the small-picture setting is broadcast locally so the
 * picture category is counted again.
 */
public class FileSettingFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.file_settings);
        // The about entry may be absent from the XML, so it is checked before the listener is set.
        Preference about = findPreference(FileSharedPreference.ENTERABOUT);
        if (about != null) {
            about.setOnPreferenceClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so changes are heard only while the screen is in
        // front; the two calls must stay paired.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (FileSharedPreference.SHOWSMALLPIC.equals(key)) {
            // Only this key triggers work here; other keys change nothing in this fragment.
            FileUtil.sendBroadcastWithLocalManager(getActivity(),
                    new Intent(FileGlobal.SFILEBROWSERUPDATEPIC));
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (FileSharedPreference.ENTERABOUT.equals(preference.getKey())) {
            startActivity(new Intent(getActivity(), FileSettingAbout.class));
            // True marks the click handled; false lets the framework treat other preferences as
            // usual.
            return true;
        }
        return false;
    }
}
