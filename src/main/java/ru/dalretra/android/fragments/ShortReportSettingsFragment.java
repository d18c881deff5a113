/*
 * Keeps a two-value preference, ALWAYS or NEVER, for the short report. The static getMode reads it
 * for callers. The fragment shows it as a radio group, and the done button saves the checked
 * choice and goes back.
 */
package ru.dalretra.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;

public class ShortReportSettingsFragment extends ZenFragment {
    public static final int ALWAYS = 0;
    public static final int NEVER = 1;

    private static final String SHOW_MODE_KEY = "Report_settings_new_mode";

    /**
     * A missing key reads as ALWAYS; any other unknown stored value also falls back to
     * ALWAYS.
     */
    public static int getMode() {
        int mode = DalreTra.getSettings().getInt(SHOW_MODE_KEY, ALWAYS);
        if (!(mode == ALWAYS || mode == NEVER)) {
            return ALWAYS;
        }
        return mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.short_report_settings_fragment, container, false);
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        int radioId;
        // Any mode other than NEVER checks the always button, matching getMode's fallback.
        if (getMode() == NEVER) {
            radioId = R.id.radio_never;
        } else {
            radioId = R.id.radio_always;
        }
        radioGroup.check(radioId);

        View done = view.findViewById(R.id.done_button);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int mode;
                // Any checked id other than radio_never, including no check at all (-1), is stored
                // as ALWAYS.
                if (radioGroup.getCheckedRadioButtonId() == R.id.radio_never) {
                    mode = NEVER;
                } else {
                    mode = ALWAYS;
                }
                // commit writes synchronously, so the value is on disk before back() runs.
                DalreTra.getSettings().edit().putInt(SHOW_MODE_KEY, mode).commit();
                back();
            }
        });
        return view;
    }
}
