/*
 * Fetches the available plugins on a background thread, then shows their titles in a list on the
 * main thread, or an info label when the fetch failed or found nothing. loadPlugins starts from
 * onCreateView. Both its main-thread step and the install callback check mListView, which
 * onDestroyView sets to null, so results that arrive after the view is gone are dropped. A click
 * passes the plugin at the clicked position to startConnection, which disables the list and shows
 * progress until the callback turns them back.
 */
package ru.dalretra.android.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.PluginConnectionActivity;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.zenplugin.ZenPlugin;
import ru.dalretra.android.zenplugin.ZenPluginHandler;

/**
 * List of the banks the server offers plugins for. Picking one installs its plugin and opens the
 * settings of a new connection through PluginConnectionActivity.startPluginPreference.
 */
public class CreatePluginConnectionFragment extends Fragment {

    /**
     * Views of the current layout; they are null between onDestroyView and the next onCreateView,
     * which is what the background callbacks test for.
     */
    private ListView mListView;
    private View mProgress;
    private TextView mInfoLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_plugin_connection_fragment, container, false);
        mListView = (ListView) view.findViewById(R.id.list_view);
        mProgress = view.findViewById(R.id.progress);
        mInfoLabel = (TextView) view.findViewById(R.id.info_label);
        loadPlugins();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the click listener, which holds the fetched plugin list, before the view
        // references are cleared.
        mListView.setOnItemClickListener(null);
        mListView = null;
        mProgress = null;
        mInfoLabel = null;
    }

    private void loadPlugins() {
        mProgress.setVisibility(View.VISIBLE);
        mInfoLabel.setVisibility(View.GONE);
        DalreTra.runInBackground(new Runnable() {
            @Override
            public void run() {
                // plugins stays null when fetchAvailablePlugins throws, and showPlugins reads that
                // as a fetch error; titles collected before the failure are then never shown.
                ArrayList<ZenPlugin> plugins = null;
                final ArrayList<String> titles = new ArrayList<>();
                try {
                    plugins = ZenPluginHandler.fetchAvailablePlugins();
                    for (ZenPlugin plugin : plugins) {
                        titles.add(plugin.manifest.getTitle());
                    }
                } catch (Exception e) {
                    DalreTra.reportException(e);
                }
                // A final copy lets the main-thread Runnable capture the list, since plugins
                // itself is assigned twice and so cannot be captured.
                final ArrayList<ZenPlugin> result = plugins;
                DalreTra.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mListView != null) {
                            showPlugins(result, titles);
                        }
                    }
                });
            }
        });
    }

    /**
     * A null list means the fetch failed.
     */
    private void showPlugins(final ArrayList<ZenPlugin> plugins, ArrayList<String> titles) {
        mProgress.setVisibility(View.GONE);
        // Example: a failed fetch (null) shows zenPlugin_fetchError, while a list of 0 plugins
        // shows pluginConnections_empty; in both cases the list gets no adapter.
        if (plugins == null || plugins.size() == 0) {
            mInfoLabel.setText(plugins == null ? R.string.zenPlugin_fetchError : R.string.pluginConnections_empty);
            mInfoLabel.setVisibility(View.VISIBLE);
            return;
        }
        // titles were built in the same order as plugins, so list position i maps to
        // plugins.get(i) in the click listener.
        mListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startConnection(plugins.get(position));
            }
        });
    }

    private void startConnection(final ZenPlugin plugin) {
        // The cast requires a PluginConnectionActivity host; the activity is taken now, while the
        // fragment is attached, and captured for the background task.
        final PluginConnectionActivity activity = (PluginConnectionActivity) getActivity();
        // Disabling the list keeps a second click from starting another install while this one
        // runs.
        mListView.setEnabled(false);
        mProgress.setVisibility(View.VISIBLE);
        // Installing the plugin goes to the network, so it runs off the main thread; the callback
        // comes back on the main thread.
        DalreTra.runInBackground(new Runnable() {
            @Override
            public void run() {
                activity.startPluginPreference(plugin.manifest.id, null, new Callback() {
                    @Override
                    public void onCompleted(Object... arguments) {
                        if (mListView != null) {
                            mListView.setEnabled(true);
                            mProgress.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }
}
