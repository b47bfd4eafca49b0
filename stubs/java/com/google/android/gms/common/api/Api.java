// Stand-in for Google Play services' com.google.android.gms.common.api.Api: a token naming an API
// that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public class Api {
}
