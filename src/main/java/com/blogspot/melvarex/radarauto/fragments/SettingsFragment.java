/*
 * Shows the app's settings screen from a preference XML resource and gives the rest of the app
 * static getters that read the same default shared preferences, each with a fixed fallback. The
 * fragment registers itself as the preference-change listener each time the screen is built. A
 * change to activity detection is passed on to the host activity, and turning on floating alerts
 * may open the system overlay-permission screen. A new home or work address is geocoded into a
 * "latitude,longitude" string stored under a companion key; if there is no connection or no match,
 * the old address is written back with the listener removed. The host activity must implement
 * SettingsCallback, which supplies titles, snackbar layouts and the actions started from clickable
 * preferences.
 */
package com.blogspot.melvarex.radarauto.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.blogspot.melvarex.radarauto.R;
import com.blogspot.melvarex.radarauto.utils.Constants;
import com.blogspot.melvarex.radarauto.utils.Utils;
import com.blogspot.melvarex.radarauto.views.MyEditTextPref;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragmenteto encargado de mostrar el UI de los ajustes.
 */
public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Operations the host activity provides; onAttach casts the activity to this type, and the
     * change listener, snackbars and click handlers all call through it.
     */
    public interface SettingsCallback {
        void triggerService(int serviceType, boolean status);
        void setABTitle(String title, boolean back);
        void launchWeb();
        void testTTS();
        void showHelp();
        void showTutorial();
        void sendDebugReport();
        CoordinatorLayout getCoordinatorLayout();
    }

    /**
     * Host activity cast in onAttach; a host that does not implement SettingsCallback leaves this
     * unset.
     */
    private SettingsCallback mMainActivity;

    /**
     * Chooses between the settings_debug and settings layouts in refreshScreen, and whether initUI
     * wires the debug-report click; with false the normal layout is used.
     */
    private boolean DEBUG = false;
    private String TAG = this.getClass().getSimpleName();

    //preferences keys
    private static final String enable_activity_detection = "enable_activity_detection";
    /**
     * Each _def constant is the value the matching static getter returns when its key has never
     * been written.
     */
    private static final boolean enable_activity_detection_def = false;
    private static final String mirror_hud = "mirror_hud";
    private static final boolean mirror_hud_def = true;
    private static final String enable_floating_alerts = "enable_floating_alerts";
    private static final boolean enable_floating_alerts_def = false;
    private static final String enable_sound_alert = "enable_sound_alert";
    private static final boolean enable_sound_alert_def = false;
    private static final String enable_voice_alert = "enable_voice_alert";
    private static final boolean enable_voice_alert_def = true;
    private static final String enable_directional_alerts = "enable_directional_alerts";
    private static final boolean enable_directional_alerts_def = true;
    private static final String enable_work_weekend = "enable_work_weekend";
    private static final boolean enable_work_weekend_def = false;
    private static final String work_address = "work";
    private static final String work_address_def = "";
    private static final String home_address = "home";
    private static final String home_address_def = "";
    /**
     * Companion keys holding the geocoded "latitude,longitude" text for each address; only
     * onSharedPreferenceChanged writes them, storing "" when the address is cleared.
     */
    private static final String work_address_coordinates = "work_coordinates";
    private static final String home_address_coordinates = "home_coordinates";
    /**
     * Numeric settings are kept as strings and the getters return them unparsed, so callers do the
     * conversion.
     */
    private static final String time_traffic_offset = "time_traffic_offset";
    private static final String time_traffic_offset_def = "20";
    private static final String far_ratio = "far_ratio";
    private static final String far_ratio_def = "70";
    private static final String closer_ratio = "closer_ratio";
    private static final String closer_ratio_def = "85";
    private static final String offset = "offset";
    private static final String offset_def = "15";
    private static final String accuracy = "accuracy";
    private static final String accuracy_def = "15";
    private static final String active_radars = "active_radars";
    /**
     * Radar types selected when nothing is stored; getActiveRadars turns this array into the
     * fallback set.
     */
    private static final String[] active_radars_default = {"fixed"};
    private static final String debug_report = "debug_report";
    private static final String debug_detection = "debug_detection";
    private static final boolean debug_detection_def = false;
    /**
     * The constant name and the stored key differ: isDebugDBEnabled reads the "fake_database"
     * preference.
     */
    private static final String debug_database = "fake_database";
    private static final boolean debug_database_def = false;
    private static final String test_tts = "test_tts";
    private static final String reset_stats = "reset_stats";

    //address oldies
    private String mOldWorkAddress;
    /**
     * Stored address values captured in initUI; the change listener writes them back when a new
     * address is rejected, and they are read again every time the screen is rebuilt.
     */
    private String mOldHomeAddress;

    //code to display permissions to do signatures of overlays
    private int SYSTEM_ALERT_PERMISSION_CALLBACK = 1;

    /**
     * The framework re-creates fragments through a public no-argument constructor.
     */
    public SettingsFragment() {
        //constructor vacio
    }

    public static boolean isActivityDetectionEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(enable_activity_detection, enable_activity_detection_def);
    }

    public static boolean isMirrorHudEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(mirror_hud, mirror_hud_def);
    }

    public static boolean isFloatingAlertsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(enable_floating_alerts, enable_floating_alerts_def);
    }

    public static String getHomeAddress(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(home_address, home_address_def);
    }

    public static String getWorkAddress(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(work_address, work_address_def);
    }

    public static boolean getWorkWeekendTrafficEnabled(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(enable_work_weekend, enable_work_weekend_def);
    }

    public static boolean getSoundAlertEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(enable_sound_alert, enable_sound_alert_def);
    }

    public static boolean getVoiceAlertEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(enable_voice_alert, enable_voice_alert_def);
    }

    public static boolean getEnabledDirectionalAlerts(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(enable_directional_alerts, enable_directional_alerts_def);
    }

    /**
     * Builds a new fallback set on each call and returns whatever getStringSet yields, so with
     * nothing stored the result is {"fixed"}.
     */
    public static Set<String> getActiveRadars(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        Set<String> defaultSet = new HashSet<>();
        for(String s: active_radars_default) {
            defaultSet.add(s);
        }

        Set<String> selections = sharedPrefs
                .getStringSet(active_radars, defaultSet);

        return selections;
    }

    /**
     * Returns "" when nothing is stored, which is also the value written when the home address is
     * cleared.
     */
    public static String getHomeAddressCoordinates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(home_address_coordinates, "");
    }

    public static String getWorkAddressCoordinates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(work_address_coordinates, "");
    }

    public static String getTimeTrafficOffset(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(time_traffic_offset, time_traffic_offset_def);
    }

    public static String getFarRatio(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(far_ratio, far_ratio_def);
    }

    public static String getCloserRatio(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(closer_ratio, closer_ratio_def);
    }

    public static String getAlertOffset(Context context) {
        // A number field left empty stores "", which stands for the default.
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(offset, offset_def);
        // For example, a stored "" returns "15", while a stored "30" returns "30".
        return value.isEmpty() ? offset_def : value;
    }

    public static String getAllowedAccuracy(Context context) {
        // A number field left empty stores "", which stands for the default.
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(accuracy, accuracy_def);
        return value.isEmpty() ? accuracy_def : value;
    }

    public static boolean isDebugDetectionEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(debug_detection, debug_detection_def);
    }

    public static boolean isDebugDBEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(debug_database, debug_database_def);
    }

    /**
     * Runs for every key change while registered. The key tests are separate ifs, so only the
     * branches whose key matches do anything, and any other key falls through with no effect.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(enable_activity_detection)) {
            boolean status = sharedPreferences.getBoolean(enable_activity_detection, false);
            // Passes the new activity-detection state on, so the host can act on the service with
            // ACTIVITY_DETECTION_SERVICE_ID.
            mMainActivity.triggerService(Constants.ACTIVITY_DETECTION_SERVICE_ID, status);
        }

        if (key.equals(enable_floating_alerts)) {
            boolean status = sharedPreferences.getBoolean(enable_floating_alerts, false);
            // The overlay check only runs from Android M on, since Settings.canDrawOverlays exists
            // only from that level; on older versions enabling floating alerts needs nothing more
            // here.
            if (status && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                if (!Settings.canDrawOverlays(getActivity())) {
                    Toast.makeText(getActivity(),
                            "Para usar los avisos flotantes, por favor, habilita el permiso a Radar Auto",
                            Toast.LENGTH_LONG).show();
                    Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    // The result comes back to onActivityResult with this request code, and that
                    // method sets the checkbox to match the permission.
                    startActivityForResult(myIntent, SYSTEM_ALERT_PERMISSION_CALLBACK);
                }
            }
        }

        // These locals pick which address set the shared logic below works on: the value key, the
        // old value, and the coordinates key.
        boolean isHome = false;
        boolean isWork = false;
        String address = "";
        String oldAddress = "";
        String addressCoordinates = "";

        SharedPreferences.Editor prefEditor = sharedPreferences.edit();

        if (key.equals(home_address)) {
            isHome = true;
            address = home_address;
            oldAddress = mOldHomeAddress;
            addressCoordinates = home_address_coordinates;
        }

        if (key.equals(work_address)) {
            isWork = true;
            address = work_address;
            oldAddress = mOldWorkAddress;
            addressCoordinates = work_address_coordinates;
        }

        if (isHome || isWork) {
            // Geocoding needs the network, so without a connection the old address is put back at
            // once and the stored coordinates stay as they were.
            if (!Utils.deviceIsConnected(getActivity())) {
                Snackbar.make(mMainActivity.getCoordinatorLayout(),
                        "Conexión a Internet necesaria", Snackbar.LENGTH_LONG).show();
                restorePreviousConf(prefEditor, address, oldAddress);
                return;
            }

            //seguimos por ejecutar el resto del código, donde realizamos geolocalización
            // y también persistimos las coordenadas en caso de éxito
            String newAddress = sharedPreferences.getString(key, "");

            //si el nuevo valor está en blanco, no merece la pena hacer geolocalización
            if (newAddress.equals("")) {
                Log.d(TAG, "newAddress is:" + newAddress + ".");
                // Clearing the address stores the same empty string as its coordinates, so the
                // coordinates getter for that address then returns "".
                prefEditor.putString(addressCoordinates, newAddress);
                prefEditor.commit();
                // Rebuilding also runs initUI, which reloads mOldHomeAddress and mOldWorkAddress,
                // so the cleared value is what a later failed edit will restore.
                refreshScreen();
                return;
            }
            Log.d(TAG, "address changed!");
            List<Address> addresses = null;
            Geocoder geocoder = new Geocoder(getActivity());

            try {
                Log.d(TAG, "newAddress: " + newAddress);
                // Asks for at most one match; an IOException leaves addresses null, which the
                // check below handles the same as no match.
                addresses = geocoder.getFromLocationName(newAddress, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (addresses != null && addresses.size() > 0) {
                //nueva dirección!!
                Snackbar.make(mMainActivity.getCoordinatorLayout(),
                        "Dirección cambiada correctamente",
                        Snackbar.LENGTH_LONG).show();
                Address parsedAddress = addresses.get(0);
                // Doubles are joined as text, so latitude 41.5 and longitude -2.25 are stored as
                // "41.5,-2.25".
                String newAddressCoordinates = parsedAddress.getLatitude() + "," +
                        parsedAddress.getLongitude();
                Log.d(TAG, "newAddressCoordinates: " + newAddressCoordinates);
                prefEditor.putString(addressCoordinates, newAddressCoordinates);
                prefEditor.commit();
            } else {
                //nueva dirección NO encontrada
                restorePreviousConf(prefEditor, address, oldAddress, true);
            }
            // Rebuilding the screen after success or failure reloads the summaries and old
            // addresses from the stored values, so the next edit is compared with the current
            // state.
            refreshScreen();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; the permission is checked directly, so the checkbox ends up
        // unchecked if the user came back without granting it.
        if (requestCode == SYSTEM_ALERT_PERMISSION_CALLBACK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && Settings.canDrawOverlays(getActivity())) {
                // setChecked stores the value and so fires the change listener again, but with the
                // permission granted, or with a false value, that call does nothing more.
                setEnableFloatingAlertCheckBox(true);
            } else {
                setEnableFloatingAlertCheckBox(false);
            }
        }
    }

    private void setEnableFloatingAlertCheckBox(boolean status) {
        // The cast requires the enable_floating_alerts entry in the loaded XML to be a
        // CheckBoxPreference.
        CheckBoxPreference floatingAlerts = (CheckBoxPreference) findPreference(enable_floating_alerts);
        floatingAlerts.setChecked(status);
    }

    /**
     * Writes the old address back and, when showSnackbar is true, shows a snackbar with an action
     * that reopens the address dialog so the user can try again.
     */
    private void restorePreviousConf(final SharedPreferences.Editor prefEditor,
                                     final String address, String oldAddress,
                                     boolean showSnackbar) {
        restorePreviousConf(prefEditor, address, oldAddress);
        if (showSnackbar) {
            Snackbar snackbar = Snackbar.make(mMainActivity.getCoordinatorLayout(),
                    "Nueva dirección no encontrada",
                    Snackbar.LENGTH_LONG)
                    .setAction("Volver a configurar", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Here address is the preference key (home or work), so this finds the
                            // edit-text preference for the field that failed.
                            MyEditTextPref pref =
                                    (MyEditTextPref)findPreference(address);
                            pref.show();
                        }
                    });
            snackbar.show();
        }
    }

    /**
     * The listener is left out while the old value is written back, so the old address is not
     * geocoded again.
     */
    private void restorePreviousConf(final SharedPreferences.Editor prefEditor,
                                     String address, String oldAddress) {
        // Uses the screen's SharedPreferences, the same object initUI registered the listener on,
        // so this removes the fragment's own registration.
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        prefEditor.putString(address, oldAddress);
        prefEditor.commit();
        // The listener must be registered again after commit, or later address edits on this
        // screen would not be geocoded.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Clears the preference screen and inflates it again from XML, then runs initUI again, so
     * every summary, click handler and saved old address is rebuilt from the current stored
     * values.
     */
    private void refreshScreen() {
        //casi mejor borro toda la pantalla y vuelvo a añadir preferencias
        setPreferenceScreen(null);
        if (DEBUG) {
            addPreferencesFromResource(R.xml.settings_debug);
        } else {
            addPreferencesFromResource(R.xml.settings);
        }
        initUI();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // onCreate runs after onAttach, so mMainActivity is already set when initUI attaches the
        // click handlers.
        refreshScreen();
    }

    /**
     * Must run after a preference XML has been loaded, because every key looked up here is used
     * right away and has to exist in that layout.
     */
    private void initUI() {
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        //muestro la última actualización de la bbdd
        Preference database = findPreference("database_last_update");
        long date = Utils.getCurrentDatabaseDateVersion(getActivity());
        // A value of -1 leaves the summary from the XML unchanged; any other value is shown as a
        // Date built from milliseconds.
        if (date != -1) {
            database.setSummary("Última actualización: " +
                    new Date(date));
        }

        //esto es para la comparación de direcciones
        mOldHomeAddress = getHomeAddress(getActivity());
        // Together with the line above, records the stored addresses that restorePreviousConf
        // writes back if the next edit cannot be geocoded.
        mOldWorkAddress = getWorkAddress(getActivity());

        // Unchecks floating alerts whenever the screen is built without overlay permission, so the
        // stored setting does not stay true while the permission is missing.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            if(!Settings.canDrawOverlays(getActivity())) {
                setEnableFloatingAlertCheckBox(false);
            }
        }

        Preference viewTutorial = findPreference("view_tutorial");
        viewTutorial.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mMainActivity.showTutorial();
                return true;
            }
        });

        Preference aboutUs = findPreference("about_us");
        aboutUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mMainActivity.launchWeb();
                return true;
            }
        });

        Preference testTTS = findPreference(test_tts);
        testTTS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mMainActivity.testTTS();
                return true;
            }
        });

        Preference resetStats = findPreference(reset_stats);
        resetStats.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (resetStats()) {
                    Snackbar.make(mMainActivity.getCoordinatorLayout(),
                            "Estadísticas borradas correctamente",
                            Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(mMainActivity.getCoordinatorLayout(),
                            "Ha ocurrido un error",
                            Snackbar.LENGTH_LONG).show();
                }
                return true;
            }
        });

        Preference homeAddress = findPreference(home_address);
        Preference workAddress = findPreference(work_address);
        // A summary is set only for a non-empty address, so an unset address keeps the summary
        // from the XML.
        if (homeAddress != null && !"".equals(mOldHomeAddress)) {
            homeAddress.setSummary(mOldHomeAddress);
        }

        if (workAddress != null && !"".equals(mOldWorkAddress)) {
            workAddress.setSummary(mOldWorkAddress);
        }

        // The debug-report handler is wired only when DEBUG is true, which matches refreshScreen
        // choosing the settings_debug layout.
        if (DEBUG) {
            Preference debugReport = findPreference(debug_report);
            debugReport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    mMainActivity.sendDebugReport();
                    return true;
                }
            });
        }
    }

    /**
     * Sets the four overall counters in the private STATS_PREFERENCES file that StatsFragment
     * reads to zero; the "lt"-prefixed values StatsFragment also reads are left as they are.
     */
    private boolean resetStats(){
        SharedPreferences sharedPref =
                getActivity().getSharedPreferences("com.blogspot.melvarex.radarauto.STATS_PREFERENCES",
                        Context.MODE_PRIVATE); //100% privado
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("totalkm", 0);
        editor.putInt("maxspeed", 0);
        editor.putInt("mediaspeed", 0);
        editor.putInt("totaltime", 0);
        // commit writes the change at once and returns false if the write fails, and the click
        // handler reports that result in a snackbar.
        boolean success = editor.commit();
        return success;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Keeps the host as a SettingsCallback and sets the action-bar title with back set to
            // true.
            mMainActivity = (SettingsCallback) activity;
            mMainActivity.setABTitle("Ajustes", true);
        } catch (ClassCastException expt) { }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the registration made in initUI, so changes made after the fragment leaves its
        // activity no longer reach this listener.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

}
