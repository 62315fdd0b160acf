/*
 * Holds two strings fixed at construction; there are no setters, so the values never change
 * afterwards.
 */
package com.obronex.sonoapp.util;

public class Pair2 {

    private String first;
    private String second;

    public Pair2(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return this.second;
    }

    public String getFirst() {
        return this.first;
    }
}
