/*
 * Opens editors for accounts, tags, merchants and transactions, passing the edited object through
 * a sticky event on DalreTra's event bus instead of intent extras. The static getIntent overloads
 * choose the Event subclass and the activity that will read it (tags go to EditTagActivity,
 * transactions to EditTransactionActivity, accounts and merchants stay here), post the event and
 * return the intent. On creation, initWithEvent fetches the sticky event of the activity's own
 * class, picks the fragment, reloads the object by id once, and re-posts the fragment's EditEvent.
 * finishWithResult can bring MainActivity back and tells the caller whether the user left the app
 * meanwhile.
 */
package ru.dalretra.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import java.lang.reflect.Constructor;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.fragments.EditAccountFragment;
import ru.dalretra.android.fragments.EditFragment;
import ru.dalretra.android.fragments.EditMerchantFragment;
import ru.dalretra.android.fragments.EditTagFragment;
import ru.dalretra.android.fragments.EditTransactionFragment;
import ru.dalretra.android.fragments.ZenFragment;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Merchant;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.Tag;
import ru.dalretra.android.tableobjects.Transaction;

public class EditActivity extends ToolbarActivity {
    public static final int REQUEST_CODE = 7500;
    /**
     * Marks a chain of editors that began in MainActivity; getIntent copies it forward so
     * finishWithResult knows MainActivity is already underneath.
     */
    public static final String INTENT_DATA_MAIN_ACTIVITY_STARTED = "ru.dalretra.android.data.mainActivityStarted";
    public static final String INTENT_DATA_RESTARTED = "ru.dalretra.android.data.closed";

    /**
     * Set in onStop, returned to the caller under INTENT_DATA_RESTARTED.
     */
    private boolean mRestarted = false;

    /**
     * Вызов активити редактирования по событию для соответствующего редактируемого объекта
     * @param context контекст
     * @param objectEvent событие редактирования объекта
     * @return созданный интент
     */
    public static Intent getIntent(Context context, @NonNull EditFragment.EditEvent objectEvent) {
        // Each branch pairs an Event subclass with the activity whose getEventClass returns it, so
        // only that activity picks the event up; any objectEvent that is not an account, tag or
        // merchant event is treated as a transaction.
        Event event;
        Class activityClass;
        if (objectEvent instanceof EditAccountFragment.EditEvent) {
            event = new Event();
            event.objectClass = Account.class;
            activityClass = EditActivity.class;
        } else if (objectEvent instanceof EditTagFragment.EditEvent) {
            event = new EditTagActivity.Event();
            event.objectClass = Tag.class;
            activityClass = EditTagActivity.class;
        } else if (objectEvent instanceof EditMerchantFragment.EditEvent) {
            event = new Event();
            event.objectClass = Merchant.class;
            activityClass = EditActivity.class;
        } else {
            event = new EditTransactionActivity.Event();
            event.objectClass = Transaction.class;
            activityClass = EditTransactionActivity.class;
        }

        // Keeping objectEvent lets initWithEvent reuse it instead of creating one; posting before
        // the intent is started means the event is there when the new activity is created.
        event.objectEvent = objectEvent;
        event.object = objectEvent.object;
        event.postSticky();
        return getIntent(context, activityClass);
    }

    /**
     * Общая функция создания интента вызова активити редактирования произвольного объекта;
     * если класс объекта не задан, он определяется по самому объекту
     * @param context контекст
     * @param object объект
     * @param objectClass класс объекта (необязательно)
     * @return созданный интент для вызова активити редактирования
     */
    public static Intent getIntent(Context context, ObjectTable object, Class<? extends ObjectTable> objectClass) {
        // With no class given it comes from the object; a null object or any other type falls to
        // Transaction, e.g. (ctx, tag, null) gives Tag.class, an EditTagActivity.Event and
        // EditTagActivity.
        if (objectClass == null) {
            if (object instanceof Account) {
                objectClass = Account.class;
            } else if (object instanceof Tag) {
                objectClass = Tag.class;
            } else if (object instanceof Merchant) {
                objectClass = Merchant.class;
            } else {
                objectClass = Transaction.class;
            }
        }

        Event event;
        Class activityClass;
        if (objectClass == Account.class) {
            event = new Event();
            activityClass = EditActivity.class;
        } else if (objectClass == Tag.class) {
            event = new EditTagActivity.Event();
            activityClass = EditTagActivity.class;
        } else if (objectClass == Merchant.class) {
            event = new Event();
            activityClass = EditActivity.class;
        } else {
            event = new EditTransactionActivity.Event();
            activityClass = EditTransactionActivity.class;
        }

        // A null object means a new one is being created; initWithEvent then skips the reload by
        // id.
        event.object = object;
        event.objectClass = objectClass;
        event.postSticky();
        return getIntent(context, activityClass);
    }

