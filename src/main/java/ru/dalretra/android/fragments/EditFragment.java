package ru.dalretra.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.lang.reflect.ParameterizedType;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.EditActivity;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.ConfirmListener;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.ObjectTable;

/**
 * Base of the object editors hosted by EditActivity. The object comes in the sticky event of type
 * E that EditActivity posts; without an object createObject makes a new one. The menu holds save
 * and, for a stored object, delete. After a save or delete the subclass sets
 * mSaveEvent.objectState and calls finish().
 */
public abstract class EditFragment<T extends ObjectTable, E extends EditFragment.EditEvent<T>, S extends EditFragment.SaveEvent<T>> extends ZenFragment {

    public static class EditEvent<T extends ObjectTable> {
        public T object;
        public OnObjectChangedListener<T> delegate;

        public void postSticky() {
            DalreTra.getEventBus().postSticky(this);
        }
    }

    /**
     * objectState: 1 inserted, 2 updated, 3 deleted.
     */
    public static class SaveEvent<T extends ObjectTable> {
        public T object;
        public int objectState;
    }

    public interface OnObjectChangedListener<T> {
        void onObjectSaved(T object);

        void onObjectDeleted(T object);
    }

    public static class ValidationException extends Exception {
        public String message;
        public View view;

        @Override
        public String getMessage() {
            return message;
        }
    }

    protected T mObject;
    protected E mEvent;
    protected S mSaveEvent;
    protected ObjectTable.Context mContext;
    protected MenuItem mSaveItem;
    private MenuItem mDeleteItem;

    protected abstract T createObject();

    protected abstract void save();

    protected abstract void delete();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<E> eventClass = getEventClass();
        mEvent = DalreTra.getEventBus().getStickyEvent(eventClass);
        if (mEvent == null) {
            try {
                mEvent = eventClass.newInstance();
            } catch (Exception e) {
                DalreTra.reportException(e);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views exist now; a recreated view is filled again from the same object.
        setObject(mObject != null ? mObject : (mEvent.object != null ? mEvent.object : createObject()));
    }

    /**
     * Binds the object. An object that already belongs to a Context keeps it, so whatever shares
     * that Context is saved together with the object.
     */
    public void setObject(T object) {
        mObject = object;
        if (object.getContext() != null) {
            mContext = object.getContext();
        }
        if (mDeleteItem != null) {
            mDeleteItem.setVisible(!object.isInserted());
        }
    }

    @Override
    public void onCreateToolbarOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateToolbarOptionsMenu(menu, inflater);
        if (menu.size() == 0) {
            inflater.inflate(R.menu.edit_fragment, menu);
        }
        mSaveItem = menu.findItem(R.id.save_item);
        mDeleteItem = menu.findItem(R.id.delete_item);
        mDeleteItem.setVisible(mObject != null && !mObject.isInserted());
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        mSaveItem = null;
        mDeleteItem = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save_item) {
            save();
            return true;
        } else if (item.getItemId() == R.id.delete_item) {
            delete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Publishes the result (sticky SaveEvent, then the delegate of the edit event) and closes the
     * editor with RESULT_OK.
     */
    protected void finish() {
        if (mSaveEvent != null) {
            if (mSaveEvent.object == null) {
                mSaveEvent.object = mObject;
            }
            DalreTra.getEventBus().postSticky(mSaveEvent);
            if (mEvent.delegate != null) {
                if (mSaveEvent.objectState == 3) {
                    mEvent.delegate.onObjectDeleted(mObject);
                } else if (mSaveEvent.objectState != 0) {
                    mEvent.delegate.onObjectSaved(mObject);
                }
            }
        }

        if (getLastActivity() instanceof EditActivity) {
            ((EditActivity) getLastActivity()).finishWithResult(Activity.RESULT_OK);
        } else if (getLastActivity() != null) {
            getLastActivity().finish();
        }
    }

    /**
     * Closes the editor once the save is done; after an error the user can save again.
     */
    protected Callback getSaveCallback() {
        return new Callback() {
            @Override
            public void onCompleted(Object... arguments) {
                finish();
            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
                ZenUtils.warning(R.string.error_common);
                if (mSaveItem != null) {
                    mSaveItem.setEnabled(true);
                }
            }
        };
    }

    /**
     * Asks with the message, then deletes the object and closes the editor.
     */
    protected void confirmDelete(int message) {
        ZenUtils.confirm(0, message, new ConfirmListener() {
            @Override
            public void onYes() {
                mObject.delete(new Callback() {
                    @Override
                    public void onCompleted(Object... arguments) {
                        mSaveEvent.objectState = 3;
                        finish();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        ZenUtils.warning(R.string.error_common);
                    }
                });
            }

            @Override
            public void onNo() {
            }
        });
    }

    /**
     * The concrete E, read from the type arguments the subclass gives to EditFragment.
     */
    @SuppressWarnings("unchecked")
    private Class<E> getEventClass() {
        Class<?> c = getClass();
        while (c.getSuperclass() != EditFragment.class) {
            c = c.getSuperclass();
        }
        return (Class<E>) ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[1];
    }
}
