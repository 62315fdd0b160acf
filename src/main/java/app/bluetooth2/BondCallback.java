/*
 * Single hook called once a Bluetooth bond has completed successfully.
 */
package app.bluetooth2;

interface BondCallback {
    void onBonded();
}
