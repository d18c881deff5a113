/*
 * Base for view holders that bind to an inflated layout and are stored in the view's tag under
 * R.string.view_holder, so a recycled view can hand back its holder. getViewHolder finds or
 * creates a holder. setView attaches a view, then runs the subclass hooks fillFields and
 * bindEvents in that order.
 */
package ru.dalretra.android.holders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.support.Processor;
import ru.dalretra.android.support.ZenUtils;

public abstract class ViewHolder {

    public interface EventListener {

    }

    public View view;
    protected EventListener eventListener;
    public View separator;
    protected Context context = null;

    public static <T extends ViewHolder> T getViewHolder(Class<T> holderClass) {
        return getViewHolder(holderClass, null, null, null);
    }

    public static <T extends ViewHolder> T getViewHolder(Class<T> holderClass, View view) {
        return getViewHolder(holderClass, view, null, null);
    }

    public static <T extends ViewHolder> T getViewHolder(Class<T> holderClass, View view, ViewGroup parent) {
        return getViewHolder(holderClass, view, parent, null);
    }

    /**
     * The tagged holder is reused only when its class equals holderClass exactly. Otherwise a new
     * one is made through the public no-argument constructor, bound to view or to a layout
     * inflated into parent, and passed to processor. Creation failures are reported and can leave
     * the result null.
     */
    public static <T extends ViewHolder> T getViewHolder(Class<T> holderClass, View view, ViewGroup parent, Processor<T> processor) {
        T holder = (T) (view != null ? view.getTag(R.string.view_holder) : null);

        if (holder != null && !holder.getClass().equals(holderClass))
            holder = null;

        if (holder == null) {
            try {
                holder = holderClass.getConstructor().newInstance();
                holder.setView(view != null ? view : holder.inflateLayout(parent));
                if (processor != null)
                    processor.onNext(holder);
            } catch (Exception e) {
                DalreTra.reportException(e);
            }
        }
        return holder;
    }

    public ViewHolder() {
        // Only a default; setView replaces it with the attached view's context.
        context = ZenUtils.getCurrentContext();
    }

    public View inflateLayout(ViewGroup parent) {
        return ZenUtils.inflateLayout(getLayout(), parent);
    }

    protected abstract int getLayout();

    public final View inflateLayout() {
        return inflateLayout(null);
    }

    public final View getView() {
        // The view is inflated lazily without a parent on first access.
        if (view == null)
            setView(inflateLayout());
        return view;
    }

    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    public void setView(View view) {
        if (view != this.view) {
            if (view == null)
                view = inflateLayout();

            // When the view was already tagged by a holder of the same class, its public fields
            // are copied into this one before fillFields rebinds the view fields. Public values
            // that fillFields doesn't set therefore carry over to the new holder.
            ViewHolder src = (ViewHolder) view.getTag(R.string.view_holder);

            if (src != null && src.getClass().equals(this.getClass())) {
                Field[] fields = src.getClass().getFields();
                for (Field field : fields) {
                    try {
                        field.set(this, field.get(src));
                    } catch (IllegalAccessException e) {
                        // nothing
                    }
                }
            }

            view.setTag(R.string.view_holder, this);

            this.context = view.getContext();
            this.view = view;
            this.fillFields();
            this.bindEvents();
        }
    }

    protected void fillFields() {

    }

    protected void bindEvents() {

    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSelected(boolean selected) {
    }
}
