/*
 * Runs the login screen, which takes credentials from the typed fields, from a scanned badge QR
 * code or from an NFC card, and hands them to LoginTask on a background thread. LoginTask tries an
 * online login first, over the internet and then peer-to-peer. If that gives no result, it falls
 * back to an offline check against the member's local database. On success, onLoginSuccessful
 * records the user in the meta store and opens either the main screen or a first sync. The screen
 * also provisions the device: a scanned "token|url" code is swapped for a permanent token, saved,
 * and the process then ends. The badge and NFC paths share cardUsername and cardPassword, which
 * tryVendorCardLogin uses once and then clears. isProvisionScanInProgress keeps the
 * missing-provision dialog from appearing while a scan is open.
 */
package com.cyraria.oneapp.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.AppSettings;
import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.components.GridButtonsAdapter;
import com.cyraria.oneapp.components.LanguageHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.app.EventLogRepository;
import com.cyraria.oneapp.db.repository.app.MetaInfoRepository;
import com.cyraria.oneapp.db.repository.app.UserMetaRepository;
import com.cyraria.oneapp.db.repository.user.KeystoreRepository;
import com.cyraria.oneapp.db.repository.user.UserRepository;
import com.cyraria.oneapp.entities.pseudo.LoginResponse;
import com.cyraria.oneapp.entities.pseudo.TempProvisionData;
import com.cyraria.oneapp.entities.pseudo.UserMeta;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.NFCReceiverActivity;
import com.cyraria.oneapp.nfc.events.NFCOperationStateEvent;
import com.cyraria.oneapp.nfc.exceptions.DesfireCardConnectionException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.security.LoginInfo;
import com.cyraria.oneapp.security.SQLiteDecryptionFailedException;
import com.cyraria.oneapp.util.AsyncTaskResult;
import com.cyraria.oneapp.util.AuthenticationException2;
import com.cyraria.oneapp.util.BCrypt;
import com.cyraria.oneapp.util.BadgeUtils;
import com.cyraria.oneapp.util.BarcodeHelper;
import com.cyraria.oneapp.util.DatabaseNotInitializedYetException;
import com.cyraria.oneapp.util.LocationUtil2;
import com.cyraria.oneapp.util.TimeShiftException;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneapp.util.VersionNotCompatibleException;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Login screen shown when the application is started.
 */
public class LoginActivity extends NFCReceiverActivity implements LoginProcessListener
{
	/**
	 * Bundle key that saves isProvisionScanInProgress, so the flag survives when the activity is
	 * recreated while the scanner activity is in front.
	 */
	public static final String PROVISION_SCAN_IN_PROGRESS = "PROVISION_SCAN_IN_PROGRESS";
	private EditText username, password;
	private ImageView btn_redrose;
	FrameLayout progressFrame;
	private ImageView showPassword;
	private Button loginButton;
	private Button btnScan;
	private TextView associatedUsers;
	private GridView buttonPanel;
	private List<GridButtonsAdapter.GridButtonDef> gridButtons;
	/**
	 * A card or badge credential is held here until tryVendorCardLogin copies it into the input
	 * fields; a login is only attempted when both this and cardPassword are non-empty.
	 */
	private String cardUsername;
	private String cardPassword;
	/**
	 * Created while the activity is constructed on the main thread, so it posts to the main
	 * looper; scan results and NFC callbacks use it to reach the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Set just before the provisioning scanner opens. It is cleared when the scanner is cancelled
	 * or when ProvisionTask finishes. onResume reads it to suppress the missing-provision prompt.
	 */
	boolean isProvisionScanInProgress = false;
	


