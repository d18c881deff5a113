package ru.dalretra.android.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.fragments.CreatePluginConnectionFragment;
import ru.dalretra.android.fragments.PluginPreferencesFragment;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.PluginConnection;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.android.widget.TextView;
import ru.dalretra.android.zenplugin.ZPException;
import ru.dalretra.android.zenplugin.ZenPlugin;
import ru.dalretra.android.zenplugin.ZenPluginHandler;

public class PluginConnectionActivity extends ToolbarActivity {
    public static final String NEW_CONNECTION_FLAG = "NEW_CONNECTION_FLAG";
    public static final String EXTRA_COMPANY_ID = "EXTRA_COMPANY_ID";
    public static final int RESULT_REMOVED = 10;
    public static final int REQUEST_CODE = 2;
    public ZenPlugin plugin;

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DalreTra.startUxCamSessionIfNeeded();
        final String id = getIntent().getStringExtra("id");
        final String uid = getIntent().getStringExtra("uid");
        final long companyId = getIntent().getLongExtra(EXTRA_COMPANY_ID, -1);
        if (uid != null) {
            mToolbar.setTitle(R.string.screen_connectionParameters);
            if (id == null) {
                DalreTra.runInBackground(() -> {
                    try {
                        PluginConnection connection = new PluginConnection(uid);
                        startPluginPreference(connection.pluginID, connection.id, new Callback() {
                            @Override
                            public void onCompleted(Object... arguments) {

                            }
                        });
                    } catch (Exception e) {
                        DalreTra.runOnMainThread(() -> {
                            Toast.makeText(getApplicationContext(), getString(R.string.zenPlugin_fetchingDataError), Toast.LENGTH_LONG).show();
                            finish();
                        });
                    }
                });

            } else {
                DalreTra.runInBackground(() -> {
                    startPluginPreference(id, uid, new Callback() {
                        @Override
                        public void onCompleted(Object... arguments) {

                        }
                    });
                });
            }
        } else if (companyId != -1) {
            mToolbar.setTitle(R.string.screen_connectionParameters);
            final ViewGroup viewGroup = findViewById(R.id.content_frame);
            ProgressWheel progressWheel = (ProgressWheel) ZenUtils.inflateLayout(R.layout.progress_whell, viewGroup);
            progressWheel.spin();
            viewGroup.addView(progressWheel);
            DalreTra.runInBackground(new Runnable() {
                @Override
                public void run() {
                    startPluginPreference(getIntent().getLongExtra(EXTRA_COMPANY_ID, -1), new Callback() {
                        @Override
                        public void onCompleted(Object... arguments) {
                        }
                    });
                }
            });
        } else {
            mToolbar.setTitle(R.string.screen_connectionList);
            CreatePluginConnectionFragment fragment = new CreatePluginConnectionFragment();
            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.empty_toolbar_activity);
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        this.mToolbar = (Toolbar) findViewById(R.id.toolbar);
        this.mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        this.mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });
    }

    public void startPluginPreference(final String id, String uid, final Callback callback) {
        try {
            ZenPluginHandler.installPlugin(id);
            final ZenPlugin plugin;
            if (uid == null) {
                plugin = new ZenPlugin(id, UUID.randomUUID().toString());
            } else {
                plugin = new ZenPlugin(id, uid);
            }
            final List<Account> skipped = prepareSkipped(ZenPlugin.getSkippedAccounts(plugin.uid), plugin.getAccountsMapping());
            DalreTra.runOnMainThread(() -> {
                PluginConnectionActivity.this.plugin = plugin;
                callback.onCompleted();
                if (Build.VERSION.SDK_INT >= 11 && isActive()) {
                    String accountId = getIntent().getStringExtra("accountId");
                    Bundle bundle = new Bundle();
                    final ViewGroup contentView = (ViewGroup) PluginConnectionActivity.this.findViewById(R.id.content_frame);
                    contentView.removeAllViews();
                    final View preferencesView = ZenUtils.inflateLayout(R.layout.plugin_preferences_fragment, contentView);
                    contentView.addView(preferencesView);
                    TextView descriptionTextView = (TextView) preferencesView.findViewById(R.id.description);
                    descriptionTextView.setText(plugin.manifest.description != null ? plugin.manifest.description : getString(R.string.zenPlugin_no_description));
                    RecyclerView recyclerView = preferencesView.findViewById(R.id.skipped_accounts_list);
                    recyclerView.setNestedScrollingEnabled(false);
                    View skippedAccountsContainer = preferencesView.findViewById(R.id.skipped_accounts_container);
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    recyclerView.setAdapter(new Adapter(Profile.getPluginAccounts(plugin.uid, skipped), skipped));
                    skippedAccountsContainer.setVisibility(recyclerView.getAdapter().getItemCount() > 0 ? View.VISIBLE : View.GONE);
                    View sendLogButtonContainer = findViewById(R.id.send_log_button_container);
                    ZenPlugin.Info info = ZenPluginHandler.getLastRunInfo(plugin.uid);
                    if (info != null && info.log != null) {
                        sendLogButtonContainer.findViewById(R.id.send_log_button).setOnClickListener(view -> ZenPluginHandler.sendRunInfo(info));
                    } else {
                        sendLogButtonContainer.setVisibility(View.GONE);
                    }
                    PluginPreferencesFragment fragment = new PluginPreferencesFragment();
                    bundle.putString("id", plugin.manifest.id);
                    bundle.putString("uid", plugin.uid);
                    bundle.putString("accountId", accountId);
                    if (uid == null)
                        bundle.putString(NEW_CONNECTION_FLAG, NEW_CONNECTION_FLAG);
                    fragment.setArguments(bundle);
                    getFragmentManager().beginTransaction().replace(R.id.preferences_container, fragment).commit();
                }
            });
        } catch (Exception e) {
            DalreTra.runOnMainThread(() -> {
                callback.onCompleted();
                ZenUtils.message(R.string.zenPlugin_fetchError);
            });
        }
    }

    List<Account> prepareSkipped(@Nullable List<Account> skipped, @Nullable HashMap<String, String> map) {
        List<Account> result = new ArrayList<>();
        if (skipped != null) {
            for (Account acc : skipped) {
                if (map != null && map.containsValue(acc.id)) {
                    String accId = ZenUtils.getKeyByValue(map, acc.id);
                    Account account = Profile.getAccount(accId);
                    if (account != null)
                        result.add(account);
                } else
                    result.add(acc);
            }
        }
        return result;
    }

    public void startPluginPreference(final Long company, final Callback callback) {
        try {
            ArrayList<ZenPlugin> data = ZenPluginHandler.fetchAvailablePlugins();
            for (ZenPlugin plugin : data) {
                if (plugin.manifest != null && plugin.manifest.company.equals(company)) {
                    startPluginPreference(plugin.manifest.id, null, callback);
                }
            }
        } catch (Exception e) {
            DalreTra.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onCompleted();
                    ZenUtils.message(R.string.zenPlugin_fetchError);
                }
            });
        }
    }

    public void startPlugin() {
        ZenUtils.hideSoftKeyboard();
        if (!ZenPlugin.isRunning(plugin.uid)) {
            ZenPluginHandler.getHandler().post(() -> {
                ZenPlugin.removeLostConnections();
                try {
                    final int[] count = {0};
                    final String companyTitle = plugin.manifest.getTitle();
                    DalreTra.getMainThreadHandler().postDelayed(() -> {
                        if (DalreTra.getCurrentActivity() != null)
                            DalreTra.getCurrentActivity().showSnackbar(Snackbar.LENGTH_INDEFINITE, ZenUtils.getString(R.string.zenPlugin_started, companyTitle), true, null, null);
                    }, 1000);
                    ZenPlugin.Info info = plugin.run();
                    if (info != null) {
                        plugin.getConnection().saveNow();
                        count[0] = info.event != null && info.event.inserted != null && info.event.inserted.get(Transaction.class) != null ? info.event.inserted.get(Transaction.class).size() : 0;
                        DalreTra.runOnMainThread(() -> {
                            if (DalreTra.getCurrentActivity() != null)
                                DalreTra.getCurrentActivity().showSnackbar(Snackbar.LENGTH_LONG, count[0] == 0 ? ZenUtils.getString(R.string.zenPlugin_finished) : ZenUtils.getString(R.string.zenPlugin_finishedWithCount, count[0]), true, null, null);
                            DalreTra.getEventBus().post(new ZenPlugin.SyncEvent(plugin.uid, ZenPlugin.SyncEvent.STATUS_FINISHED));
                        });
                    }
                } catch (ZPException e) {
                    plugin.remove();
                    ZenPluginHandler.handleException(e);
                    DalreTra.runOnMainThread(() -> {
                        if (DalreTra.getCurrentActivity() != null)
                            DalreTra.getCurrentActivity().showSnackbar(Snackbar.LENGTH_LONG, ZenUtils.getString(R.string.zenPlugin_error), true, null, null);
                    });
                } catch (Exception e) {
                    plugin.remove();
                    DalreTra.reportException(e);
                    DalreTra.runOnMainThread(() -> {
                        if (DalreTra.getCurrentActivity() != null)
                            DalreTra.getCurrentActivity().showSnackbar(Snackbar.LENGTH_LONG, ZenUtils.getString(R.string.zenPlugin_error), true, null, null);
                    });
                }
            });
            this.finish();
        }
    }

    private static class SkippedViewHolder extends RecyclerView.ViewHolder {
        public TextView textLabel;
        public View cross, separator;

        public SkippedViewHolder(View itemView) {
            super(itemView);
            textLabel = (TextView) itemView.findViewById(R.id.account_title);
            cross = itemView.findViewById(R.id.remove_button);
            separator = itemView.findViewById(R.id.separator);
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        void setText(String string) {
            ((TextView) itemView).setText(string);
        }
    }

    public static class Adapter extends RecyclerView.Adapter {

        private static final int ITEM_TYPE_HEADER = 0;
        private static final int ITEM_TYPE_ACCOUNT = 1;
        private final List<Account> mPluginAccounts;
        private final List<Account> mSkippedAccounts;
        private List<Item> mItems;
        public Adapter(List<Account> pluginAccounts, @Nullable List<Account> skippedAccounts) {
            mPluginAccounts = pluginAccounts;
            mSkippedAccounts = skippedAccounts == null ? new ArrayList<>() : skippedAccounts;
            updateItems();
        }

        private void updateItems() {
            List<Item> items = new ArrayList<>();
            if (mPluginAccounts.size() > 0) {
                items.add(new Item(null, ZenUtils.getString(R.string.zenPlugin_accountsWithConnection)));
                for (Account acc : mPluginAccounts) {
                    items.add(new Item(acc, null));
                }
                if (mSkippedAccounts.size() > 0) {
                    items.add(new Item(null, ZenUtils.getString(R.string.zenPlugin_skippedAccounts)));
                    for (Account acc : mSkippedAccounts) {
                        items.add(new Item(acc, null));
                    }
                }
            }
            mItems = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == ITEM_TYPE_HEADER ?
                    new HeaderViewHolder(ZenUtils.inflateLayout(R.layout.plugin_account_header_item, parent)) :
                    new SkippedViewHolder(ZenUtils.inflateLayout(R.layout.plugin_skipped_account_item, parent));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) holder).setText(mItems.get(position).headerText);
            } else {
                SkippedViewHolder h = ((SkippedViewHolder) holder);
                Account account = mItems.get(position).account;
                if (account != null) {
                    h.textLabel.setText(account.title);
                    // the only connected account cannot be removed
                    h.cross.setVisibility(position == 1 && (mItems.size() - mSkippedAccounts.size() == 2 || mItems.size() - mSkippedAccounts.size() == 3 && mSkippedAccounts.size() > 0) ? View.GONE : View.VISIBLE);
                    h.cross.setOnClickListener(view -> {
                        if (Profile.isSkippedAccount(account.id, mSkippedAccounts)) {
                            mSkippedAccounts.remove(account);
                            mPluginAccounts.add(account);
                        } else {
                            mSkippedAccounts.add(account);
                            mPluginAccounts.remove(account);
                        }
                        Activity activity = DalreTra.getCurrentActivity();
                        if (activity instanceof PluginConnectionActivity)
                            ZenPlugin.setSkippedAccounts(((PluginConnectionActivity) activity).plugin.uid, mSkippedAccounts);
                        updateItems();
                        notifyDataSetChanged();
                    });
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            return mItems.get(position).headerText != null ? ITEM_TYPE_HEADER : ITEM_TYPE_ACCOUNT;
        }

        @Override
        public int getItemCount() {
            return mItems != null ? mItems.size() : 0;
        }
    }

    private static class Item {
        final Account account;
        final String headerText;

        public Item(Account account, String text) {
            this.account = account;
            this.headerText = text;
        }
    }

}
