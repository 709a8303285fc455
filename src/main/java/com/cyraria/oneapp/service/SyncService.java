/*
 * Each start copies its extras into one shared SyncParams, and run then checks the login, runs the
 * Synchronizer and turns the result into one broadcast. A cancelled pass wins over errors, and a
 * list of errors wins over success. An AuthenticationException2 asks for a new login, and any
 * other exception reports a failure. run throws InterruptedException when nobody is logged in, and
 * after a pass when forceDBBackup is set or the interval is 0 or below, so forceDBBackup gives a
 * single pass even with auto-sync on.
 */
package com.cyraria.oneapp.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Pair;

import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.util.AuthenticationException2;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * Runs the Synchronizer for the logged-in member and reports the outcome with the broadcasts
 * that BaseActivity listens for. A "cancel_sync" broadcast stops the pass at its next check. With
 * the client setting auto_sync_period above 0 the service syncs again after each period;
 * otherwise it stops after one pass.
 */
public class SyncService extends BaseService {

	private static Logger logger = LoggerFactory.getLogger(SyncService.class);

	/**
	 * One instance for the whole service, so flags set by an earlier start stay in force for later
	 * starts and passes.
	 */
	private final Synchronizer.SyncParams params = new Synchronizer.SyncParams();

	public SyncService() {
		super("Sync", "cancel_sync");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle extras = intent != null ? intent.getExtras() : null;
		if (extras != null) {
			// The current value is the default, so a later start without "manualSync" keeps a true
			// set earlier.
			params.manualSync = extras.getBoolean("manualSync", params.manualSync);
			params.forceDBBackup = extras.getBoolean("forceDBBackup", params.forceDBBackup);
			params.p2pSync = extras.getBoolean("p2pSync", params.p2pSync);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public long getSleepInterval() {
		return ClientSettingRepository.getSyncInterval(getApp().getAppDb());
	}

	@Override
	protected void run() throws InterruptedException {
		if (getApp().getLoginInfo() == null || StringUtils.isEmpty(getApp().getLoginInfo().getMemberId()))
			throw new InterruptedException("Nobody is logged in");

		// Clears a cancel left over from a previous pass; onStopReceived sets it again during this
		// one.
		params.cancelFlag.set(false);
		try {
			List<Pair<String, Exception>> errors = Synchronizer.createInstance(this, getApp(), params).run();

			if (params.cancelFlag.get())
				broadcast(new Intent("db_sync_cancelled"));
			else if (!errors.isEmpty()) {
				StringBuilder reason = new StringBuilder();
				// Each error becomes one "name: message" line; trim drops the last newline.
				for (Pair<String, Exception> error : errors)
					reason.append(error.first).append(": ").append(error.second.getMessage()).append('\n');
				Intent intent = new Intent("db_sync_partially_failed");
				intent.putExtra("error_reason", reason.toString().trim());
				broadcast(intent);
			} else
				broadcast(new Intent("db_synced"));
		} catch (AuthenticationException2 e) {
			logger.warn("Sync needs a new login: " + e.getMessage());
			Intent intent = new Intent("login_required");
			intent.putExtra("login_required", e.getMessage());
			intent.putExtra("p2p_mode", params.p2pSync);
			broadcast(intent);
		} catch (Exception e) {
			logger.error("Sync failed", e);
			Intent intent = new Intent("db_sync_failed");
			intent.putExtra("error_exception_class", e.getClass());
			intent.putExtra("error_exception", e);
			// Falls back to toString when the message is null or empty, so the reason is never
			// blank.
			intent.putExtra("error_reason", StringUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
			intent.putExtra("p2p_mode", params.p2pSync);
			broadcast(intent);
		}

		// one pass only, unless auto-sync is on
		if (params.forceDBBackup || getSleepInterval() <= 0)
			throw new InterruptedException("Sync pass finished");
	}

	@Override
	public void onStopReceived() {
		params.cancelFlag.set(true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void broadcast(Intent intent) {
		// Limits the broadcast to receivers in this app's own package.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
