/*
 * Offers the actions for one reminder marker: add its transaction today or on its date, add with
 * editing, mark it processed, and edit or delete the reminder or its chain. The actions appear
 * either in a bottom sheet built from a menu resource or in an inline list. link(ReminderMarker)
 * must come first, because it stores the marker and looks up its reminder. Both menus drop or
 * retitle entries by comparing the marker date with yesterday and by whether the reminder has an
 * interval. Both paths end in onItemClick with a menu item id, which runs the action and reports
 * any exception.
 */
package ru.dalretra.android.holders.popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.cocosw.bottomsheet.BottomSheet;

import java.util.ArrayList;
import java.util.Date;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.EditActivity;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.holders.PopupListItemViewHolder;
import ru.dalretra.android.holders.PopupViewHolder;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.Reminder;
import ru.dalretra.android.tableobjects.ReminderMarker;
import ru.dalretra.android.tableobjects.Transaction;

public class ReminderMenuHolder extends PopupViewHolder {

    protected ArrayList<Item> mItems;
    protected ListView mListView;
    protected ReminderMarker mReminderMarker;
    protected Reminder mReminder;
    protected Activity mContext;
    /**
     * -1 means no sheet entry has been chosen; the sheet's click listener stores the id and its
     * dismiss listener acts on it.
     */
    private int mClickedItemId = -1;

    public ReminderMenuHolder(@NonNull Activity context) {
        mContext = context;
    }

    public void link(ReminderMarker reminderMarker) {
        mReminderMarker = reminderMarker;
        // Prefers the Reminder already held in the marker's object context. Without a context, or
        // if it is not found there, one is built from the reminder id; if that throws, mReminder
        // stays null and both menus treat it like a reminder with no interval.
        mReminder = reminderMarker.getContext() == null ? null : reminderMarker.getContext().getObject(Reminder.class, reminderMarker.reminder);
        if (mReminder == null)
            try {
                mReminder = new Reminder(reminderMarker.reminder);
            } catch (Exception e) {
                // reminder stays null
            }
    }

    @Override
    public void show() {
        // The bottom sheet is built on first show; link(Object) turns the builder into a
        // BottomSheet before handing it to the superclass.
        if (mPopup == null)
            link(new BottomSheet.Builder(mContext, R.style.BottomSheet_StyleDialog));
        super.show();
    }

