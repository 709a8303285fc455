/*
 * Builds the app's dialogs for an AppCompatActivity, mostly as DialogFragment subclasses nested in
 * this class. Each show helper posts its fragment transaction to the activity's main looper, so
 * the transaction runs on the UI thread. All message, warning and fail overloads call the
 * eleven-argument showMessageDialog. That method reports through sendAcraLog, replaces the
 * fragment holding the shared tag "dialog717", and picks an HTML or a plain fragment by how the
 * message text ends. Fragments keep strings and ints in their arguments Bundle, which onCreate
 * reads back, and hold listeners in fields; a few also put the Serializable listeners in the
 * Bundle. Progress dialogs are updated and closed through EventBus ProgressDialogEvent posts, and
 * a language pick leaves through a NewLanguageSelectedEvent post.
 */
package com.cyraria.oneapp.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.app.FusedClientSettingRepository;
import com.cyraria.oneapp.security.LoginInfo;
import com.cyraria.oneapp.util.TTSEngine;
import com.cyraria.oneapp.util.Utils;
import com.cyraria.oneappx.components.ComponentHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only static helpers and nested types are declared here; callers use the helpers directly and
 * never hold an instance.
 */
public class DialogHelper {
		private static Logger logger = LoggerFactory.getLogger(Utils.class);
		private static final Object Lock1 = new Object();


