/*
 * Shows a plugin's settings screen and handles the Save and Remove menu actions for it. In
 * onCreate a background task builds the ZenPlugin from the "id" and "uid" arguments and fetches
 * its preferences. Then, on the main thread, it attaches the screen and stores the plugin in
 * mPlugin at the same moment. Save works only after that: it checks the required text fields,
 * saves, and asks a hosting PluginConnectionActivity to start the plugin. Remove deletes the
 * connection in the background when a uid is given, then finishes the activity.
 */
package ru.dalretra.android.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.PluginConnectionActivity;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.PluginConnection;
import ru.dalretra.android.zenplugin.ZenPlugin;
import ru.dalretra.android.zenplugin.preference.ZPEditTextPreference;
import ru.dalretra.android.zenplugin.preference.ZPPreference;
import ru.dalretra.android.zenplugin.preference.ZPPreferenceScreen;

@TargetApi(11)
public class PluginPreferencesFragment extends PreferenceFragment {
	/**
	 * Stays null until loading succeeds, and stays null for good if loading fails, so saveChanges
	 * then saves nothing.
	 */
	private ZenPlugin mPlugin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String id = getArguments().getString("id");
		final String uid = getArguments().getString("uid");
		// Building the plugin and reading its preferences run off the main thread; only the
		// finished screen is handed back, because UI changes must happen on the main thread.
		DalreTra.runInBackground(() -> {
            try {
                ZenPlugin plugin = new ZenPlugin(id, uid);
                final ZPPreferenceScreen preferences = plugin.getPreferences();
                if (preferences == null) {
                    // A plugin with no preferences goes down the same error-toast path as any
                    // other load failure.
                    throw new Exception("Plugin without preferences");
                }
                DalreTra.runOnMainThread(() -> {
                    mPlugin = plugin;
                    setPreferenceScreen(preferences.toPreferenceScreen(getPreferenceManager()));
                });
            } catch (Exception e) {
                DalreTra.runOnMainThread(() -> Toast.makeText(PluginPreferencesFragment.this.getActivity(), PluginPreferencesFragment.this.getString(R.string.zenPlugin_fetchingDataError), Toast.LENGTH_LONG).show());
            }
        });
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu is never called and the save and remove items do not
		// appear.
		setHasOptionsMenu(true);

		View layout = super.onCreateView(inflater, container, savedInstanceState);

		// The superclass may return null, so padding is cleared only when a view exists.
		if (layout != null)
			layout.setPadding(0,0,0,0);
	    return layout;
	}

	/**
	 * Returns true only after saving. It returns false if the plugin has not loaded yet, or if a
	 * visible required text field is null or empty; in that case a warning is shown first.
	 */
	private boolean saveChanges() {
		boolean saved = false;

		if (mPlugin == null)
			return saved;

		for (ZPPreference preference: mPlugin.getPreferences().getObligatoryPreferences()) {
			// Hidden fields and non-text preferences are skipped; a visible text field holding ""
			// stops the save.
			if (preference.visible && preference instanceof ZPEditTextPreference) {
				ZPEditTextPreference pref = (ZPEditTextPreference)preference;
				if (pref.getText() == null || pref.getText().length() == 0) {
					ZenUtils.warning(R.string.zenPlugin_obligatoryFieldsNotFilled);
					return saved;
				}
			}
		}

		mPlugin.savePreferences();
		saved = true;

		return saved;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);

	    // Inflating only into an empty menu keeps the items from being added twice.
	    if (menu.size() == 0) {
            inflater.inflate(R.menu.delete_save, menu);
            // Any value for NEW_CONNECTION_FLAG hides the first item of the inflated menu.
            if (getArguments().getString("NEW_CONNECTION_FLAG") != null)
                menu.getItem(0).setVisible(false);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.save_item) {
			// The plugin starts only after a successful save, but the tap is reported as handled
			// even when validation fails.
			if (saveChanges())
				if (getActivity() instanceof PluginConnectionActivity)
					((PluginConnectionActivity)getActivity()).startPlugin();

			return true;
		} else if (item.getItemId() == R.id.remove_connection) {
            final String uid = getArguments().getString("uid");
            final String accountId = null;
            // The second call replaces the result code, so the activity finishes with
            // RESULT_REMOVED.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().setResult(PluginConnectionActivity.RESULT_REMOVED);

            if (uid != null) {
                // Removal runs in the background, and the activity is finished on the main thread
                // only after removeFromAccount returns.
                DalreTra.runInBackground(() -> {
                    PluginConnection.removeFromAccount(WorkWithDataBase.getDb(), uid, accountId);
                    DalreTra.runOnMainThread(() -> PluginPreferencesFragment.this.getActivity().finish());
                });
            } else
                getActivity().finish();

            return true;
        } else
			return super.onOptionsItemSelected(item);
	}

}
