// Stand-in for Google Play services (its app is absent on this machine).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
    }

    public Context getContext() { return context; }

    // Nothing remote to reach: connecting always succeeds.
    public void connect() {
        connected = true;
        for (ConnectionCallbacks c : callbacks) {
            // Callbacks run inside connect on the caller's thread, where the library reports the
            // connection later.
            c.onConnected(null);
        }
    }

    public boolean isConnected() { return connected; }
    public void disconnect() { connected = false; }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) { this.context = context; }

        public Builder addConnectionCallbacks(ConnectionCallbacks c) {
            callbacks.add(c);
            return this;
        }

        // Connecting never fails here, so the listener is never called.
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) { return this; }
        /**
         * The API is ignored, and build accepts a builder with none, where the library's build
         * throws.
         */
        public Builder addApi(Api api) { return this; }
        public GoogleApiClient build() { return new GoogleApiClient(this); }
    }
}