	@Override
	public void onBackPressed()
	{
		// Asks before leaving; OK calls finishAffinity, which closes every activity of this task
		// below and including this one, while Cancel only dismisses the dialog.
		new AlertDialog.Builder(this)
				.setTitle(R.string.utility_dialog_title_are_you_sure)
				.setMessage(R.string.login_dialog_msg_exit_application)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finishAffinity();
					}
				})
				.setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (!isTaskRoot())
		{
			// Android launched another instance of the root activity into an existing task, so just quietly finish and go away, dropping the user back into the activity at the top of the stack
			finish();
			return;
		}

		// The layout must be set before initializeView looks up views, and initializeView must run
		// before attachListeners, which uses the cached fields.
		setContentView(R.layout.activity_login);
		initializeView();
		attachListeners();

		createShortcutIfNecessary();

		requestForDangerousPermissions();

		// The app database can be null here, so clearing old logs, listing earlier users and the
		// logout below all run only when it exists.
		SQLiteAppDatabaseWrapper db = getApp().getAppDb();
		if (db != null)
		{
			EventLogRepository.clearOldLogs(getApp().getAppDb());
			displayPreviouslyLoggedInUsers();
		}
		
		// Restores the scan flag after recreation; a fresh start leaves it false.
		if (savedInstanceState != null)
		{
			isProvisionScanInProgress = savedInstanceState.getBoolean(PROVISION_SCAN_IN_PROGRESS, false);
		}
		
		// Calls the app-level logout each time the screen is created with an app database present.
		if (db != null) logout();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if (outState != null)
		{
			outState.putBoolean(PROVISION_SCAN_IN_PROGRESS, isProvisionScanInProgress);
		}
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// A pending card or badge credential starts a login right away; otherwise both fields are
		// emptied, so credentials typed earlier are gone when the user returns to this screen.
		if (!tryVendorCardLogin())
		{
			username.setText("");
			password.setText("");
		}

		// Prompts when the permanent token is missing (with provisioning required) or the web
		// service URL is blank, unless a provisioning scan is still open; "Later" only dismisses
		// through the base listener.
		if ((!this.isProvisionValid() || !this.isPlatformURLSet()) && !isProvisionScanInProgress)
		{
			DialogHelper.showMessageDialog(thiz(), getString(R.string.dialog_title_info)
					, getString(R.string.missing_provision_message)
					, new DialogHelper.OnDialogButtonClickListener(getString(R.string.login_item_provision))
			{
				@Override
				public void onClick( View alertDialog )
				{
					scanProvisionQRCode();
				}
			}, new DialogHelper.OnDialogButtonClickListener(getString(R.string.later))
			{
				@Override
				public void onClick( View alertDialog )
				{
					super.onClick(alertDialog);
				}
			});
		}
	}

	/**
	 * Looks up and caches every view used later; the other methods assume these fields are
	 * non-null.
	 */
	private void initializeView()
	{
		// get elements once
		buttonPanel = findViewById(R.id.buttonPanel);

		username = (EditText) findViewById(R.id.username);

		password = (EditText) findViewById(R.id.password);
		showPassword = (ImageView) findViewById(R.id.show_password);
		
		loginButton = (Button) findViewById(R.id.btn_login);

		btnScan = (Button) findViewById(R.id.btn_scan);
		associatedUsers = (TextView) findViewById(R.id.associatedUsers);

		btn_redrose = (ImageView) findViewById(R.id.btn_redrose);
		
		progressFrame = (FrameLayout) findViewById(R.id.progress);
		
		// Filled in attachListeners and then passed to the grid adapter.
		gridButtons = new ArrayList<>();

		// hide password
		password.setTransformationMethod(new PasswordTransformationMethod());
		// The progress overlay starts hidden; ProvisionTask and the NFC start/end events switch it
		// on and off.
		progressFrame.setVisibility(View.GONE);
	}

	private void attachListeners()
	{
		showPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-null transformation means the text is masked: removing it reveals the
				// password and switches to the "visibility off" icon, while putting one back masks
				// it again.
				if(password.getTransformationMethod() != null) {
					password.setTransformationMethod(null);
					showPassword.setImageResource(R.drawable.ic_visibility_off_black_48dp);
				}else {
					password.setTransformationMethod(new PasswordTransformationMethod());
					showPassword.setImageResource(R.drawable.ic_visibility_black_48dp);
				}
			}
		});
		
		// Returning true consumes every touch on the overlay, so while it is visible, taps cannot
		// reach the buttons beneath it.
		progressFrame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		loginButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener()
		{
			@Override
			public void internalOnClick(View v)
			{
				// Hides the soft keyboard before the login begins, so it does not stay open over
				// the progress dialog.
				InputMethodManager inputManager = (InputMethodManager) LoginActivity.this.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(password.getWindowToken(), 0);
				// Provisioning is checked first, then the platform URL, and both must pass before
				// doLogin runs; card and badge logins also come through here via performClick, so
				// they get the same checks.
				if (isProvisionValid())
				{
					if ( isPlatformURLSet() )
 					{
 						doLogin(username.getText().toString(), password.getText().toString());
 					}
 					else
 					{
						DialogHelper.showFailDialog(LoginActivity.this, getString(R.string.dialog_title_generic_error), getString(R.string.platform_url_not_set));
 					}
				}
				else
				{
					DialogHelper.showFailDialog(LoginActivity.this, getString(R.string.dialog_title_generic_error), getString(R.string.missing_provision_message));
				}

			}
		});

		btnScan.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener()
		{
			@Override
			public void internalOnClick(View v)
			{
				onScanBadgeClicked();
			}
		});

		btn_redrose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displaySupportRequestDialog();
			}
		});

		// The grid always holds connectivity, backup, fingerprint test and language, in that
		// order.
		gridButtons.add(new GridButtonsAdapter.GridButtonDef(R.string.login_item_connectivity
				, R.drawable.ic_wifi_white_48dp
				, R.color.flat_PUMPKIN
				, null
				, 0
				, new ComponentHelper.DuplicateSafeOnClickListener()
		{
			@Override
			public void internalOnClick(View v)
			{
				checkConnection();
			}
		}));
		gridButtons.add(new GridButtonsAdapter.GridButtonDef(R.string.login_item_backup_to_sdcard
				, R.drawable.ic_get_app_white_48dp
				, R.color.flat_BELIZEHOLE
				, null
				, 1
				, new ComponentHelper.DuplicateSafeOnClickListener()
		{
			@Override
			public void internalOnClick(View v)
			{
				backupDatabaseToSDCard();
			}
		}));
		gridButtons.add(new GridButtonsAdapter.GridButtonDef(R.string.login_item_test_fingerprint_reader
				, R.drawable.ic_fingerprint_white
				, R.color.flat_AMETHYST
				, null
				, 2
				, new ComponentHelper.DuplicateSafeOnClickListener()
		{
			@Override
			public void internalOnClick(View v)
			{
				testFingerprintReader();
			}
		}));
		gridButtons.add(new GridButtonsAdapter.GridButtonDef(R.string.login_item_language
				, R.drawable.ic_language_change_white
				, R.color.flat_GREENSEA
				, null
				, 3
				, new ComponentHelper.DuplicateSafeOnClickListener()
		{
			@Override
			public void internalOnClick(View v)
			{
				DialogHelper.showLanguageSelectionDialog(LoginActivity.this);
			}
		}));

		// A fifth button for provisioning is added only when the app settings require
		// provisioning.
		if (AppSettings.isProvisionRequired())
		{
			gridButtons.add(new GridButtonsAdapter.GridButtonDef(R.string.login_item_provision
					, R.drawable.ic_provision
					, R.color.flat_POMEGRANATE
					, null
					, 3
					, new ComponentHelper.DuplicateSafeOnClickListener()
			{
				@Override
				public void internalOnClick(View v)
				{
					scanProvisionQRCode();
				}
			}));
		}

		// The adapter is built only after every definition has been added to the list.
		buttonPanel.setAdapter(new GridButtonsAdapter(this, gridButtons));
	}

	/**
	 * Called when the user clicks the Login button
	 */

	private void doLogin( String username, String password )
	{
		// Trims both values, so " secret " becomes "secret"; LoginTask trims again when it reads
		// its constructor values.
		username = username.trim();
		password = password.trim();
		// execute() is called with no arguments, so params.length is 0 in doInBackground, which
		// then uses these constructor values and tries every login mode.
		new LoginTask(username, password
				, LoginActivity.this, this).execute();
	}


	private void onScanBadgeClicked()
	{
		// Request code 1100 is matched in onActivityResult and routes the result to
		// onBarcodeScanned.
		BarcodeHelper.callQRScanner(this, 1100, getString(R.string.scan_badge));
	}


	private void scanProvisionQRCode()
	{
		// The flag is set before the scanner opens, so the onResume that follows the scanner's
		// return does not show the missing-provision dialog.
		isProvisionScanInProgress = true;
		BarcodeHelper.callQRScanner(this, 1107, getString(R.string.scan_provision_code));
	}

	private TempProvisionData parseProvisionQRCode( String content )
	{
		try {
			// expected format: <temp token>|<platform url>
			String[] parts = content.split("\\|");
			TempProvisionData tempProvisionData = new TempProvisionData();

			if (parts != null && parts.length == 2)
			{
				tempProvisionData.setTempToken(parts[0]);
				if (StringUtils.isBlank(tempProvisionData.getTempToken()))
				{
					throw new IllegalStateException("Invalid temp token");
				}
				tempProvisionData.setPlatformUrl(parts[1]);
				if (StringUtils.isBlank(tempProvisionData.getPlatformUrl()))
				{
					throw new IllegalStateException("Invalid platform url");
				}
			}
			else
			{
				throw new IllegalStateException("Invalid token content");
			}

			return tempProvisionData;
		}
		catch (RuntimeException e)
		{
			DialogHelper.sendAcraLog(this, e.getMessage());
			throw new IllegalStateException(getString(R.string.invalid_provision_code));
		}
	}

	/**
	 * This is callback could be called two places -
	 * 		1) In login method, when user clicks login button without any delay
	 * 		2) In some parts, a background async task is used to do the login, we'll have delay there
	 */
	@Override
	public void onLoginSuccessful( LoginInfo loginInfo )
	{
		// A member counts as returning when the app database is not new for that member id. Only
		// returning members are asked for location permission, and only when GPS tracking is
		// enabled in client settings and a permission is missing.
		SQLiteAppDatabaseWrapper app000 = getApp().getAppDb();
		
		boolean alreadyLoggedinBefore = !MetaInfoRepository.isDBNewByMemberId(getApp().getAppDb(), loginInfo.getMemberId());
 		
		if (alreadyLoggedinBefore)
 		{
			// if location operations are allowed, then we ask to the user to grant the location permission
			boolean val =  ClientSettingRepository.getGPSTrackingEnabled(app000);
			if (val && !LocationUtil2.hasAllLocationPermissions(this))
			{
				requestLocationPermissions();
			}
 		}
		
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		// tüm login işlemlerinden sonra, giriş yapan kullanıcıyı meta veritabanına kaydediyoruz
		UserMeta meta = new UserMeta();
		meta.setMemberId(loginInfo.getMemberId());
		meta.setUsername(loginInfo.getUsername());
		meta.setSyncNeeded(true);
		
		UserMetaRepository.setUserMeta(getApp().getAppDb(), meta);

		// A returning member goes straight to MainActivity; a first login opens SyncActivity with
		// isFirstSyncCall set to true.
		if (alreadyLoggedinBefore)
		{
			showActivity(MainActivity.class);
		}
		else
		{
			Bundle extras = new Bundle();
			extras.putBoolean("isFirstSyncCall", true);

			showActivity(SyncActivity.class, extras);
		}
	}

	public void createShortcutIfNecessary()
	{
		// Runs only once per install state: the preference flag is set right after the launcher's
		// install-shortcut broadcast, which asks for no duplicate and points to this activity.
		if (!getApp().getPreferenceStore().isShortcutCreated())
		{
			Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			shortcutIntent.putExtra("duplicate", false);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
			Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(getApplicationContext(),
					R.mipmap.ic_launcher_core);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

			Intent launchIntent = new Intent(getApplicationContext(), LoginActivity.class);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);

			sendBroadcast(shortcutIntent);

			getApp().getPreferenceStore().setShortcutCreated(true);
		}
	}

	public boolean isProvisionValid()
	{
		// Returns true whenever provisioning is not required; otherwise a non-blank permanent
		// provision token must be stored.
		if (AppSettings.isProvisionRequired())
		{
			if (StringUtils.isNotBlank(getApp().getPreferenceStore().getPermanentProvisionToken()))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	public boolean isPlatformURLSet()
	{
		// True only for a non-blank web service URL from the app settings.
		if (StringUtils.isNotBlank(AppSettings.getApplicationWebServiceUrl()))
		{
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, final int resultCode, final Intent intent)
	{
		// Only RESULT_OK with request code 1100 (badge) or 1107 (provision) is acted on, using the
		// SCAN_RESULT extra. Handling is posted to the handler, so it runs on the main thread
		// after this callback returns.
		if(resultCode == RESULT_OK )
		{
			if( requestCode == 1100 )
			{
				final String contents = intent.getStringExtra("SCAN_RESULT");
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						onBarcodeScanned(contents);
					}
				});
			}
			else if( requestCode == 1107 )
			{
				final String contents = intent.getStringExtra("SCAN_RESULT");
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						onProvisionBarcodeScanned(contents);
					}
				});
				
			}
		}
		else if (resultCode == RESULT_CANCELED)
		{
			// Any cancelled result clears the provision flag, whatever the request code; other
			// result codes leave it unchanged.
			isProvisionScanInProgress = false;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}


	private void onProvisionBarcodeScanned(String content)
	{
		// Parse failures arrive as IllegalStateException carrying the localized message, which is
		// shown in a failure dialog; a valid code starts ProvisionTask.
		try
		{
			TempProvisionData tempProvisionData = this.parseProvisionQRCode(content);
			new ProvisionTask(tempProvisionData)
					.execute();
		}
		catch (RuntimeException e)
		{
			DialogHelper.showFailDialog(this, getString(R.string.dialog_title_generic_error), e.getMessage());
		}
	}

	/**
	 * Swaps a temporary provision token for a permanent one. The progress overlay is shown before
	 * the request, and the background step sends the temp token to the scanned platform. The
	 * result step stores the token and platform URL, or shows an error. On every branch of the
	 * result step, the flag is cleared and the overlay hidden.
	 */
	private class ProvisionTask extends AsyncTask<Void, String, String>
	{
		TempProvisionData tempProvisionData;
		/**
		 * Set by doInBackground when the request throws; onPostExecute checks it before it looks
		 * at the returned token.
		 */
		Exception exception;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressFrame.setVisibility(View.VISIBLE);
		}

		public ProvisionTask(TempProvisionData tempProvisionData)
		{
			this.tempProvisionData = tempProvisionData;
		}

		@Override
		protected String doInBackground(Void... params)
		{
			// The static URL is saved so the finally block can restore it, whether the request
			// succeeds or throws.
			String origUrl = AppSettings.APPLICATION_WEB_SERVICE_URL;

			try
			{
				// point the web service to the scanned platform
				AppSettings.APPLICATION_WEB_SERVICE_URL = tempProvisionData.getPlatformUrl() + AppSettings.getApiRelativePath();

				// get provision token using temp token & platform
				String permanentProvisionToken = getApp().getWebServiceUtils(false).uploadTemporaryProvisionToken(tempProvisionData.getTempToken());

				return permanentProvisionToken;
			}
			catch (Exception e)
			{
				exception = e;
				return null;
			}
			finally
			{
				// reset the APPLICATION_WEB_SERVICE_URL
				AppSettings.APPLICATION_WEB_SERVICE_URL = origUrl;
			}
		}

		@Override
		protected void onPostExecute(String permanentProvisionToken)
		{
			super.onPostExecute(permanentProvisionToken);

			// An exception with an empty message falls back to toString, so the dialog shows at
			// least the exception type.
			if( exception != null )
			{
				String errMsg = exception.getMessage();
				if( StringUtils.isEmpty(exception.getMessage()) )
				{
					errMsg = exception.toString();
				}

				DialogHelper.showFailDialog(LoginActivity.this, getString(R.string.dialog_title_generic_error), errMsg);
			}
			else
			{
				// A successful call that returns a blank token is still treated as a failure, and
				// nothing is stored.
				if (StringUtils.isBlank(permanentProvisionToken))
				{
					DialogHelper.showFailDialog(LoginActivity.this
							, getString(R.string.dialog_title_generic_error)
							, "Server provision response is null");
				}
				else
				{
					getApp().getPreferenceStore().setPermanentProvisionToken(permanentProvisionToken);
					getApp().getPreferenceStore().setPlatformURL(tempProvisionData.getPlatformUrl());
					// Once the user dismisses this success dialog, the listener ends the app's
					// process.
					DialogHelper.showMessageDialog(thiz(), getString(R.string.dialog_title_info)
							, getString(R.string.message_provision_success), false, new DialogHelper.OnDialogDissmissListener()
							{
								@Override
								public void onDismiss()
								{
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							});
				}
			}
			isProvisionScanInProgress = false;
			progressFrame.setVisibility(View.GONE);
		}
	}

	/**
	 * Decodes the badge; only when both decoded credentials are non-empty are they kept and a
	 * login started. An invalid badge or empty credentials only show an error.
	 */
	private void onBarcodeScanned(String content)
	{
		try
		{
			BadgeUtils.BadgeData badgeData = BadgeUtils.decodeBadgeData(content);
			
			cardUsername = badgeData.getUsername();
			cardPassword = badgeData.getPassword();

			if (StringUtils.isNotEmpty(cardUsername) && StringUtils.isNotEmpty(cardPassword))
			{
				tryVendorCardLogin();
			}
			else
			{
				Utils.displayErrorMessage(this, getString(R.string.login_dialog_msg_no_credential_on_badge));
			}
		}
		catch (BadgeUtils.InvalidBadgeException e)
		{
			Utils.displayErrorMessage(this, R.string.utility_dialog_title_generic_error, getString(R.string.login_dialog_msg_invalid_badge));
		}
		catch (LinkageError e)
		{
			// BadgeUtils could not set up its badge cipher
			Utils.displayErrorMessage(this, R.string.utility_dialog_title_generic_error, String.valueOf(e.getCause() != null ? e.getCause() : e));
		}
	}

	/**
	 * Returns true only when both card fields are non-empty. It fills the inputs and clicks the
	 * login button, so the provision and URL checks and doLogin run through the button's listener.
	 * It then clears both fields, so a later onResume does not start the same login again.
	 */
	private boolean tryVendorCardLogin()
	{
		if (StringUtils.isNotEmpty(cardUsername) && StringUtils.isNotEmpty(cardPassword))
		{
			username.setText(cardUsername);		
			password.setText(cardPassword);
			
			loginButton.performClick();
			
			cardUsername = null;
			cardPassword = null;
			
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * In order to let the user understand who can use this device without data sync,
	 * we'll display all the previously logged in users.
	 */
	protected void displayPreviouslyLoggedInUsers()
	{
		// Shows each earlier user's name on red when a sync is pending and on green otherwise,
		// separated by transparent-backed spaces. For example, A (pending) and B (synced) become
		// "A B", with A red and B green. An empty or null list shows the "none" string in brackets
		// on indigo.
		List<UserMeta> users = getApp().getDatabaseHelper().getPreviouslyLoggedInUsers();
		SpannableStringBuilder builder = new SpannableStringBuilder();
	
		if (users == null || users.size() == 0)
		{
			String noUserFound = "[" + getString(R.string.login_none) + "]";
			append(builder, noUserFound, new BackgroundColorSpan(getResources().getColor(R.color.indigo_700)), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else
		{
			for (int i = 0; i < users.size(); i++)
			{	
				UserMeta meta = users.get(i);
				
				BackgroundColorSpan bgSpannable;
				
				if (meta.isSyncNeeded())
				{
					bgSpannable = new BackgroundColorSpan(getResources().getColor(R.color.red_700));
				}
				else
				{
					bgSpannable = new BackgroundColorSpan(getResources().getColor(R.color.light_green_700));
				}
				
				append(builder, meta.getUsername(), bgSpannable, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				// A separator goes only between names, never after the last one.
				if (i < users.size() - 1)
				{
					append(builder, " ", new BackgroundColorSpan(Color.TRANSPARENT), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		
		// A null check guards the view before the text is set.
		if (associatedUsers != null)
		{
			associatedUsers.setText(builder);
		}
	}

	private void append(SpannableStringBuilder builder, CharSequence text, Object what, int flags)
	{
		// The start is taken before the append, so the span covers exactly the new text. For
		// example, with builder "A" (length 1), appending "B" sets the span on [1,2).
		int start = builder.length();
		builder.append(text);
		builder.setSpan(what, start, builder.length(), flags);
	}

	@Override
	protected void onConnectivityChanged(ConnectivityState state)
	{
		super.onConnectivityChanged(state);
		// DISCONNECTED and HAS_NETWORK both show the not-connected message; any other state shows
		// no dialog.
		switch (state)
		{
			case DISCONNECTED:
			case HAS_NETWORK:
				displayNotConnectedMessage();
				break;
			case CONNECTED_TO_ONE_PLATFORM_OVER_INTERNET:
				displayConnectedToInternetMessage();
				break;
			case CONNECTED_TO_P2P_NETWORK:
				displayConnectedToP2PNetworkMessage();
				break;
		}
	}

	protected void displayNotConnectedMessage()
	{
		DialogHelper.showMessageDialog(this
				, getString(R.string.utility_dialog_title_info)
				, getString(R.string.login_msg_not_connected));
	}

	protected void displayConnectedToInternetMessage()
	{
		DialogHelper.showMessageDialog(this
				, getString(R.string.utility_dialog_title_info)
				, getString(R.string.login_msg_connected_to_internet));
	}

	protected void displayConnectedToP2PNetworkMessage()
	{
		DialogHelper.showMessageDialog(this,
				getString(R.string.utility_dialog_title_info)
				, getString(R.string.login_msg_connected_to_p2p));
	}

	@Override
	public void logout()
	{
		getApp().logout();
	}


	protected void backupDatabaseToSDCard()
	{
		try
		{
			// The returned folder path is put into the success message; an IOException shows its
			// message in a failure dialog instead.
			String backupFolderPath = getApp().getDatabaseHelper().backupDatabasesToSdCard();
			
			DialogHelper.showMessageDialog(this, getString(R.string.dialog_title_success)
					, getString(R.string.msg_backup_completed, backupFolderPath));
		}
		catch (IOException e)
		{
			DialogHelper.showFailDialog(this, getString(R.string.utility_dialog_title_generic_error), e.getMessage());
		}
	}

	private void testFingerprintReader()
	{
		Intent i = new Intent(this, SecugenFingerprintActivity.class);
		// Request code 3000 has no branch in onActivityResult, so its result goes only to super; a
		// cancelled result still clears the provision flag.
		startActivityForResult(i, 3000);
	}

	private void onChangeLanguage()
	{

	}

	private void onShowAboutDialog()
	{

	}

	@Override
	public boolean isNFCOptional()
	{
		return true;
	}

	@Override
	public void onCardRead(final NFCCardReader2 r) throws DesfireProtocol.NFCCardException, NotVendorCardException, IOException
	{
		// The card form is checked before any credential is read; if it throws, the held card
		// fields keep their previous values.
		r.checkRedRoseCardForm();

		// read login credentials from card
		cardUsername = r.readVendorUsername();
		cardPassword = r.readVendorPassword();

		// The login is posted to the handler, so tryVendorCardLogin runs on the main thread, where
		// it touches views.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				tryVendorCardLogin();
			}
		});
	}

	@Override
	public void onNFCOperationException(final Exception e)
	{
		// Posted to the main thread because the overlay and dialogs are views. Known card
		// exceptions get localized messages; others show their raw message and are logged as a
		// warning.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				progressFrame.setVisibility(View.GONE);

				if (e instanceof NotVendorCardException)
				{
					showErrorMessage(getString(R.string.not_a_vendor_card));
				}
				else if (e instanceof DesfireCardConnectionException)
				{
					showErrorMessage(getString(R.string.nfc_card_moved_while_reading));
				}
				else
				{
					showErrorMessage(e.getMessage());
					logger.warn(e.getMessage());
				}
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Subscribers receive events only between onStart and onStop; onStop unregisters before
		// the base class stops.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop()
	{
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/**
	 * Uses the default EventBus thread mode, so it runs on the posting thread. It applies the
	 * chosen locale and then calls recreate so the layout is rebuilt with it.
	 */
	@Subscribe
	public void onNewLanguageSelected(DialogHelper.NewLanguageSelectedEvent event)
	{
		Toast.makeText(this, "Selected Language Code : " + event.code, Toast.LENGTH_SHORT).show();
		LanguageHelper.setLanguageLocale(this, event.code);

		// force restart the activity
		recreate();
	}

	/**
	 * MAIN thread mode delivers on the UI thread, so the overlay can be changed directly; states
	 * other than start and end are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNFCOperation(NFCOperationStateEvent event)
	{
		if (event.state == NFCOperationStateEvent.STATE_START)
		{
			progressFrame.setVisibility(View.VISIBLE);
		}
		else if (event.state == NFCOperationStateEvent.STATE_END)
		{
			progressFrame.setVisibility(View.GONE);
		}
	}

	/**
	 * Performs a login off the UI thread and reports it on the UI thread. The first constructor
	 * drives an interactive login, with a progress dialog and error dialogs. The app-only
	 * constructor runs silently, and its listener stays null, so a success only sets the app's
	 * login info.
	 */
	public static class LoginTask extends AsyncTask<String, Void, AsyncTaskResult<LoginInfo>> {
		private LoginActivity activity;
		private ProgressDialog mDialog;
		private String username;
		private String password;
		private LoginProcessListener listener;
		private RedRoseApp app;
		/**
		 * When true, no progress dialog is created and errors are not shown.
		 */
		private boolean programmaticLogin;

		/**
		 * Normal login is used when user presses the button and performs the login.
		 * @param username
		 * @param password
		 * @param activity
		 * @param listener
		 */
		public LoginTask(String username, String password, LoginActivity activity, LoginProcessListener listener) {
			this.username = username;
			this.password = password;
			this.activity = activity;
			this.app = activity.getApp();
			this.programmaticLogin = false;
			this.listener = listener;
		}
		
		/**
		 * In certain conditions if data is missing, we wanted to perform an automatic login,
		 * if the login has already been performed by the given credentials (which means at
		 * least the memberId can be looked up successfully), then we need to perform an programmatic login.
		 * <br/>
		 * You can use {@link UserMetaRepository#findMemberIdByUsername} to check
		 * 
		 * @param app
		 */
		public LoginTask(RedRoseApp app)
		{
			this.app = app;
			this.programmaticLogin = true;
		}

		@Override
		protected void onPreExecute()
		{
			if (!programmaticLogin)
			{
				mDialog = new ProgressDialog(activity);
				mDialog.setMessage(activity.getResources().getString(R.string.login_logging_in_please_wait));
				mDialog.setCancelable(false);
				mDialog.show();
			}

			super.onPreExecute();
		}

		@Override
		protected AsyncTaskResult<LoginInfo> doInBackground(String... params) {
			// Holds whichever login succeeds. It is checked between attempts, and the catch block
			// reads it to attach partial login info.
			MutableObject<LoginInfo> loginInfoHolder = new MutableObject<>();

			try {
				if (Utils.isOnline(this.app))
				{
					// Order OF EXECUTION:
					// 1) try internet
					// 2) try p2p

					String username;
					String password;
					Boolean runP2P;

					// Exactly three parameters mean username, password and a P2P flag, and then
					// only that one mode is tried online; any other count uses the constructor's
					// credentials and tries every mode.
					if (params.length == 3)
					{
						username = params[0];
						password = params[1];
						// parseBoolean gives true only for "true", ignoring case; any other text,
						// or null, gives false.
						runP2P = Boolean.parseBoolean(params[2]);
					}
					else
					{
						username = this.username;
						password = this.password;
						runP2P = null;
					}

					// trim the values
					if (username != null) username = username.trim();
					if (password != null) password = password.trim();

					if (runP2P != null)
					{
						try
						{
							// Only IOException is ignored here, so the offline fallback still
							// runs; authentication, version and clock errors go to the outer
							// catch.
							doOnlineLogin(loginInfoHolder, this.app, username, password, runP2P);
						}
						catch (IOException e)
						{
							// skip exception, will throw new one when appropriate
						}
					}
					else
					{
						try
						{
							// First, try the internet first
							doOnlineLogin(loginInfoHolder, this.app, username, password, false);
						}
						catch (IOException | UIException.SocketTimeoutUIException e)
						{
							// skip exception, will throw new one when appropriate
						}

						// try p2p, if only other devices are connected
						if (loginInfoHolder.getValue() == null)
						{
							List<String> ipAddressesOfDevice = Utils.getAllIPAddresses(true);
							String serverIpAddress = this.app.getP2PSyncServerAddress();

							// P2P is tried only when this device has addresses, a server address
							// is known, and none of the device's addresses equals it. For example,
							// with device addresses {A} and server B, P2P runs; with server A, it
							// is skipped.
							if (ipAddressesOfDevice.size() > 0
									&& serverIpAddress != null && !ipAddressesOfDevice.contains(serverIpAddress))
							{
								// this is not the server device, perform the p2p login
								try
								{
									doOnlineLogin(loginInfoHolder, this.app, username, password, true);
								}
								catch (IOException e)
								{
									// skip exception, will throw new one when appropriate
								}
							}
						}
					}
				}

				// if, it is not able to perform online login, then try offline mode
				if (loginInfoHolder.getValue() == null)
				{
					// don't need a network, authenticate using password
					// the same credentials as the online attempt: the call's, else the constructor's
					doOfflineLogin(loginInfoHolder, this.app, StringUtils.trim(params.length == 3 ? params[0] : this.username),
							StringUtils.trim(params.length == 3 ? params[1] : this.password));
				}

				return new AsyncTaskResult<>(loginInfoHolder.getValue());
			} catch (Exception e) {
				// doOnlineLogin stores the login info before opening the user database, so a
				// decryption failure at that step carries the partial info that onPostExecute
				// needs for the password prompt.
				if (e instanceof SQLiteDecryptionFailedException && loginInfoHolder.getValue() != null)
				{
					// we are saying this error has happened after first putting login info
					((SQLiteDecryptionFailedException) e).setPartialLoginInfo(loginInfoHolder.getValue());
				}

				return new AsyncTaskResult<>(e);
			}
		}

		/**
		 * @param errorMessage
		 * @param isCritical
		 * 			if true, the user is logged out when the dialog is dismissed
		 */
		private void displayError(String errorMessage, final boolean isCritical)
		{
			DialogHelper.showFailDialog(activity, activity.getString(R.string.utility_dialog_title_generic_error), errorMessage, new DialogHelper.OnDialogDissmissListener()
			{
				@Override
				public void onDismiss()
				{
					if (isCritical)
					{
						app.logout();
					}
				}
			});
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<LoginInfo> result)
		{
			// The dialog exists only for interactive logins, hence the null check.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}

			// Error routing: an authentication failure shows its message, or a default one, and
			// logs out at once. A decryption failure with a member id opens the password prompt,
			// and without one shows a generic error. Sync-required errors, UIExceptions and any
			// other exception are critical, so dismissing them logs out. A silent login shows
			// nothing.
			if (result.getError() != null) {
				// don't display error when performing automatic login
				if (!programmaticLogin)
				{
					Exception error = result.getError();
					if (error instanceof AuthenticationException2) {
						String errorMessage = StringUtils.isEmpty(error.getMessage()) ? this.app.getString(R.string.login_dialog_msg_login_failed) : error.getMessage();
						displayError(errorMessage, false);

						// present login window
						app.logout();
					}
					else if (error instanceof SQLiteDecryptionFailedException)
					{
						SQLiteDecryptionFailedException sqlEx = (SQLiteDecryptionFailedException) error;

						if (sqlEx.getPartialLoginInfo() != null && StringUtils.isNotEmpty(sqlEx.getPartialLoginInfo().getMemberId()))
						{
							displayDatabaseDecryptPrompt2(sqlEx.getPartialLoginInfo());
						}
						else
						{
							// if partial login info is not provided, we show generic error message
							String errorMessage = this.app.getString(R.string.login_dialog_msg_login_failed);
							displayError(errorMessage, false);
						}
					}
					else if (error instanceof DatabaseNotInitializedYetException)
					{
						String errorMessage = this.app.getString(R.string.login_dialog_msg_login_failed_db_sync_required);
						displayError(errorMessage, true);
					}
					else if (error instanceof UIException)
					{
						displayError(error.getMessage(), true);
					}
					else
					{
						String errorMessage = ExceptionUtils.getRootCauseMessage(error);
						displayError(errorMessage, true);
					}
				}
			} else {
				// On success, the login info is stored on the app before the listener is told, so
				// onLoginSuccessful can already rely on it.
				if (app != null) {
					app.setLoginInfo(result.getResult());
				}
				if (this.listener != null) {
					this.listener.onLoginSuccessful(result.getResult());
				}
			}
		}

		/**
		 * Asks for a password, opens the member's user database with it, and calls changePassword2
		 * with the member id and the raw password of this login. If that succeeds, it finishes the
		 * login exactly like the success path in onPostExecute. A RuntimeException or Cancel shows
		 * a non-critical decryption-failed error instead.
		 */
		private void displayDatabaseDecryptPrompt2(final LoginInfo partialLoginInfo2)
		{
			final LoginInfo partialLoginInfo = partialLoginInfo2;

			View view = LayoutInflater.from(activity).inflate(R.layout.dialog_password_change_prompt, null);

			AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
			builder2.setView(view);

			final EditText passwordInput = (EditText) view.findViewById(R.id.passwordInput);

			builder2
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try
							{
								app.getDatabaseHelper().getUserDb2(partialLoginInfo.getMemberId(), passwordInput.getText().toString())
										.changePassword2(partialLoginInfo.getMemberId(), partialLoginInfo.getRawPassword());

								dialog.dismiss();

								// proceed the scenario
								if (LoginTask.this.app != null)
								{
									LoginTask.this.app.setLoginInfo(partialLoginInfo);
								}
								if (LoginTask.this.listener != null)
								{
									LoginTask.this.listener.onLoginSuccessful(partialLoginInfo);
								}
							}
							catch (RuntimeException e)
							{
								dialog.cancel();

								displayError(app.getString(R.string.login_dialog_msg_database_decryption_failed), false);
							}
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();

							displayError(app.getString(R.string.login_dialog_msg_database_decryption_failed), false);
						}
					});

			AlertDialog dialog = builder2.create();
			dialog.show();
		}
	}

	public static void doOfflineLogin(MutableObject<LoginInfo> loginInfoHolder, RedRoseApp app, String username,
			String password) throws AuthenticationException2, DatabaseNotInitializedYetException {
		SQLiteAppDatabaseWrapper db = app.getDatabaseHelper().getAppDb();
		// The member id is looked up by username in the app database; no id, or a database still
		// new for that member, means no local data to check, so a first sync is required.
		String memberId = UserMetaRepository.findMemberIdByUsername(db, username);

		if (StringUtils.isEmpty(memberId)
				|| MetaInfoRepository.isDBNewByMemberId(db, memberId))
		{
			// this is the first sync, we can't do an offline login
			throw new DatabaseNotInitializedYetException(app.getString(R.string.login_dialog_msg_login_failed_db_sync_required));
		}

		// After the member check, an empty username or password fails as a normal authentication
		// error.
		if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
			throw new AuthenticationException2(app.getString(R.string.login_dialog_msg_login_failed));
		}

		// Opens the member's database with the member id and the typed password; the stored
		// password hash for that member is then read from it.
		SQLiteUserDatabaseWrapper db2 = app.getDatabaseHelper().getUserDb2(memberId, password);
		String hashOfPassword = UserRepository.findPasswordById(db2, memberId);

		// A missing hash never authenticates. Otherwise, a database flagged as previously
		// encrypted counts as authenticated; if it is not flagged, BCrypt.checkpw must match the
		// typed password against the stored hash.
		boolean authenticated = hashOfPassword != null ? (db2.isPreviouslyEncrypted() ? true : BCrypt.checkpw(password, hashOfPassword)) : false;

		if (!authenticated) {
			throw new AuthenticationException2(app.getString(R.string.login_dialog_msg_login_failed));
		}
		// Offline logins carry no CSRF token, which is why the last argument is null, unlike the
		// online path.
		loginInfoHolder.setValue(new LoginInfo(username, password, memberId, LoginInfo.LoginMode.offline, null));
	}

	/**
	 * Logs in through the internet or P2P web service, then rejects the result on clock skew over
	 * 30 minutes or an unsupported app version. It fills the holder, then opens the member's user
	 * database and stores the server's card keystore in it. IOExceptions from the request are
	 * passed to the caller, which decides whether to try another mode.
	 */
	public static void doOnlineLogin(
			MutableObject<LoginInfo> loginInfoHolder
			, RedRoseApp app, String username, String password
			, boolean runInP2PMode) throws IOException, AuthenticationException2, UIException {
		LoginResponse loginResponse = app.getWebServiceUtils(runInP2PMode).login(username, password);

		long serverTimeMillis = loginResponse.getCurrentTime();
		long ourTimeMillis = System.currentTimeMillis();
		// Absolute difference, so a fast or slow device clock is treated the same. 1800000 ms = 30
		// × 60 × 1000. For example, a server time of 10:00 and a device time of 10:31 give
		// 1,860,000 ms, which throws.
		long delta = Math.abs(serverTimeMillis - ourTimeMillis);

		// allowed clock difference is 30 minutes
		if (delta > 1800000L) {
			// Both times are formatted with their zone, so the message shows the user which clock
			// differs.
			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm ZZ ZZZ");

			String serverTime = fmt.print(serverTimeMillis);
			String ourTime = fmt.print(ourTimeMillis);

			String errorMessage = app.getString(R.string.login_dialog_msg_timeshift_problem, serverTime, ourTime);
			throw new TimeShiftException(errorMessage);
		}

		// version check
		if (loginResponse.getSupportedVersionCodes() != null
				&& loginResponse.getSupportedVersionCodes().length > 0) {
			int ourCode = Utils.getVersionCode(app);
			int[] compatibleCodes = loginResponse.getSupportedVersionCodes();
			boolean compatible = false;
			for (int code : compatibleCodes) {
				if (ourCode == code) {
					compatible = true;
					break;
				}
			}

			if (!compatible) {
				throw new VersionNotCompatibleException(app.getString(R.string.login_dialog_msg_version_compatibility_problem, Integer.toString(ourCode), Arrays.toString(loginResponse.getSupportedVersionCodes())));
			}
		}

		/**
		 * If we are this point, it means;
		 * 		- Authentication is OK
		 * 		- Version is OK
		 * 		- TimeShift is OK
		 */
		LoginInfo.LoginMode loginMode = runInP2PMode ? LoginInfo.LoginMode.p2p : LoginInfo.LoginMode.online;
		// The mode records which path succeeded, and the CSRF token comes from the server
		// response.
		LoginInfo loginInfo = new LoginInfo(username, password, loginResponse.getId(), loginMode, loginResponse.getCsrfToken());
		loginInfoHolder.setValue(loginInfo);

		// The user database is opened only after the holder is set, so a decryption failure here
		// still leaves usable partial login info.
		SQLiteUserDatabaseWrapper db2 = app.getDatabaseHelper().getUserDb2(loginResponse.getId(), password);
		// store the card keystore from the server for later NFC operations
		KeystoreRepository.updateKeystore(db2, loginResponse.getCardKeystore());
	}
}
