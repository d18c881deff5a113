package ru.dalretra.android.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import ru.dalretra.android.R;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Notification;
import ru.dalretra.android.widget.TextView;

/**
 * Timeline card of a notification. A tap on the card calls onClick, which subclasses extend.
 * The views are looked up on itemView: header and header_label for the day header (header is
 * optional), text_label for the notification text.
 */
public abstract class NotificationViewHolder<T extends Notification> extends RecyclerView.ViewHolder {
    public View header;
    public TextView headerLabel;
    protected TextView mTextLabel;
    protected T mNotification;

    /**
     * parent becomes itemView; the layout is inflated into its child frameId.
     */
    public NotificationViewHolder(ViewGroup parent, int frameId, int layout) {
        super(parent);
        ViewGroup frame = (ViewGroup) parent.findViewById(frameId);
        frame.addView(ZenUtils.inflateLayout(layout, frame));
        fillFields();
    }

    public NotificationViewHolder(View view) {
        super(view);
        fillFields();
    }

    private void fillFields() {
        header = itemView.findViewById(R.id.header);
        headerLabel = (TextView) itemView.findViewById(R.id.header_label);
        mTextLabel = (TextView) itemView.findViewById(R.id.text_label);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationViewHolder.this.onClick();
            }
        });
    }

    /**
     * A null or empty header hides the header block.
     */
    public void setNotification(T notification, String header) {
        mNotification = notification;
        if (this.header != null) {
            if (header != null && header.length() > 0) {
                headerLabel.setText(header);
                this.header.setVisibility(View.VISIBLE);
            } else {
                this.header.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A swiped-away notification is deleted.
     */
    public void onSwiped() {
        mNotification.delete();
    }

    protected void onClick() {
        mNotification.onClick();
    }
}
