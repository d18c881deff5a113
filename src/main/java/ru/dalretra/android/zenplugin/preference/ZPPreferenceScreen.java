/*
 * Collects a plugin's preferences, read flat from its XML whatever their nesting, into one screen.
 * The shown PreferenceScreen is built from the visible ones, while getValue turns all keyed ones
 * into a key-to-value JSON object. Changes made on the screen go into the member objects, which
 * getValue then reads.
 */
package ru.dalretra.android.zenplugin.preference;

import android.content.Context;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.support.ZenUtils;

public class ZPPreferenceScreen extends ZPPreference {
    private final ArrayList<ZPPreference> mPreferences = new ArrayList<>();

    void add(ZPPreference preference) {
        mPreferences.add(preference);
    }

    /**
     * {key: value} of the screen's preferences: with withDefault (for the plugin) every value or
     * default, without it (for saving) only the values set. Null for a null screen.
     */
    @Nullable
    public static JSONObject getPreferencesJson(@Nullable ZPPreferenceScreen screen, boolean withDefault) {
        return screen != null ? screen.getValue(withDefault) : null;
    }

    public Map<String, ZPPreference> getAllPreferences() {
        // Keeps the file's order; a later preference with the same key replaces the earlier one's
        // object but stays at the first one's position.
        Map<String, ZPPreference> preferences = new LinkedHashMap<>();
        for (ZPPreference preference : mPreferences) {
            // Keyless preferences are left out of the map and so out of the JSON.
            if (preference.key != null)
                preferences.put(preference.key, preference);
        }
        return preferences;
    }

    public List<ZPPreference> getObligatoryPreferences() {
        List<ZPPreference> preferences = new ArrayList<>();
        for (ZPPreference preference : mPreferences) {
            if (preference.obligatory)
                preferences.add(preference);
        }
        return preferences;
    }

    // Built in the current activity's context. Hidden preferences are left off the screen;
    // changes on it go into these objects.
    public PreferenceScreen toPreferenceScreen(PreferenceManager manager) {
        return toPreference(manager, ZenUtils.getCurrentContext());
    }

    @Override
    PreferenceScreen toPreference(PreferenceManager manager, Context context) {
        PreferenceScreen screen = manager.createPreferenceScreen(context);
        screen.setTitle(title);
        for (ZPPreference preference : mPreferences) {
            // Hidden ones get no view and so cannot be changed here; their value stays whatever
            // was set or defaulted, and getValue still reports it.
            if (preference.visible)
                screen.addPreference(preference.toPreference(manager, context));
        }
        return screen;
    }

    @Override
    JSONObject getValue(boolean withDefault) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ZPPreference> entry : getAllPreferences().entrySet()) {
            Object value = entry.getValue().getValue(withDefault);
            // Unset values without a default, or any unset value when withDefault is false, give
            // null and leave the key out rather than writing JSON null.
            if (value != null) {
                try {
                    json.put(entry.getKey(), value);
                } catch (JSONException e) {
                    // A failed put is reported and only that key is skipped; the rest of the
                    // object is still built.
                    DalreTra.reportException(e);
                }
            }
        }
        return json;
    }
}
