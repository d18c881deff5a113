/*
 * Narrows Callback to one typed result: completion passes a null error and the first buffered
 * value, or null, while an error passes the exception and a null object.
 */
package ru.dalretra.android.support;

public abstract class CallbackSingle<T> extends Callback {
	@SuppressWarnings("unchecked")
	@Override
	public void onCompleted(Object... arguments) {
		onCompleted(null, (T) (arguments != null && arguments.length > 0 ? arguments[0] : null));
	}

	@Override
	public void onError(Throwable ex) {
		onCompleted(ex, null);
	}

	@SuppressWarnings("WeakerAccess")
	public abstract void onCompleted(Throwable ex, T object);
}
