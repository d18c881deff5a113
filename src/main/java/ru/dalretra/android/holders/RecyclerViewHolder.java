/*
 * Base holder for RecyclerView items. It keeps a weak reference to the hosting MainActivity and
 * offers empty onResume and onPause hooks for subclasses.
 */
package ru.dalretra.android.holders;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.ref.WeakReference;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.MainActivity;

public class RecyclerViewHolder extends RecyclerView.ViewHolder {

    public RecyclerViewHolder(View itemView) {
        super(itemView);
    }

    private WeakReference<MainActivity> mActivityRef;

    public void setActivity(Activity activity) {
        // Any activity that is not a MainActivity clears the stored reference.
        this.mActivityRef = activity instanceof MainActivity ?
                new WeakReference<>((MainActivity) activity) : null;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Falls back to the application's current activity when no MainActivity was set or its
     * reference has been cleared.
     */
    public MainActivity getActivity() {
        MainActivity activity = mActivityRef != null ? mActivityRef.get() : null;
        return activity != null ? activity : (MainActivity) DalreTra.getCurrentActivity();
    }
}
