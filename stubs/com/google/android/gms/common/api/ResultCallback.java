// Stand-in for Google Play services (its app is absent on this machine).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
