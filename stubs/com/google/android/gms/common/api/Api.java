// Stand-in for Google Play services (its app is absent on this machine).
package com.google.android.gms.common.api;

// Names an API that a GoogleApiClient is built with.
public final class Api {
}
