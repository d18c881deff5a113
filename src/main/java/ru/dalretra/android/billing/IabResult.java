package ru.dalretra.android.billing;

/**
 * Outcome of a store request: 0 is success, other positive values are the store's response
 * codes (7 = already owned), negative values are failures on the app's side (-1005 = cancelled
 * by the user).
 */
public class IabResult {
    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public int getResponse() {
        return mResponse;
    }
}
