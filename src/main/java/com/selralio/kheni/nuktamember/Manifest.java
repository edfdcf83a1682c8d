/*
 * Exposes a single permission name string as a nested static constant.
 */
package com.selralio.kheni.nuktamember;

public final class Manifest {
    public static final class permission {
         public static final String C2D_MESSAGE = "com.sample.dev.loyaltymember.permission.C2D_MESSAGE";
    }
}
