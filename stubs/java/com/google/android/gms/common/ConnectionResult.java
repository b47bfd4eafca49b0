// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the outcome of
// a failed GoogleApiClient connection. The stand-in client never fails, so nothing creates one.
package com.google.android.gms.common;

public class ConnectionResult {
}