    @Override
    public void link(Object popup) {
        if (popup instanceof BottomSheet.Builder) {
            BottomSheet.Builder b = (BottomSheet.Builder) popup;
            b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The chosen action runs when the sheet goes away, not at the moment of the
                    // click; closing without choosing leaves the id at -1 and runs nothing.
                    if (mClickedItemId != -1)
                        ReminderMenuHolder.this.onItemClick(mClickedItemId);
                    if (mOnDismissListener != null)
                        mOnDismissListener.onDismiss(ReminderMenuHolder.this);
                }
            });
            b.listener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // onItemClick switches on R.id values, so which is taken as the chosen entry's
                    // menu item id.
                    mClickedItemId = which;
                }
            });
            b.sheet(R.menu.reminder_marker_menu);
            BottomSheet sheet = b.build();
            // Same date test as getItems: the date entry is kept only when ZenDate.compareDate of
            // yesterday against the marker date is not negative, and its title then shows the
            // marker date in the "_d_ _Mi_" pattern.
            if (ZenDate.compareDate(ZenDate.getDayWithOffset(-1), mReminderMarker.date) >= 0) {
                MenuItem item = sheet.getMenu().findItem(R.id.add_for_date_item);
                String s = ZenDate.format("_d_ _Mi_", mReminderMarker.date);
                item.setTitle(ZenUtils.getString(R.string.reminder_marker_add_for_date, s));
            } else {
                sheet.getMenu().removeItem(R.id.add_for_date_item);
            }
            // For a repeating reminder, the delete entry is retitled to delete only this
            // occurrence and the chain delete stays. Otherwise the chain edit entry becomes a
            // plain edit and the chain delete is removed.
            if (mReminder != null && mReminder.interval != null) {
                sheet.getMenu().findItem(R.id.delete_reminder_item).setTitle(R.string.reminder_marker_delete_this_reminder);
            } else {
                sheet.getMenu().findItem(R.id.edit_reminder_chain_item).setTitle(R.string.reminder_marker_edit);
                sheet.getMenu().removeItem(R.id.delete_reminder_chain_item);
            }
            // Editing a single occurrence is not offered in the sheet, and getItems never adds it
            // either.
            sheet.getMenu().removeItem(R.id.edit_reminder_item);

            // The built sheet replaces the builder, so the superclass receives a BottomSheet; a
            // popup of any other type goes through unchanged.
            popup = sheet;
        }
        super.link(popup);
    }

    @Override
    protected int getLayout() {
        return R.layout.popup;
    }

    @Override
    protected void fillFields() {
        mListView = (ListView) view.findViewById(R.id.list_view);
        mListView.setPadding(0, ZenUtils.applyDimension(8), 0, ZenUtils.applyDimension(8));
        mListView.setDividerHeight(0);
        mListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // getItems returns null until a marker is linked, so the list is empty until then.
                return getItems() == null ? 0 : getItems().size();
            }

            @Override
            public Object getItem(int i) {
                // The click handler reads getItems by position, so it never needs adapter items or
                // ids.
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                PopupListItemViewHolder holder = ViewHolder.getViewHolder(PopupListItemViewHolder.class, convertView, parent);
                holder.textLabel.setText(getItems().get(position).title);
                holder.textLabel.setTextSize(16);
                return holder.view;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The action runs first and the popup is then dismissed, unlike the sheet path,
                // which acts on dismissal.
                ReminderMenuHolder.this.onItemClick(getItems().get(position).index);
                dismiss();
            }
        });
    }

    protected ArrayList<Item> getItems() {
        // Built once and cached, so a later change to the marker date or reminder does not rebuild
        // it. The add order is the display order, and each index is the R.id that onItemClick
        // switches on.
        if (mItems == null && mReminderMarker != null) {
            mItems = new ArrayList<>();
            mItems.add(new Item(ZenUtils.getString(R.string.reminder_marker_add_for_today), R.id.add_for_today_item, 0));
            if (ZenDate.compareDate(ZenDate.getDayWithOffset(-1), mReminderMarker.date) >= 0) {

                mItems.add(new Item(ZenUtils.getString(R.string.reminder_marker_add_for_date, ZenDate.format("_d_ _Mi_", mReminderMarker.date)), R.id.add_for_date_item, 0));
            }
            mItems.add(new Item(ZenUtils.getString(R.string.reminder_marker_add_with_edit), R.id.add_with_edit_item, 0));
            mItems.add(new Item(ZenUtils.getString(R.string.reminder_marker_mark_processed), R.id.mark_processed_item, 1));
            // A reminder with an interval gets chain editing plus two delete entries, one for this
            // occurrence and one for the chain; otherwise a plain edit and a single delete are
            // added.
            if (mReminder != null && mReminder.interval != null) {
                mItems.add(new Item(ZenUtils.getString(R.string.reminder_marker_edit_chain), R.id.edit_reminder_chain_item, 2));
                mItems.add(new Item(ZenUtils.getString(R.string.reminder_marker_delete_this_reminder), R.id.delete_reminder_item, 3));
                mItems.add(new Item(ZenUtils.getString(R.string.reminder_marker_delete_chain), R.id.delete_reminder_chain_item, 3));
            } else {
                mItems.add(new Item(ZenUtils.getString(R.string.reminder_marker_edit), R.id.edit_reminder_chain_item, 2));
                mItems.add(new Item(ZenUtils.getString(R.string.reminder_marker_delete), R.id.delete_reminder_item, 3));
            }
        }
        return mItems;
    }

    /**
     * index is a menu item id. Any exception from the marker, reminder or activity calls is caught
     * and reported, so it never escapes the UI callback.
     */
    protected void onItemClick(int index) {
        try {
            switch (index) {
                case R.id.add_for_today_item:
                    // The confirmation message is shown only if process returns without throwing.
                    mReminderMarker.process(new Date());
                    ZenUtils.message(R.string.transaction_inserted);
                    break;
                case R.id.add_for_date_item:
                    mReminderMarker.process(mReminderMarker.date);
                    ZenUtils.message(R.string.transaction_inserted);
                    break;
                case R.id.add_with_edit_item:
                    // The editor gets a copy of the marker that keeps its id, is marked processed
                    // and has changed cleared. Its transaction, also with changed cleared, is
                    // placed in the same new ObjectTable.Context. The transaction then opens in
                    // EditActivity with REQUEST_CODE, so the result comes back to the activity.
                    ObjectTable.Context context = new ObjectTable.Context();
                    ReminderMarker reminderMarker = new ReminderMarker();
                    reminderMarker.merge(mReminderMarker);
                    reminderMarker.id = mReminderMarker.id;
                    reminderMarker.changed = null;
                    reminderMarker.state = "processed";
                    reminderMarker.setContext(context);
                    Transaction tr = reminderMarker.getTransaction();
                    tr.changed = null;
                    tr.setContext(context);
                    mContext.startActivityForResult(EditActivity.getIntent(mContext, tr, Transaction.class), EditActivity.REQUEST_CODE);
                    break;
                case R.id.mark_processed_item:
                    mReminderMarker.markProcessed();
                    ZenUtils.message(R.string.reminder_marker_processed);
                    break;
                case R.id.edit_reminder_chain_item:
                    // With no reminder this entry does nothing.
                    if (mReminder != null)
                        mContext.startActivityForResult(EditActivity.getIntent(mContext, mReminder, Reminder.class), EditActivity.REQUEST_CODE);
                    break;
                case R.id.delete_reminder_item:
                    mReminderMarker.markDeleted();
                    ZenUtils.message(R.string.transaction_deleted);
                    break;
                case R.id.delete_reminder_chain_item:
                    if (mReminder != null)
                        mReminder.delete(new Callback() {
                            @Override
                            public void onCompleted(Object... data) {
                                ZenUtils.message(R.string.transaction_deleted);
                                DalreTraAPI.sync(null);
                            }
                        });
                    break;
            }
        } catch (Exception ex) {
            DalreTra.reportException(ex);
        }
    }

    /**
     * One row of the inline list: toString supplies the shown title, and index is the R.id passed
     * to onItemClick.
     */
    protected static class Item {
        public String title;
        public int index;
        public int group;

        @Override
        public String toString() {
            return title;
        }

        Item(String title, int index, int group) {
            this.title = title;
            this.index = index;
            this.group = group;
        }
    }
}
