/*
 * Loads the instruments once when constructed and sorts them case-insensitively by title.
 * getItemPosition finds an instrument's row so that the caller can pass it to setSelection, which
 * marks a single row as selected. The row ids are the instruments' lid values.
 */
package ru.dalretra.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.dalretra.android.holders.InstrumentListHolder;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.tableobjects.ObjectTable;

/**
 * Every currency of the instrument table, sorted by the title shown in the rows. The row at the
 * selection position is drawn selected.
 */
public class InstrumentsAdapter extends BaseAdapter {
    private final ArrayList<Instrument> mInstruments;
    /**
     * -1 marks no row, because no position equals it.
     */
    private int mSelection = -1;

    public InstrumentsAdapter() {
        ArrayList<Instrument> instruments = ObjectTable.findAll(Instrument.class, null, null, null);
        // A null result from findAll leaves the list empty.
        mInstruments = instruments != null ? instruments : new ArrayList<Instrument>();
        Collections.sort(mInstruments, new Comparator<Instrument>() {
            @Override
            public int compare(Instrument lhs, Instrument rhs) {
                return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
            }
        });
    }

    public void setSelection(int position) {
        mSelection = position;
        // Every row is redrawn, so the previously selected row loses its mark.
        notifyDataSetChanged();
    }

    /**
     * Matches by id; -1 when the instrument is not in the list.
     */
    public int getItemPosition(Instrument instrument) {
        for (int i = 0; i < mInstruments.size(); i++) {
            // Ids are compared with equals, not identity.
            if (mInstruments.get(i).lid.equals(instrument.lid))
                return i;
        }
        return -1;
    }

    @Override
    public int getCount() {
        return mInstruments.size();
    }

    @Override
    public Object getItem(int position) {
        return mInstruments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mInstruments.get(position).lid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InstrumentListHolder holder = ViewHolder.getViewHolder(InstrumentListHolder.class, convertView, parent);
        holder.setObject(mInstruments.get(position));
        holder.setSelected(position == mSelection);
        return holder.getView();
    }
}
