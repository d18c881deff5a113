package ru.dalretra.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.activities.ToolbarActivity;
import ru.dalretra.android.activities.ZenActivity;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.ProcessorStoppable;
import ru.dalretra.android.tableobjects.TransactionFilter;

/**
 * Base of the app's screens. A fragment is active while it is resumed and visible to the user; a
 * pager page that is not the current one stays inactive, and MainActivity switches pages between
 * the two states by calling onResume and onPause itself. The active fragment owns the title and,
 * through shouldDisableMenu, the drawer lock. With mSelfManagedCycle the subclass calls its own
 * lifecycle methods without a FragmentManager.
 */
public class ZenFragment extends DialogFragment {

    public static class Event {
        public void post() {
            DalreTra.getEventBus().post(this);
        }

        public void postSticky() {
            DalreTra.getEventBus().postSticky(this);
        }
    }

    protected ZenActivity mActivity;
    protected Toolbar mToolbar;
    protected Menu mMenu;
    protected boolean mPaidFunctionsEnabled = true;
    protected boolean mSelfManagedCycle = false;
    protected boolean mInvalidateMenuOnStart = true;

    private String mTitle;
    private boolean mTitleSet = false;
    private boolean mStarted = false;
    private boolean mResumed = false;
    private boolean mActive = false;
    private Class<? extends ZenFragment> mViewTag;
    private ProcessorStoppable<ZenFragment> mOnBackPressedListener;
    private ArrayList<Runnable> mOnStartListeners;
    private ArrayList<Runnable> mOnResumeListeners;
    private ArrayList<Callback> mOnDoneListeners;

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        // The framework reaches this overload through onAttach(Context); a self-managed subclass
        // calls it directly.
        super.onAttach(activity);
        if (activity instanceof ZenActivity) {
            mActivity = (ZenActivity) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mSelfManagedCycle) {
            // Never shown through show(), so there is no dialog to set up.
            setShowsDialog(false);
        } else {
            setHasOptionsMenu(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return getLayout() != 0 ? inflater.inflate(getLayout(), container, false) : null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyViewTag(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        mStarted = true;
        if (mInvalidateMenuOnStart && mActivity != null) {
            mActivity.supportInvalidateOptionsMenu();
        }
        if (mOnStartListeners != null) {
            ArrayList<Runnable> listeners = mOnStartListeners;
            mOnStartListeners = null;
            for (Runnable listener : listeners) {
                listener.run();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        if (!mActive && getUserVisibleHint()) {
            mActive = true;
            applyTitle();
            if (shouldDisableMenu() && mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).setMenuEnabled(false);
            }
            if (getScreenName() != null) {
                DalreTra.reportScreen(getScreenName());
            }
        }
        if (mOnResumeListeners != null) {
            ArrayList<Runnable> listeners = mOnResumeListeners;
            mOnResumeListeners = null;
            for (Runnable listener : listeners) {
                listener.run();
            }
        }
    }

    @Override
    public void onPause() {
        if (mActive && shouldDisableMenu() && mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).setMenuEnabled(true);
        }
        mActive = false;
        mResumed = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        mStarted = false;
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        onCreateToolbarOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        mMenu = null;
    }

    /**
     * Fills the toolbar menu of the activity while this fragment's menu is visible.
     */
    public void onCreateToolbarOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;
    }

    public ZenActivity getLastActivity() {
        return mActivity;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * A null title clears the toolbar title. Until a title is set the toolbar keeps its own.
     */
    public void setTitle(String title) {
        mTitle = title;
        mTitleSet = true;
        if (mActive) {
            applyTitle();
        }
    }

    public void setViewTag(Class<? extends ZenFragment> tag) {
        mViewTag = tag;
        if (getView() != null) {
            applyViewTag(getView());
        }
    }

    /**
     * Runs the listener at once when started, otherwise once on the next onStart.
     */
    public void addOnStartListener(Runnable listener) {
        if (mStarted) {
            listener.run();
        } else {
            if (mOnStartListeners == null) {
                mOnStartListeners = new ArrayList<>();
            }
            mOnStartListeners.add(listener);
        }
    }

    /**
     * Runs the listener at once when resumed, otherwise once on the next onResume.
     */
    public void addOnResumeListener(Runnable listener) {
        if (mResumed) {
            listener.run();
        } else {
            if (mOnResumeListeners == null) {
                mOnResumeListeners = new ArrayList<>();
            }
            mOnResumeListeners.add(listener);
        }
    }

    public void addOnDoneListener(Callback callback) {
        if (mOnDoneListeners == null) {
            mOnDoneListeners = new ArrayList<>();
        }
        mOnDoneListeners.add(callback);
    }

    /**
     * Reports that the user finished with this screen; every done listener gets the arguments.
     */
    public void done(Object... arguments) {
        if (mOnDoneListeners != null) {
            for (Callback callback : new ArrayList<>(mOnDoneListeners)) {
                callback.onCompleted(arguments);
            }
        }
    }

    /**
     * Leaves the screen: a fragment shown in a container with a back stack pops it; a dialog is
     * closed and any other fragment removed.
     */
    public void back() {
        FragmentManager fm = getFragmentManager();
        if (!getShowsDialog() && fm != null && fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            dismissAllowingStateLoss();
        }
    }

    public void setOnBackPressedListener(ProcessorStoppable<ZenFragment> listener) {
        mOnBackPressedListener = listener;
    }

    /**
     * Gives the back press to the visible child screens, newest first, then to the listener.
     * Returns true when it was consumed.
     */
    public boolean onBackPressed() {
        if (isAdded()) {
            List<Fragment> children = getChildFragmentManager().getFragments();
            for (int i = children.size() - 1; i >= 0; i--) {
                Fragment child = children.get(i);
                if (child instanceof ZenFragment && child.isVisible() && ((ZenFragment) child).onBackPressed()) {
                    return true;
                }
            }
        }
        return mOnBackPressedListener != null && mOnBackPressedListener.onNext(this);
    }

    /**
     * Subclasses with a scrolling list move it back to the top.
     */
    public void scrollToStart() {
    }

    /**
     * Opens the filter screen over the activity on a copy of the filter, so leaving it without
     * applying changes nothing.
     */
    protected void showFilterFragment(TransactionFilter filter, int options, TransactionFilter.Filterable filterable) {
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fragment_open_enter, R.anim.fragment_open_exit, R.anim.fragment_close_enter, R.anim.fragment_close_exit)
                .add(R.id.modal_frame, new FilterFragment(new TransactionFilter(filter), options, filterable))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Closes the filter screen when it is the one open over the activity.
     */
    protected void closeFilterFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.findFragmentById(R.id.modal_frame) instanceof FilterFragment) {
            fragmentManager.popBackStack();
        }
    }

    public void setPaidFunctionsEnabled(boolean enabled, boolean animated) {
        mPaidFunctionsEnabled = enabled;
    }

    public String getScreenName() {
        return null;
    }

    /**
     * Layout inflated by the default onCreateView; 0 means no view.
     */
    protected int getLayout() {
        return 0;
    }

    /**
     * True locks the drawer and page swiping of MainActivity while this fragment is active.
     */
    public boolean shouldDisableMenu() {
        return false;
    }

    private void applyTitle() {
        if (!mTitleSet) {
            return;
        }
        if (mToolbar != null) {
            mToolbar.setTitle(mTitle);
        } else if (mActivity instanceof ToolbarActivity && mActivity.getSupportActionBar() != null) {
            ((ToolbarActivity) mActivity).setToolbarTitle(mTitle);
        }
    }

    private void applyViewTag(View view) {
        // MainActivity finds a pager page by this tag and reads the fragment from view_holder.
        if (mViewTag != null) {
            view.setTag(mViewTag);
            view.setTag(R.string.view_holder, this);
        }
    }
}
