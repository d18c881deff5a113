/*
 * Test screen for the JavaScript plugin engine. On view creation it fetches the available plugins
 * off the main thread, creates a ZenPlugin, and enables the run button on success or shows the
 * exception text on failure. The run button starts the plugin in the background via sberTest. The
 * test button opens a PluginAccountsDialogFragment over the whole activity. JavaScript exceptions
 * delivered to handle are only logged.
 */
package ru.dalretra.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.widget.Button;
import ru.dalretra.android.widget.TextView;
import ru.dalretra.android.zenplugin.ZenPlugin;
import ru.dalretra.android.zenplugin.ZenPluginHandler;

public class JsTestFragment extends ZenFragment implements JSContext.IJSExceptionHandler {

    Button mButton,mPreferencesButton,mTestButton;
    TextView mOutput;
    /**
     * Assigned on a background thread during onCreateView. The run button is enabled only after
     * this assignment, so a click always finds a plugin.
     */
    ZenPlugin mPlugin;

    @Override
    protected int getLayout() {
        return R.layout.js_test_fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);
        mButton = (Button) view.findViewById(R.id.button);
        // Stays disabled until the background setup succeeds, and for good if it fails.
        mButton.setEnabled(false);
        mPreferencesButton = (Button) view.findViewById(R.id.button_preferences);
        mTestButton = (Button) view.findViewById(R.id.button_test);
        mOutput = (TextView) view.findViewById(R.id.output);

        // Fetching runs off the main thread. On any exception the button stays disabled and
        // the error is logged and shown.
        DalreTra.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    ZenPluginHandler.fetchAvailablePlugins();
                    mPlugin = new ZenPlugin();
                    DalreTra.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mButton.setEnabled(true);
                        }
                    });
                } catch (Exception e) {
                    Log.i("EXC", e.toString());
                    final String message = e.toString();
                    DalreTra.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mOutput.setText(message);
                        }
                    });
                }
            }
        });


        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sberTest returns "result" at once, so that text appears first. The background
                // run replaces it with "OK" only if mPlugin.run completes without an exception;
                // failures are just logged.
                mOutput.setText(sberTest());
            }
        });
        mTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Account finalAccount = new Account();
                finalAccount.title = "title";
                finalAccount.balance = BigDecimal.ZERO;
                finalAccount.syncID = new HashSet<String>();

                FragmentManager fragmentManager = DalreTra.getCurrentActivity().getSupportFragmentManager();
                PluginAccountsDialogFragment testDialogFragment = new PluginAccountsDialogFragment();
                PluginAccountsDialogFragment.OnDialogResponseListener l = new PluginAccountsDialogFragment.OnDialogResponseListener() {
                    @Override
                    public void onAddAccount(Account account) {
                        Log.i("I", "onAddAccount");
                    }

                    @Override
                    public void onLinkAccount(Account account) {

                    }

                    @Override
                    public void onSkipAccount() {

                    }
                };
                // The listener is attached before the transaction is committed. Only onAddAccount
                // does anything, and it only logs.
                testDialogFragment.setListener(l);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // The dialog replaces the activity's whole content view. It is added to the back
                // stack so Back returns to this screen.
                transaction.replace(android.R.id.content, testDialogFragment).addToBackStack(null).commit();
            }
        });
        return view;
    }


    /**
     * Starts mPlugin.run on a background thread and returns a placeholder string immediately,
     * without waiting for the run.
     */
    private String sberTest() {
        DalreTra.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    mPlugin.run();
                    DalreTra.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mOutput.setText("OK");
                        }
                    });
                } catch (Exception e) {
                    Log.i("EXC", e.toString());
                }
            }
        });
        return "result";
    }


    /**
     * Fetches plugins in the background. If at least one exists, it posts the first plugin's title
     * to the output and installs that plugin by its manifest id on the same background thread. An
     * empty list does nothing, and exceptions are logged with a stack trace.
     */
    private void testZenPlugin() {
        DalreTra.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<ZenPlugin> plugins = ZenPluginHandler.fetchAvailablePlugins();
                    if (plugins.size() > 0) {
                        DalreTra.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                mOutput.setText(plugins.get(0).manifest.getTitle());
                            }
                        });
                        ZenPluginHandler.installPlugin(plugins.get(0).manifest.id);
                    }
                } catch (Exception e) {
                    Log.i("JS_Test", e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void handle(JSException e) {
        Log.i("JS_exception", e.toString());
    }
}
