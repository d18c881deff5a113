/*
 * Holds one plugin checkbox setting: the shown CheckBoxPreference writes user changes into
 * checked, and getValue reports it for the preferences JSON.
 */
package ru.dalretra.android.zenplugin.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

public class ZPCheckBoxPreference extends ZPPreference {
    // Null until set; the default is used then.
    public Boolean checked;

    private boolean isChecked() {
        // When unset, the default counts as checked only if it reads "true" in any case, so "TRUE"
        // gives true and a missing default gives false.
        return checked != null ? checked : "true".equalsIgnoreCase(defaultValue);
    }

    @Override
    Preference toPreference(PreferenceManager manager, Context context) {
        CheckBoxPreference preference = setUp(new CheckBoxPreference(context));
        preference.setChecked(isChecked());
        preference.setOnPreferenceChangeListener((p, newValue) -> {
            checked = (Boolean) newValue;
            return true;
        });
        return preference;
    }

    @Override
    Object getValue(boolean withDefault) {
        return withDefault ? Boolean.valueOf(isChecked()) : checked;
    }
}
