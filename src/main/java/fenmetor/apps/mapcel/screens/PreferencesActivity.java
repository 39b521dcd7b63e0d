/*
 * Hosts a PreferenceFragment built from R.xml.preferences over the default SharedPreferences. The
 * activity passes its EDITABLE extra to the fragment as an argument, and the fragment uses it to
 * enable or disable each top-level preference. Text preferences show their current value as
 * summary. A change to USER_SERVER_BASE is also copied to MultiProcessVariablesDS and followed by
 * GCoreManager.startService.
 */
package fenmetor.apps.mapcel.screens;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import androidx.appcompat.app.AppCompatActivity;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.logic.GCoreManager;
import fenmetor.apps.mapcel.model.MultiProcessVariablesDS;

/**
 * Preferencias de la aplicación sobre las SharedPreferences por defecto. Sólo se pueden modificar
 * cuando se abre desde ConfigAccessActivity (extra EDITABLE).
 */
public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(" Preferencias");
        getSupportActionBar().setLogo(R.mipmap.gear_big);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // On recreation the fragment manager restores the fragment together with its arguments, so
        // the transaction is needed only the first time.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putBoolean("EDITABLE", getIntent().getBooleanExtra("EDITABLE", false));
            PreferencesFragment fragment = new PreferencesFragment();
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "PREFERENCES").commit();
        }
    }

    public static class PreferencesFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            // Missing arguments count as read-only, the same as a missing extra.
            boolean editable = getArguments() != null && getArguments().getBoolean("EDITABLE", false);

            PreferenceScreen screen = getPreferenceScreen();
            // Only direct children of the screen are visited, and each gets the same enabled
            // state.
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference pref = screen.getPreference(i);
                pref.setEnabled(editable);
                if (pref instanceof EditTextPreference) {
                    pref.setSummary(((EditTextPreference) pref).getText());
                    pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Returning true below lets the preference save newValue; the summary
                            // is updated first so the screen matches what is stored.
                            preference.setSummary((String) newValue);
                            if ("USER_SERVER_BASE".equals(preference.getKey())) {
                                // El servicio de posiciones lee el servidor de MultiProcessVariablesDS al iniciarse.
                                MultiProcessVariablesDS mpds = new MultiProcessVariablesDS(getActivity());
                                mpds.open();
                                mpds.set("USER_SERVER_BASE", (String) newValue);
                                mpds.close();
                                // Called only after the new server is written and the store
                                // closed, so the service finds the new value when it starts.
                                GCoreManager.startService(getActivity());
                            }
                            return true;
                        }
                    });
                }
            }
        }
    }
}
