/*
 * Validates objects by throwing on the first problem. A CheckFailed subclass carries a message
 * resource id, an optional field view id, and whether the problem is an error or only a notice.
 */
package ru.dalretra.android.support.checkers;

public abstract class AbstractChecker<T> {

    public abstract void check(T object) throws CheckFailed;

    /**
     * Checks in array order. The first failure propagates, so the objects after it are never
     * checked.
     */
    public void check(T... objects) throws CheckFailed {
        for (int i = 0; i < objects.length; i++) {
            check(objects[i]);
        }
    }

    public static abstract class CheckError extends CheckFailed {

        @Override
        public boolean isError() {
            return true;
        }
    }

    public static abstract class CheckNotice extends CheckFailed {

        @Override
        public boolean isError() {
            return false;
        }
    }

    public static abstract class CheckFailed extends Exception {

        public abstract int getUserMessage();

        /**
         * Null means the failure is not tied to one input field.
         */
        public Integer getFieldId() {
            return null;
        }

        public abstract boolean isError();
    }
}
