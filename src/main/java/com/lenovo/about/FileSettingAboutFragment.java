/*
 * Fills the About list from R.xml.file_about, shows the build's version name as the version
 * entry's summary, and listens for clicks on the license entry to open FileSettingLicenseActivity.
 */
package com.lenovo.about;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.lenovo.FileBrowser.BuildConfig;
import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.license.FileSettingLicenseActivity;

/**
 * The About list: the app version, and an entry that opens the list of third-party licenses.
 */
public class FileSettingAboutFragment extends PreferenceFragment implements
        Preference.OnPreferenceClickListener {

    private static final String KEY_VERSION = "about_version";
    private static final String KEY_LICENSE = "about_license";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.file_about);
        // A key missing from the XML gives null and is skipped.
        Preference version = findPreference(KEY_VERSION);
        if (version != null) {
            version.setSummary(BuildConfig.VERSION_NAME);
        }
        Preference license = findPreference(KEY_LICENSE);
        if (license != null) {
            license.setOnPreferenceClickListener(this);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning true marks the click handled; any other key returns false and gets the default
        // handling.
        if (KEY_LICENSE.equals(preference.getKey())) {
            startActivity(new Intent(getActivity(), FileSettingLicenseActivity.class));
            return true;
        }
        return false;
    }
}
