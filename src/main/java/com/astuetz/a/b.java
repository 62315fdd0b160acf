package com.astuetz.a;

/**
 * This class contains an included resources resource-id
 */
public final class b {
    public static final int a = 2131296898;
}
