// Stand-in for Google Play services (its app is absent on this machine).
package com.google.android.gms.common.api;

public class Status {
    private final int statusCode;

    public Status(int statusCode) { this.statusCode = statusCode; }
    public boolean isSuccess() { return statusCode <= 0; }
    public int getStatusCode() { return statusCode; }
}
