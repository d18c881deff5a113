/*
 * Backs one shared sync Observable: every subscriber of that Observable is added to a list, and
 * the first one to get past the class-wide mSyncing check starts the run. The run posts a DiffTask
 * to the sync handler thread, and DiffTask reports through mListener. mListener updates the shared
 * SyncData or error and replays the current state to every subscriber. When the run ends, finish()
 * clears mSyncing and subscribes EMPTY to any sync Observable created meanwhile, so queued callers
 * get the next run. The list, the data, the error and mStarted are guarded by the mListener lock.
 */
package ru.dalretra.android.controlaouth;

import android.os.Looper;

import java.util.LinkedList;
import java.util.List;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.tableobjects.ObjectTable;

import rx.Observable;
import rx.Subscriber;

final class SyncOnSubscribe implements Observable.OnSubscribe<DalreTraAPI.SyncData> {

    private final List<Subscriber<? super DalreTraAPI.SyncData>> mSubscribers = new LinkedList<>();
    private final DalreTraAPI.SyncData mData = new DalreTraAPI.SyncData();

    /**
     * mHasDefaultSubscriber keeps the shared default subscriber from joining the same run twice.
     * mStarted, once set, sends later subscribers straight to a replay of the current state.
     */
    private boolean mHasDefaultSubscriber;
    private Throwable mError;
    private boolean mStarted;

    @Override
    public void call(Subscriber<? super DalreTraAPI.SyncData> subscriber) {
        synchronized (mListener) {
            if (subscriber == DalreTraAPI.mSyncDefaultSubscriber) {
                if (mHasDefaultSubscriber) {
                    return;
                }
                mHasDefaultSubscriber = true;
            }
            mSubscribers.add(subscriber);
            // A latecomer gets the latest progress, or the final result, at once. With progress
            // still at 0 and no error, it gets nothing until the next event.
            if (mStarted) {
                emit(subscriber);
                return;
            }
        }
        // When another run holds mSyncing, this subscriber stays queued; that run's finish()
        // resubscribes this Observable later.
        synchronized (DalreTraAPI.class) {
            if (DalreTraAPI.mSyncing) {
                return;
            }
            DalreTraAPI.mSyncing = true;
        }
        synchronized (mListener) {
            mStarted = true;
        }
        // On the main thread start() is posted instead of called, so subscribe returns before the
        // run begins.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            DalreTra.getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    start();
                }
            });
        } else {
            start();
        }
    }

    private void emit() {
        for (Subscriber<? super DalreTraAPI.SyncData> subscriber : mSubscribers) {
            emit(subscriber);
        }
    }

    /**
     * Only state that has moved past 0 is sent: an error ends the subscriber, and progress of 1.0
     * adds onCompleted after onNext.
     */
    private void emit(Subscriber<? super DalreTraAPI.SyncData> subscriber) {
        if (!subscriber.isUnsubscribed()) {
            if (mError != null) {
                subscriber.onError(mError);
            } else if (mData.progress > 0) {
                subscriber.onNext(mData);
                if (mData.progress >= 1.0f) {
                    subscriber.onCompleted();
                }
            }
        }
    }

    /**
     * Clearing mSyncObservable detaches this run from sync(), so later callers build a new
     * Observable that queues behind this one.
     */
    final void start() {
        synchronized (DalreTraAPI.class) {
            DalreTraAPI.mSyncing = true;
            DalreTraAPI.mSyncObservable = null;
        }

        DalreTraAPI.getHandler().post(new DiffTask(mListener));
    }

    private void finish() {
        synchronized (DalreTraAPI.class) {
            DalreTraAPI.mSyncing = false;
            if (DalreTraAPI.mSyncObservable != null) {
                DalreTraAPI.mSyncObservable.subscribe(DalreTraAPI.EMPTY);
            }
        }
    }

    private final DalreTraAPI.SyncListener mListener = new DalreTraAPI.SyncListener() {

        @Override
        public void onProgress(float progress) {
            // Progress is clamped to 0 to 0.999 so that only onSuccess can reach 1.0 and complete
            // subscribers. For example, a reported 1.2 becomes 0.999.
            progress = Math.min(Math.max(progress, 0.0f), 0.999f);
            synchronized (mListener) {
                // Only increases are emitted, and none after an error, so subscribers never see
                // progress go backwards.
                if ((mData.progress < progress) && (mError == null)) {
                    mData.progress = progress;
                    emit();
                }
            }
        }

        @Override
        public void onSuccess(ObjectTable.SaveEvent event) {
            synchronized (mListener) {
                if ((mData.progress >= 1.0f) || (mError != null)) {
                    return;
                }
                mData.progress = 1.0f;
                mData.event = event;
                emit();
            }
            finish();
        }

        @Override
        public void onError(Throwable error) {
            synchronized (mListener) {
                if ((mData.progress >= 1.0f) || (mError != null)) {
                    return;
                }
                mError = error;
                emit();
            }
            finish();
        }

    };

}
