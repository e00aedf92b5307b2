// Stand-in for Play services' ConnectionResult (a service on the device): the stand-in client never fails, so it carries nothing.
package com.google.android.gms.common;

public class ConnectionResult {
}
