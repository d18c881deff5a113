/*
 * Shows one sync id string as a card row and passes clicks, long clicks and touch down/up events
 * to a listener that implements the nested EventListener. fillFields binds the label and installs
 * the three view listeners. setObject stores the string through the superclass and then copies it
 * into the label, so fillFields must have run before setObject is called.
 */
package ru.dalretra.android.holders.list;

import android.view.MotionEvent;
import android.view.View;

import ru.dalretra.android.R;
import ru.dalretra.android.holders.ObjectViewHolder;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.widget.TextView;

public class SyncIdHolder extends ObjectViewHolder<String> {

    public TextView title;

    @Override
    protected void fillFields() {
        title = (TextView) view.findViewById(R.id.text_label);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens when no listener is set.
                if (eventListener != null)
                    ((EventListener) eventListener).onItemClick(SyncIdHolder.this);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With no listener this returns false, so the view's default long-click handling
                // goes on; otherwise the listener's result decides whether the long click is
                // consumed.
                return eventListener != null && ((EventListener) eventListener).onItemLongClick(SyncIdHolder.this);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only DOWN and UP are forwarded; MOVE, CANCEL and other actions fall through to
                // false. A listener of another kind gets no touch events at all.
                if (eventListener instanceof EventListener) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        return ((EventListener) eventListener).onDown(SyncIdHolder.this);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        return ((EventListener) eventListener).onUp(SyncIdHolder.this);
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.syncid_card;
    }

    @Override
    public void setObject(String object) {
        super.setObject(object);
        title.setText(this.object);
    }

    /**
     * Callbacks for rows of this kind; the booleans from onItemLongClick, onDown and onUp become
     * the view listeners' return values, so true consumes the event.
     */
    public interface EventListener extends ViewHolder.EventListener {
        void onItemClick(SyncIdHolder holder);

        boolean onItemLongClick(SyncIdHolder holder);

        boolean onDown(SyncIdHolder holder);

        boolean onUp(SyncIdHolder holder);
    }

}
