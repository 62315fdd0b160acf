package com.obronex.sonoapp.util;

/**
 * Single-method callback that receives the outcome of a sync: empty on success, else the error text.
 */
public interface Callback2 {
    void onResult(String result);
}
