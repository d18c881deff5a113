/*
 * Dashboard screen that lists items in a RecyclerView backed by a DashboardAdapter. The adapter
 * has a normal mode and a settings mode. toggleMode flips the adapter and fades the main toolbar
 * and the extra settings toolbar in and out of view. The fragment listens on the event bus for
 * saved objects and saved widget settings. It only raises a reload flag, which is acted on at once
 * while active and otherwise at the next onResume.
 */
package ru.dalretra.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import de.greenrobot.event.EventBusException;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.adapters.DashboardAdapter;
import ru.dalretra.android.tableobjects.ObjectTable;

public class DashboardFragment extends ZenFragment {

    public static final String TAG = "ru.dalretra.android.DashboardFragment";

    private RecyclerView mRecyclerView;

    private DashboardAdapter mAdapter;

    /**
     * Raised by the two event handlers and cleared by reloadDataIfNeeded, so events that arrive
     * while inactive still lead to one reload later.
     */
    private boolean mShouldReloadData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("");

        // Created once per fragment, so it outlives view recreation. onCreateView reattaches it to
        // each new RecyclerView.
        mAdapter = new DashboardAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dashboard_fragment, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        mAdapter.setRecyclerView(mRecyclerView);

        // Drag and swipe gestures are handled by the callback the adapter supplies.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(mAdapter.getTouchHelperCallback());
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        try {
            // Registration lasts until onDestroy, not onDestroyView, so events still reach a
            // paused fragment or one without a view.
            DalreTra.getEventBus().register(this);
        } catch (EventBusException e) {
            // already registered when the view is recreated
        }

        Toolbar extraToolbar = ((MainActivity) getLastActivity()).getExtraToolbar();
        // The menu is inflated only into an empty toolbar, so a recreated view does not add
        // duplicate items. The listeners below are replaced every time.
        if (extraToolbar.getMenu() == null
                || extraToolbar.getMenu().size() == 0) {
            extraToolbar.inflateMenu(R.menu.save);
            extraToolbar.setNavigationIcon(R.drawable.arrow_left);
            extraToolbar.setTitle(R.string.dashboard_settings);
        }

        extraToolbar.setOnMenuItemClickListener((MenuItem item) -> {
            return onOptionsItemSelected(item);
        });
        extraToolbar.setNavigationOnClickListener((View v) -> {
            toggleMode();
        });
        // When getMode() is false, the extra toolbar is showing. Back then returns to normal mode
        // and reports the press as handled instead of navigating away.
        setOnBackPressedListener(fragment -> {
            boolean handled = false;
            if (!mAdapter.getMode()) {
                toggleMode();
                handled = true;
            }
            return handled;
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DalreTra.getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdapter.setVisible(true);
        reloadDataIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();
        mAdapter.setVisible(false);
    }

    @Override
    public String getScreenName() {
        return "Dashboard";
    }

    @Override
    protected int getLayout() {
        return R.layout.dashboard_fragment;
    }

    @Override
    public void onCreateToolbarOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateToolbarOptionsMenu(menu, inflater);
        if (menu.size() == 0) {
            inflater.inflate(R.menu.settings, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.settings_item:
            case R.id.save_item:
                // Both items leave the current mode, but only save persists the adapter's
                // settings. Settings just switches mode.
                if (item.getItemId() == R.id.save_item) {
                    mAdapter.saveSettings();
                }
                toggleMode();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void onEventMainThread(ObjectTable.SaveEvent event) {
        // A save event that carries no objects is ignored.
        if (event.hasObjects()) {
            mShouldReloadData = true;
            if (isActive()) {
                reloadDataIfNeeded();
            }
        }
    }

    public void onEventMainThread(WidgetSettingsSavedEvent event) {
        mShouldReloadData = true;
        if (isActive()) {
            reloadDataIfNeeded();
        }
    }

    private void reloadDataIfNeeded() {
        if (mShouldReloadData) {
            mShouldReloadData = false;
            if (mAdapter != null) {
                mAdapter.reloadData();
            }
        }
    }

    private void toggleMode() {
        mAdapter.toggleMode();

        MainActivity activity = (MainActivity) getLastActivity();
        // getMode() true fades in the main toolbar and its content, fades out the extra toolbar
        // and enables the menu. false does the reverse.
        animateViewAlpha(activity.getToolbarContent(), mAdapter.getMode());
        animateViewAlpha(activity.getToolbar(), mAdapter.getMode());
        animateViewAlpha(activity.getExtraToolbar(), !mAdapter.getMode());
        activity.setMenuEnabled(mAdapter.getMode());
    }

    private void animateViewAlpha(View view, boolean show) {
        // A 250 ms decelerating fade, from alpha 0 to 1 when showing or 1 to 0 when hiding.
        Animation animation = new AlphaAnimation(show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The final state is applied only at the end. INVISIBLE keeps the view's layout
                // space, so the toolbars do not shift.
                view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Made visible first so that a hidden view can actually be seen fading in; the end
        // listener hides it again if needed.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * A marker event with no fields. Receiving it always raises the reload flag.
     */
    public static class WidgetSettingsSavedEvent {

    }
}
