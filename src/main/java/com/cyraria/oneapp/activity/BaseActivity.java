/*
 * Base class for the app's screens: it checks the device clock and initialises app services on
 * create, restoring a lost login after the process was killed. On resume, when the app database
 * exists, it adds a platform label, fills the trace label and registers receivers for sync
 * broadcasts and connectivity changes, which onPause unregisters. Sync broadcasts are routed to
 * overridable hooks. A connectivity change starts SyncService when the app is initialised, a
 * member is logged in, the device is online and the sync interval is positive. It also holds
 * connectivity probing, support requests sent through ACRA, runtime permission requests and
 * helpers for navigation and dialogs.
 */
package com.cyraria.oneapp.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.LanguageHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.entities.BiometricScannerMode;
import com.cyraria.oneapp.security.LoginInfo;
import com.cyraria.oneapp.service.SyncService;
import com.cyraria.oneapp.util.AsyncTaskResult;
import com.cyraria.oneapp.util.EnumTranslator;
import com.cyraria.oneapp.util.LocationUtil2;
import com.cyraria.oneapp.util.TimeUtil;
import com.cyraria.oneapp.util.Translator;
import com.cyraria.oneapp.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseActivity extends AppCompatActivity {
	
	/**
	 * Created with getClass(), so log lines carry the concrete subclass name rather than
	 * BaseActivity.
	 */
	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Holds the result of getApp().init in onCreate; updateConnectivityStatus will not start a
	 * sync until this is true.
	 */
	private boolean appServicesInitialized = false;
	
	public RedRoseApp getApp() {
		return (RedRoseApp)getApplication();
	}
	
	public boolean isAppServicesInitialized() {
		return appServicesInitialized;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the login info lets onCreate rebuild the session if Android kills the process
		// while this screen is in the background.
		outState.putSerializable("loginInfo", getApp().getLoginInfo());
	}

	/**
	 * Set once the location prompt has been shown, so requestLocationPermissions asks at most once
	 * per activity instance even if every sync completes without the permissions.
	 */
	private AtomicBoolean locationPermissionRequested = new AtomicBoolean(false);
	
	protected Translator translator;
	protected TimeUtil timeUtil;
	protected EnumTranslator enumTranslator;
	/**
	 * Built lazily by createPlatformLabel; it stays null for layouts without lblDeviceTraceInfo,
	 * and checkPlatform then does nothing.
	 */
	TextView platform;

	private void checkPlatform() {
		if (platform == null)
			return;
		
		// Matched case-insensitively; any value other than the three listed leaves the label
		// exactly as it was inflated.
		String platformType = ClientSettingRepository.getPlatformType(getApp().getAppDb());
		
		if ("production".equalsIgnoreCase(platformType)) {
			platform.setVisibility(View.GONE);
		} else if ("demo".equalsIgnoreCase(platformType)) {
			platform.setVisibility(View.VISIBLE);
			platform.setText(getString(R.string.platform_demo));
			platform.setSelected(true);
		} else if ("development".equalsIgnoreCase(platformType)) {
			platform.setVisibility(View.VISIBLE);
			platform.setText(getString(R.string.platform_development));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//check device date
		checkDeviceCurrentDateValidity();
		
		// Must run before the helpers below and before any database access later in this method.
		appServicesInitialized = getApp().init(this);

		timeUtil = new TimeUtil(this);
		translator = new Translator(this);
		enumTranslator = new EnumTranslator(this);

		if (savedInstanceState != null) {
			LoginInfo loginInfo = (LoginInfo) savedInstanceState.getSerializable("loginInfo");

			// Recovery applies only when a saved login exists, this is not the login screen
			// itself, and the running app has no login info or an empty member id.
			if (loginInfo != null && !(this instanceof LoginActivity) &&
					(getApp().getLoginInfo() == null || StringUtils.isEmpty(getApp().getLoginInfo().getMemberId()))) {
				//We are being instantiated from a saved state where user was logged in
				// but in the current run of app he isn't
				//This means the process was killed in background while opened
				//We need to re-initialize the database
				logger.warn("Process is killed while logged in. I will restore the state and try recovering the app. (current user is " + loginInfo.getUsername() + ")");
				//Restore the login info
				getApp().setLoginInfo(loginInfo);
				// With no member id or no raw password, the login info is still restored but the
				// user database stays closed.
				if (StringUtils.isNotEmpty(loginInfo.getMemberId()) && StringUtils.isNotEmpty(loginInfo.getRawPassword()))
					//Attempt to recover the activity by opening the DB
					getApp().getDatabaseHelper().getUserDb2(loginInfo.getMemberId(), loginInfo.getRawPassword());
			}
		}
	}

	private ConnectivityChangeReceiver connectivityChangeReceiver;
	private DataUpdateReceiver dataUpdateReceiver;
	
	private void updateConnectivityStatus() {
		
		// Every condition must hold: services initialised, a logged-in member id and a network
		// reported by Utils.isOnline.
		if (isAppServicesInitialized() && getApp().getLoginInfo() != null && getApp().getLoginInfo().getMemberId() != null &&
				Utils.isOnline(this)) {
			
			// An interval of zero or less turns auto sync off; for example, an interval of 15
			// starts a sync on each connectivity change.
			boolean autoSyncDisabled = ClientSettingRepository.getSyncInterval(getApp().getAppDb()) <= 0;
			
			if (!autoSyncDisabled)
				startSync();
		}	
	}
	
	@Override
	protected void onResume() {
		
		// When the app database is null, no label is built and no receiver is registered on this
		// resume.
		if (getApp().getAppDb() != null) {
			createPlatformLabel();
			checkPlatform();
			
			if (dataUpdateReceiver == null)
				dataUpdateReceiver = new DataUpdateReceiver();
			
			// One receiver instance is registered once per action, six times in all, and
			// DataUpdateReceiver tells the actions apart; RECEIVER_NOT_EXPORTED keeps broadcasts
			// from other apps out.
			ContextCompat.registerReceiver(this, dataUpdateReceiver, new IntentFilter("db_syncing"), ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(this, dataUpdateReceiver, new IntentFilter("db_synced"), ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(this, dataUpdateReceiver, new IntentFilter("db_sync_failed"), ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(this, dataUpdateReceiver, new IntentFilter("db_sync_cancelled"), ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(this, dataUpdateReceiver, new IntentFilter("db_sync_partially_failed"), ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(this, dataUpdateReceiver, new IntentFilter("login_required"), ContextCompat.RECEIVER_NOT_EXPORTED);
			
			if (connectivityChangeReceiver == null)
				connectivityChangeReceiver = new ConnectivityChangeReceiver();
			
			// Every network change reported by the system re-runs updateConnectivityStatus, which
			// may start a sync.
			registerReceiver(connectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			
			// Refilled on every resume so the username and IP address shown match the current
			// session.
			fillDeviceTraceInfo();
		}

		super.onResume();
	}
	
	private void createPlatformLabel() {
		if (platform != null)
			return;
		
		TextView lblDeviceTraceInfo = findViewById(R.id.lblDeviceTraceInfo);
		if (lblDeviceTraceInfo == null)
			//Activity has not declared the ids for device trace infos
			return;
		
		ViewGroup parentLayout = (ViewGroup) lblDeviceTraceInfo.getParent();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       	// Inflated without a parent, so the view takes default layout params when it is appended
       	// to the trace label's parent.
       	View view = inflater.inflate(R.layout.view_platform_type, null);
       	
       	platform = view.findViewById(R.id.platform);

       	//add it whatsoever but we will make it "gone" to be invisible if not needed
       	parentLayout.addView(view);
	}
	
	protected void fillDeviceTraceInfo() {
		TextView lblDeviceTraceInfo = findViewById(R.id.lblDeviceTraceInfo);
		if (lblDeviceTraceInfo == null)
			//Activity has not declared the ids for device trace infos
			return;

		List<String> traceInfo = new ArrayList<>();
		
		if (getApp().getLoginInfo() != null && getApp().getLoginInfo().getUsername() != null)
			traceInfo.add(getApp().getLoginInfo().getUsername());

		String localIP = Utils.getIPAddress(true);

		if (StringUtils.isNotBlank(localIP))
			traceInfo.add(localIP);

		traceInfo.add(Utils.getDeviceUID(this));

		String traceInfoString = StringUtils.join(traceInfo, " | ");

		String versionInfo = getApp().getVersionText();

		String text = traceInfoString + " " + generateStabilityInfo() + "\n" + versionInfo;

		lblDeviceTraceInfo.setText(text);
	}

	/**
	 * Builds a six-digit flag string: app present, database object present, database open, login
	 * info present, member id not blank, CSRF token not blank. Example: open database and a login
	 * without a token gives "[111110]"; no database gives "[10" followed by the login digits.
	 */
	private String generateStabilityInfo() {
		try {
			if (getApp() == null)
				return "[000000]";

			String info = "[1";
			try {
				SQLiteUserDatabaseWrapper db = getApp().getDb();
				if (db == null)
					info += "00";
				else {
					info += "1";
					if (db.uisOpen())
						info += "1";
					else
						info += "0";
				}
			} catch (Exception e) {
				// If fetching or querying the database throws, both database digits are reported
				// as 0.
				info += "00";
			}

			LoginInfo loginInfo = getApp().getLoginInfo();
			if (loginInfo != null) {
				info += "1";
				info += (StringUtils.isNotBlank(loginInfo.getMemberId()) ? "1" : "0");
				info += (StringUtils.isNotBlank(loginInfo.getCsrfToken()) ? "1" : "0");
			} else
				info += "000";

			info += "]";

			return info;
		} catch (Exception e) {
			// Any other failure yields an empty string, so the trace label simply omits the flags.
			return "";
		}
	}

	/**
	 * If the device clock is earlier than a fixed cutoff date, shows a blocking dialog; parse or
	 * dialog errors are only printed and the screen continues.
	 */
	public void checkDeviceCurrentDateValidity(){
		SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd");

		try
		{
			Date d2 = sdformat.parse("2020-09-28");
			Date currentDateTime = new Date();
			if(d2.after(currentDateTime)){
				displayAlertDialog(getString(R.string.button_exit),
						getString(R.string.dialog_title_validation),
						getString(R.string.dialog_message_invalid_device_date_time),
						R.drawable.ic_calendar,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}
						,
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {

								// The button only dismisses, so all handling is here: send the
								// task to the back, open the system date settings, then kill the
								// process so the app cannot run on until it is relaunched.
								BaseActivity.this.moveTaskToBack(true);

								Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
								startActivity(intent);
								Process.killProcess(Process.myPid());
								System.exit(1);
							}
						});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		
		// Each receiver is unregistered only if it was ever created, mirroring the lazy creation
		// in onResume.
		if (dataUpdateReceiver != null)
			unregisterReceiver(dataUpdateReceiver);

		if (connectivityChangeReceiver != null)
			unregisterReceiver(connectivityChangeReceiver);

		super.onPause();
	}
	
	private class ConnectivityChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateConnectivityStatus();
		}
	}
	
	/**
	 * Dispatches each sync broadcast action to its matching on... hook; the failure actions read
	 * header, reason and exception extras, and an empty header is replaced by the generic error
	 * title.
	 */
	private class DataUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("db_syncing"))
				onDBSyncing();
			else if (intent.getAction().equals("db_synced"))
				onDBSynced();
			else if (intent.getAction().equals("db_sync_cancelled"))
				onDBSyncCancelled();
			else if (intent.getAction().equals("db_sync_failed")) {
				@SuppressWarnings("unchecked")
				Class<Exception> exceptionClass = (Class<Exception>) intent.getSerializableExtra("error_exception_class");
				Exception exception = (Exception) intent.getSerializableExtra("error_exception");
				
				String header = intent.getStringExtra("error_header");
				
				if (StringUtils.isEmpty(header))
					header = context.getString(R.string.utility_dialog_title_generic_error);
				
				String reason = intent.getStringExtra("error_reason");
				
				// Reports a p2p failure only for host-unreachable or timeout errors, when the
				// broadcast did not come from p2p mode and the user is logged in with p2p.
				if (exceptionClass != null && (exceptionClass.isAssignableFrom(ConnectTimeoutException.class) ||
				exceptionClass.isAssignableFrom(UnknownHostException.class) ||
				exceptionClass.isAssignableFrom(HttpHostConnectException.class)) &&
				!intent.getBooleanExtra("p2p_mode", false) && getApp().getLoginInfo() != null &&
				getApp().getLoginInfo().getLoginMode() == LoginInfo.LoginMode.p2p) {
					// The boolean tells subclasses whether to treat this failure as a p2p
					// connectivity failure rather than a generic sync error.
					onDBSyncFailed(header, reason, exception, true);
				} else
					onDBSyncFailed(header, reason, exception, false);
				
			} else if (intent.getAction().equals("db_sync_partially_failed")) {
				
				String header = intent.getStringExtra("error_header");
				
				if (StringUtils.isEmpty(header))
					header = context.getString(R.string.utility_dialog_title_generic_error);
				
				String reason = intent.getStringExtra("error_reason");
				onDBSyncPartiallyFailed(header, reason);
			} else if (intent.getAction().equals("login_required")) {
				// The extra named login_required is passed on as the redirectUrl argument of
				// onLoginRequired.
				String reason = intent.getStringExtra("login_required");
				boolean p2pMode = intent.getBooleanExtra("p2p_mode", false);
				// The re-login waits for its task, so it runs off the main thread.
				new Thread(() -> onLoginRequired(reason, p2pMode)).start();
			}
		}		
	}
	
	/**
	 * Empty common step; every default sync hook and onLoginRequired end by calling it.
	 */
	private void updateDBSyncStatus() {

	}
	
	protected void onDBSyncing() {
		updateDBSyncStatus();
	}

	protected void onDBSynced() {
		// After a successful sync, prompts for location only if client settings enable GPS
		// tracking and a location permission is missing.
		if (ClientSettingRepository.getGPSTrackingEnabled(getApp().getAppDb()) && !LocationUtil2.hasAllLocationPermissions(this)) {
			requestLocationPermissions();
		}
		updateDBSyncStatus();
	}

	/**
	 * Default hooks only refresh the sync status; subclasses override them to react in the UI.
	 */
	protected void onDBSyncFailed(String header, String reason, Exception exception, boolean p2pFailure) {
		updateDBSyncStatus();
	}

	protected void onDBSyncPartiallyFailed(String header, String reason) {
		updateDBSyncStatus();
	}

	protected void onDBSyncCancelled() {
		updateDBSyncStatus();
	}
	
	/**
	 * Re-logs in synchronously on the calling thread, a worker thread, by blocking on the task. It
	 * returns true only when a member id comes back. An empty member id logs the user out, and
	 * exceptions are logged and yield false.
	 */
	protected boolean onLoginRequired(String redirectUrl, boolean p2pMode) {
		try {
			// A null login info throws here; the catch logs it and the method returns false.
			String username = getApp().getLoginInfo().getUsername();
			String password = getApp().getLoginInfo().getRawPassword();
			String isP2pMode = Boolean.toString(p2pMode);
			
			AsyncTaskResult<LoginInfo> loginResult = new LoginActivity.LoginTask(getApp()).execute(username, password, isP2pMode).get();
			
			if (loginResult.getError() != null)
				throw loginResult.getError();
			else if (!StringUtils.isEmpty(loginResult.getResult().getMemberId()))
				return true;
			else
				//Something went wrong and couldn't login
				getApp().logout();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			updateDBSyncStatus();
		}
		
		return false;
	}
	
	protected void checkConnection() {
		// Non-silent: a cancellable dialog is shown during the probe, and onConnectivityChanged
		// receives the result.
		new CheckConnectionTask(false, true).execute();
	}
	
	public void startSync() {
		// Starts the service only if it is not already running; this activity's intent extras are
		// copied so the service sees them.
		if (!Utils.isServiceRunning(this, SyncService.class)) {
			Intent intent = new Intent(this, SyncService.class);
			if (getIntent().getExtras() != null)
				intent.putExtras(getIntent().getExtras());
			startService(intent);
		}
	}
	
	protected void cancelSync() {
		// Cancellation is requested by broadcast rather than by stopping the service directly.
		sendBroadcast(new Intent("cancel_sync"));
	}

	/**
	 * Runs getConnectivityState on a background thread, with an optional wait dialog from
	 * onPreExecute to onPostExecute.
	 */
	public class CheckConnectionTask extends AsyncTask<Void, Void, ConnectivityState> {
		
		private AlertDialog d = null;
		private boolean silent;
		private boolean fireConnectivityChangedEvent;
		
		/**
		 * 
		 * @param silent Should we display the checking connection process in a modal dialog or not
		 * @param fireConnectivityChangedEvent Should onConnectivityChanged be called upon completion
		 */
		public CheckConnectionTask(boolean silent, boolean fireConnectivityChangedEvent) {
			this.silent = silent;
			this.fireConnectivityChangedEvent = fireConnectivityChangedEvent;
		}
		
		@Override
		protected void onPreExecute() {
			
			if (!silent)
				d = displayCheckingConnectionDialog(new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so
						// the dialog is closed there and no connectivity event fires.
						CheckConnectionTask.this.cancel(true);
					}
				});
			
			super.onPreExecute();
		}

		@Override
		protected ConnectivityState doInBackground(Void... params) {
			return getConnectivityState();
		}

		@Override
		protected void onPostExecute(ConnectivityState result) {
			if (d != null)
				d.dismiss();

			super.onPostExecute(result);

			if (fireConnectivityChangedEvent)
				onConnectivityChanged(result);
		}

		@Override
		protected void onCancelled() {
			// Mirrors onPostExecute for the cancelled path so the wait dialog never stays on
			// screen.
			if (d != null)
				d.cancel();

			super.onCancelled();
		}
	}

	protected void onConnectivityChanged(ConnectivityState result) {
		
	}
	
	/**
	 * CLEAR_TASK with NEW_TASK drops every screen of the current task, so Back cannot return to a
	 * logged-in screen.
	 */
	public void logout() {	
		getApp().logout();
		
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
	
	/**
	 * No-op here; subclasses that support locale switching override it.
	 */
	public void setLocale(String language, boolean afterLogin) {
		
	}

	/**
	 * Values returned by getConnectivityState, from no network up to reaching the online platform
	 * or a p2p server.
	 */
	public static enum ConnectivityState {
		DISCONNECTED,
		HAS_NETWORK,
		CONNECTED_TO_ONE_PLATFORM_OVER_INTERNET,
		CONNECTED_TO_P2P_NETWORK
	}
	
	protected AlertDialog displayCheckingConnectionDialog(DialogInterface.OnClickListener cancelListener) {
		AlertDialog d = new AlertDialog.Builder(this)
		.setTitle(R.string.login_dialog_title_wait_please)
		.setMessage(R.string.login_dialog_checking_network_connection)
		.setIcon(R.drawable.ic_wifi_black_48dp)
		.setNegativeButton(R.string.cancel, cancelListener)
		.create();
		d.show();
		
		return d;
	}
	
	/**
	 * The positive button gets clickListener and any dismissal, by button or otherwise, runs
	 * onDismissListener.
	 */
	protected AlertDialog displayAlertDialog(String btnTitle, String title, String message, int icon, DialogInterface.OnClickListener clickListener, DialogInterface.OnDismissListener onDismissListener) {
				
		AlertDialog d = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setIcon(icon)
		.setPositiveButton(btnTitle, clickListener)
		.setOnDismissListener(onDismissListener)
		.create();
		d.show();
		
		return d;
	}
	
	/**
	 * Its editTextSupportRequest is set by SupportDialogShowListener when the dialog shows; OK
	 * starts disabled, so the field is set before onClick can run.
	 */
	public class SupportRequestListener implements DialogInterface.OnClickListener {
		
		EditText editTextSupportRequest;
		
		public SupportRequestListener() {
			
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			onSupportRequested(editTextSupportRequest.getText().toString());
		}
	}
	
	protected void displaySupportRequestDialog() {
		// OK stays disabled until the text watcher sees non-blank text; Cancel shows a toast
		// through SupportRequestCancelListener.
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_support_request, null);
		SupportRequestListener listener = new SupportRequestListener();
		AlertDialog d = new AlertDialog.Builder(this)
				.setTitle(R.string.utility_dialog_title_support_request)
				.setIcon(R.drawable.ic_message)
				.setView(view)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, new SupportRequestCancelListener(this))
				.create();
		d.setOnShowListener(new SupportDialogShowListener(this, d, listener));
		d.show();
	}
	
	/**
	 * Captures the window as a JPEG at quality 50, Base64-encodes it without line breaks, attaches
	 * it with user and device details to ACRA, sends a silent report, then probes connectivity to
	 * pick the confirmation message.
	 */
	protected void onSupportRequested(String problemDescription) {
		
		try {
		    // create bitmap screen capture
		    View v1 = getWindow().getDecorView().getRootView();
	        v1.setDrawingCacheEnabled(true);
	        // The bitmap is copied before the drawing cache is disabled, because disabling
	        // releases the cached bitmap.
	        Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
	        v1.setDrawingCacheEnabled(false);
	        
	        ByteArrayOutputStream stream = new ByteArrayOutputStream();  
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);  
	        stream.flush();  
	        stream.close();  
	        String base64str = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
	        
	        ErrorReporter errorReporter = ACRA.getErrorReporter();
	        
	        errorReporter.putCustomData("screenshot", base64str);
	        LoginInfo loginInfo = getApp().getLoginInfo();
	        errorReporter.putCustomData("loggedInUsername", loginInfo != null ? loginInfo.getUsername() : null);
	        errorReporter.putCustomData("loggedInMemberId", loginInfo != null ? loginInfo.getMemberId() : null);
	        errorReporter.putCustomData("deviceUID", Utils.getDeviceUID(this));
	        errorReporter.putCustomData("imei", Utils.getImei(this));
	        errorReporter.putCustomData("problemDescription", problemDescription);

            // A blank exception only carries the custom data; ACRA sends it without crashing the
            // app.
            errorReporter.handleSilentException(new Exception());

            // The custom data is removed right away so later crash reports do not carry the
            // screenshot or user details.
            errorReporter.removeCustomData("screenshot");
            errorReporter.removeCustomData("loggedInUsername");
            errorReporter.removeCustomData("loggedInMemberId");
            errorReporter.removeCustomData("deviceUID");
            errorReporter.removeCustomData("imei");
            errorReporter.removeCustomData("problemDescription");
            
            // A silent probe only chooses the message, once it ends: the request is either
            // received or pending until connectivity returns.
            CheckConnectionTask checkConnection = new CheckConnectionTask(true, false) {
            	@Override
            	protected void onPostExecute(ConnectivityState connectionState) {
            		super.onPostExecute(connectionState);
            		if (connectionState == ConnectivityState.CONNECTED_TO_ONE_PLATFORM_OVER_INTERNET)
            			DialogHelper.showMessageDialog(BaseActivity.this, getString(R.string.utility_dialog_title_support_request), getString(R.string.utility_dialog_support_request_received));
            		else
            			DialogHelper.showMessageDialog(BaseActivity.this, getString(R.string.utility_dialog_title_support_request), getString(R.string.utility_dialog_support_request_pending_due_to_connectivity));
            	}
            };
            checkConnection.execute();
		} catch (IOException e) {
			// Only IOException from the stream is handled; other failures propagate to the caller.
			Utils.displayErrorMessage(this, "Unexpected error occured while taking screenshot! Could not send support request. Reason: " + e.getMessage());
		}
	}
	
	/**
	 * Tries the online platform first, then the p2p server, then the device network. Example: both
	 * servers unreachable but Wi-Fi up gives HAS_NETWORK; nothing at all gives DISCONNECTED.
	 */
	protected ConnectivityState getConnectivityState() {
		boolean connectedToOnline = getApp().getWebServiceUtils(false).checkConnection();
		if (!connectedToOnline) {
			//Try checking p2p network
			boolean connectedToP2PServer = getApp().getWebServiceUtils(true).checkConnection();
			if (connectedToP2PServer)
				return ConnectivityState.CONNECTED_TO_P2P_NETWORK;
			else
				return Utils.isOnline(this) ? ConnectivityState.HAS_NETWORK : ConnectivityState.DISCONNECTED;
		} else
			return ConnectivityState.CONNECTED_TO_ONE_PLATFORM_OVER_INTERNET;
	}

	/**
	 * Does nothing if this activity is already an instance of the target class, which avoids
	 * stacking a second copy.
	 */
	public void showActivity(Class<?> activityClass) {
		if (activityClass.isInstance(this))
			return;

		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		Intent intent = new Intent(this, activityClass);
		startActivity(intent);
	}

	public void showActivity(Class<?> activityClass,Bundle extra) {
		if (activityClass.isInstance(this))
			return;

		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		Intent intent = new Intent(this, activityClass);
		intent.putExtras(extra);
		startActivity(intent);
	}

	/**
	 * The intent is built with the given context but started from this activity, so the result
	 * arrives in this activity's onActivityResult under the given request code.
	 */
	public void callPinCodeActivity(Context context, String productCode, int ASSIGN_PIN_REQUEST_CODE, BiometricScannerMode mode)
	{
		Intent intent = new Intent(context, PinCodeActivity.class);

		if(mode != null)
			intent.putExtra("EXTRAS_KEY_BIOMETRIC_MODE",mode);

		intent.putExtra("EXTRAS_KEY_ID", productCode);

		startActivityForResult(intent, ASSIGN_PIN_REQUEST_CODE);
	}
	/**
	 * Requests all dangerous permissions that this app needs at runtime
	 * if any of them has not been granted yet.
	 */
	public void requestForDangerousPermissions() {
		// Starts true and is ANDed with each check, so one missing permission requests the whole
		// list again.
		boolean checkPermissions = true;
		List<String> permissions = new ArrayList<>();
		permissions.add(Manifest.permission.CAMERA);
		permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		permissions.add(Manifest.permission.READ_PHONE_STATE);

		// Bluetooth scan and connect permissions are runtime permissions only from Android 12 (S),
		// so they are added only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			permissions.add(Manifest.permission.BLUETOOTH_SCAN);
			permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
		}

		for (String permission : permissions) {
			checkPermissions &= ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
		}

		if (!checkPermissions) {

			ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1000);
		}
	}

	public void requestLocationPermissions() {
		List<String> permissions = new ArrayList<>();

		String[] requestedPermissions = null;

		permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

		// Both the once-only flag and the current grant state are checked; a successful call sets
		// the flag even if the user then denies.
		if (!locationPermissionRequested.get() && !LocationUtil2.hasAllLocationPermissions(this)) {
			requestedPermissions = new String[permissions.size()];
			permissions.toArray(requestedPermissions);
			ActivityCompat.requestPermissions(this, requestedPermissions, 1002);
			locationPermissionRequested.set(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Handles the codes used above: 1000 for the general set and 1002 for location, each with
		// its own message.
		switch (requestCode) {
			case 1000:
			case 1002:
				String requiredPermissionsMsg = getString(R.string.login_dialog_msg_all_requested_permissions_are_required_to_operate);

				if (requestCode == 1002) {
					requiredPermissionsMsg = getString(R.string.login_dialog_msg_location_permissions_are_required);
				}

				// Each denied result shows its own dialog whose OK kills the process; two denials
				// give two dialogs.
				for (int result : grantResults)
					if (result != PackageManager.PERMISSION_GRANTED) {
						new AlertDialog.Builder(this)
								.setTitle(R.string.login_dialog_title_permissions_required)
								.setMessage(requiredPermissionsMsg)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Process.killProcess(Process.myPid());
									}
								})
								.show();
					}
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Gives anonymous inner classes a direct reference to the activity.
	 */
	public BaseActivity thiz() {
		return this;
	}

	@Override
	protected void attachBaseContext(Context base) {
		// The base context is wrapped with the chosen locale before attaching, so every resource
		// this activity loads uses that language.
		super.attachBaseContext(LanguageHelper.setLocale(base));
	}
}
