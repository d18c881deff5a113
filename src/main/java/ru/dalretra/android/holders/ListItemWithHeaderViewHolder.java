package ru.dalretra.android.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.dalretra.android.R;
import ru.dalretra.android.widget.TextView;

/**
 * List row with a date header above it. The layout holds the header block (header), its label
 * (header_label) and, optionally, a separator shown when there is no header (top_separator).
 */
public class ListItemWithHeaderViewHolder extends RecyclerView.ViewHolder {
    public View header;
    public TextView headerLabel;
    public View topSeparator;

    public ListItemWithHeaderViewHolder(View view) {
        super(view);
        header = view.findViewById(R.id.header);
        headerLabel = (TextView) view.findViewById(R.id.header_label);
        topSeparator = view.findViewById(R.id.top_separator);
    }
}
