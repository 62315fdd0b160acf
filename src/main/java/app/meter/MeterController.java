/*
 * Declares the abstract connection, firmware, sync, logging, reset and identification operations
 * that a meter controller subclass implements on top of BluetoothApp. The static getController
 * casts the shared instance returned by getInstance to MeterController. initialize forwards the
 * context to that instance's onInitialize and returns its boolean result, so the subclass instance
 * has to exist before either static method is called.
 */
package app.meter;

import android.content.Context;

import app.bluetooth.BluetoothApp;
import app.director.bits.Device;

import java.io.FileNotFoundException;

public abstract class MeterController extends BluetoothApp
{
	/**
	 * Singleton getter
	 *
	 * @return MeterController
	 */
	public static MeterController getController () {
		// The cast throws ClassCastException if the shared instance is not a MeterController.
		return (MeterController) getInstance();
	}

	/**
	 * Initialize through the current controller
	 *
	 * @return boolean
	 */
	public static boolean initialize (final Context context) {
		return getController().onInitialize(context);
	}

	/**
	 * Initialize controller
	 *
	 * @return boolean
	 */
	public abstract boolean onInitialize (Context context);

	public abstract long getUptime ();

	public abstract boolean tryConnect (final Context context);

	public abstract void disconnect ();

	public abstract void saveFirmware (final Device device) throws FileNotFoundException;

	public abstract void setMissingSync (final boolean value);

	public abstract void setLogging (final boolean value);

	public abstract void setSyncResult (final boolean success, final String message);

	public abstract void reset ();

	public abstract void resetNewestFirmwareModifiedTime ();

	public abstract String getSerialNumber ();
}