	/**
	 * Shows a non-cancelable WalletDumpDialogFragment under "dialog717", the same tag the message
	 * dialogs use, so each of these replaces the other. It returns without a dialog or any
	 * callback unless the activity is at least STARTED when called. That state is read before
	 * posting, so it may change by the time the runnable runs.
	 */
	public static void showCardWalletDumpDialog(
			@NonNull final AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String walletDump,
			@NonNull final String chipID,
			@NonNull final String pinCode,
			final OnDialogButtonClickListener onOkListener,
			final OnDialogDissmissListener onDialogDissmissListener
			) {
		if (!appCompatActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
			return;
		}
		// A Handler on the activity's main looper makes the fragment transaction run on the UI
		// thread, whatever thread called this.
		Handler mainHandler = new Handler(appCompatActivity.getMainLooper());
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final FragmentManager fragmentManager = appCompatActivity.getSupportFragmentManager();

				final FragmentTransaction ft = fragmentManager.beginTransaction();

				// Removing the old fragment and adding the new one in one transaction keeps a
				// single fragment under this tag.
				Fragment prev = fragmentManager.findFragmentByTag("dialog717");
				if (prev != null) {
					ft.remove(prev);
				}

				DialogFragment newFragment = WalletDumpDialogFragment.newInstance(title, walletDump, chipID, pinCode, onOkListener, onDialogDissmissListener);
				// Back presses and outside taps are ignored, so the user closes it with the OK
				// button.
				newFragment.setCancelable(false);
				newFragment.show(ft, "dialog717");
			}
		};
		mainHandler.post(runnable);
	}


	/**
	 * Same flow and tag as showCardWalletDumpDialog, but shows one block of text in a
	 * DataDumpDialogFragment.
	 */
	public static void showDataDumpDialog(
			@NonNull final AppCompatActivity appCompatActivity,
			@NonNull final String dataToDump,
			final OnDialogButtonClickListener onOkListener,
			final OnDialogDissmissListener onDialogDissmissListener
	) {
		// As above, an activity below STARTED gets no dialog and no callback.
		if (!appCompatActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
			return;
		}
		Handler mainHandler = new Handler(appCompatActivity.getMainLooper());
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final FragmentManager fragmentManager = appCompatActivity.getSupportFragmentManager();

				final FragmentTransaction ft = fragmentManager.beginTransaction();

				Fragment prev = fragmentManager.findFragmentByTag("dialog717");
				if (prev != null) {
					ft.remove(prev);
				}

				// dataToDump goes into the fragment's arguments, so its text is read back in
				// onCreate.
				DialogFragment newFragment = DataDumpDialogFragment.newInstance(dataToDump, onOkListener, onDialogDissmissListener);
				newFragment.setCancelable(false);
				newFragment.show(ft, "dialog717");
			}
		};
		mainHandler.post(runnable);
	}


	/**
	 * Builds a plain Dialog rather than a DialogFragment, so the fragment manager does not manage
	 * it. It is created and shown on the calling thread, with no handler post and no lifecycle
	 * check. The dialog is handed to the adapter so that a row tap can close it.
	 */
	public static void showLanguageSelectionDialog(
			final Context context
	) {
		// The translucent theme and the no-title feature must be set before setContentView,
		// because window features cannot be requested after content is added.
		final Dialog dialog = new Dialog(context, R.style.AppTheme_Translucent);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_language_selection);


		RecyclerView recyclerView = dialog.findViewById(R.id.list);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));

		// The adapter builds its rows in its constructor, from a resource array and the saved
		// language code.
		final LanguageListAdapter mAdapter = new LanguageListAdapter(context, dialog);
		recyclerView.setAdapter(mAdapter);

		dialog.show();
	}

	public synchronized static void showPrintProgressDialog(
			final AppCompatActivity appCompatActivity,
			final String message
	) {
	}

	/**
	 * Sends a silent ACRA report carrying errorMessage and the logged-in identity. It does so only
	 * when the application object is a RedRoseApp and detailed client logging is enabled for the
	 * current member id; otherwise it returns without reporting. Any RuntimeException raised on
	 * the way is caught and not rethrown, so showMessageDialog goes on to show its dialog either
	 * way.
	 */
	public static void sendAcraLog(Context context, String errorMessage) {
		try {
			RedRoseApp application = null;
			if (context.getApplicationContext() instanceof RedRoseApp) {
				application = (RedRoseApp) context.getApplicationContext();
			}
			if (null == application) {
				return;
			}
			LoginInfo loginInfo = application.getLoginInfo();
			// The setting is read from the app database on every call, which means once for each
			// dialog that passes through showMessageDialog.
			if (!FusedClientSettingRepository.isDetailedClientLoggingEnabled(application.getAppDb(), loginInfo.getMemberId())) {
				return;
			}
			ErrorReporter acraReporter = ACRA.getErrorReporter();
			// Custom data on the ACRA reporter is shared by all reports, so these keys are put,
			// the report is sent, and the same keys are removed again. This keeps them from being
			// attached to later reports that have nothing to do with this message.
			acraReporter.putCustomData("errorMessage", errorMessage);
			acraReporter.putCustomData("loggedInUsername", application.getLoginInfo().getUsername());
			acraReporter.putCustomData("loggedInMemberId", application.getLoginInfo().getMemberId());
			acraReporter.putCustomData("deviceUID", Utils.getDeviceUID(context));
			acraReporter.putCustomData("imei", Utils.getImei(context));
			// The new Exception records the stack at this point, which includes the caller that
			// asked for the dialog. handleSilentException sends it without ending the app.
			acraReporter.handleSilentException(new Exception());
			acraReporter.removeCustomData("errorMessage");
			acraReporter.removeCustomData("loggedInUsername");
			acraReporter.removeCustomData("loggedInMemberId");
			acraReporter.removeCustomData("deviceUID");
			acraReporter.removeCustomData("imei");

		} catch (RuntimeException e) {
		}
	}

	/**
	 * detailedErrorInformation reaches only the ACRA report, in square brackets after the message;
	 * the dialog itself shows just the message.
	 */
	public synchronized static void showFailDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			@NonNull final String detailedErrorInformation
	) {
		showMessageDialog(Color.RED, appCompatActivity, title, message, R.drawable.ic_error, false, null, null, null, null, detailedErrorInformation);
	}

	/**
	 * The message is spoken through ttsEngine once the dialog has been requested.
	 */
	public synchronized static void showFailDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			@NonNull final TTSEngine ttsEngine
	) {
		showMessageDialog(Color.RED, appCompatActivity, title, message, R.drawable.ic_error, false, null, null, null, ttsEngine, null);
	}

	/**
	 * The dialog has a red title, the error icon, no beep, and a single OK button that only closes
	 * it, because the listeners are null.
	 */
	public synchronized static void showFailDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message
	) {
		showMessageDialog(Color.RED, appCompatActivity, title, message, R.drawable.ic_error, false, null, null, null, null, null);
	}

	/**
	 * With vibrate true, a negative beep plays and the device vibrates before the dialog appears,
	 * provided the application is a RedRoseApp.
	 */
	public synchronized static void showFailDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			final boolean vibrate,
			final OnDialogDissmissListener onDialogDissmissListener
	) {
		showMessageDialog(Color.RED, appCompatActivity, title, message, R.drawable.ic_error, vibrate, null, null, onDialogDissmissListener, null, null);
	}

	/**
	 * onDialogDissmissListener is called from the fragment's onDismiss, so it runs however the
	 * dialog closes.
	 */
	public synchronized static void showFailDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			final OnDialogDissmissListener onDialogDissmissListener
	) {
		showMessageDialog(Color.RED, appCompatActivity, title, message, R.drawable.ic_error, false, null, null, onDialogDissmissListener, null, null);
	}

	/**
	 * A non-null onCancelListener makes a Cancel button appear next to OK.
	 */
	public synchronized static void showFailDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			final boolean vibrate,
			final OnDialogButtonClickListener onOkListener,
			final OnDialogButtonClickListener onCancelListener,
			final OnDialogDissmissListener onDialogDissmissListener
	) {
		showMessageDialog(Color.RED, appCompatActivity, title, message, R.drawable.ic_error, vibrate, onOkListener, onCancelListener, onDialogDissmissListener, null, null);
	}

	/**
	 * Uses the red error style. onOkListener runs on OK, and its title, when not empty, becomes
	 * the button label.
	 */
	public synchronized static void displayErrorMessageWithOkButtonHandler(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			final OnDialogButtonClickListener onOkListener
	) {
		showMessageDialog(Color.RED, appCompatActivity, title, message, R.drawable.ic_error, false, onOkListener, null, null, null, null);
	}


	/**
	 * Warning variants use a fixed color parsed from a hex string for the title, together with the
	 * warning icon.
	 */
	public synchronized static void showWarningDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message
	) {
		showMessageDialog(Color.parseColor("#E68A00"), appCompatActivity, title, message, R.drawable.ic_warning, false, null, null, null, null, null);
	}

	/**
	 * Both buttons show when onCancelListener is non-null; either button closes the dialog.
	 */
	public synchronized static void showWarningDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			final OnDialogButtonClickListener onOkListener,
			final OnDialogButtonClickListener onCancelListener
	) {
		showMessageDialog(Color.parseColor("#E68A00"), appCompatActivity, title, message, R.drawable.ic_warning, false, onOkListener, onCancelListener, null, null, null);
	}

	/**
	 * Neutral messages use a black title and the message icon.
	 */
	public synchronized static void showMessageDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message
	) {
		showMessageDialog(Color.BLACK, appCompatActivity, title, message, R.drawable.ic_message, false, null, null, null, null, null);
	}

	public synchronized static void showMessageDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			final OnDialogButtonClickListener onOkListener,
			final OnDialogButtonClickListener onCancelListener
	) {
		showMessageDialog(Color.BLACK, appCompatActivity, title, message, R.drawable.ic_message, false, onOkListener, onCancelListener, null, null, null);
	}

	public synchronized static void showMessageDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			final OnDialogButtonClickListener onOkListener
	) {
		showMessageDialog(Color.BLACK, appCompatActivity, title, message, R.drawable.ic_message, false, onOkListener, null, null, null, null);
	}

	public synchronized static void showMessageDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			final OnDialogButtonClickListener onOkListener,
			final OnDialogDissmissListener onDialogDissmissListener
	) {
		showMessageDialog(Color.BLACK, appCompatActivity, title, message, R.drawable.ic_message, false, onOkListener, null, onDialogDissmissListener, null, null);
	}

	/**
	 * The speech text is the message exactly as passed, not the trimmed copy used for the HTML
	 * test.
	 */
	public synchronized static void showMessageDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			@NonNull final TTSEngine ttsEngine
	) {
		showMessageDialog(Color.BLACK, appCompatActivity, title, message, R.drawable.ic_message, false, null, null, null, ttsEngine, null);
	}

	/**
	 * vibrate only has an effect when the application class is RedRoseApp.
	 */
	public synchronized static void showMessageDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			final boolean vibrate
	) {
		showMessageDialog(Color.BLACK, appCompatActivity, title, message, R.drawable.ic_message, vibrate, null, null, null, null, null);
	}

	public synchronized static void showMessageDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			final boolean vibrate,
			final OnDialogDissmissListener onDialogDissmissListener
	) {
		showMessageDialog(Color.BLACK, appCompatActivity, title, message, R.drawable.ic_message, vibrate, null, null, onDialogDissmissListener, null, null);
	}

	public synchronized static void showMessageDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			final boolean vibrate,
			@NonNull final TTSEngine ttsEngine
	) {
		showMessageDialog(Color.BLACK, appCompatActivity, title, message, R.drawable.ic_message, vibrate, null, null, null, ttsEngine, null);
	}

	public synchronized static void showMessageDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			final boolean vibrate,
			final TTSEngine ttsEngine,
			final OnDialogButtonClickListener onOkListener
	) {
		showMessageDialog(Color.BLACK, appCompatActivity, title, message, R.drawable.ic_message, vibrate, onOkListener, null, null, ttsEngine, null);
	}

	/**
	 * icon is a drawable resource id. The fragment sets it only when it is greater than zero, so 0
	 * keeps the layout's own image.
	 */
	public synchronized static void showMessageDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			final int icon,
			final boolean vibrate,
			@NonNull final TTSEngine ttsEngine
	) {
		showMessageDialog(Color.BLACK, appCompatActivity, title, message, icon, vibrate, null, null, null, ttsEngine, null);
	}

	/**
	 * Lets the caller pick the icon and both buttons while keeping the black title.
	 */
	public synchronized static void showMessageDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			final int icon,
			final boolean vibrate,
			final OnDialogButtonClickListener onOkListener,
			final OnDialogButtonClickListener onCancelListener
	) {
		showMessageDialog(Color.BLACK, appCompatActivity, title, message, icon, vibrate, onOkListener, onCancelListener, null, null, null);
	}

	/**
	 * This overload passes every listener kind, but no speech engine and no detail text.
	 */
	public synchronized static void showMessageDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			final boolean vibrate,
			final OnDialogButtonClickListener onOkListener,
			final OnDialogButtonClickListener onCancelListener,
			final OnDialogDissmissListener onDialogDissmissListener
	) {
		showMessageDialog(Color.BLACK, appCompatActivity, title, message, R.drawable.ic_message, vibrate, onOkListener, onCancelListener, onDialogDissmissListener, null, null);
	}

	public synchronized static void showMessageDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			final boolean vibrate,
			final OnDialogButtonClickListener onOkListener
	) {
		showMessageDialog(Color.BLACK, appCompatActivity, title, message, R.drawable.ic_message, vibrate, onOkListener, null, null, null, null);
	}

	public synchronized static void showMessageDialog(
			@NonNull AppCompatActivity appCompatActivity,
			@NonNull final String title,
			@NonNull final String message,
			final boolean vibrate,
			final OnDialogButtonClickListener onOkListener,
			final OnDialogButtonClickListener onCancelListener
	) {
		showMessageDialog(Color.BLACK, appCompatActivity, title, message, R.drawable.ic_message, vibrate, onOkListener, onCancelListener, null, null, null);
	}

	/**
	 * Reports the message first. It then posts a runnable that waits until the fragment state can
	 * take a commit, plays the optional beep and vibration, and closes the dialog already under
	 * "dialog717". Last, it shows a non-cancelable HTML or plain message fragment and optionally
	 * speaks the message.
	 */
	public synchronized static void showMessageDialog(
			final int titleColor,
			@NonNull final AppCompatActivity finalEnclosingActivity,
			@NonNull final String title,
			@NonNull final String message,
			final int icon,
			final boolean vibrate,
			final OnDialogButtonClickListener onOkListener,
			final OnDialogButtonClickListener onCancelListener,
			final OnDialogDissmissListener onDialogDissmissListener,
			@Nullable final TTSEngine ttsEngine,
			@Nullable final String detailedErrorInformation
	) {
		// This runs on the calling thread before any lifecycle check, so a message is reported
		// even when its dialog is never shown. Example: message "Card rejected" with detail "code
		// 5" is reported as "Card rejected [code 5]"; a null or empty detail adds nothing.
		sendAcraLog(finalEnclosingActivity, message + (!StringUtils.isEmpty(detailedErrorInformation) ? " [" + detailedErrorInformation + "]" : ""));

		// Lifecycle states rank DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED, so only a
		// destroyed activity fails this test. That is looser than the STARTED test the other
		// helpers use. A stopped activity is handled by the deferral inside the runnable.
		if (!finalEnclosingActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.INITIALIZED)) {
			return;
		}
		Runnable r = new Runnable() {
			public void run() {
				// Once the activity has saved its state, show() would throw, so the dialog waits
				// until the activity is resumed.
				if (finalEnclosingActivity.getSupportFragmentManager().isStateSaved()) {
					// The runnable keeps a reference to itself so the observer can run the whole
					// body again on the next ON_RESUME, including this state check. The observer
					// removes itself first, so it fires once. If the activity is destroyed without
					// resuming again, ON_RESUME never comes and the dialog is not shown.
					final Runnable showOnResume = this;
					finalEnclosingActivity.getLifecycle().addObserver(new LifecycleEventObserver() {
						@Override
						public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
							if (event == Lifecycle.Event.ON_RESUME) {
								source.getLifecycle().removeObserver(this);
								showOnResume.run();
							}
						}
					});
					return;
				}
				// Sound and vibration come before the fragment transaction, so they start even if
				// showing then fails.
				if (vibrate) {
					if (finalEnclosingActivity.getApplicationContext() instanceof RedRoseApp) {
						((RedRoseApp) finalEnclosingActivity.getApplicationContext()).playNegativeBeep();
						Utils.vibrate(finalEnclosingActivity);
					}
				}

				// The same activity supplies the manager; the transaction is only started here and
				// is committed by show() further down.
				final FragmentManager fragmentManager = finalEnclosingActivity.getSupportFragmentManager();

				final FragmentTransaction ft = fragmentManager.beginTransaction();

				// Unlike the other helpers, this one does not remove the old dialog inside the new
				// transaction. It dismisses the old dialog through its own dismiss(), so only a
				// DialogFragment under the tag is closed.
				final Fragment prev = fragmentManager.findFragmentByTag("dialog717");
				if (prev != null && prev instanceof DialogFragment) {
					// The identity hash shows which instance was closed when several dialogs
					// arrive in quick succession.
					Log.i("FRAGMENT_TEST", "removing dialog717 : " + System.identityHashCode(prev));
					((DialogFragment) prev).dismiss();
				}

				DialogFragment newFragment;
				// A null message is treated as empty text here, so the HTML test below needs no
				// null checks.
				String htmlCheckMessage = (message==null) ? "" : message.trim();
				// The trimmed text counts as HTML when it ends with the closing tag in upper case,
				// or in lower case; mixed case such as "</Html>" gets the plain fragment. Example:
				// "  <html>Hi</html> " trims to text ending in the lower-case tag, so
				// HTMLMessageDialogFragment is used.
				if (
						(StringUtils.isNotBlank(htmlCheckMessage) && (htmlCheckMessage.length() >= 7) && htmlCheckMessage.endsWith("</HTML>"))
						|| (htmlCheckMessage.endsWith("</HTML>".toLowerCase(Locale.US)))
				) {
					// The untrimmed message is passed on, so the WebView gets the exact string the
					// caller gave.
					newFragment = HTMLMessageDialogFragment.newInstance(titleColor, title, message, icon, onOkListener, onCancelListener, onDialogDissmissListener);
				} else {
					newFragment = MessageDialogFragment.newInstance(titleColor, title, message, icon, onOkListener, onCancelListener, onDialogDissmissListener);
				}
				// Back presses and outside taps are ignored, so only the dialog's buttons, a later
				// replacement, or dismissAllDialogs close it.
				newFragment.setCancelable(false);
				newFragment.show(ft, "dialog717");
				// Speech is requested right after show(), while the commit may still be pending.
				if (ttsEngine != null) {
					ttsEngine.say(message, null);
				}
			}
		};

		// Each call creates a new Handler, but all post to the one main looper. Runnables
		// therefore run in call order, except that a deferred one runs on the next resume.
		new Handler(finalEnclosingActivity.getMainLooper()).post(r);
	}

	/**
	 * Uses a black title and delegates to the colored overload.
	 */
	public static void showNumberSelectionDialog(
			@NonNull final AppCompatActivity appCompatActivity,
			@NonNull final String title,
			final int min,
			final int max,
			final OnNumberSelectionDialogButtonClickListener onOkListener,
			final OnNumberSelectionDialogButtonClickListener onCancelListener
	) {
		showNumberSelectionDialog(Color.BLACK, appCompatActivity, title, min, max, onOkListener, onCancelListener);
	}

	/**
	 * Uses the tag "dialog", separate from "dialog717", so a picker can sit above a message
	 * dialog. It only replaces other fragments tagged "dialog". The OK listener gets the picked
	 * value, and the cancel listener gets null.
	 */
	public static void showNumberSelectionDialog(
			final int titleColor,
			@NonNull final AppCompatActivity appCompatActivity,
			@NonNull final String title,
			final int min,
			final int max,
			final OnNumberSelectionDialogButtonClickListener onOkListener,
			final OnNumberSelectionDialogButtonClickListener onCancelListener
	) {
		// Below STARTED nothing is shown and no listener is called.
		if (!appCompatActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
			return;
		}


		final Handler mainHandler = new Handler(appCompatActivity.getMainLooper());

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final FragmentManager fragmentManager = appCompatActivity.getSupportFragmentManager();

				final FragmentTransaction ft = fragmentManager.beginTransaction();

				Fragment prev = fragmentManager.findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				// min and max go into the arguments, so onCreate applies them to the picker.
				DialogFragment newFragment = NumberSelectionDialogFragment.newInstance(titleColor, title, min, max, onOkListener, onCancelListener);
				newFragment.setCancelable(false);
				newFragment.show(ft, "dialog");
			}
		};
		mainHandler.post(runnable);
	}

	/**
	 * Uses a black title and delegates to the colored overload.
	 */
	public static void showValueEntryDialog(
			@NonNull final AppCompatActivity appCompatActivity,
			@NonNull final String title,
			final OnValueEntryDialogButtonClickListener onClickListener
	) {
		showValueEntryDialog(Color.BLACK, appCompatActivity, title, onClickListener);
	}

	/**
	 * Shows a free-text entry dialog under the "dialog" tag. A single listener handles both
	 * buttons and supplies their labels.
	 */
	public static void showValueEntryDialog(
			final int titleColor,
			@NonNull final AppCompatActivity appCompatActivity,
			@NonNull final String title,
			final OnValueEntryDialogButtonClickListener onClickListener
	) {
		if (!appCompatActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
			return;
		}


		final Handler mainHandler = new Handler(appCompatActivity.getMainLooper());

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final FragmentManager fragmentManager = appCompatActivity.getSupportFragmentManager();

				final FragmentTransaction ft = fragmentManager.beginTransaction();

				Fragment prev = fragmentManager.findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				// The listener is kept only in a field of the fragment; just titleColor and title
				// go into its arguments.
				DialogFragment newFragment = ValueEntryDialogFragment.newInstance(titleColor, title, onClickListener);
				newFragment.setCancelable(false);
				newFragment.show(ft, "dialog");
			}
		};
		mainHandler.post(runnable);
	}

	/**
	 * Offers up to three report choices plus Cancel. Unlike the message dialogs, this fragment
	 * stays cancelable, so back or an outside tap closes it without calling any button listener;
	 * onDialogDissmissListener still runs through onDismiss.
	 */
	public static void showDayReportPrintDialog(
			@NonNull final AppCompatActivity appCompatActivity,
			final OnDialogButtonClickListener onSummarizedDayReportListener,
			final OnDialogButtonClickListener onDayReportListener,
			final OnDialogButtonClickListener onDetailedDayReportListener,
			final OnDialogButtonClickListener onCancelListener,
			final OnDialogDissmissListener onDialogDissmissListener
	) {
		if (!appCompatActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
			return;
		}


		final Handler mainHandler = new Handler(appCompatActivity.getMainLooper());

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final FragmentManager fragmentManager = appCompatActivity.getSupportFragmentManager();

				final FragmentTransaction ft = fragmentManager.beginTransaction();

				Fragment prev = fragmentManager.findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				// A null report listener hides that report's button, so callers choose the choices
				// offered by passing null for the rest.
				DialogFragment newFragment = DailyReportPrintDialogFragment.newInstance(
						onSummarizedDayReportListener,
						onDayReportListener,
						onDetailedDayReportListener,
						onCancelListener,
						onDialogDissmissListener);
				newFragment.show(ft, "dialog");
			}
		};
		mainHandler.post(runnable);
	}

	/**
	 * Shows a single text field with an OK button. The text is handed to onOkListener.onOk once,
	 * when OK is pressed, and the dialog stays cancelable.
	 */
	public static void showManualBarcodeEntryDialog(

			@NonNull final AppCompatActivity appCompatActivity,
			@NonNull final String message,
			final OnDialogButtonClickResultListener onOkListener
	) {
		final Handler mainHandler = new Handler(appCompatActivity.getMainLooper());

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final FragmentManager fragmentManager = appCompatActivity.getSupportFragmentManager();

				final FragmentTransaction ft = fragmentManager.beginTransaction();

				Fragment prev = fragmentManager.findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}

				// The listener goes into the fragment's arguments as well as its field, because
				// the interface is Serializable.
				DialogFragment newFragment = ManualBarcodeEntryDialogFragment.newInstance(message, onOkListener);
				newFragment.show(ft, "dialog");
			}
		};
		mainHandler.post(runnable);
	}

	/**
	 * Adds one button per listener, in the order given and labelled with each listener's title.
	 * Every button runs its listener and then closes the dialog; with no listeners, only Cancel
	 * remains.
	 */
	public static void showMultiButtonTestDialog(
			@NonNull final AppCompatActivity appCompatActivity,
			@NonNull final String message,
			final OnDialogButtonClickListener... listeners
	) {
		final Handler mainHandler = new Handler(appCompatActivity.getMainLooper());

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final FragmentManager fragmentManager = appCompatActivity.getSupportFragmentManager();

				final FragmentTransaction ft = fragmentManager.beginTransaction();

				Fragment prev = fragmentManager.findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}

				// The varargs array is handed to the fragment as is and stored only in a field.
				DialogFragment newFragment = MultiButtonTestDialogFragment.newInstance(message, listeners);
				newFragment.show(ft, "dialog");
			}
		};
		mainHandler.post(runnable);
	}

	/**
	 * Shows message as read-only text with a Close button, under the shared "dialog" tag.
	 */
	public static void showLogOutputDialog(
			@NonNull final AppCompatActivity appCompatActivity,
			@NonNull final String message) {
		final Handler mainHandler = new Handler(appCompatActivity.getMainLooper());

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final FragmentManager fragmentManager = appCompatActivity.getSupportFragmentManager();

				final FragmentTransaction ft = fragmentManager.beginTransaction();

				Fragment prev = fragmentManager.findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}

				DialogFragment newFragment = LogOutputDialog.newInstance(message);
				newFragment.show(ft, "dialog");
			}
		};
		mainHandler.post(runnable);
	}


	/**
	 * Opens a CircularProgressDialog that has no buttons. Changes to its text and its closing
	 * arrive later as ProgressDialogEvent posts, because no handle is returned.
	 */
	public static void showProgressDialog(
			@NonNull final AppCompatActivity appCompatActivity,
			@NonNull final String message) {

		final Handler mainHandler = new Handler(appCompatActivity.getMainLooper());

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final FragmentManager fragmentManager = appCompatActivity.getSupportFragmentManager();

				final FragmentTransaction ft = fragmentManager.beginTransaction();

				Fragment prev = fragmentManager.findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}

				// A later helper using the "dialog" tag also replaces this progress dialog.
				DialogFragment newFragment = CircularProgressDialog.newInstance(message);
				newFragment.show(ft, "dialog");
			}
		};
		mainHandler.post(runnable);
	}

	/**
	 * Walks the fragments of fm depth first. Each DialogFragment is dismissed with state loss
	 * allowed, so the call also works after the activity has saved its state, and the walk goes
	 * into each fragment's child manager. An exception ends the walk of the manager where it
	 * happened and is not rethrown.
	 */
	public static void dismissAllDialogs(FragmentManager fm) {
		try {
			List<Fragment> fragments = fm.getFragments();
			if (fragments == null) {
				return;
			}
			for (Fragment frag : fragments) {
				if (frag instanceof DialogFragment) {
					((DialogFragment) frag).dismissAllowingStateLoss();
				}
				// Fragments that are not dialogs are searched too, because a dialog can be a child
				// of any fragment.
				FragmentManager childFm = frag.getChildFragmentManager();
				if (childFm != null) {
					dismissAllDialogs(childFm);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Event posted on the default EventBus to drive CircularProgressDialog. STATE_MESSAGE replaces
	 * the shown text with message, STATE_DISMISS closes the dialog, and any other state is
	 * ignored.
	 */
	public static class ProgressDialogEvent {
		/**
		 * The subscriber compares state against these values with ==, so only these two numbers
		 * cause any action.
		 */
		public static int STATE_MESSAGE = 10;
		public static int STATE_DISMISS = 20;
		public String message;
		public int state;

		public ProgressDialogEvent(String message, int state) {
			this.message = message;
			this.state = state;
		}
	}

	/**
	 * Hides the soft keyboard attached to the window of the focused view.
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager inputManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		View currentFocusedView = activity.getCurrentFocus();
		/*
		 * If no view is focused, an NPE will be thrown
		 */
		if (currentFocusedView == null) {
			// The fallback view is never attached to a window, so it only serves to avoid
			// dereferencing null on the next line.
			currentFocusedView = new View(activity);
		}
		inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
	}


	/**
	 * Plain-text message dialog with an optional icon, a colored title, OK, and an optional
	 * Cancel. Title, message, icon and color come back from the arguments Bundle, but the three
	 * listeners live only in fields set by newInstance. An instance the system recreates through
	 * the empty constructor therefore has null listeners, and its buttons only dismiss.
	 */
	public static class MessageDialogFragment extends DialogFragment {

		OnDialogButtonClickListener onOkListener;
		OnDialogButtonClickListener onCancelListener;
		OnDialogDissmissListener onDismissListener;

		String message;
		int iconRes;
		String title;
		int titleColor;

		TextView twTitle;
		Button okButton;
		Button cancelButton;
		ImageView iwIcon;
		TextView twMessage;

		/**
		 * Values are written both to fields and to the arguments; onCreate overwrites the fields
		 * from the arguments, so the Bundle decides what is displayed.
		 */
		static MessageDialogFragment newInstance(int titleColor, String title, String message, int iconRes,
		                                         OnDialogButtonClickListener onOkListener,
		                                         OnDialogButtonClickListener onCancelListener,
		                                         OnDialogDissmissListener onDismissListener) {
			MessageDialogFragment fragment = new MessageDialogFragment();
			fragment.onOkListener = onOkListener;
			fragment.onCancelListener = onCancelListener;
			fragment.onDismissListener = onDismissListener;
			fragment.message = message;
			fragment.iconRes = iconRes;
			fragment.title = title;
			fragment.titleColor = titleColor;

			Bundle args = new Bundle();
			args.putString("message", message);
			args.putString("title", title);
			args.putInt("icon", iconRes);
			args.putInt("titleColor", titleColor);
			fragment.setArguments(args);
			return fragment;
		}

		public MessageDialogFragment() {
			// Required empty public constructor
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			if (onDismissListener != null) {
				onDismissListener.onDismiss();
			}
		}




		public void setOnOkListener(OnDialogButtonClickListener onOkListener) {
			this.onOkListener = onOkListener;
		}

		public void setOnCancelListener(OnDialogButtonClickListener onCancelListener) {
			this.onCancelListener = onCancelListener;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// setStyle has to be called in onCreate, before the dialog is built, for the no-title
			// style and theme to take effect.
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.HTMLMessageDialogStyle);
			message = getArguments().getString("message");
			title = getArguments().getString("title");
			iconRes = getArguments().getInt("icon");
			titleColor = getArguments().getInt("titleColor");

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                         Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.dialog_message, container, false);
			twMessage = view.findViewById(R.id.message);
			twTitle = view.findViewById(R.id.title);
			iwIcon = view.findViewById(R.id.icon);

			okButton = view.findViewById(R.id.btnOk);
			cancelButton = view.findViewById(R.id.btnCancel);


			twTitle.setTextColor(titleColor);

			// Cancel shows only when a cancel listener exists. If that listener's title is empty,
			// the button keeps the text the layout gives it.
			if (null != onCancelListener) {
				if (!TextUtils.isEmpty(onCancelListener.title)) {
					cancelButton.setText(onCancelListener.title);
				}
				cancelButton.setVisibility(View.VISIBLE);
			} else {
				cancelButton.setText(R.string.cancel);
				cancelButton.setVisibility(View.GONE);
			}

			cancelButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
				@Override
				public void internalOnClick(View v)
				{
					// This dialog calls dismiss() before the listener; HTMLMessageDialogFragment
					// does it in the reverse order.
					dismiss();
					if (null != onCancelListener) {
						onCancelListener.onClick(v);
					}
				}
			});

			// OK is always visible; its label falls back to the OK string when there is no
			// listener or its title is empty.
			if (null == onOkListener || TextUtils.isEmpty(onOkListener.title)) {
				okButton.setText(R.string.ok);
			} else {
				okButton.setText(onOkListener.title);
			}

			okButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
				@Override
				public void internalOnClick(View v)
				{
					dismiss();
					if (null != onOkListener) {
						onOkListener.onClick(v);
					}
				}
			});

			twMessage.setText(message);
			twTitle.setText(title);

			// Resource ids are positive, so a value of 0 or below leaves the layout's own image in
			// place.
			if (iconRes > 0) {
				iwIcon.setImageResource(iconRes);
			}

			return view;
		}
	}

	/**
	 * Follows the same contract as MessageDialogFragment, including fields-only listeners and
	 * non-empty titles as labels. The message is shown by a WebView as HTML, and each button runs
	 * its listener before calling dismiss().
	 */
	public static class HTMLMessageDialogFragment extends DialogFragment {

		OnDialogButtonClickListener onOkListener;
		OnDialogButtonClickListener onCancelListener;
		OnDialogDissmissListener onDismissListener;

		String message;
		int iconRes;
		String title;
		int titleColor;

		TextView twTitle;
		Button okButton;
		Button cancelButton;
		ImageView iwIcon;
		WebView wvMessage;

		static HTMLMessageDialogFragment newInstance(int titleColor, String title, String message, int iconRes,
		                                             OnDialogButtonClickListener onOkListener,
		                                             OnDialogButtonClickListener onCancelListener,
		                                             OnDialogDissmissListener onDismissListener) {
			HTMLMessageDialogFragment fragment = new HTMLMessageDialogFragment();
			fragment.onOkListener = onOkListener;
			fragment.onCancelListener = onCancelListener;
			fragment.onDismissListener = onDismissListener;
			fragment.message = message;
			fragment.iconRes = iconRes;
			fragment.title = title;
			fragment.titleColor = titleColor;

			Bundle args = new Bundle();
			args.putString("message", message);
			args.putString("title", title);
			args.putInt("icon", iconRes);
			args.putInt("titleColor", titleColor);
			fragment.setArguments(args);
			return fragment;
		}

		public HTMLMessageDialogFragment() {
			// Required empty public constructor
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			if (onDismissListener != null) {
				onDismissListener.onDismiss();
			}
		}




		public void setOnOkListener(OnDialogButtonClickListener onOkListener) {
			this.onOkListener = onOkListener;
		}

		public void setOnCancelListener(OnDialogButtonClickListener onCancelListener) {
			this.onCancelListener = onCancelListener;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.HTMLMessageDialogStyle);
			message = getArguments().getString("message");
			title = getArguments().getString("title");
			iconRes = getArguments().getInt("icon");
			// Arguments are read back on each creation, so text, icon and color persist while the
			// listener fields do not.
			titleColor = getArguments().getInt("titleColor");

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                         Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.dialog_html_message, container, false);
			wvMessage = view.findViewById(R.id.contentFrame);
			twTitle = view.findViewById(R.id.title);
			iwIcon = view.findViewById(R.id.icon);

			okButton = view.findViewById(R.id.btnOk);
			cancelButton = view.findViewById(R.id.btnCancel);


			twTitle.setTextColor(titleColor);

			if (null != onCancelListener) {
				if (!TextUtils.isEmpty(onCancelListener.title)) {
					cancelButton.setText(onCancelListener.title);
				}
				cancelButton.setVisibility(View.VISIBLE);
			} else {
				cancelButton.setText(R.string.cancel);
				cancelButton.setVisibility(View.GONE);
			}

			cancelButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
				@Override
				public void internalOnClick(View v)
				{
					// The listener runs while the dialog is still showing, and dismissal follows,
					// the opposite order from the plain fragment.
					if (null != onCancelListener) {
						onCancelListener.onClick(v);
					}
					dismiss();
				}
			});

			if (null == onOkListener || TextUtils.isEmpty(onOkListener.title)) {
				okButton.setText(R.string.ok);
			} else {
				okButton.setText(onOkListener.title);
			}

			okButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
				@Override
				public void internalOnClick(View v)
				{
					if (null != onOkListener) {
						onOkListener.onClick(v);
					}
					dismiss();
				}
			});

			// With a null base URL and history URL, the message loads as an in-memory text/html
			// page decoded as UTF-8.
			wvMessage.loadDataWithBaseURL(null,message, "text/html", "utf-8", null);
			twTitle.setText(title);

			if (iconRes > 0) {
				iwIcon.setImageResource(iconRes);
			}

			return view;
		}
	}


	/**
	 * Barcode entry dialog with a message line, an EditText and a single OK button. The OK
	 * listener goes into the arguments as a Serializable, so onCreate takes it back from there.
	 */
	public static class ManualBarcodeEntryDialogFragment extends DialogFragment {

		OnDialogButtonClickResultListener onOkListener;
		String message;
		TextView twMessage;
		EditText twBarcode;
		Button okButton;

		static ManualBarcodeEntryDialogFragment newInstance(String message,
		                                                    OnDialogButtonClickResultListener onOkListener) {
			ManualBarcodeEntryDialogFragment fragment = new ManualBarcodeEntryDialogFragment();
			fragment.onOkListener = onOkListener;
			fragment.message = message;
			Bundle args = new Bundle();
			args.putString("message", message);
			// A null listener is not stored, and getSerializable returns null for that missing key
			// in onCreate.
			if (null != onOkListener) {
				args.putSerializable("okListener", onOkListener);
			}
			fragment.setArguments(args);
			return fragment;
		}

		public ManualBarcodeEntryDialogFragment() {
			// Required empty public constructor
		}


		public void setOnOkListener(OnDialogButtonClickResultListener onOkListener) {
			this.onOkListener = onOkListener;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragmentStyle);
			message = getArguments().getString("message");
			// Replaces the field with the copy from the arguments, so a listener set earlier
			// through setOnOkListener is overwritten when onCreate runs.
			onOkListener = (OnDialogButtonClickResultListener) getArguments().getSerializable("okListener");

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                         Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.dialog_manual_barcode_entry, container, false);
			twMessage = view.findViewById(R.id.message);
			twBarcode = view.findViewById(R.id.twBarcode);
			okButton = view.findViewById(R.id.btnOk);
			okButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
				@Override
				public void internalOnClick(View v)
				{
					// Errors from hiding the keyboard are ignored, for example a null activity
					// once detached, so the barcode is still read and delivered.
					try {DialogHelper.hideKeyboard(ManualBarcodeEntryDialogFragment.this.getActivity());} catch (Exception e) {}
					// The text is read before dismiss(). An empty field is delivered as an empty
					// string, not as null, unlike ValueEntryDialogFragment.
					String barcode = twBarcode.getText().toString();
					dismiss();
					if (null != onOkListener) {
						onOkListener.onOk(barcode);
					}
				}
			});

			twMessage.setText(message);
			return view;
		}
	}

	/**
	 * Shows one button per listener, built from an array held only in a field, plus a fixed Cancel
	 * button that just dismisses. The array is not in the arguments, so an instance the system
	 * recreates shows only the message and Cancel.
	 */
	public static class MultiButtonTestDialogFragment extends DialogFragment {

		String message;
		TextView twMessage;
		OnDialogButtonClickListener[] mlisteners;

		static MultiButtonTestDialogFragment newInstance(String message, OnDialogButtonClickListener... listeners) {
			MultiButtonTestDialogFragment fragment = new MultiButtonTestDialogFragment();

			fragment.mlisteners = listeners;
			fragment.message = message;
			Bundle args = new Bundle();
			args.putString("message", message);
			fragment.setArguments(args);
			return fragment;
		}

		public MultiButtonTestDialogFragment() {
			// Required empty public constructor
		}


		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragmentStyle);
			message = getArguments().getString("message");

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                         Bundle savedInstanceState) {
			final View view = inflater.inflate(R.layout.dialog_multi_button_test, container, false);
			twMessage = view.findViewById(R.id.message);
			final Button cancelButton = view.findViewById(R.id.btnCancel);
			final LinearLayout buttonList = view.findViewById(R.id.buttonList);

			cancelButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
				@Override
				public void internalOnClick(View v) {
					dismiss();
				}
			});


			twMessage.setText(message);
			// Clearing the container first drops any children the layout declares before the
			// generated buttons are added.
			buttonList.removeAllViews();
			if (mlisteners != null) {
				for (OnDialogButtonClickListener listener :
						mlisteners) {

					// Each listener's title becomes the label, so a listener made without a title
					// gives a button with no text.
					createButton(buttonList, inflater, listener.title, listener);
				}
			}
			return view;

		}

		/**
		 * Inflating with a null parent drops the layout parameters of the frame's root, so the
		 * container applies its default parameters when the frame is added.
		 */
		private void createButton(final ViewGroup parentContainer, final LayoutInflater inflater, String label, final OnDialogButtonClickListener onClickListener) {
			final View buttonFrame = inflater.inflate(R.layout.layout_dialog_button, null);
			final Button button = (Button) buttonFrame.findViewById(R.id.buttonD);

			button.setText(label);
			button.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
				@Override
				public void internalOnClick(View v) {
					if (onClickListener != null) {
						// The listener runs first, then the dialog closes.
						onClickListener.onClick(v);
					}

					dismiss();

				}
			});

			parentContainer.addView(buttonFrame);
		}
	}




	/**
	 * Number picker dialog. min, max, title and color survive in the arguments, and both listeners
	 * are kept in fields. OK passes the picked value and Cancel passes null.
	 */
	public static class NumberSelectionDialogFragment extends DialogFragment {

		OnNumberSelectionDialogButtonClickListener onOkListener;
		OnNumberSelectionDialogButtonClickListener onCancelListener;

		NumberPicker np;
		int min;
		int max;
		String title;
		int titleColor;

		TextView twTitle;
		Button okButton;
		Button cancelButton;

		static NumberSelectionDialogFragment newInstance(int titleColor, String title, int min, int max,
		                                                 OnNumberSelectionDialogButtonClickListener onOkListener,
		                                                 OnNumberSelectionDialogButtonClickListener onCancelListener) {
			NumberSelectionDialogFragment fragment = new NumberSelectionDialogFragment();
			fragment.onCancelListener = onCancelListener;
			fragment.onOkListener = onOkListener;
			fragment.title = title;
			fragment.titleColor = titleColor;
			fragment.min = min;
			fragment.max = max;
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putInt("titleColor", titleColor);
			args.putInt("min", min);
			args.putInt("max", max);
			fragment.setArguments(args);
			return fragment;
		}

		public NumberSelectionDialogFragment() {
			// Required empty public constructor
		}

		public void setOnOkListener(OnNumberSelectionDialogButtonClickListener onOkListener) {
			this.onOkListener = onOkListener;
		}

		public void setOnCancelListener(OnNumberSelectionDialogButtonClickListener onCancelListener) {
			this.onCancelListener = onCancelListener;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragmentStyle);
			title = getArguments().getString("title");
			titleColor = getArguments().getInt("titleColor");
			min = getArguments().getInt("min");
			max = getArguments().getInt("max");

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                         Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.dialog_number_selection, container, false);
			twTitle = view.findViewById(R.id.title);
			okButton = view.findViewById(R.id.btnOk);
			cancelButton = view.findViewById(R.id.btnCancel);
			np = view.findViewById(R.id.numberPicker);


			twTitle.setTextColor(titleColor);

			// NumberPicker rejects negative bounds with an IllegalArgumentException, so min and
			// max must be zero or more. The minimum is applied before the maximum.
			np.setMinValue(min);

			np.setMaxValue(max);


			// Label fallbacks work as in the message fragments: an empty title keeps the standard
			// Cancel or OK string.
			if (null == onCancelListener || TextUtils.isEmpty(onCancelListener.title)) {
				cancelButton.setText(R.string.cancel);
			} else {
				cancelButton.setText(onCancelListener.title);
			}

			cancelButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
				@Override
				public void internalOnClick(View v)
				{
					if (null != onCancelListener) {
						// Cancel hands null to its listener instead of a value.
						onCancelListener.onClick(null);
					}
					dismiss();
				}
			});

			if (null == onOkListener || TextUtils.isEmpty(onOkListener.title)) {
				okButton.setText(R.string.ok);
			} else {
				okButton.setText(onOkListener.title);
			}

			okButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
				@Override
				public void internalOnClick(View v)
				{
					if (null != onOkListener) {
						// The picker's current value is passed boxed. Example: with min 1 and max
						// 10 and the wheel left untouched, setMinValue has raised the value to 1,
						// so 1 is delivered.
						Integer selectedItem = (np != null) ? np.getValue() : null;
						onOkListener.onClick(selectedItem);
					}
					dismiss();
				}
			});

			twTitle.setText(title);
			return view;
		}
	}

	/**
	 * Free-text entry with one listener for both buttons. Labels come from the listener's okTitle
	 * and cancelTitle and fall back to the OK and Cancel strings when blank or when there is no
	 * listener.
	 */
	public static class ValueEntryDialogFragment extends DialogFragment {

		OnValueEntryDialogButtonClickListener mListener;
		String title;
		int titleColor;

		TextView twTitle;
		Button okButton;
		Button cancelButton;
		EditText value;

		static ValueEntryDialogFragment newInstance(int titleColor, String title, OnValueEntryDialogButtonClickListener listener) {
			ValueEntryDialogFragment fragment = new ValueEntryDialogFragment();
			fragment.mListener = listener;
			fragment.title = title;
			fragment.titleColor = titleColor;
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putInt("titleColor", titleColor);
			fragment.setArguments(args);
			return fragment;
		}

		public ValueEntryDialogFragment() {
			// Required empty public constructor
		}


		public void setListener(OnValueEntryDialogButtonClickListener listener) {
			this.mListener = listener;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragmentStyle);
			title = getArguments().getString("title");
			titleColor = getArguments().getInt("titleColor");

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                         Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.dialog_value_entry, container, false);
			twTitle = view.findViewById(R.id.title);
			okButton = view.findViewById(R.id.btnOk);
			cancelButton = view.findViewById(R.id.btnCancel);
			value = view.findViewById(R.id.value);


			twTitle.setTextColor(titleColor);


			if (null == mListener) {
				cancelButton.setText(R.string.cancel);
				okButton.setText(R.string.ok);
			} else {

				// isNotBlank also treats a title made only of whitespace as missing, which is
				// stricter than the isEmpty checks in the other fragments.
				if (StringUtils.isNotBlank(mListener.cancelTitle)) {
					cancelButton.setText(mListener.cancelTitle);
				} else {
					cancelButton.setText(R.string.cancel);
				}

				if (StringUtils.isNotBlank(mListener.okTitle)) {
					okButton.setText(mListener.okTitle);
				} else {
					okButton.setText(R.string.ok);
				}
			}

			cancelButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
				@Override
				public void internalOnClick(View v)
				{
					if (null != mListener) {
						mListener.onCancelClick();
					}
					dismiss();
				}
			});

			okButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
				@Override
				public void internalOnClick(View v)
				{
					if (null != mListener) {
						// Blank input, including whitespace only, is reported as null; any other
						// input is passed untrimmed. Example: "  " gives onOkClick(null), and " 42
						// " gives onOkClick(" 42 ").
						String value1 = value.getText().toString();
						if (StringUtils.isNotBlank(value1)) {
							mListener.onOkClick(value1);
						} else {
							mListener.onOkClick(null);
						}
					}
					dismiss();
				}
			});

			twTitle.setText(title);
			if (titleColor != 0) {
				twTitle.setTextColor(titleColor);
			}
			// Focus goes to the input field as the view is created.
			value.requestFocus();
			return view;
		}
	}

	/**
	 * Shows one block of text in an AutofitTextView with an OK button. Only the text is in the
	 * arguments; the OK and dismiss listeners are kept in fields.
	 */
	public static class DataDumpDialogFragment extends DialogFragment {

		OnDialogButtonClickListener onOkListener;
		OnDialogDissmissListener onDismissListener;
		Button okButton;
		String dataDump;
		AutofitTextView twDataDump;

		static DataDumpDialogFragment newInstance(String dataDump,
		                                          OnDialogButtonClickListener onOkListener,
		                                          OnDialogDissmissListener onDismissListener) {
			DataDumpDialogFragment fragment = new DataDumpDialogFragment();
			fragment.onOkListener = onOkListener;
			fragment.onDismissListener = onDismissListener;
			fragment.dataDump = dataDump;


			Bundle args = new Bundle();
			args.putString("dataDump", dataDump);
			fragment.setArguments(args);
			return fragment;
		}

		public DataDumpDialogFragment() {
			// Required empty public constructor
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			if (onDismissListener != null) {
				onDismissListener.onDismiss();
			}
		}

		public void setOnOkListener(OnDialogButtonClickListener onOkListener) {
			this.onOkListener = onOkListener;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragmentStyle);
			dataDump = getArguments().getString("dataDump");

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                         Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.dialog_data_dump, container, false);
			twDataDump = view.findViewById(R.id.dataDump);
			okButton = view.findViewById(R.id.btnOk);


			if (null == onOkListener || TextUtils.isEmpty(onOkListener.title)) {
				okButton.setText(R.string.ok);
			} else {
				okButton.setText(onOkListener.title);
			}

			okButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
				@Override
				public void internalOnClick(View v)
				{
					if (null != onOkListener) {
						onOkListener.onClick(v);
					}
					// The OK listener runs before the dialog is dismissed, and the dismiss
					// listener then fires from onDismiss.
					dismiss();
				}
			});

			twDataDump.setText(dataDump);
			return view;
		}
	}

	/**
	 * Shows a dump text together with title, chip id and pin code, and an OK button. All four
	 * strings go into the arguments; the listeners live only in fields.
	 */
	public static class WalletDumpDialogFragment extends DialogFragment {

		OnDialogButtonClickListener onOkListener;
		OnDialogDissmissListener onDismissListener;
		String title;
		String walletDump;
		String chipID;
		String pinCode;

		TextView twChipID;
		TextView twPinCode;

		TextView twTitle;
		Button okButton;
		AutofitTextView twWalletDump;

		static WalletDumpDialogFragment newInstance(final String title,
		                                          final String walletDump,
												  final String chipID,
		                                          final String pinCode,
		                                          OnDialogButtonClickListener onOkListener,
		                                          OnDialogDissmissListener onDismissListener) {
			WalletDumpDialogFragment fragment = new WalletDumpDialogFragment();
			fragment.onOkListener = onOkListener;
			fragment.onDismissListener = onDismissListener;
			fragment.walletDump = walletDump;
			fragment.chipID = chipID;
			fragment.walletDump = walletDump;
			fragment.pinCode = pinCode;
			fragment.title = title;


			Bundle args = new Bundle();
			args.putString("walletDump", walletDump);
			args.putString("title", title);
			args.putString("chipID", chipID);
			args.putString("pinCode", pinCode);
			fragment.setArguments(args);
			return fragment;
		}

		public WalletDumpDialogFragment() {
			// Required empty public constructor
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			if (onDismissListener != null) {
				onDismissListener.onDismiss();
			}
		}

		public void setOnOkListener(OnDialogButtonClickListener onOkListener) {
			this.onOkListener = onOkListener;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragmentStyle);
			walletDump = getArguments().getString("walletDump");
			title = getArguments().getString("title");
			chipID = getArguments().getString("chipID");
			pinCode = getArguments().getString("pinCode");

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                         Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.dialog_wallet_dump, container, false);
			twWalletDump = view.findViewById(R.id.sectorDump);
			twTitle = view.findViewById(R.id.title);
			twChipID = view.findViewById(R.id.chipId);
			twPinCode = view.findViewById(R.id.pinCode);
			okButton = view.findViewById(R.id.btnOk);


			if (null == onOkListener || TextUtils.isEmpty(onOkListener.title)) {
				okButton.setText(R.string.ok);
			} else {
				okButton.setText(onOkListener.title);
			}

			okButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
				@Override
				public void internalOnClick(View v)
				{
					if (null != onOkListener) {
						onOkListener.onClick(v);
					}
					dismiss();
				}
			});

			twWalletDump.setText(walletDump);
			// An empty title leaves the layout's default title text. An empty chip id or pin code
			// clears its field instead.
			if (!TextUtils.isEmpty(title)) {
				twTitle.setText(title);
			}

			if (!TextUtils.isEmpty(pinCode)) {
				twPinCode.setText(pinCode);
			} else {
				twPinCode.setText("");
			}

			if (!TextUtils.isEmpty(chipID)) {
				twChipID.setText(chipID);
			} else {
				twChipID.setText("");
			}

			return view;
		}
	}

	/**
	 * Report choice dialog: up to three report buttons plus Cancel, each of which runs its
	 * listener and then dismisses. Unlike most fragments here, it stores all five listeners in the
	 * arguments and reads them back in onCreate.
	 */
	public static class DailyReportPrintDialogFragment extends DialogFragment {

		OnDialogButtonClickListener onSummarizedDayReportListener;
		OnDialogButtonClickListener onDayReportListener;
		OnDialogButtonClickListener onDetailedDayReportListener;
		OnDialogButtonClickListener onCancelListener;
		OnDialogDissmissListener onDismissListener;
		Button cancelButton;
		Button summarizedDayReportButton;
		Button dayReportButton;
		Button detailedDayReportButton;

		static DailyReportPrintDialogFragment newInstance(OnDialogButtonClickListener onSummarizedDayReportListener,
		                                                  OnDialogButtonClickListener onDayReportListener,
				OnDialogButtonClickListener onDetailedDayReportListener, OnDialogButtonClickListener onCancelListener,
		                                                  OnDialogDissmissListener onDismissListener) {
			DailyReportPrintDialogFragment fragment = new DailyReportPrintDialogFragment();
			fragment.onSummarizedDayReportListener = onSummarizedDayReportListener;
			fragment.onDayReportListener = onDayReportListener;
			fragment.onDetailedDayReportListener = onDetailedDayReportListener;
			fragment.onCancelListener = onCancelListener;
			fragment.onDismissListener = onDismissListener;

			// Only non-null listeners are stored. onCreate then reads every key, gets null for the
			// missing ones, and that null hides the matching button.
			Bundle args = new Bundle();
			if (null != onSummarizedDayReportListener) {
				args.putSerializable("onSummarizedDayReportListener", onSummarizedDayReportListener);
			}
			if (null != onDayReportListener) {
				args.putSerializable("onDayReportListener", onDayReportListener);
			}
			if (null != onDetailedDayReportListener) {
				args.putSerializable("onDetailedDayReportListener", onDetailedDayReportListener);
			}
			if (null != onCancelListener) {
				args.putSerializable("onCancelListener", onCancelListener);
			}
			if (null != onDismissListener) {
				args.putSerializable("onDismissListener", onDismissListener);
			}
			fragment.setArguments(args);
			return fragment;
		}

		public DailyReportPrintDialogFragment() {
			// Required empty public constructor
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			if (onDismissListener != null) {
				onDismissListener.onDismiss();
			}
		}

		public void setOnSummarizedDayReportListener(OnDialogButtonClickListener listener) {
			this.onSummarizedDayReportListener = listener;
		}

		public void setOnDayReportListener(OnDialogButtonClickListener listener) {
			this.onDayReportListener = listener;
		}

		public void setOnDetailedDayReportListener(OnDialogButtonClickListener listener) {
			this.onDetailedDayReportListener = listener;
		}

		public void setOnCancelListener(OnDialogButtonClickListener listener) {
			this.onCancelListener = listener;
		}

		public void setOnDismissListener(OnDialogDissmissListener listener) {
			this.onDismissListener = listener;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.PrintOptionDialogFragmentStyle);
			// These reads replace the fields set in newInstance and anything passed to the setters
			// before onCreate.
			this.onSummarizedDayReportListener = (OnDialogButtonClickListener) getArguments().getSerializable("onSummarizedDayReportListener");
			this.onDayReportListener = (OnDialogButtonClickListener) getArguments().getSerializable("onDayReportListener");
			this.onDetailedDayReportListener = (OnDialogButtonClickListener) getArguments().getSerializable("onDetailedDayReportListener");
			this.onCancelListener = (OnDialogButtonClickListener) getArguments().getSerializable("onCancelListener");
			this.onDismissListener = (OnDialogDissmissListener) getArguments().getSerializable("onDismissListener");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                         Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.dialog_print_day_report, container, false);
			cancelButton = view.findViewById(R.id.cancelPrint);
			summarizedDayReportButton = view.findViewById(R.id.summarizedDayReportButton);
			dayReportButton = view.findViewById(R.id.dayReportButton);
			detailedDayReportButton = view.findViewById(R.id.detailedDayReportButton);


			// Cancel is visible in every case and just dismisses when there is no listener; an
			// empty title keeps the layout's label.
			if (null != onCancelListener && !TextUtils.isEmpty(onCancelListener.title)) {
				cancelButton.setText(onCancelListener.title);
			}
			cancelButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
				@Override
				public void internalOnClick(View v)
				{
					if (null != onCancelListener) {
						onCancelListener.onClick(v);
					}
					dismiss();
				}
			});


			// A report button is shown and given a click handler only when its listener exists.
			if (null == onSummarizedDayReportListener) {
				summarizedDayReportButton.setVisibility(View.GONE);
			} else {
				if (!TextUtils.isEmpty(onSummarizedDayReportListener.title)) {
					summarizedDayReportButton.setText(onSummarizedDayReportListener.title);
				}
				summarizedDayReportButton.setVisibility(View.VISIBLE);
				summarizedDayReportButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
					@Override
					public void internalOnClick(View v)
					{
						if (null != onSummarizedDayReportListener) {
							onSummarizedDayReportListener.onClick(v);
						}
						dismiss();
					}
				});
			}

			if (null == onDayReportListener) {
				dayReportButton.setVisibility(View.GONE);
			} else {
				if (!TextUtils.isEmpty(onDayReportListener.title)) {
					dayReportButton.setText(onDayReportListener.title);
				}
				dayReportButton.setVisibility(View.VISIBLE);
				dayReportButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
					@Override
					public void internalOnClick(View v)
					{
						if (null != onDayReportListener) {
							onDayReportListener.onClick(v);
						}
						dismiss();
					}
				});
			}

			if (null == onDetailedDayReportListener) {
				detailedDayReportButton.setVisibility(View.GONE);
			} else {
				if (!TextUtils.isEmpty(onDetailedDayReportListener.title)) {
					detailedDayReportButton.setText(onDetailedDayReportListener.title);
				}
				detailedDayReportButton.setVisibility(View.VISIBLE);
				detailedDayReportButton.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
					@Override
					public void internalOnClick(View v)
					{
						if (null != onDetailedDayReportListener) {
							onDetailedDayReportListener.onClick(v);
						}
						dismiss();
					}
				});
			}
			return view;
		}
	}

	/**
	 * Serializable so that fragments can put it in an arguments Bundle, as
	 * DailyReportPrintDialogFragment does.
	 */
	public interface OnDialogDissmissListener extends Serializable {
		void onDismiss();
	}


	/**
	 * Callers subclass this and override onClick. A non-empty title becomes the button label, and
	 * the default onClick does nothing, so a plain instance just labels a button whose dialog
	 * closes on click.
	 */
	public static class OnDialogButtonClickListener implements View.OnClickListener, Serializable {
		public String title = null;

		public OnDialogButtonClickListener() {
		}

		public OnDialogButtonClickListener(String title) {
			this.title = title;
		}

		@Override
		public void onClick(View v) {

		}


	}

	/**
	 * Receives the text from the barcode entry dialog, an empty string when nothing was typed.
	 */
	public interface OnDialogButtonClickResultListener extends Serializable {
		void onOk(String result);
	}

	/**
	 * okTitle and cancelTitle are package-private, so outside this package they can only be set
	 * through the two-argument constructor. Both callbacks are empty until overridden.
	 */
	public static class OnValueEntryDialogButtonClickListener implements Serializable {
		String okTitle = null;
		String cancelTitle = null;

		public OnValueEntryDialogButtonClickListener() {
		}

		public OnValueEntryDialogButtonClickListener(String okTitle, String cancelTitle) {
			this.okTitle = okTitle;
			this.cancelTitle = cancelTitle;
		}

		public void onCancelClick() {
		}

		public void onOkClick(String value) {
		}
	}

	/**
	 * onClick gets the picked Integer from OK and null from Cancel; a non-empty title labels the
	 * matching button.
	 */
	public static class OnNumberSelectionDialogButtonClickListener implements Serializable {
		String title = null;

		public OnNumberSelectionDialogButtonClickListener() {
		}

		public OnNumberSelectionDialogButtonClickListener(String title) {
			this.title = title;
		}

		public void onClick(Integer value) {
		}
	}

	/**
	 * Lists languages from a string resource array and marks the saved language's radio button. A
	 * tap posts NewLanguageSelectedEvent with the row's code and closes the dialog it was given.
	 */
	private static class LanguageListAdapter extends RecyclerView.Adapter<LanguageListAdapter.LangViewHolder> {
		private Dialog parentDialog;

		public static class LangViewHolder extends RecyclerView.ViewHolder {
			public TextView mTextView;
			public RadioButton mRadio;
			public LinearLayout frame;

			public LangViewHolder(View v) {
				super(v);
				mTextView = (TextView) v.findViewById(R.id.title);
				mRadio = (RadioButton) v.findViewById(R.id.radio);
				frame = (LinearLayout) v.findViewById(R.id.frame);
			}
		}

		public static class LanguageSelectionModel {
			public String name;
			public String code;

			public LanguageSelectionModel(String name, String code) {
				this.name = name;
				this.code = code;
			}

		}

		private Context context;
		private List<LanguageSelectionModel> mDataset;
		/**
		 * Stays at the first row when no entry matches the saved code.
		 */
		private int selectedIndx = 0;

		// Entries of supported_languages_list have the form "name.code"
		public LanguageListAdapter(Context context, Dialog parentDialog) {
			this.context = context;
			String[] array = context.getResources().getStringArray(R.array.supported_languages_list);
			mDataset = new ArrayList<>();
			this.parentDialog = parentDialog;
			// With no saved language code, the constructor returns before reading the array, which
			// leaves the list, and so the dialog, empty.
			String code = LanguageHelper.getSavedLanguageCode(context);
			if (TextUtils.isEmpty(code)) {
				return;
			}
			for (int i = 0; i < array.length; i++) {
				// The split is on a literal dot, and only entries that give exactly two parts
				// become rows; an entry with two dots gives three parts and is skipped.
				String[] t = array[i].split("\\.");
				if (t != null && t.length == 2) {
					LanguageSelectionModel model = new LanguageSelectionModel(t[0], t[1]);
					mDataset.add(model);
					// The match ignores case, so a saved code "EN" selects a row whose code is
					// "en".
					if (t[1].equalsIgnoreCase(code)) {
						selectedIndx = i;
					}
				}

			}
		}


		// Create new views (invoked by the layout manager)
		@Override
		public LangViewHolder onCreateViewHolder(ViewGroup parent,
		                                         int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_language_list_dialog, parent, false);


			LangViewHolder vh = new LangViewHolder(v);
			return vh;
		}

		private void dismissDialog() {
			if (parentDialog != null && parentDialog.isShowing()) {
				parentDialog.dismiss();
			}
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(final LangViewHolder holder, final int position) {
			holder.mTextView.setText(mDataset.get(position).name + "");
			ComponentHelper.DuplicateSafeOnClickListener listener = new ComponentHelper.DuplicateSafeOnClickListener()
			{
				@Override
				public void internalOnClick(View v)
				{
					// The radio is checked at once to show the choice, then notifyDataSetChanged
					// rebinds every row so that only the new selection stays checked.
					holder.mRadio.setChecked(true);
					selectedIndx = position;
					notifyDataSetChanged();
					// The event carries only the code; applying the language is left to whoever
					// subscribes on EventBus.
					EventBus.getDefault().post(new NewLanguageSelectedEvent(mDataset.get(position).code));
					dismissDialog();
				}
			};
			// The label and the radio share one listener, so a tap on either selects the row.
			holder.mTextView.setOnClickListener(listener);
			holder.mRadio.setOnClickListener(listener);

			if (selectedIndx == position) {
				holder.mRadio.setChecked(true);
			} else {
				holder.mRadio.setChecked(false);
			}


			// Even positions get the fixed parsed background color and odd ones white. Example:
			// rows 0, 2 and 4 share the color, and rows 1 and 3 are white.
			if (position == 0 || position % 2 == 0) {
				holder.frame.setBackgroundColor(Color.parseColor("#CCCCCC"));
			} else {
				holder.frame.setBackgroundColor(Color.WHITE);
			}


		}


		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			if (mDataset == null) {
				return 0;
			}
			return mDataset.size();
		}


	}

	/**
	 * Posted on the default EventBus when a language row is tapped; code is the part after the dot
	 * in the resource entry.
	 */
	public static class NewLanguageSelectedEvent {

		public final String code;

		public NewLanguageSelectedEvent(String code) {
			this.code = code;
		}
	}

	/**
	 * Read-only text with a Close button. It stays cancelable, so back also closes it; the text
	 * survives recreation through the arguments.
	 */
	public static class LogOutputDialog extends DialogFragment {
		TextView output;
		String message;

		static LogOutputDialog newInstance(String message) {
			LogOutputDialog fragment = new LogOutputDialog();
			fragment.message = message;
			Bundle args = new Bundle();
			args.putString("message", message);

			fragment.setArguments(args);
			return fragment;
		}

		public LogOutputDialog() {
			// Required empty public constructor
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragmentStyle);
			message = getArguments().getString("message");

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                         Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.dialog_log_output, container, false);
			output = (TextView) view.findViewById(R.id.output);
			Button buttonClose = (Button) view.findViewById(R.id.btnClose);
			buttonClose.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
				@Override
				public void internalOnClick(View v) {
					dismiss();
				}
			});

			output.setText(message);
			return view;
		}
	}

	/**
	 * Progress dialog with no buttons. Its text changes, or it closes, only through
	 * ProgressDialogEvent posts received while it is resumed. The helper never calls
	 * setCancelable(false), so back can also close it.
	 */
	public static class CircularProgressDialog extends DialogFragment {

		TextView message;
		String messageText;

		static CircularProgressDialog newInstance(String message) {
			CircularProgressDialog fragment = new CircularProgressDialog();
			fragment.messageText = message;
			Bundle args = new Bundle();
			args.putString("messageText", message);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragmentStyle);
			messageText = getArguments().getString("messageText");

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                         Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.dialog_circular_progress, container, false);
			message = view.findViewById(R.id.message);
			message.setText(messageText);
			return view;
		}


		@Override
		public void onResume() {
			super.onResume();
			// Registration is tied to onResume and onPause, so this dialog does not receive events
			// posted while it is paused, including a STATE_DISMISS.
			EventBus.getDefault().register(this);
		}

		@Override
		public void onPause() {
			EventBus.getDefault().unregister(this);
			super.onPause();
		}

		/**
		 * ThreadMode.MAIN delivers on the main thread, so a background worker can post events that
		 * still update the TextView.
		 */
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onProgressDialogEvent(final ProgressDialogEvent event) {
			// There is no id to match, so every resumed instance reacts to every event, whoever
			// sent it.
			if (event.state == ProgressDialogEvent.STATE_MESSAGE) {
				message.setText(event.message);
			} else if (event.state == ProgressDialogEvent.STATE_DISMISS) {
				dismiss();
			}
		}
	}
}
