/*
 * Acts as the application object: onCreate sets up the Realm database, the Bluetooth controller
 * and the route database, and publishes this object through the static instance. It then starts a
 * background tidy-up of the firmware download directory and registers activity callbacks that
 * switch an active flag and SonoRead polling on and off. Most other state lives in one
 * SharedPreferences file named ApplicationState, reached through the cached prefs() wrapper or, in
 * the static getters, through a fresh wrapper built from the caller's context. Logs, pairings,
 * projects, routes, limits and similar data are stored as Gson JSON in named files under
 * getFilesDir(): each get method reads a whole file, each save method rewrites it, and the add and
 * remove methods combine the two as read, change, write. Instance methods that call getInstance()
 * rely on onCreate having already assigned the instance.
 */
package com.obronex.sonoapp.util;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.obronex.energymetering.comunicationlibrary.sonoread868handler.SonoRead868Handler;
import com.obronex.sonoapp.service.PairingChoicesStore;
import com.obronex.sonoapp.service.SyncService;

import app.meter.BooleanDefaults;
import app.meter.MeterController;
import app.bluetooth.BluetoothController;
import firmware.file.FileFirmwareSource;
import app.director.bits.Device;
import app.director.bits.EnergyUnit;
import app.director.bits.ProtocolVersion;
import app.meter.log.AccountingLog;
import app.meter.log.DailyLog;
import app.meter.log.MeterReading;
import app.meter.log.ServerConfig;
import app.meter.log.Project;
import app.meter.log.DeviceSerials;
import app.meter.log.ReadoutData;
import app.meter.log.Route;
import app.meter.log.ThresholdTable;
import app.meter.log.WorkspaceType;
import h.a.b.callback.Logger;
import bravarix.storage.RouteDatabase;
import app.core.storage.local.cache.Store;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class App extends MeterController
{

	private final Store store = new Store( );
	/**
	 * Static and shared by every App object; getLogger returns it and the lifecycle callbacks log
	 * through it directly.
	 */
	private final static Logger logger = new AndroidLogger( );
	/**
	 * Static, so the Realm setup in onCreate runs only once per process; a later App object in the
	 * same process reuses this configuration.
	 */
	private static RealmConfiguration realmConfiguration;

	/**
	 * Assigned partway through onCreate; getInstance returns null before that point.
	 */
	private static App instance;

	public static App getInstance( )
	{
		return instance;
	}

	/**
	 * Held only in memory and never persisted; setConnectedDevice and clearConnectedDevice change
	 * it.
	 */
	private BluetoothDevice connectedDevice;
	/**
	 * In-memory serial returned by getSerialNumber; it stays null until setSelectedSerial is
	 * called.
	 */
	private String selectedSerial;
	private BluetoothController appDataSource;
	private RouteDatabase dataManager;

	/**
	 * Number of activities currently started; the lifecycle callbacks act when it goes from 0 to 1
	 * and when it drops to zero or below.
	 */
	private int activityCount;

	// SonoRead message parsing & handling.
	private SonoRead868Handler sonoRead868Handler = new SonoRead868Handler( );

	/**
	 * Receives setSyncResult's message; while null, no one is notified.
	 */
	private Callback2 listener = null;

	// Returns false if the list holds a newer version of the same firmware or module file.
	private boolean isNewestVersion( final List<String> files, String[] base )
	{
		// Every entry in the snapshot is compared, including the file itself; the file never
		// outranks itself because only a strictly greater version returns false.
		for( final String fileName : files )
		{
			String[] comp = fileName.split( "_" );

			// Names with a different part count, such as notes.txt or an already renamed
			// FIRMWARE_X, cannot be versions of this file.
			if( base.length != comp.length )
			{
				continue;
			}

			// Only base's first part is upper-cased for the kind test, but comp[0] must equal
			// base[0] exactly, so FIRMWARE_X_9 does not outrank firmware_X_2.
			if( base.length == 3 && base[0].toUpperCase( ).equals( "FIRMWARE" ) )
			{
				try
				{
					// A non-numeric version in either name throws here, and the empty catch skips
					// that comparison, so such a pair never marks the file as outdated.
					int baseVersion = Integer.parseInt( base[2] );
					int compVersion = Integer.parseInt( comp[2] );

					// Example: base FIRMWARE_X_2 against FIRMWARE_X_7 gives 7 > 2, so false;
					// against FIRMWARE_Y_7 the second parts differ and the loop goes on.
					if( comp[0].equals( base[0] ) && comp[1].equals( base[1] ) && compVersion > baseVersion )
					{
						return false;
					}
				}
				catch( final NumberFormatException e )
				{

				}
			}
			else if( base.length == 4 && base[0].toUpperCase( ).equals( "MODULE" ) )
			{
				try
				{
					// Module names carry the version in the fourth part and must match in the
					// first three, so MODULE_A_B_3 loses to MODULE_A_B_5 but not to MODULE_A_C_5.
					int baseVersion = Integer.parseInt( base[3] );
					int compVersion = Integer.parseInt( comp[3] );

					if( comp[0].equals( base[0] ) && comp[1].equals( base[1] ) && comp[2].equals( base[2] ) && compVersion > baseVersion )
					{
						return false;
					}
				}
				catch( final NumberFormatException e )
				{
				}
			}
		}

		// Reached when no same-kind entry with a higher number exists, including when the list
		// holds only this file.
		return true;
	}

	public static boolean isPaired( final Context context )
	{
		// Needs onCreate to have set the instance; the answer comes from the cached PAIRING_STATUS
		// handled in tryConnect.
		return getInstance( ).tryConnect( context );
	}

	private boolean isUpdateFileName( final String fileName )
	{
		// Upper-casing makes the prefix test case-insensitive, so module_A_B_1 also counts as an
		// update file.
		String upperCase = fileName.toUpperCase( );
		return upperCase.startsWith( "FIRMWARE" ) || upperCase.startsWith( "MODULE" );
	}

	private void cleanUpDownloadDirectory( )
	{
		// Runs on the background thread started in onCreate, not on the main thread.
		File f = FileFirmwareSource.getFirmwareDirectory( );
		// f.list() gives bare names, and this list is a fixed snapshot, so the deletes and renames
		// in the loop below do not change what isNewestVersion compares against.
		List<String> files = Arrays.asList( f.list( ) );
		// Each file's outcome does not depend on this order, because every comparison scans the
		// whole list; versions are compared as parsed ints, not as sorted text.
		Collections.sort( files );

		// Example: "FIRMWARE_X_2", "FIRMWARE_X_7" and "notes.txt" leave one entry named
		// "FIRMWARE_X", which was renamed from the _7 file. On a later run that name splits into
		// two parts, so isNewestVersion returns true and moveFileToFolder finds no folder name.
		// The entry is left as it is.
		for( int i = 0; i < files.size( ); i++ )
		{
			final String fileName = files.get( i );
			File file = new File( f + File.separator + fileName );

			// Anything that is neither a firmware nor a module file is deleted outright.
			if( !isUpdateFileName( fileName ) )
			{
				file.delete( );
				continue;
			}

			String[] filenameParts = fileName.split( "_" );
			boolean isNewest = isNewestVersion( files, filenameParts );

			// The highest version of each firmware or module is renamed to its versionless name,
			// and every older one is deleted.
			if( isNewest )
			{
				moveFileToFolder( file, fileName );
			}
			else
			{
				file.delete( );
			}
		}

		files = Arrays.asList( f.list( ) );
		Collections.sort( files );

		if( files.isEmpty( ) )
		{
		}
	}

	private void moveFileToFolder( File targetDir, final String subDirectory )
	{
		File folderDir = FileFirmwareSource.getFirmwareDirectory( );

		final String filenameParts[] = subDirectory.split( "_" );

		// Builds the name with the trailing version part dropped: FIRMWARE_X_7 becomes FIRMWARE_X
		// and MODULE_A_B_5 becomes MODULE_A_B.
		String folder = "";
		String fileNameUpper = subDirectory.toUpperCase( );

		if( fileNameUpper.startsWith( "FIRMWARE" ) )
		{
			if( filenameParts.length == 3 )
			{
				folder = filenameParts[0] + "_" + filenameParts[1];
			}
		}
		else if( fileNameUpper.startsWith( "MODULE" ) )
		{
			if( filenameParts.length == 4 )
			{
				folder = filenameParts[0] + "_" + filenameParts[1] + "_" + filenameParts[2];
			}
		}

		// Any other part count leaves folder empty, and the method does nothing.
		if( !folder.isEmpty( ) )
		{
			File newFile = new File( folderDir + File.separator + folder );

			// renameTo gives the file passed as targetDir that name in the same firmware directory
			// rather than placing it inside a directory; a failure is only logged.
			if( !targetDir.renameTo( newFile ) )
			{
				getInstance( ).getLogger( ).debug( "ApplicationState", "Failed to rename file " + targetDir.getName( ) + " to " + folder );
			}
		}
	}

	private static void setAppActive( final Context context, final boolean isActive )
	{
		final AppPreferences preferences = new AppPreferences( context );
		// commit writes the flag before returning; initialize reads the same key and gets false
		// when it is absent.
		preferences.prefs.edit( ).putBoolean( "APP_IS_ACTIVE", isActive ).commit( );
	}

	public static String getEncryptedToken( final Context context )
	{
		// The static getters open the same ApplicationState file as prefs(), using the given
		// context, so values written by the instance setters are visible here; each returns null
		// when its key was never set.
		final AppPreferences preferences = new AppPreferences( context );
		return preferences.prefs.getString( "ENCRYPTED_TOKEN", null );
	}

	public static String getLastAutomaticDiagnosis( final Context context )
	{
		final AppPreferences preferences = new AppPreferences( context );
		return preferences.prefs.getString( "LAST_AUTOMATIC_DIAGNOSIS", null );
	}

	public static String getLastDiagnosisSerialNumber( final Context context )
	{
		final AppPreferences preferences = new AppPreferences( context );
		return preferences.prefs.getString( "LAST_DIAGNOSIS_SERIAL_NUMBER", null );
	}

	public static String getLastFingerprintDiagnosis( final Context context )
	{
		final AppPreferences preferences = new AppPreferences( context );
		return preferences.prefs.getString( "LAST_FINGERPRINT_DIAGNOSIS", null );
	}

	public static String getLastManualDiagnosis( final Context context )
	{
		final AppPreferences preferences = new AppPreferences( context );
		return preferences.prefs.getString( "LAST_MANUAL_DIAGNOSIS", null );
	}

	private void registerLifecycleCallbacks( )
	{
		// The callbacks log every activity event and use activityCount to detect when the app
		// gains its first started activity and when it loses its last one.
		registerActivityLifecycleCallbacks( new Application.ActivityLifecycleCallbacks( )
		{
			@Override
			public void onActivityCreated( final Activity activity, final Bundle bundle )
			{
				logger.verbose( "ApplicationState", "onActivityCreated the activity for " + activity.getClass( ).getSimpleName( ) );
			}

			@Override
			public void onActivityDestroyed( final Activity activity )
			{
				logger.verbose( "ApplicationState", "onActivityDestroyed the activity for " + activity.getClass( ).getSimpleName( ) );
			}

			@Override
			public void onActivityPaused( final Activity activity )
			{
				logger.verbose( "ApplicationState", "onActivityPaused the activity for " + activity.getClass( ).getSimpleName( ) );
			}

			@Override
			public void onActivityResumed( final Activity activity )
			{
				logger.verbose( "ApplicationState", "onActivityResumed the activity for " + activity.getClass( ).getSimpleName( ) );
			}

			@Override
			public void onActivitySaveInstanceState( final Activity activity, final Bundle saveInstanceData )
			{
				logger.verbose( "ApplicationState", "onActivitySaveInstanceState the activity for " + activity.getClass( ).getSimpleName( ) );
			}

			@Override
			public void onActivityStarted( final Activity activity )
			{
				logger.verbose( "ApplicationState", "onActivityStarted the activity for " + activity.getClass( ).getSimpleName( ) );
				// When one activity opens another, Android starts the new one before stopping the
				// old one, so the count stays above zero and polling is not toggled in between.
				activityCount++;

				if( activityCount == 1 )	// First started activity: mark app active and start polling
				{
					// Inside the anonymous class, getClass() names the callback class, so that
					// name becomes the log tag.
					logger.debug( getClass( ).getName( ), "onActivityStarted, first activity - start periodic download service" );
					// instance is already set, because onCreate registers these callbacks after
					// assigning it.
					setAppActive( instance, true );
					sonoRead868Handler.setPolling( true );
				}
			}

			@Override
			public void onActivityStopped( final Activity activity )
			{
				logger.verbose( "ApplicationState", "onActivityStopped the activity for " + activity.getClass( ).getSimpleName( ) );
				activityCount--;

				// The <= 0 test also turns polling off if the count ever goes below zero.
				if( activityCount <= 0 )	// Last activity stopped: mark app inactive and stop polling
				{
					logger.debug( getClass( ).getName( ), "All activities stopped - stop periodic download service" );
					setAppActive( instance, false );
					sonoRead868Handler.setPolling( false );
				}
			}
		} );
	}

	private void updateNewestFirmwareModifiedTime( final long modifiedTime )
	{
		// Keeps the maximum: with 100 stored, 80 leaves it unchanged and 150 replaces it. onCreate
		// resets the value to 0, so it tracks the newest time seen since then.
		if( getNewestFirmwareModifiedTime( ) < modifiedTime )
		{
			prefs( ).prefs.edit( ).putLong( "NEWEST_FIRMWARE_MODIFIED_TIME", modifiedTime ).apply( );
		}
	}

	/**
	 * Static cache filled on first use by prefs(); it is built from the application context, so
	 * the same wrapper serves the whole process.
	 */
	private static AppPreferences preferences;

	private AppPreferences prefs( )
	{
		if( preferences == null )
		{
			preferences = new AppPreferences( getApplicationContext( ) );
		}

		return preferences;
	}

	/**
	 * Holder for the ApplicationState SharedPreferences; MODE_PRIVATE limits the file to this app.
	 */
	private static class AppPreferences
	{
		final SharedPreferences prefs;

		public AppPreferences( final Context context )
		{
			prefs = context.getSharedPreferences( "ApplicationState", Context.MODE_PRIVATE );
		}
	}

	public static boolean initialize( final Context context )
	{
		final AppPreferences prefs = new AppPreferences( context );
		// Reads the flag last stored by setAppActive and changes nothing; it is false when the
		// flag was never written.
		return prefs.prefs.getBoolean( "APP_IS_ACTIVE", false );
	}

	@Override
	public boolean onInitialize( final Context context )
	{
		return initialize( context );
	}

	public BluetoothDevice getConnectedDevice( )
	{
		return connectedDevice;
	}

	@Override
	public long getUptime( )
	{
		// LAST_CONNECT_TIME is written by reset(); -1 means reset() has not run since the
		// preferences were last cleared.
		return prefs( ).prefs.getLong( "LAST_CONNECT_TIME", -1 );
	}

	public WorkspaceType getSonoWorkspace( )
	{
		String server = prefs( ).prefs.getString( "SONO_WORKSPACE_SERVER", "" );

		// An empty or missing server is replaced by the SonoWorkspace URL and stored, so later
		// calls find a value.
		if( server.isEmpty( ) )
		{
			prefs( ).prefs.edit( ).putString( "SONO_WORKSPACE_SERVER", WorkspaceType.SonoWorkspace.getUrl( ) ).apply( );
			server = WorkspaceType.SonoWorkspace.getUrl( );
		}

		return WorkspaceType.byUrl( server );
	}

	public String getSonoWorkspaceUrl( )
	{
		String server = prefs( ).prefs.getString( "SONO_WORKSPACE_SERVER", "" );

		if( server.isEmpty( ) )
		{
			prefs( ).prefs.edit( ).putString( "SONO_WORKSPACE_SERVER", WorkspaceType.SonoWorkspace.getUrl( ) ).apply( );
			server = WorkspaceType.SonoWorkspace.getUrl( );
		}

		// Returns getUrl() of whatever WorkspaceType byUrl picks, not the stored text itself.
		return WorkspaceType.byUrl( server ).getUrl( );
	}

	@Override
	public boolean tryConnect( final Context context )
	{
		final AppPreferences preferences = new AppPreferences( context );
		//         0: not determined yet
		//         1: not paired
		//         2: paired (encrypted token present)
		int connected = preferences.prefs.getInt( "PAIRING_STATUS", 0 );

		// Status 0 is resolved once from the token and stored. After that the stored value is
		// returned even if the token changes, until setLogging writes a new status or
		// clearPreferences removes it. Example: no stored status and a token present stores 2 and
		// returns true.
		if( connected == 0 )
		{
			connected = getEncryptedToken( context ) != null ? 2 : 1;
			final SharedPreferences.Editor edit = preferences.prefs.edit( );
			edit.putInt( "PAIRING_STATUS", connected );
			edit.apply( );
			return connected == 2;
		}

		return connected == 2;
	}

	public SonoRead868Handler getSonoRead868Handler( )
	{
		return sonoRead868Handler;
	}

	@Override
	public void onCreate( )
	{
		super.onCreate( );

		logger.info( "ApplicationState", "Initializing app" );

		// Realm.init and the builder run only for the first App created in the process; with
		// deleteRealmIfMigrationNeeded, a schema change drops the stored data instead of failing.
		if( realmConfiguration == null )
		{
			Realm.init( getApplicationContext( ) );
			final RealmConfiguration.Builder builder = new RealmConfiguration.Builder( );
			builder.deleteRealmIfMigrationNeeded( );

			realmConfiguration = builder.build( );
			Realm.setDefaultConfiguration( realmConfiguration );
		}

		Realm.setDefaultConfiguration( realmConfiguration );
		// Compacting runs here, before any Realm instance of this process is opened.
		Realm.compactRealm( realmConfiguration );

		try
		{
			// Opening and closing the default instance checks that the database can be opened; on
			// IllegalArgumentException the database is deleted and set up again empty.
			Realm.getDefaultInstance( ).close( );
		}
		catch( IllegalArgumentException ex )
		{
			Realm.deleteRealm( realmConfiguration );
			Realm.setDefaultConfiguration( realmConfiguration );
			Realm.compactRealm( realmConfiguration );
		}

		// Clears the newest-firmware time so updateNewestFirmwareModifiedTime starts from 0 in
		// this process.
		resetNewestFirmwareModifiedTime( );

		appDataSource = new BluetoothController( );

		if( dataManager == null )
		{
			dataManager = new RouteDatabase( this );
		}

		Startup.init( );

		// From here on getInstance() works; the cleanup thread and the lifecycle callbacks below
		// rely on it, so they must stay after this assignment.
		instance = this;

		// mkdirs creates the project directory when it is missing and leaves an existing one
		// alone.
		new File( getFilesDir( ) + File.separator + "project" ).mkdirs( );

		// The tidy-up runs on its own thread so file work does not hold up startup; nothing waits
		// for it to finish.
		Thread thread = new Thread( new Runnable( )
		{
			@Override
			public void run( )
			{
				cleanUpDownloadDirectory( );
			}
		} );
		thread.start( );

		registerLifecycleCallbacks( );
	}

	@Override
	public void onTerminate( )
	{
		super.onTerminate( );
	}

	public long getNewestFirmwareModifiedTime( )
	{
		return prefs( ).prefs.getLong( "NEWEST_FIRMWARE_MODIFIED_TIME", 0 );
	}

	public void saveBravaRixRoutes( final List<Route> routes )
	{
		// Overwrites bravaRixRoutes with the routes as a JSON array, the same file
		// getBravaRixRoutes reads; if the file cannot be opened, the error is only printed.
		File parsedFile = new File( getFilesDir( ), "bravaRixRoutes" );

		final String json = new Gson( ).toJson( routes.toArray( ) );
		getInstance( ).getLogger( ).debug( "ApplicationState", json );
		final PrintWriter printWriter;

		try
		{
			printWriter = new PrintWriter( parsedFile );
			printWriter.print( json );
			printWriter.close( );
		}
		catch( FileNotFoundException e )
		{
			e.printStackTrace( );
		}
	}

	/**
	 * Selects the simulated meter. Set outside the code with the system property
	 * sono.simulatedMeter=true; it is read when onCreate builds the BluetoothController.
	 */
	@Override
	public boolean isTestBuild( )
	{
		// parseBoolean is true only for "true", ignoring case; any other property value gives
		// false.
		return Boolean.parseBoolean( System.getProperty( "sono.simulatedMeter", BooleanDefaults.DEFAULT.toString( ) ) );
	}

	public PairingChoicesStore getServicePreferences( )
	{
		// Each call wraps the same cached SharedPreferences in a new PairingChoicesStore.
		return new PairingChoicesStore( prefs( ).prefs );
	}

	public EnergyUnit getOldEnergyUnit( )
	{
		// Stored as the unit's int value; MWH's value is used when nothing was saved.
		final int v = prefs( ).prefs.getInt( "PAIRING_OLD_VALUES_ENERGY_UNIT", EnergyUnit.MWH.getValue( ) );
		return EnergyUnit.byInt( v );
	}

	public MeterReading[] getPairings( )
	{
		// Returns null when the file is missing or cannot be read. The lines are joined without
		// line breaks, which JSON tolerates; a JsonSyntaxException is not caught here and reaches
		// the caller.
		File parsedFile = getPairingFile( );

		if( !parsedFile.exists( ) )
		{
			return null;
		}

		try
		{
			BufferedReader br = new BufferedReader( new FileReader( parsedFile ) );
			StringBuilder jsonBuilder = new StringBuilder( );
			String line;

			while( ( line = br.readLine( ) ) != null )
			{
				jsonBuilder.append( line );
			}

			br.close( );
			Gson jsonConverter = new Gson( );

			return jsonConverter.fromJson( jsonBuilder.toString( ), MeterReading[].class );
		}
		catch( IOException e )
		{
			e.printStackTrace( );
		}

		return null;
	}

	public File getPairingFile( )
	{
		return new File( getFilesDir( ), "pairings" );
	}

	public String getPreferredSonoRead( )
	{
		return prefs( ).prefs.getString( "PREFERRED_SONO_READ", null );
	}

	public Project[] getProjects( )
	{
		// There is no exists() check here: a missing file raises FileNotFoundException, which is
		// an IOException, so the method prints it and returns null.
		File parsedFile = getProjectsFile( );
		final Gson jsonConverter = new Gson( );
		final Project[] projects;

		try
		{
			BufferedReader br = new BufferedReader( new FileReader( parsedFile ) );
			StringBuilder jsonBuilder = new StringBuilder( );
			String line;

			while( ( line = br.readLine( ) ) != null )
			{
				jsonBuilder.append( line );
			}

			br.close( );

			projects = jsonConverter.fromJson( jsonBuilder.toString( ), Project[].class );
			return projects;
		}
		catch( IOException e )
		{
			e.printStackTrace( );
		}

		return null;
	}

	@Override
	public void resetNewestFirmwareModifiedTime( )
	{
		prefs( ).prefs.edit( ).putLong( "NEWEST_FIRMWARE_MODIFIED_TIME", 0 ).apply( );
	}

	public File getProjectsFile( )
	{
		return new File( getFilesDir( ), "projects" );
	}

	@Override
	public String getSerialNumber( )
	{
		return selectedSerial;
	}

	public Store getStore( )
	{
		return store;
	}

	public ArrayList<DeviceSerials> getPulseSerials( )
	{
		File parsedFile = getPulseSerialsFile( );

		if( !parsedFile.exists( ) )
		{
			return null;
		}

		try
		{
			BufferedReader br = new BufferedReader( new FileReader( parsedFile ) );
			StringBuilder jsonBuilder = new StringBuilder( );
			String line;

			while( ( line = br.readLine( ) ) != null )
			{
				jsonBuilder.append( line );
			}

			br.close( );
			getLogger( ).verbose( "ApplicationState", jsonBuilder.toString( ) );

			Gson jsonConverter = new Gson( );

			DeviceSerials[] pulseSerialArr = jsonConverter.fromJson( jsonBuilder.toString( ), DeviceSerials[].class );

			// Copying into an ArrayList lets callers such as removePulseSerial remove entries and
			// write the list back.
			return new ArrayList<>( Arrays.asList( pulseSerialArr ) );
		}
		catch( IOException | JsonSyntaxException e )
		{
			// Unreadable and malformed files are both logged at info level and give null.
			getLogger( ).info( "ApplicationState", e.toString( ) );
			e.printStackTrace( );
		}

		return null;
	}

	public File getPulseSerialsFile( )
	{
		return new File( getFilesDir( ), "pulseSerials" );
	}

	@Override
	public void disconnect( )
	{
		// Disconnecting is handed to SyncService.handleForbidden; none of this object's Bluetooth
		// fields are changed.
		SyncService.handleForbidden( );
	}

	public List<Route> getBravaRixRoutes( )
	{
		File parsedFile = new File( getFilesDir( ), "bravaRixRoutes" );

		if( !parsedFile.exists( ) )
		{
			return null;
		}

		try
		{
			BufferedReader br = new BufferedReader( new FileReader( parsedFile ) );
			StringBuilder jsonBuilder = new StringBuilder( );
			String line;

			while( ( line = br.readLine( ) ) != null )
			{
				jsonBuilder.append( line );
			}

			br.close( );
			getLogger( ).verbose( "ApplicationState", jsonBuilder.toString( ) );

			Gson jsonConverter = new Gson( );

			Route[] routeArr = jsonConverter.fromJson( jsonBuilder.toString( ), Route[].class );

			return new ArrayList<>( Arrays.asList( routeArr ) );
		}
		catch( IOException | JsonSyntaxException e )
		{
			getLogger( ).info( "ApplicationState", e.toString( ) );
			e.printStackTrace( );
		}

		return null;
	}

	@Override
	public void saveFirmware( final Device device ) throws FileNotFoundException
	{
		final Gson jsonConverter = new Gson( );
		final String json = jsonConverter.toJson( device );
		final PrintWriter printWriter;
		// The file name comes from the device type and a ProtocolVersion built from the major
		// version, so a device with the same type and major version overwrites the earlier file.
		final ProtocolVersion protocolVersion = new ProtocolVersion( device.getMajorVersion( ) );

		// A FileNotFoundException from opening the file reaches the caller before the modified
		// time is recorded.
		printWriter = new PrintWriter( new File( FileFirmwareSource.getFirmwareDirectory( ), FileFirmwareSource.buildFileName( device.getType( ), protocolVersion ) ) );
		printWriter.print( json );
		printWriter.close( );

		try
		{
			// A failure while recording the modified time is only printed and does not undo the
			// written file.
			updateNewestFirmwareModifiedTime( device.getModified( ) );
		}
		catch( Exception e )
		{
			e.printStackTrace( );
		}
	}

	public void setListener( Callback2 listener )
	{
		this.listener = listener;
	}

	@Override
	public void setMissingSync( boolean missingSync )
	{
		prefs( ).prefs.edit( ).putBoolean( "MISSING_SYNC", missingSync ).apply( );
	}

	@Override
	public void setLogging( boolean logging )
	{
		// Writes the PAIRING_STATUS key that tryConnect reads: true stores 2 and false stores 1.
		prefs( ).prefs.edit( ).putInt( "PAIRING_STATUS", logging ? 2 : 1 ).apply( );
	}

	@Override
	public void setSyncResult( boolean success, String msg )
	{
		// Only a successful sync updates LAST_SYNCHRONISED_TIME; the listener receives the message
		// either way.
		if( success )
		{
			long timeNow = System.currentTimeMillis( );
			prefs( ).prefs.edit( ).putLong( "LAST_SYNCHRONISED_TIME", timeNow ).apply( );
		}

		if( listener != null )
		{
			listener.onResult( msg );
		}
	}

	@Override
	public void reset( )
	{
		// commit stores the current time synchronously; getUptime returns this stored timestamp.
		prefs( ).prefs.edit( ).putLong( "LAST_CONNECT_TIME", System.currentTimeMillis( ) ).commit( );
	}

	public void removeAccountingLog( final AccountingLog log )
	{
		// Read, change, write: only the first entry equal to log is removed, and when no file
		// exists nothing is written.
		ArrayList<AccountingLog> l = getInstance( ).getAccountingLogs( );

		if( l != null )
		{
			for( int i = 0; i < l.size( ); i++ )
			{
				if( l.get( i ).equals( log ) )
				{
					l.remove( i );
					break;
				}
			}

			saveAccountingLogs( l );
		}
	}

	public void removeDailyLog( final DailyLog log )
	{
		ArrayList<DailyLog> l = getInstance( ).getDailyLogs( );

		if( l != null )
		{
			for( int i = 0; i < l.size( ); i++ )
			{
				if( l.get( i ).equals( log ) )
				{
					l.remove( i );
					break;
				}
			}

			saveDailyLogs( l );
		}
	}

	public void removeDiagnosis( final ReadoutData diagnosis )
	{
		ArrayList<ReadoutData> l = getInstance( ).getDiagnosis( );

		if( l != null )
		{
			for( int i = 0; i < l.size( ); i++ )
			{
				// Same pattern as removeAccountingLog, except that equals is called on the
				// argument rather than on the stored entry.
				if( diagnosis.equals( l.get( i ) ) )
				{
					l.remove( i );
					break;
				}
			}

			saveDiagnosis( l );
		}
	}

	public void removeFieldTest( final String test )
	{
		ArrayList<String> files = getInstance( ).getFieldTests( );

		if( files != null )
		{
			// List.remove(Object) drops only the first matching name.
			files.remove( test );
			saveFieldTests( files );
		}
	}

	public void removePairing( final MeterReading pairing )
	{
		MeterReading[] list = getInstance( ).getPairings( );

		if( list != null )
		{
			// Arrays.asList is fixed-size and its remove would throw
			// UnsupportedOperationException, so the array is copied into an ArrayList first; the
			// list is written back even when nothing matched.
			List<MeterReading> clone = new ArrayList<>( Arrays.asList( list ) );
			clone.remove( pairing );
			savePairings( clone.toArray( new MeterReading[clone.size( )] ) );
		}
	}

	public void clearProjectLastModifiedLocalData( final String projectNum )
	{
		// With the key removed, getProjectLastModifiedLocalData returns 0 again for that project.
		prefs( ).prefs.edit( ).remove( "PROJECT_LAST_MODIFIED_LOCAL_DATA" + projectNum ).apply( );
	}

	public void removePulseSerial( final DeviceSerials pulseSerial )
	{
		ArrayList<DeviceSerials> l = getInstance( ).getPulseSerials( );

		if( l != null )
		{
			l.remove( pulseSerial );
			savePulseSerials( l );
		}
	}

	public void addDailyLog( final DailyLog dailyLog )
	{
		// getDailyLogs runs twice, reading the file twice when it exists; with no file a new list
		// starts. Example: two stored logs plus this one write a three-element array.
		ArrayList<DailyLog> dailyLogs = getInstance( ).getDailyLogs( ) != null ? getInstance( ).getDailyLogs( ) : new ArrayList<DailyLog>( );

		dailyLogs.add( dailyLog );

		File dailyLogCache = getDailyLogFile( );
		final Gson jsonConverter = new Gson( );
		final String json = jsonConverter.toJson( dailyLogs.toArray( ) );
		getInstance( ).getLogger( ).debug( "ApplicationState", json );
		final PrintWriter printWriter;

		try
		{
			printWriter = new PrintWriter( dailyLogCache );
			printWriter.print( json );
			printWriter.close( );
		}
		catch( FileNotFoundException e )
		{
			e.printStackTrace( );
		}
	}

	public void saveAccountingLogs( final ArrayList<AccountingLog> logs )
	{
		final File accountingLogCache = getAccountingLogFile( );
		final Gson jsonConverter = new Gson( );
		final PrintWriter printWriter;

		try
		{
			// Serialisation sits inside the try, so any Throwable, not only a failed open, is
			// logged instead of thrown.
			final String json = jsonConverter.toJson( logs.toArray( ) );
			getInstance( ).getLogger( ).debug( "ApplicationState", json );
			printWriter = new PrintWriter( accountingLogCache );
			printWriter.print( json );
			printWriter.close( );
		}
		catch( final FileNotFoundException e )
		{
			e.printStackTrace( );
			getInstance( ).getLogger( ).debug( "ApplicationState", "Exception: " + e.getMessage( ) + " -- " + e.getCause( ) );
		}
		catch( final Throwable t )
		{
			getInstance( ).getLogger( ).debug( "ApplicationState", "Throwable: " + t.getMessage( ) + " -- " + t.getCause( ) );
		}
	}

	public void clearPreferences( )
	{
		// Removes every key in ApplicationState, including the token, pairing status and workspace
		// server, so tryConnect is back at status 0 and the workspace getters store the default
		// again.
		prefs( ).prefs.edit( ).clear( ).commit( );
	}

	public void setSelectedSerial( String serial )
	{
		this.selectedSerial = serial;
	}

	public void clearConnectedDevice( )
	{
		connectedDevice = null;
	}

	public void saveDailyLogs( final ArrayList<DailyLog> logs )
	{
		File dailyLogCache = getDailyLogFile( );
		final Gson jsonConverter = new Gson( );
		final String json = jsonConverter.toJson( logs.toArray( ) );
		getInstance( ).getLogger( ).debug( "ApplicationState", json );
		final PrintWriter printWriter;

		try
		{
			printWriter = new PrintWriter( dailyLogCache );
			printWriter.print( json );
			printWriter.close( );
		}
		catch( FileNotFoundException e )
		{
			e.printStackTrace( );
		}
	}

	public ArrayList<AccountingLog> getAccountingLogs( )
	{
		File parsedFile = new File( getFilesDir( ), "accountinglogs" );

		if( !parsedFile.exists( ) )
		{
			return null;
		}

		try
		{
			final BufferedReader br = new BufferedReader( new FileReader( parsedFile ) );
			final StringBuilder jsonBuilder = new StringBuilder( );
			String line;

			while( ( line = br.readLine( ) ) != null )
			{
				jsonBuilder.append( line );
			}

			br.close( );
			getLogger( ).verbose( "ApplicationState", jsonBuilder.toString( ) );

			final Gson jsonConverter = new Gson( );
			final AccountingLog[] accountingLogArr = jsonConverter.fromJson( jsonBuilder.toString( ), AccountingLog[].class );

			return new ArrayList<>( Arrays.asList( accountingLogArr ) );
		}
		catch( final IOException | JsonSyntaxException e )
		{
			getLogger( ).info( "ApplicationState", e.toString( ) );
			e.printStackTrace( );
		}

		return null;
	}

	public void ensureSonoWorkspace( )
	{
		String server = prefs( ).prefs.getString( "SONO_WORKSPACE_SERVER", "" );

		// An existing server is kept; only an empty or missing one is set to the default.
		if( !server.isEmpty( ) )
		{
			return;
		}

		prefs( ).prefs.edit( ).putString( "SONO_WORKSPACE_SERVER", WorkspaceType.SonoWorkspace.getUrl( ) ).apply( );
	}

	public File getAccountingLogFile( )
	{
		return new File( getFilesDir( ), "accountinglogs" );
	}

	public void saveDiagnosis( final ArrayList<ReadoutData> diagnosis )
	{
		// Overwrites the diagnosis file that getDiagnosis reads.
		File dailyLogCache = getDiagnosisFile( );
		final Gson jsonConverter = new Gson( );
		final String json = jsonConverter.toJson( diagnosis.toArray( ) );
		getInstance( ).getLogger( ).debug( "ApplicationState", json );
		final PrintWriter printWriter;

		try
		{
			printWriter = new PrintWriter( dailyLogCache );
			printWriter.print( json );
			printWriter.close( );
		}
		catch( FileNotFoundException e )
		{
			e.printStackTrace( );
		}
	}

	public void setEncryptedToken( final String encryptedToken )
	{
		// commit writes the token synchronously; a PAIRING_STATUS that is already stored is not
		// recomputed from the new token.
		prefs( ).prefs.edit( ).putString( "ENCRYPTED_TOKEN", encryptedToken ).commit( );
	}

	public ArrayList<DailyLog> getDailyLogs( )
	{
		File parsedFile = new File( getFilesDir( ), "dailylogs" );

		if( !parsedFile.exists( ) )
		{
			return null;
		}

		try
		{
			BufferedReader br = new BufferedReader( new FileReader( parsedFile ) );
			StringBuilder jsonBuilder = new StringBuilder( );
			String line;

			while( ( line = br.readLine( ) ) != null )
			{
				jsonBuilder.append( line );
			}

			br.close( );
			getLogger( ).verbose( "ApplicationState", jsonBuilder.toString( ) );

			Gson jsonConverter = new Gson( );

			DailyLog[] dailyLogArr = jsonConverter.fromJson( jsonBuilder.toString( ), DailyLog[].class );

			return new ArrayList<>( Arrays.asList( dailyLogArr ) );
		}
		catch( IOException | JsonSyntaxException e )
		{
			getLogger( ).info( "ApplicationState", e.toString( ) );
			e.printStackTrace( );
		}

		return null;
	}

	public void saveFieldTests( final List<String> fieldTests )
	{
		File fieldTestFile = getFieldTestFile( );
		final Gson jsonConverter = new Gson( );
		final String json = jsonConverter.toJson( fieldTests.toArray( ) );
		getInstance( ).getLogger( ).debug( "ApplicationState", json );
		final PrintWriter printWriter;

		try
		{
			printWriter = new PrintWriter( fieldTestFile );
			printWriter.print( json );
			printWriter.close( );
		}
		catch( final FileNotFoundException e )
		{
			e.printStackTrace( );
		}
	}

	public File getDailyLogFile( )
	{
		return new File( getFilesDir( ), "dailylogs" );
	}

	public RouteDatabase getDataManager( )
	{
		return dataManager;
	}

	public void setLastAutomaticDiagnosis( final String jsonUnits )
	{
		prefs( ).prefs.edit( ).putString( "LAST_AUTOMATIC_DIAGNOSIS", jsonUnits ).commit( );
	}

	@Override
	public BluetoothController getBluetoothController( )
	{
		return appDataSource;
	}

	public File getDiagnosisFile( )
	{
		return new File( getFilesDir( ), "diagnosis" );
	}

	public void setLastDiagnosisSerialNumber( final String serial )
	{
		prefs( ).prefs.edit( ).putString( "LAST_DIAGNOSIS_SERIAL_NUMBER", serial ).commit( );
	}

	public ArrayList<ReadoutData> getDiagnosis( )
	{
		final File file = new File( getFilesDir( ), "diagnosis" );

		if( !file.exists( ) )
		{
			return null;
		}

		try
		{
			final BufferedReader br = new BufferedReader( new FileReader( file ) );
			final StringBuilder jsonBuilder = new StringBuilder( );
			String line;

			while( ( line = br.readLine( ) ) != null )
			{
				jsonBuilder.append( line );
			}

			br.close( );

			final Gson jsonConverter = new Gson( );
			// Only IOException is caught, so malformed JSON throws JsonSyntaxException to the
			// caller.
			final ReadoutData[] units = jsonConverter.fromJson( jsonBuilder.toString( ), ReadoutData[].class );

			return new ArrayList<>( Arrays.asList( units ) );
		}
		catch( final IOException e )
		{
			e.printStackTrace( );
		}

		return null;
	}

	public void setLastFingerprintDiagnosis( final String jsonReadoutData )
	{
		prefs( ).prefs.edit( ).putString( "LAST_FINGERPRINT_DIAGNOSIS", jsonReadoutData ).commit( );
	}

	public void setLastManualDiagnosis( final String jsonUnits )
	{
		prefs( ).prefs.edit( ).putString( "LAST_MANUAL_DIAGNOSIS", jsonUnits ).commit( );
	}

	public ArrayList<String> getFieldTests( )
	{
		final File parsedFile = new File( getFilesDir( ), "fieldtests" );
		if( !parsedFile.exists( ) )
		{
			return null;
		}

		try
		{
			final BufferedReader br = new BufferedReader( new FileReader( parsedFile ) );
			final StringBuilder jsonBuilder = new StringBuilder( );
			String line;

			while( ( line = br.readLine( ) ) != null )
			{
				jsonBuilder.append( line );
			}

			br.close( );

			final Gson jsonConverter = new Gson( );
			final String[] units = jsonConverter.fromJson( jsonBuilder.toString( ), String[].class );

			return new ArrayList<>( Arrays.asList( units ) );
		}
		catch( final IOException e )
		{
			e.printStackTrace( );
		}

		return null;
	}

	public void saveLimits( final ThresholdTable thresholdTable )
	{
		final File parsedFile = new File( getFilesDir( ), "limits" );
		final Gson jsonConverter = new Gson( );
		// Stores one ThresholdTable object, not an array, in the limits file that getLimits reads.
		final String json = jsonConverter.toJson( thresholdTable );
		getInstance( ).getLogger( ).debug( "ApplicationState", json );
		final PrintWriter printWriter;

		try
		{
			printWriter = new PrintWriter( parsedFile );
			printWriter.print( json );
			printWriter.close( );
		}
		catch( FileNotFoundException e )
		{
			e.printStackTrace( );
		}
	}

	public File getFieldTestFile( )
	{
		return new File( getFilesDir( ), "fieldtests" );
	}

	public void setProjectLastModifiedLocalData( final String projectNum, final long lastModified )
	{
		// Keys are per project: project number 17 uses PROJECT_LAST_MODIFIED_LOCAL_DATA17.
		prefs( ).prefs.edit( ).putLong( "PROJECT_LAST_MODIFIED_LOCAL_DATA" + projectNum, lastModified ).apply( );
	}

	public void saveNbiotConfiguration( final ServerConfig configuration )
	{
		final File parsedFile = new File( getFilesDir( ), "nbiotConfiguration" );
		final Gson jsonConverter = new Gson( );
		final String json = jsonConverter.toJson( configuration );
		getInstance( ).getLogger( ).debug( "ApplicationState", json );
		final PrintWriter printWriter;

		try
		{
			printWriter = new PrintWriter( parsedFile );
			printWriter.print( json );
			printWriter.close( );
		}
		catch( FileNotFoundException e )
		{
			e.printStackTrace( );
		}

		getNbiotConfiguration( );
		getInstance( ).getLogger( ).debug( "ApplicationState", json );
	}

	public void setOldEnergyUnit( EnergyUnit energyUnit )
	{
		// Stored as the int that getOldEnergyUnit reads back.
		int v = energyUnit.getValue( );
		prefs( ).prefs.edit( ).putInt( "PAIRING_OLD_VALUES_ENERGY_UNIT", v ).apply( );
	}

	public void savePairings( MeterReading[] pairings )
	{
		File parsedFile = new File( getFilesDir( ), "pairings" );
		final PrintWriter printWriter;
		// Replaces the whole pairings file, the one getPairingFile names, with the array as given.
		final String json = new Gson( ).toJson( pairings );
		getInstance( ).getLogger( ).debug( "ApplicationState", json );

		try
		{
			printWriter = new PrintWriter( parsedFile );
			printWriter.print( json );
			printWriter.close( );
		}
		catch( FileNotFoundException e )
		{
			e.printStackTrace( );
		}
	}

	@Override
	public Logger getLogger( )
	{
		return logger;
	}

	public void setPreferredSonoRead( final String preferredSonoReadSerial )
	{
		prefs( ).prefs.edit( ).putString( "PREFERRED_SONO_READ", preferredSonoReadSerial ).apply( );
	}

	public long getLastSynchronisedTime( )
	{
		// -1 until a sync succeeds, since setSyncResult writes it only on success.
		return prefs( ).prefs.getLong( "LAST_SYNCHRONISED_TIME", -1 );
	}

	public void saveProjects( final Project[] projects )
	{
		final Gson jsonConverter = new Gson( );
		final String json = jsonConverter.toJson( projects );
		getInstance( ).getLogger( ).debug( "ApplicationState", json );
		final PrintWriter printWriter;

		try
		{
			// Writes getProjectsFile(), the file getProjects reads.
			printWriter = new PrintWriter( getInstance( ).getProjectsFile( ) );
			printWriter.print( json );
			printWriter.close( );
		}
		catch( FileNotFoundException e )
		{
			e.printStackTrace( );
		}
	}

	public ThresholdTable getLimits( )
	{
		final File parsedFile = new File( getFilesDir( ), "limits" );

		if( !parsedFile.exists( ) )
		{
			return null;
		}

		try
		{
			final BufferedReader br = new BufferedReader( new FileReader( parsedFile ) );
			final StringBuilder jsonBuilder = new StringBuilder( );
			String line;

			while( ( line = br.readLine( ) ) != null )
			{
				jsonBuilder.append( line );
			}

			br.close( );

			final Gson jsonConverter = new Gson( );
			final ThresholdTable thresholdTable = jsonConverter.fromJson( jsonBuilder.toString( ), ThresholdTable.class );

			return thresholdTable;
		}
		catch( final IOException e )
		{
			e.printStackTrace( );
		}

		return null;
	}

	public void savePulseSerials( final ArrayList<DeviceSerials> pulseSerials )
	{
		File pulseSerialsFile = getPulseSerialsFile( );
		final Gson jsonConverter = new Gson( );
		final String json = jsonConverter.toJson( pulseSerials.toArray( ) );
		MeterController.getController( ).getLogger( ).debug( "ApplicationState", json );
		final PrintWriter printWriter;

		try
		{
			printWriter = new PrintWriter( pulseSerialsFile );
			printWriter.print( json );
			printWriter.close( );
		}
		catch( FileNotFoundException e )
		{
			e.printStackTrace( );
		}
	}

	public long getProjectLastModifiedLocalData( final String projectNum )
	{
		// 0 when the project has no stored value or it was cleared.
		return prefs( ).prefs.getLong( "PROJECT_LAST_MODIFIED_LOCAL_DATA" + projectNum, 0 );
	}

	public void setConnectedDevice( final BluetoothDevice connectedDevice )
	{
		this.connectedDevice = connectedDevice;
	}

	public boolean isMissingSync( )
	{
		return prefs( ).prefs.getBoolean( "MISSING_SYNC", false );
	}

	public void setSonoWorkspace( final WorkspaceType workspace )
	{
		// Overwrites any stored server, whereas ensureSonoWorkspace only fills an empty one.
		prefs( ).prefs.edit( ).putString( "SONO_WORKSPACE_SERVER", workspace.getUrl( ) ).apply( );
	}

	public ServerConfig getNbiotConfiguration( )
	{
		File parsedFile = new File( getFilesDir( ), "nbiotConfiguration" );

		if( !parsedFile.exists( ) )
		{
			return null;
		}

		try
		{
			BufferedReader br = new BufferedReader( new FileReader( parsedFile ) );
			StringBuilder jsonBuilder = new StringBuilder( );
			String line;

			while( ( line = br.readLine( ) ) != null )
			{
				jsonBuilder.append( line );
			}

			br.close( );
			getLogger( ).verbose( "ApplicationState", jsonBuilder.toString( ) );

			Gson jsonConverter = new Gson( );

			// A missing, unreadable or malformed file gives null.
			return jsonConverter.fromJson( jsonBuilder.toString( ), ServerConfig.class );
		}
		catch( IOException | JsonSyntaxException e )
		{
			getLogger( ).info( "ApplicationState", e.toString( ) );
			e.printStackTrace( );
		}

		return null;
	}
}
