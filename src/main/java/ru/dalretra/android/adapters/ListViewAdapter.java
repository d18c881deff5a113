package ru.dalretra.android.adapters;

import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * A list adapter that also handles its own row clicks, so one object can be given to both
 * ListView.setAdapter and ListView.setOnItemClickListener.
 */
public abstract class ListViewAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
}
