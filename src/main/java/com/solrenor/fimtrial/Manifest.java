/*
 * Provides the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.solrenor.fimtrial;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.solrenor.fimtrial.permission.C2D_MESSAGE";
    }
}
