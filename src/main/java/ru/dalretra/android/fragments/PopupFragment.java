package ru.dalretra.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Modal card over a container: a subclass fills the PopupViewGroup returned by onCreateView with
 * its header and content views. The animation arguments are 0 for none and anything else for the
 * slide and fade. A cancelable popup closes on back and on a tap outside the card.
 */
public class PopupFragment extends ZenFragment {
    private static final int ANIMATION_DURATION = 250;

    private int mShowAnimation;
    private boolean mHiding;

    /**
     * Adds the popup over the container with the given id of the manager.
     */
    public void show(FragmentManager fm, int id, int animation, boolean cancelable) {
        mShowAnimation = animation;
        mHiding = false;
        setCancelable(cancelable);
        fm.beginTransaction().add(id, this).commitAllowingStateLoss();
    }

    /**
     * Adds the popup as a child of the fragment, over the fragment's root view, so it goes away
     * together with that fragment. The root view must be a layout that overlaps its children.
     */
    public void showInFragment(Fragment fragment, int animation, boolean cancelable) {
        View root = fragment.getView();
        if (root.getId() == View.NO_ID) {
            root.setId(ViewCompat.generateViewId());
        }
        show(fragment.getChildFragmentManager(), root.getId(), animation, cancelable);
    }

    /**
     * Removes the popup, after a fade when animation is not 0.
     */
    public void hide(int animation) {
        View view = getView();
        if (mHiding || view == null) {
            return;
        }
        mHiding = true;
        if (animation != 0) {
            Animation fade = new AlphaAnimation(1, 0);
            fade.setDuration(ANIMATION_DURATION);
            fade.setInterpolator(new DecelerateInterpolator());
            fade.setFillAfter(true);
            fade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    remove();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(fade);
        } else {
            remove();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        PopupViewGroup view = new PopupViewGroup(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final PopupViewGroup popup = (PopupViewGroup) view;
        popup.onOutsideClick = new Runnable() {
            @Override
            public void run() {
                if (isCancelable()) {
                    hide(1);
                }
            }
        };

        // The subclass has added its views by now; they slide up while the popup fades in.
        if (mShowAnimation != 0) {
            mShowAnimation = 0;
            Animation fade = new AlphaAnimation(0, 1);
            fade.setDuration(ANIMATION_DURATION);
            popup.startAnimation(fade);
            for (View child : new View[]{popup.headerView, popup.contentView}) {
                if (child != null) {
                    Animation slide = new TranslateAnimation(
                            Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                            Animation.RELATIVE_TO_PARENT, 1, Animation.ABSOLUTE, 0);
                    slide.setDuration(ANIMATION_DURATION);
                    slide.setInterpolator(new DecelerateInterpolator());
                    child.startAnimation(slide);
                }
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        if (isCancelable()) {
            hide(1);
            return true;
        }
        return super.onBackPressed();
    }

    private void remove() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