    private static Intent getIntent(Context context, Class activityClass) {
        Intent intent = new Intent(context, activityClass);

        if (context instanceof Activity) {
            Activity callingActivity = (Activity)context;
            // True when the caller is MainActivity or was itself started with the flag, so
            // MainActivity, then a transaction editor, then a tag editor all carry it.
            if (callingActivity instanceof MainActivity || (callingActivity.getIntent() != null &&
                    callingActivity.getIntent().getBooleanExtra(INTENT_DATA_MAIN_ACTIVITY_STARTED,false))) {
                intent.putExtra(INTENT_DATA_MAIN_ACTIVITY_STARTED, true);
            }
        }
        return intent;
    }

    /**
     * Завершение работы с результатом
     * @param resultCode код завершения
     */
    public void finishWithResult(int resultCode) {
        // MainActivity is started only on success, when no caller waits for a result and the chain
        // did not start there; CLEAR_TOP removes activities above an existing MainActivity instead
        // of stacking a new one.
        if (resultCode == RESULT_OK
                && getCallingActivity() == null
                && (getIntent() == null
                    || !getIntent().getBooleanExtra(INTENT_DATA_MAIN_ACTIVITY_STARTED, false))) {
            // используем активити главного экрана в качестве родительского для возврата из процесса редактирования
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // The restarted flag is returned on every result code, cancellation included.
        Intent data = new Intent();
        data.putExtra(INTENT_DATA_RESTARTED, mRestarted);
        setResult(resultCode, data);
        finish();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.toolbar_activity);
    }

    @Override
    protected void performOnCreate() {
        initWithEvent();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // No current activity once this one has stopped means the user has left the app entirely.
        if (DalreTra.getCurrentActivity() == null) {
            // пользователь вышел из приложения полностью
            mRestarted = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides the soft keyboard so it does not stay open over the next screen.
        ZenUtils.hideSoftKeyboard(getWindow().getDecorView().getRootView());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = true;
        // The home arrow cancels through finishWithResult, so the caller still receives the
        // restarted flag.
        if (item.getItemId() == android.R.id.home) {
            finishWithResult(RESULT_CANCELED);
        } else {
            itemSelected = super.onOptionsItemSelected(item);
        }
        return itemSelected;
    }

    /**
     * Back goes to the editor first, so a popup over it closes before the screen does.
     */
    @Override
    protected boolean handleOnBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // False when content_frame holds no ZenFragment or the fragment did not consume the press.
        return fragment instanceof ZenFragment && ((ZenFragment) fragment).onBackPressed();
    }

    /**
     * Subclasses return their own nested Event so each editor reads only the sticky event posted
     * for it.
     */
    protected Class<? extends Event> getEventClass() {
        return Event.class;
    }

    private void initWithEvent() {
        // Null when nothing was posted for this class, e.g. when the activity is launched without
        // getIntent.
        Event event = DalreTra.getEventBus().getStickyEvent(getEventClass());

        EditFragment fragment;

        // With no event, a new transaction is assumed and the back item hidden; the fresh event is
        // posted so a later recreation finds it.
        if (event == null) {
            event = new EditTransactionActivity.Event();
            event.objectClass = Transaction.class;
            event.postSticky();
            setDisplayBackItem(false);
        } else {
            setDisplayBackItem(true);
        }

        // An objectEvent supplied through getIntent is kept; otherwise a fresh one matching the
        // chosen fragment is made.
        if (event.objectClass == Account.class) {
            fragment = new EditAccountFragment();
            if (event.objectEvent == null) {
                event.objectEvent = new EditAccountFragment.EditEvent();
            }

        } else if (event.objectClass == Tag.class) {
            fragment = new EditTagFragment();
            if (event.objectEvent == null) {
                event.objectEvent = new EditTagFragment.EditEvent();
            }

        } else if (event.objectClass == Merchant.class) {
            fragment = new EditMerchantFragment();
            if (event.objectEvent == null) {
                event.objectEvent = new EditMerchantFragment.EditEvent();
            }

        } else {
            fragment = new EditTransactionFragment();
            if (event.objectEvent == null) {
                event.objectEvent = new EditTransactionFragment.EditEvent();
            }
        }

        event.objectEvent.object = event.object;

        // Runs once per event: a recreated activity fetches the same sticky event, and processed
        // stops a second reload. The object is rebuilt through its String-id constructor; if that
        // lookup or call throws, the object passed in is kept.
        if (!event.processed) {
            if (event.objectEvent.object != null) {
                // создаём свежий экземпляр объекта по его id
                try {
                    Constructor ctor = event.objectClass.getConstructor(String.class);
                    event.objectEvent.object = (ObjectTable)ctor.newInstance(event.objectEvent.object.id);
                } catch (Exception e) {

                }
            }
            event.object = event.objectEvent.object;
            event.processed = true;
        }

        // Re-posted on every creation so the sticky EditEvent carries the current object when the
        // fragment is committed below.
        event.objectEvent.postSticky();

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    /**
     * object is null for a new item; objectClass picks the fragment and the constructor used for
     * the reload; processed records that the reload has been done.
     */
    protected static class Event extends DalreTra.Event {
        public ObjectTable object;
        public Class<? extends ObjectTable> objectClass;
        public EditFragment.EditEvent objectEvent;
        private boolean processed = false;
    }
}
