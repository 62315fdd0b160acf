package com.obronex.sonoapp.util;

/**
 * Process start step of App.onCreate. It runs before App.instance is set, so it must not use
 * App.getInstance(); the controller, the route database and the Realm default configuration are
 * already set up by then, and nothing else in the app waits on this step.
 */
class Startup {

    static void init() {
    }
}
