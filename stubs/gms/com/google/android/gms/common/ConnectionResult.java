// Stand-in for Google Play services' ConnectionResult (stubs/, see README): only the member the app uses.
package com.google.android.gms.common;

public class ConnectionResult {
    /**
     * Only SUCCESS; the real class has error codes too.
     */
    public static final int SUCCESS = 0;
}
