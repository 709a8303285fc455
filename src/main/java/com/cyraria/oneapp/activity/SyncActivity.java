/*
 * Shows sync progress and starts a sync when the screen is freshly created. Progress comes from
 * two sources: the app's stored SyncProgress, read in onResume, and "progress_status_v3"
 * broadcasts received while the screen is in front. The sync outcome callbacks inherited from
 * BaseActivity close the screen. A failure shows a dialog first and finishes on dismissal, and a
 * login request either restarts the sync or logs out.
 */
package com.cyraria.oneapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyraria.oneapp.components.DialogHelper;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.entities.pseudo.SyncProgress;
import com.cyraria.oneappx.components.ComponentHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the progress of a sync pass and starts one if none is running. After the first sync of
 * a member (extra isFirstSyncCall) it goes on to the main menu; otherwise it returns to the
 * screen that opened it.
 */
public class SyncActivity extends BaseActivity {

	private TextView syncStatus;
	private TextView syncDetail;
	private ProgressBar syncProgress;
	private boolean firstSyncCall;

	private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showProgress((SyncProgress) intent.getSerializableExtra("progress_status_v3"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync);
		setTitle(R.string.sync_title);

		syncStatus = findViewById(R.id.sync_status);
		syncDetail = findViewById(R.id.sync_detail);
		syncProgress = findViewById(R.id.sync_progress);
		Button btnCancel = findViewById(R.id.btn_cancel_sync);
		btnCancel.setOnClickListener(new ComponentHelper.DuplicateSafeOnClickListener() {
			@Override
			public void internalOnClick(View v) {
				cancelSync();
			}
		});

		firstSyncCall = getIntent().getBooleanExtra("isFirstSyncCall", false);

		// Only on a fresh create; after a recreation savedInstanceState is non-null, so no second
		// sync is started.
		if (savedInstanceState == null)
			startSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ContextCompat.registerReceiver(this, progressReceiver, new IntentFilter("progress_status_v3"), ContextCompat.RECEIVER_NOT_EXPORTED);
		// Shows the stored state at once, because broadcasts sent while paused were not received.
		showProgress(getApp().getSyncProgress());
	}

	@Override
	protected void onPause() {
		unregisterReceiver(progressReceiver);
		super.onPause();
	}

	private void showProgress(SyncProgress progress) {
		if (progress == null)
			return;
		syncStatus.setText(progress.text);
		syncProgress.setIndeterminate(progress.indeterminate);
		if (!progress.indeterminate) {
			syncProgress.setMax(progress.max);
			syncProgress.setProgress(progress.progress);
			// For progress 3 with max 10 this reads "3 / 10"; when max is 0 the detail stays
			// empty.
			syncDetail.setText(progress.max > 0 ? progress.progress + " / " + progress.max : "");
		} else
			syncDetail.setText("");
	}

	@Override
	protected void onDBSynced() {
		super.onDBSynced();
		// finish() runs either way; on a first sync MainActivity is started before this screen
		// closes.
		if (firstSyncCall)
			showActivity(MainActivity.class);
		finish();
	}

	@Override
	protected void onDBSyncCancelled() {
		super.onDBSyncCancelled();
		finish();
	}

	@Override
	protected void onDBSyncFailed(String header, String reason, Exception exception, boolean p2pFailure) {
		super.onDBSyncFailed(header, reason, exception, p2pFailure);
		showFailureAndFinish(header, reason);
	}

	@Override
	protected void onDBSyncPartiallyFailed(String header, String reason) {
		super.onDBSyncPartiallyFailed(header, reason);
		showFailureAndFinish(header, reason);
	}

	@Override
	protected boolean onLoginRequired(String redirectUrl, boolean p2pMode) {
		boolean loggedIn = super.onLoginRequired(redirectUrl, p2pMode);
		// startSync or logout is posted to the main thread, while the login result is returned to
		// the caller straight away.
		runOnUiThread(() -> {
			if (loggedIn)
				startSync();
			else
				logout();
		});
		return loggedIn;
	}

	private void showFailureAndFinish(String header, String reason) {
		// A null reason becomes "" before it reaches the dialog; the screen finishes only when the
		// dialog is dismissed.
		DialogHelper.showFailDialog(this, header, StringUtils.defaultString(reason), new DialogHelper.OnDialogDissmissListener() {
			@Override
			public void onDismiss() {
				finish();
			}
		});
	}
}
