/*
 * Collects each onNext value in a list and, on completion or when run as a Runnable, passes them
 * all at once as an array to the abstract onCompleted. Errors are forwarded to
 * DalreTra.reportException unless a subclass overrides onError.
 */
package ru.dalretra.android.support;

import java.util.ArrayList;

import ru.dalretra.android.DalreTra;

import rx.Observer;

@SuppressWarnings({"MismatchedQueryAndUpdateOfCollection", "WeakerAccess"})
public abstract class Callback implements Runnable, Observer<Object> {
	// A shared callback that ignores both completion and errors.
	public static final Callback EMPTY = new Callback() {
		@Override
		public void onCompleted(Object... arguments) { }

		@Override
		public void onError(Throwable ex) { }
	};

	private ArrayList<Object> mArguments;

	@Override
	public void run() {
		onCompleted();
	}

	@Override
	public void onCompleted() {
		// The buffer is cleared before delivery, so the next round starts empty. When nothing was
		// received, the array is null rather than empty.
		if (mArguments != null) {
			Object[] array = mArguments.toArray();
			mArguments = null;
			onCompleted(array);
		} else {
			onCompleted((Object[]) null);
		}
	}

	@SuppressWarnings("WeakerAccess")
	public abstract void onCompleted(Object... arguments);

	@Override
	public void onError(Throwable ex) {
		if (ex != null)
			DalreTra.reportException(ex);
	}

	@Override
	public void onNext(Object argument) {
		if (mArguments == null)
			mArguments = new ArrayList<>();
		mArguments.add(argument);
	}
}
