package tv.bellalia;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * The settings screen: the preferences that the app reads (res/xml/settings.xml), kept in the
 * default SharedPreferences. The own logo for the end of the movies is a picked picture, copied
 * into the app's files.
 */
public class ActivitySettings extends ActivityIAPBase {
    static final int PICK_LOGO = 310;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            findPreference("logo_path").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getActivity().startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_LOGO);
                    return true;
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_LOGO) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                File logo = new File(getFilesDir(), "logo");
                try {
                    FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(data.getData()), logo);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("logo_path", logo.getPath()).apply();
                } catch (IOException e) {
                    Log.e(TAG, "cannot copy the logo: " + e);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
