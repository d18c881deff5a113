/*
 * Holds one plugin list setting: attributes give the labels and values, the shown ListPreference
 * writes the chosen value into mValue, and getValue reports it for the preferences JSON.
 */
package ru.dalretra.android.zenplugin.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

public class ZPListPreference extends ZPPreference {
    private String mValue;
    /**
     * Starts empty so that a list without an entries attribute still builds, with no choices.
     */
    private CharSequence[] mEntries = new CharSequence[0];
    private CharSequence[] mEntryValues;

    public void setValue(String value) {
        mValue = value;
    }

    private String getCurrentValue() {
        return mValue != null ? mValue : defaultValue;
    }

    @Override
    void setAttribute(String name, String value) {
        if ("entries".equals(name))
            mEntries = value.split("\\|");
        else if ("entryValues".equals(name))
            mEntryValues = value.split("\\|");
        else
            super.setAttribute(name, value);
    }

    // Without entryValues the entries themselves are the values.
    @Override
    Preference toPreference(PreferenceManager manager, Context context) {
        ListPreference preference = setUp(new ListPreference(context));
        // The dialog title is the same as the row title.
        preference.setDialogTitle(title);
        preference.setEntries(mEntries);
        preference.setEntryValues(mEntryValues != null ? mEntryValues : mEntries);
        preference.setValue(getCurrentValue());
        preference.setOnPreferenceChangeListener((p, newValue) -> {
            mValue = (String) newValue;
            return true;
        });
        return preference;
    }

    @Override
    Object getValue(boolean withDefault) {
        return withDefault ? getCurrentValue() : mValue;
    }
}
