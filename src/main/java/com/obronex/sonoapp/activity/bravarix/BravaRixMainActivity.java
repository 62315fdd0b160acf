/*
 * Runs a route-based reading session: the user picks a route, starts, pauses, continues or
 * finishes reading, and can open the device status screen. On create it checks for a Bluetooth
 * adapter, asks for Bluetooth to be turned on if it is off, and starts a sync task that downloads
 * routes. Start finishes any active route and opens a route chooser; closing the chooser calls
 * applySelectedRoute, which creates the route, refreshes the buttons and starts reading.
 * updateButtons works out every button's state from the data manager's active route name and the
 * store's recording flag. It runs on resume, after a route is applied or finished, and after a
 * disconnect.
 */
package com.obronex.sonoapp.activity.bravarix;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.module.ModuleSetting;
import com.obronex.sonoapp.service.SyncService;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.DialogHelper;

import app.meter.log.Route;
import app.ui.dialog.RadioListDialog;

import java.util.List;

public class BravaRixMainActivity extends AbstractBravaRixActivity {

    /**
     * Request code passed to startActivityForResult when asking for Bluetooth, and matched in
     * onActivityResult.
     */
    private static int REQUEST_ENABLE_BLUETOOTH = 1;

    private Button      startButton;
    private Button      finishButton;
    private Button      pauseButton;
    private Button      continueButton;
    private Button      statusButton;
    private TextView    selectedRouteLabel;

    /**
     * Holds the route picked in the chooser; showRouteChooser replaces it each time the dialog
     * opens, and applySelectedRoute reads it.
     */
    ModuleSetting<RadioListDialog.RadioItem> routeSelection;

    /* Constructor */
    public BravaRixMainActivity() {
        super();
        // Sets the base class's activity and context references to this instance; finishOnLost is
        // true here, while the status screen sets it false.
        this.activity = this;
        this.context = this;
        this.finishOnLost = true;
    }

    /**
     * Runs when the chooser is dismissed, whether or not a route was picked; an unchanged or null
     * selection only resets the label, and no route is created.
     */
    private void applySelectedRoute() {
        if( !routeSelection.isChanged() || routeSelection.getValue() == null ) {
            selectedRouteLabel.setText( getString(R.string.walk_by_label_no_route_selected) );
        } else {
            // The setting is typed as a radio item, so its value is cast back to the Route the
            // chooser was given.
            Route selectedItem = (Route) routeSelection.getValue();

            App.getInstance().getDataManager().createRoute( selectedItem.getName(), selectedItem.getItems() );
            selectedRouteLabel.setText( selectedItem.getName() );
            // Called after createRoute, so the buttons are worked out from the data manager state
            // that createRoute leaves.
            updateButtons();
            startSonoRead();
        }
    }

    private void showRouteChooser() {
        List routes = App.getInstance().getBravaRixRoutes();

        // With no stored routes (no route file yet gives null) only an alert is shown, and
        // routeSelection keeps its previous value.
        if( routes == null || routes.isEmpty() ) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            alertDialogBuilder.setTitle(getResources().getString(R.string.walk_by_dialog_no_routes));
            alertDialogBuilder.setMessage(getResources().getString(R.string.walk_by_dialog_no_routes_message));
            alertDialogBuilder.setPositiveButton( getString(android.R.string.ok), null );
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

            alertDialogBuilder.show();
            return;
        }

        // A fresh setting seeded with an empty Route, so isChanged reflects only the choice made
        // in this dialog.
        routeSelection = new ModuleSetting<>( new Route() );

        RadioListDialog dlg = new RadioListDialog<Route>( routes, R.string.walk_by_dialog_select_route );

