// Stand-in for Google Play services (its app is absent on this machine).
package com.google.android.gms.common.api;

// The result is known when the call returns, so the callback is answered at once.
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) { this.result = result; }
    public void setResultCallback(ResultCallback<? super R> callback) { callback.onResult(result); }
}
