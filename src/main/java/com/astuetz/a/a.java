package com.astuetz.a;

/**
 * This class contains an included resources resource-id
 */
public final class a {
    public static final int a = 2131231045;
}
