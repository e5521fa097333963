// Stand-in for Google Play services, the device's location service: an API that a client asks for.
package com.google.android.gms.common.api;

public final class Api {
}
