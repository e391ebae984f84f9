package com.zenratra.keosklib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.example.android.actionbarcompat.ActionBarActivity;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.messaging.CloudMessaging;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Log;

import java.util.Date;
import java.util.Locale;

/**
 * Activity which automatically monitor the internet connection upon creation and sends status updates to an application specific callback.
 * Also takes care of the keosk server authentification upon internet connection reestablishment.
 * 
 */
public abstract class AbstractConnectionMonitoringActivity extends ActionBarActivity
{
    // logging
    private static final String LOG_TAG = AbstractConnectionMonitoringActivity.class.getSimpleName();

    // flag which indicates if the internet connection has been lost; true until a connection is seen
    private boolean mConnectionLost = true;
    
    // flag which indicates if the application is launched for the first time
    private boolean mIsFirstLaunch = false;

    // connection monitoring
    private ConnectionMonitor mConnectionReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Get a reference to the ConnectionReceiver. This should only be done when creating the activity.
         */
        mConnectionReceiver = new ConnectionMonitor();
        // Starts as true, so the broadcast reporting the connection at launch runs the
        // authentication, as every later reconnection does.
        mConnectionLost = true;

        // onDestroy unregisters this receiver, so registration has to happen here exactly once.
        // Android throws IllegalArgumentException when unregistering a receiver that was never
        // registered.
        startMonitoringConnection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopMonitoringConnection();
    }

    /**
     * Calls this to start monitoring the internet connection changes
     */
    private synchronized void startMonitoringConnection() {
        Log.i(LOG_TAG, "start monitoring connection");

        IntentFilter aFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        // With no handler given, onReceive runs on the main thread, so the flags it changes are
        // only touched there.
        this.registerReceiver(mConnectionReceiver, aFilter);
    }

    /**
     * Calls this to stop the monitoring of the internet connection changes
     */
    private synchronized void stopMonitoringConnection() {
        Log.i(LOG_TAG, "stop monitoring connection");

        // This relies on onCreate having registered mConnectionReceiver. If that registration is
        // skipped or moved, this call throws.
        this.unregisterReceiver(mConnectionReceiver);
    }

    /**
     * Displays an AlertDialog with the given parameters
     */
    private void createAndShowAlertDialog(String header, String messageToDisplay, String buttonText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onDialogCancleListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setIcon(R.drawable.ic_launcher);
        alertDialogBuilder.setTitle(header);
        alertDialogBuilder.setMessage(messageToDisplay).setPositiveButton(buttonText, onClickListener);
        alertDialogBuilder.setOnCancelListener(onDialogCancleListener);

        // only display dialog if the activity is not finishing
        if (!isFinishing()) {
            // When the dialog is skipped, neither listener can fire, so this path never calls
            // finish().
            alertDialogBuilder.show();
        }
    }

    /** Is called when a connection has been reestablished */
    protected abstract void onConnectionEstablished();
    
    /**
     * Is called in case the authentification succeeded.
     */
    protected abstract void onAuthentificationSucceeded();
    
    /**
     * Is called in case the authentification succeeded but a warning about the expiring app token occurred.
     */
    protected abstract void onAuthentificationSucceededWithAppTokenWarning(Date expiringDate, String link, String message);
    
    /**
     * Is called in case the authentification is aborted.
     */
    protected abstract void onAuthentificationAborted(boolean canceled, String error);
    
    /**
     * Is called in case the authentification failed due to an expired token.
     */
    protected abstract void onAuthentificationAppTokenExpired(Date expiredTime, String link, String message);
    
    /** Is called when a connection got lost */
    protected abstract void onConnectionLost();
    
    /**
     * Receiver which gets the connectivity update broadcasts.
     */
    private class ConnectionMonitor extends BroadcastReceiver {

        /**
         * Checks for any broadcast of a connection change.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            
            // The only action the filter admits.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // If the extra is missing, this defaults to false, and the broadcast counts as
                // "not lost".
                final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    
                // Only state changes act. Repeated broadcasts in the same state are ignored, so
                // each callback fires once per transition.
                if (noConnectivity) {
                    // no connectivity  
                    if (!mConnectionLost) {
                        mConnectionLost = true;
                        Log.i(LOG_TAG, "connection lost");
                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_CONNECTIVITY, null, 0L);
                        AbstractConnectionMonitoringActivity.this.onConnectionLost();
                    }
                } else if (Util.checkForInternetConnection()){
                    // connection has been established. If it has been offline just before, proceed.
                    if (mConnectionLost) {
                        // Clearing the flag means the reconnection steps below run once per
                        // reported loss.
                        mConnectionLost = false;
                        Log.i(LOG_TAG, "connection reestablished");
                        
                        /* Send the tracking collected while offline. */
                        Statistics.getInstance().sendOfflineTracking(AbstractConnectionMonitoringActivity.this);
                        AbstractConnectionMonitoringActivity.this.onConnectionEstablished();
                        
                        /* Setup GCM (google cloud messaging). */
                        CloudMessaging.setup(AbstractConnectionMonitoringActivity.this);
                        
                        /*
                         * Start the authentification. The result tells whether this is the first launch.
                         */
                        Authentificator authentificator = new Authentificator();
                        // The listener is set before authentificate() starts, so callbacks that
                        // arrive during the call are not missed.
                        authentificator.setListener(new AuthentificationListener());
                        // This is overwritten on each reconnection. The listener reads it later,
                        // so it reflects the most recent authentication.
                        mIsFirstLaunch = authentificator.authentificate(AbstractConnectionMonitoringActivity.this);
                        Log.i(LOG_TAG, "on connection reestablished: authentificator started");
                    }
                }
            }
        }
    }
    
    
    /**
     * Forwards authentication results to the abstract callbacks. Abort and expiry also show a
     * dialog that closes the activity.
     */
    private class AuthentificationListener implements Authentificator.AuthentificatorListener
    {
        /** Is returned in case the authentification succeeded. */
        @Override
        public void onAuthentified(String appToken)
        {
            Log.i(LOG_TAG, "authentification succeeded");
            
            // A null token skips user initialisation only. The user ID request and
            // onAuthentificationSucceeded still run.
            if (appToken != null)
            {
                /* Init keosk user before restoring purchases. */
                DatabaseFacade.DatabaseResponse dbResponse = new DatabaseFacade.DatabaseResponse();
                DatabaseFacade.initUser(dbResponse, AbstractConnectionMonitoringActivity.this, appToken);
                // A failed user initialisation is only logged, and the flow continues.
                if (dbResponse.status != DatabaseFacade.Status.SUCCESS)
                {
                    Log.e(LOG_TAG, dbResponse.message);
                }
            }
            
            /* Get the user ID. */
            final PaymentBroadcastReceiver getPaymentSystemUserIDReceiver = new PaymentBroadcastReceiver()
            {
                // Each retrieval outcome unregisters this receiver, so it handles only one result.
                @Override
                protected void onPaymentSystemUserIDRetrievalFinished(String paymentSystemUserID)
                {
                    /* Restore purchases. */
                    if (mIsFirstLaunch)
                    {
                        // On first launch, restorePurchases is called here when the user ID
                        // arrives, and also directly further below.
                        PaymentDispatcher.restorePurchases(AbstractConnectionMonitoringActivity.this);
                    }
                    
                    /* Cleanup. */
                    /* (code common to 'onPaymentSystemUserIDRetrievalFailed') */
                    PaymentDispatcher.unregisterBroadcastReceiver(AbstractConnectionMonitoringActivity.this, this);
                }

                @Override
                protected void onPaymentSystemUserIDRetrievalFailed(String errorMessage)
                {
                    /* Cleanup. */
                    /* (code common to 'onPaymentSystemUserIDRetrievalFinished') */
                    PaymentDispatcher.unregisterBroadcastReceiver(AbstractConnectionMonitoringActivity.this, this);
                }
            };
            
            // The receiver is registered before the request, so the result broadcast has a
            // listener when it is sent.
            PaymentDispatcher.registerBroadcastReceiver(AbstractConnectionMonitoringActivity.this, getPaymentSystemUserIDReceiver);
            PaymentDispatcher.getPaymentSystemUserID(AbstractConnectionMonitoringActivity.this);
            
            /* Restore purchases on first launch. */
            if (mIsFirstLaunch) {
                PaymentDispatcher.restorePurchases(AbstractConnectionMonitoringActivity.this);
            }
            
            AbstractConnectionMonitoringActivity.this.onAuthentificationSucceeded();
        }

        /**
         * Is returned in case the authentification has been aborted.
         * 
         * @param userAborted
         *            if the authentification has been cancelled.
         * @param error
         *            the error message.*/
        @Override
        public void onAborted(boolean userAborted, String error)
        {
            // Locale.US keeps the log text independent of the device locale.
            Log.i(LOG_TAG, String.format(Locale.US, "authentification failed: cancelled: %s; error: %s;", String.valueOf(userAborted), error));
            
            // The subclass is notified before the dialog appears. That happens even if the dialog
            // is then skipped because the activity is finishing.
            AbstractConnectionMonitoringActivity.this.onAuthentificationAborted(userAborted, error);
            
            /* Display popup. */
            createAndShowAlertDialog(AbstractConnectionMonitoringActivity.this.getString(R.string.error), error + "\n\n" + getString(R.string.close_app), getString(R.string.close), new DialogInterface.OnClickListener() {

                // Both the button and cancelling the dialog finish the activity, so a shown abort
                // dialog always ends this screen.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AbstractConnectionMonitoringActivity.this.finish();
                }
            }, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    AbstractConnectionMonitoringActivity.this.finish();
                }
            });
        }

        /** Called if app token has expired. The activity is closed after the popup.
         *
         * @param expirationTime
         *            The time when the current application user token has expired.
         * @param startNewContractClickUrl
         *            the link given with the expiration.
         * @param error
         *            the error message.*/
        @Override
        public void onAppTokenExpired(Date expirationTime, String startNewContractClickUrl, String error)
        {
            // expirationTime must not be null here, because toString() is called on it directly.
            Log.i(LOG_TAG, String.format(Locale.US, "authentification failed due to expiration: date: %s; link: %s; message: %s;", expirationTime.toString(), startNewContractClickUrl, error));
            
            AbstractConnectionMonitoringActivity.this.onAuthentificationAppTokenExpired(expirationTime, startNewContractClickUrl, error);
            
            /* Display popup. */
            createAndShowAlertDialog(AbstractConnectionMonitoringActivity.this.getString(R.string.warning), error, getString(R.string.exit), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AbstractConnectionMonitoringActivity.this.finish();
                }
            }, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    AbstractConnectionMonitoringActivity.this.finish();
                }
            });
        }
        
        /** Called if the app token will expire soon.
         *
         * @param time
         *            The time when the current application user token will expire.
         * @param startNewContractClickUrl
         *            the link given with the warning.
         * @param warning
         *            the warning description.*/
        @Override
        public void onAppTokenWarning(Date time, String startNewContractClickUrl, String warning)
        {
            // time must not be null here, because toString() is called on it directly.
            Log.i(LOG_TAG, String.format(Locale.US, "authentification succeeded with expiration warning: date: %s; link: %s; message: %s;", time.toString(), startNewContractClickUrl, warning));
            
            AbstractConnectionMonitoringActivity.this.onAuthentificationSucceededWithAppTokenWarning(time, startNewContractClickUrl, warning);
            
            /* Display popup. */
            createAndShowAlertDialog(AbstractConnectionMonitoringActivity.this.getString(R.string.warning), warning, getString(R.string.close), null, null);
        }
    }
}
