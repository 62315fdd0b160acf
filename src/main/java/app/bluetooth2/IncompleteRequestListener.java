/*
 * Callback for a further wake-up record that arrives before the pending request's data was read.
 */
package app.bluetooth2;

/* package */ interface IncompleteRequestListener {
    void onRequestIncomplete();
}
