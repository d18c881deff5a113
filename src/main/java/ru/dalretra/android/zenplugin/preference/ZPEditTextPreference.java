/*
 * Holds one plugin text setting: setText or the shown EditTextPreference fills mText, getText
 * falls back to the default, and getValue reports either for the preferences JSON.
 */
package ru.dalretra.android.zenplugin.preference;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import ru.dalretra.android.support.ZenUtils;

public class ZPEditTextPreference extends ZPPreference {
    private String mText;
    private String mInputType;

    public void setText(String text) {
        mText = text;
    }

    // The text set, else the default.
    public String getText() {
        return mText != null ? mText : defaultValue;
    }

    @Override
    void setAttribute(String name, String value) {
        // Only inputType is kept here; every other attribute goes to the shared handling in
        // ZPPreference.
        if ("inputType".equals(name))
            mInputType = value;
        else
            super.setAttribute(name, value);
    }

    @Override
    Preference toPreference(PreferenceManager manager, Context context) {
        EditTextPreference preference = setUp(new EditTextPreference(context));
        preference.setText(getText());
        // Without an inputType attribute the dialog's edit field keeps its default input type.
        if (mInputType != null)
            preference.getEditText().setInputType(ZenUtils.parseInputType(mInputType));
        preference.setOnPreferenceChangeListener((p, newValue) -> {
            // The user's entry replaces any text set earlier; returning true lets the preference
            // accept it.
            mText = (String) newValue;
            return true;
        });
        return preference;
    }

    @Override
    Object getValue(boolean withDefault) {
        return withDefault ? getText() : mText;
    }
}
