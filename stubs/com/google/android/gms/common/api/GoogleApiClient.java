// Stand-in for Google Play services' GoogleApiClient (not served by any registry). Google sign-in
// cannot be had here: connect() always ends in onConnectionFailed with a result that has no
// resolution, delivered on the main thread as the real client does.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.Set;

public class GoogleApiClient {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<OnConnectionFailedListener> mFailedListeners;
    private boolean mConnecting;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public interface ServerAuthCodeCallbacks {
        CheckResult onCheckServerAuthorization(String idToken, Set<Scope> scopeSet);

        boolean onUploadServerAuthCode(String idToken, String serverAuthCode);

        class CheckResult {
            private final Set<Scope> mScopes;

            private CheckResult(Set<Scope> scopes) {
                mScopes = scopes;
            }

            public static CheckResult newAuthRequiredResult(Set<Scope> requiredScopes) {
                return new CheckResult(requiredScopes);
            }
        }
    }

    private GoogleApiClient(ArrayList<OnConnectionFailedListener> failedListeners) {
        mFailedListeners = failedListeners;
    }

    public void connect() {
        if (mConnecting)
            return;
        mConnecting = true;
        mHandler.post(() -> {
            if (mConnecting) {
                mConnecting = false;
                ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING, null);
                for (OnConnectionFailedListener listener : new ArrayList<>(mFailedListeners)) {
                    listener.onConnectionFailed(result);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    // Never connected: there is no Play services connection to be had.
    public boolean isConnected() {
        return false;
    }

    public static final class Builder {
        private final ArrayList<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * The callbacks are dropped, so onConnected and onConnectionSuspended are never called,
         * unlike the real builder, which registers them with the client.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        /**
         * APIs, scopes and server auth code requests are not recorded here, unlike the real
         * builder, which keeps them for the connection.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId, ServerAuthCodeCallbacks callbacks) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mFailedListeners);
        }
    }
}
