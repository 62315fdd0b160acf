package com.obronex.sonoapp.util;

/**
 * Single-method callback that receives a path string as its result.
 */
public interface Callback2 {
    void onResult(String path);
}
