package ru.dalretra.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import ru.dalretra.android.R;
import ru.dalretra.android.tableobjects.TransactionFilter;

/**
 * The category report opened on its page of period dynamics (bar chart over the periods, rows
 * against budget or usual amounts), with filters saved apart from the report's.
 */
public class TrendFragment extends TagReportFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.screen_trends));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((VerticalViewPager) view.findViewById(R.id.vertical_view_pager)).setCurrentItem(1);
        return view;
    }

    @Override
    protected Integer getFilterSource() {
        return TransactionFilter.SOURCE_TREND;
    }

    @Override
    public String getScreenName() {
        return "Тренды";
    }
}
