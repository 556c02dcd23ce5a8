/*
 * Hosts a preference screen for choosing the download storage, with a write-storage permission
 * check on resume. The fragment reads two list preferences from a named shared-preferences file
 * and fills them from the secure-content and download storage selectors. The non-secure choice is
 * shown only when there is more than one download storage, and any change to it is copied to the
 * secure preference at the same index. The secure preference is always taken off the screen, and
 * an error dialog appears whenever its current index is not mounted.
 */
package com.belrobex.dixim.android.dmp;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.belrobex.dixim.android.definitions.PermissionRequests;
import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.dmp.customize.StoragePaths;
import com.belrobex.dixim.android.util.PlatformPermissionCheckActivity;

public class DownloadDirSettingActivity extends PlatformPermissionCheckActivity
{
    public static class DownloadDirSettingPreferenceFragment extends PreferenceFragment
    {
        private ListPreference secureDirPref;
        private ListPreference nonSecureDirPref;
        private StorageSelector secureDirs;
        private StorageSelector nonSecureDirs;
        
        /**
         * Entries are the storage labels, values are their indices as strings, and the default is
         * the first index; the summary is whatever text the caller passes.
         */
        private void bindDirPreference(ListPreference pref, StorageSelector dirs, String summary)
        {
            pref.setEntries(dirs.getEntries());
            pref.setEntryValues(dirs.getEntryIndices());
            pref.setDefaultValue(dirs.getEntryIndices()[0].toString());
            pref.setSummary(summary);
        }
        
        private void showDirError()
        {
            new AlertDialog.Builder(getActivity())
                .setTitle(AppResources.string.K1)
                .setMessage(AppResources.string.v3)
                .setPositiveButton(
                    android.R.string.ok,
                    null)
                .create().show();
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            
            // Uses the shared-preferences file named from DmpConstants.FILTER_NAME, so the values
            // go into that file and not the default one.
            getPreferenceManager().setSharedPreferencesName(DmpConstants.FILTER_NAME + "_preferences");
            addPreferencesFromResource(AppResources.xml.c);
            
            secureDirPref           = (ListPreference)this                              .findPreference("preference_download_dir_setting_secure");
            nonSecureDirPref        = (ListPreference)this                              .findPreference("preference_download_dir_setting_non_secure");
            secureDirs              = StoragePaths.getSecureContentsStorages(getActivity());
            nonSecureDirs           = StoragePaths.getDownloadStorages(getActivity());
            
            // With one storage or none there is nothing to choose, so the preference is removed
            // and left unbound.
            if (nonSecureDirs.getLabels().size() <= 1)
            {
                // remove nonSecureDirPref
                PreferenceScreen root = (PreferenceScreen)findPreference("root");
                root.removePreference(nonSecureDirPref);
            }
            else
            {
                bindDirPreference(nonSecureDirPref, nonSecureDirs,  nonSecureDirs.getEntries()[DownloadDirPreferences.getNonSecureDownloadDirIndex(getActivity())].toString());
                // The chosen value is an index string. The change is refused with an error dialog
                // unless the secure storage at the same index is mounted, for example choosing
                // index 1 needs secure storage 1. On success the secure preference is set to that
                // index and written with apply, keeping both settings on one storage.
                nonSecureDirPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        String labelValue = (String)newValue;
                        int index = nonSecureDirs.parseIndex(labelValue);
                        StorageSelector secures = StoragePaths.getSecureContentsStorages(getActivity());
                        
                        if (!secures.isIndexMounted(index))
                        {
                            showDirError();
                            return false;
                        }
                        
                        nonSecureDirPref.setSummary(nonSecureDirs.getEntries()[index]);
                        secureDirPref.setValueIndex(index);
                        secureDirPref.getEditor().apply();
                        return true;
                    }
                });
                
                bindDirPreference(secureDirPref,             secureDirs,     secureDirs.getEntries()              [DownloadDirPreferences.getSecureDownloadDirIndex(getActivity())].toString());
            }
            
            // The secure preference is always removed from the screen; its value changes only
            // through the non-secure listener above.
            PreferenceScreen root = (PreferenceScreen)findPreference("root");
            root.removePreference(secureDirPref);
            
            // Checks the stored secure index on every create, including when only one download
            // storage exists.
            int secureIndex = DownloadDirPreferences.getSecureDownloadDirIndex(getActivity());
            StorageSelector secures = StoragePaths.getSecureContentsStorages(getActivity());
            if (!secures.isIndexMounted(secureIndex))
            {
                showDirError();
            }
        }
    }
    
    @Override
    protected String[] getCheckPermissionsOnResume()
    {
        return PermissionRequests.writeStoragePermissions;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new DownloadDirSettingPreferenceFragment())
                .commit();
    }
}