        // The dialog writes the user's pick into routeSelection; the dismiss listener then applies
        // it.
        dlg.show( this, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                applySelectedRoute();
            }
        }, routeSelection );
    }

    /**
     * Example: no active route gives Start enabled, Continue visible but disabled, Pause hidden,
     * and Finish and Status disabled. With a route, Continue and Pause swap with the recording
     * flag: recording shows Pause, otherwise Continue. The active route name must be non-null,
     * since isEmpty is called on it.
     */
    private void updateButtons() {
        String route           = App.getInstance().getDataManager().getActiveRouteName();
        boolean hasRoute       = !route.isEmpty();
        boolean isRecording    = App.getInstance().getStore().isRecording();

        if( hasRoute ) {
            continueButton.setVisibility( isRecording ? View.GONE : View.VISIBLE );
            pauseButton.setVisibility   ( isRecording ? View.VISIBLE : View.GONE );
        } else {
            continueButton.setVisibility( View.VISIBLE );
            pauseButton.setVisibility   ( View.GONE );
        }

        setButtonEnabled( startButton   , !hasRoute );
        setButtonEnabled( finishButton  , hasRoute );
        setButtonEnabled( continueButton, hasRoute );
        setButtonEnabled( pauseButton   , hasRoute );
        setButtonEnabled( statusButton  , hasRoute );

        selectedRouteLabel.setText( route.isEmpty() ? getString(R.string.walk_by_label_no_route_selected) : route );
    }

    /* Events */
    public void buttonContinueClicked(View view) {
        startSonoRead();
    }

    /**
     * Asks for confirmation before ending the route; answering no leaves everything unchanged.
     */
    public void buttonFinishClicked(View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getResources().getString(R.string.walk_by_dialog_finish_data_title));
        alertDialogBuilder.setMessage(getResources().getString(R.string.walk_by_dialog_finish_data_content));

        alertDialogBuilder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Reading stops before the route is finished, and the buttons are refreshed before
                // the results upload task is started.
                stopSonoRead();
                App.getInstance().getDataManager().finishRoute();
                updateButtons();

                SyncService.startTask( BravaRixMainActivity.this, App.getInstance().getSerialNumber(), SyncService.SyncTask.UploadBravaRixRouteResults );
            }
        });

        alertDialogBuilder.setNegativeButton(getString(android.R.string.no), null);
        alertDialogBuilder.show();
    }

    public void buttonPauseClicked(View view) {
        stopSonoRead();
    }

    /**
     * Any active route is finished first, so the chooser always starts from a state with no route.
     */
    public void buttonStartClicked(View view) {
        App.getInstance().getDataManager().finishRoute();
        showRouteChooser();
    }

    public void buttonStatusClicked (View view) {
        startActivity( new Intent( this, BravaRixStatusActivity.class ) );
    }

    /**
     * The button refresh is posted to the UI thread because views may only be changed there.
     */
    @Override
    public void onDisconnected() {
        super.onDisconnected();

        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                updateButtons();
            }
        } );
    }

    /**
     * A new connection opens the status screen on top of this one.
     */
    @Override
    public void onConnected() {
        super.onConnected();

        startActivity( new Intent( context, BravaRixStatusActivity.class ) );
    }

    /**
     * Only the Bluetooth request is handled; if it is declined, an alert is shown whose dismissal
     * finishes this activity.
     */
    @Override
    public void onActivityResult( int request, int result, Intent data ) {
        if( request == REQUEST_ENABLE_BLUETOOTH ) {
            if( result == Activity.RESULT_CANCELED ) {
                DialogHelper.showAlertWithCancelable(
                    this,
                    null,
                    getString(R.string.error_message_bluetooth_required),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    },
                    false );
            }
        }
    }


    /* Overridden methods */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_walk_by_main );

        // Fills the base class's contentLayout from this layout, which must be set just before.
        contentLayout               = (LinearLayout) findViewById( R.id.sono_read_low_battery_warning_label );

        startButton                 = (Button) findViewById( R.id.btn_start );
        finishButton                = (Button) findViewById( R.id.btn_finish );
        pauseButton                 = (Button) findViewById( R.id.btn_pause );
        continueButton              = (Button) findViewById( R.id.btn_continue );
        statusButton                = (Button) findViewById( R.id.btn_status );
        selectedRouteLabel          = (TextView) findViewById( R.id.label_selected_route );

        // getDefaultAdapter returns null on devices without Bluetooth; the early return also skips
        // the route download below.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if( adapter == null ) {
            // Device doesn't support Bluetooth, show alert and exit
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );

            alertDialogBuilder.setTitle( getString(R.string.error_message_bluetooth_not_supported_title) );
            alertDialogBuilder.setMessage( getString(R.string.error_message_bluetooth_not_supported) );
            alertDialogBuilder.setPositiveButton( getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int button ) {
                    finish();
                }
            } );
            alertDialogBuilder.setIcon( android.R.drawable.ic_dialog_alert );
            alertDialogBuilder.show();

            return;
        } else if( !adapter.isEnabled() ) {
            // Show intent to enable Bluetooth adapter
            Intent enableBtIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
            // The answer comes later in onActivityResult; the route download below starts without
            // waiting for it.
            startActivityForResult( enableBtIntent, REQUEST_ENABLE_BLUETOOTH );
        }

        // Downloads routes in the background; showRouteChooser later reads them through
        // App.getBravaRixRoutes.
        SyncService.startTask( this, App.getInstance().getSerialNumber(), SyncService.SyncTask.DownloadBravaRixRoutes );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Refreshes on every return to the screen, for example coming back from the status screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateButtons();
    }
}
