package com.cyraria.oneapp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.test.platform.app.InstrumentationRegistry;

import com.cyraria.stubs.card.CardStandIn;
import com.cyraria.stubs.card.DesfireEV1CardSimulator;
import com.cyraria.stubs.platform.PlatformServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Robolectric host: plays Android's activity and service manager for the app. It starts the
 * launcher named by the manifest, then follows what the app does: activities it starts (of this
 * app) are created on top, finished ones are removed and their results handed back, started
 * services are created and run. Requests for other programs (the QR scanner, settings, ...) stay
 * pending: a test or a try answers them, as the other program would, with {@link #scan}.
 */
public class AppDriver {

	/**
	 * requestCode is -1 for a start that wants no result. requester is whatever was on top when
	 * the start was followed.
	 */
	private static class Entry {
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode;
		Activity requester;
	}

	public static class Pending {
		public final Intent intent;
		public final int requestCode;
		public final Activity requester;

		Pending(Intent intent, int requestCode, Activity requester) {
			this.intent = intent;
			this.requestCode = requestCode;
			this.requester = requester;
		}
	}

	public final Application app = RuntimeEnvironment.getApplication();
	public PlatformServer platform;
	/**
	 * The last entry is the screen on top.
	 */
	private final List<Entry> stack = new ArrayList<>();
	private final List<ServiceController<? extends Service>> services = new ArrayList<>();
	/**
	 * Requests for other programs, oldest first. scan answers and removes the last one.
	 */
	public final List<Pending> external = new ArrayList<>();
	private final AtomicInteger backgroundTasks = new AtomicInteger();
	// AsyncTask.execute() runs its tasks one at a time, in order, as Android's serial executor does
	private final ExecutorService backgroundPool = Executors.newSingleThreadExecutor();

	public AppDriver() {
		// a field device: NFC reader present and on, an Android id, a touched screen
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		// A fixed Android id, so every run presents the same device.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ab3c0de12f4e789");
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		// AsyncTasks run on real threads; counting them tells when the app is idle
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			// Counted before the task is queued, so settle never sees 0 while a task waits to
			// start.
			backgroundTasks.incrementAndGet();
			backgroundPool.execute(() -> {
				try {
					command.run();
				} finally {
					// In finally, so a task that throws still lowers the count; otherwise settle
					// would wait out its whole timeout.
					backgroundTasks.decrementAndGet();
				}
			});
		});
	}

	/**
	 * Starts the platform stand-in on a copy of its sample data files (under the run's temp folder);
	 * given files replace them, the first as the main data file.
	 */
	public AppDriver withPlatform(File... dataFiles) throws Exception {
		File dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("platform").toFile();
		File data = new File(dir, "sample-data.json");
		// Without given files, every sample-data*.json in stubs/platform (relative to the working
		// folder) is copied under its own name.
		File[] files = dataFiles.length > 0 ? dataFiles : new File("stubs/platform").listFiles((d, name) -> name.startsWith("sample-data") && name.endsWith(".json"));
		for (File file : files)
			Files.copy(file.toPath(), new File(dir, file == files[0] && dataFiles.length > 0 ? data.getName() : file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		platform = PlatformServer.start(0, data);
		return this;
	}

	/**
	 * Starts the launcher activity that the package manager finds in the manifest.
	 */
	public AppDriver launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// requestCode -1: nothing is handed back when the launcher finishes.
		push(intent, -1, null);
		settle();
		return this;
	}

	public void stop() {
		// Top screen first, so each screen is torn down while the ones below it still exist.
		for (int i = stack.size() - 1; i >= 0; i--)
			close(stack.get(i));
		stack.clear();
		for (ServiceController<? extends Service> service : services)
			service.destroy();
		services.clear();
		if (platform != null)
			platform.stop();
		// The pool is final and now shut down, so this driver cannot be used again.
		backgroundPool.shutdownNow();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> expected) {
		Activity top = top();
		if (!expected.isInstance(top))
			throw new AssertionError("Expected " + expected.getSimpleName() + " on top, found " + (top == null ? "none" : top.getClass().getSimpleName()) + "\n" + screenText());
		return (T) top;
	}

	/**
	 * Runs the main looper and follows started activities, finished ones and started services
	 * until nothing has changed for a while (background work included), or the time is up.
	 */
	public void settle() throws InterruptedException {
		settle(20000);
	}

	public void settle(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		int quiet = 0;
		// Needs 4 unchanged rounds in a row, at least about 240 ms of 60 ms sleeps.
		while (quiet < 4 && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			// A service that has not stopped itself counts as a change, so with a running service
			// every settle lasts the full timeout.
			boolean changed = follow() || backgroundTasks.get() > 0 || !services.isEmpty();
			quiet = changed ? 0 : quiet + 1;
			// Short sleeps while things move give the background threads time to run.
			Thread.sleep(changed ? 10 : 60);
		}
		// Runs what the last round posted to the main thread.
		ShadowLooper.idleMainLooper();
	}

	private boolean follow() {
		boolean changed = false;
		ShadowActivity.IntentForResult started;
		// Drained in start order. The requester is the top screen at this moment.
		while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
			changed = true;
			Activity requester = top();
			if (isOwnActivity(started.intent)) {
				// CLEAR_TASK closes the whole stack, top first, before the new screen is pushed.
				if ((started.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
					for (int i = stack.size() - 1; i >= 0; i--)
						close(stack.get(i));
					stack.clear();
				}
				push(started.intent, started.requestCode, requester);
			} else
				external.add(new Pending(started.intent, started.requestCode, requester));
		}
		// Walks from the top down, so remove(i) never shifts entries that have not been visited
		// yet.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry entry = stack.get(i);
			Activity activity = entry.controller.get();
			if (activity.isFinishing() || activity.isDestroyed()) {
				changed = true;
				stack.remove(i);
				close(entry);
				// A result goes back only on a request that asked for one, and only to a requester
				// not yet destroyed. The original intent lets the shadow match the request.
				if (entry.requestCode >= 0 && entry.requester != null && !entry.requester.isDestroyed())
					shadowOf(entry.requester).receiveResult(entry.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
				// Returns early if the new top is itself finishing; it is then removed in the next
				// round of this loop.
				resumeTop();
			}
		}
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			changed = true;
			startService(service);
		}
		for (int i = services.size() - 1; i >= 0; i--)
			if (shadowOf(services.get(i).get()).isStoppedBySelf()) {
				changed = true;
				services.remove(i).destroy();
			}
		return changed;
	}

	private boolean isOwnActivity(Intent intent) {
		// Implicit intents and components of other packages count as requests for other programs.
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName()))
			return false;
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		// The manifest must declare the activity, and the class must be under com.cyraria.
		return info != null && intent.getComponent().getClassName().startsWith("com.cyraria.");
	}

	@SuppressWarnings("unchecked")
	private void push(Intent intent, int requestCode, Activity requester) {
		try {
			if (!stack.isEmpty()) {
				ActivityController<? extends Activity> covered = stack.get(stack.size() - 1).controller;
				// The covered screen is paused and then stopped before the new one is built. Each
				// step is checked against its state, so a screen already stopped is not moved
				// again.
				if (state(covered.get()).isAtLeast(Lifecycle.State.RESUMED))
					covered.pause();
				if (state(covered.get()).isAtLeast(Lifecycle.State.STARTED))
					covered.stop();
			}
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Entry entry = new Entry();
			entry.intent = intent;
			entry.requestCode = requestCode;
			entry.requester = requester;
			entry.controller = Robolectric.buildActivity(type, intent);
			// Added before setup, so top() returns this screen while its lifecycle runs.
			stack.add(entry);
			entry.controller.setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void resumeTop() {
		if (stack.isEmpty())
			return;
		ActivityController<? extends Activity> controller = stack.get(stack.size() - 1).controller;
		Activity activity = controller.get();
		if (activity.isFinishing() || activity.isDestroyed())
			return;
		// A stopped screen goes through restart. The next check calls start only if that did not
		// reach STARTED.
		if (!state(activity).isAtLeast(Lifecycle.State.STARTED))
			controller.restart();
		if (!state(activity).isAtLeast(Lifecycle.State.STARTED))
			controller.start();
		if (!state(activity).isAtLeast(Lifecycle.State.RESUMED))
			controller.resume();
	}

	private static Lifecycle.State state(Activity activity) {
		// Activities without a lifecycle are taken as RESUMED, so close always pauses and stops
		// them and resumeTop leaves them alone.
		return activity instanceof LifecycleOwner ? ((LifecycleOwner) activity).getLifecycle().getCurrentState() : Lifecycle.State.RESUMED;
	}

	private void close(Entry entry) {
		Activity activity = entry.controller.get();
		// close can reach the same entry twice (through follow and then stop), so a destroyed
		// screen is skipped.
		if (activity.isDestroyed())
			return;
		if (state(activity).isAtLeast(Lifecycle.State.RESUMED))
			entry.controller.pause();
		if (state(activity).isAtLeast(Lifecycle.State.STARTED))
			entry.controller.stop();
		entry.controller.destroy();
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
			services.add(controller);
			// The startId is the list size after adding, so it differs for each service still in
			// the list.
			controller.startCommand(0, services.size());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- what a user does

	public View view(String idName) {
		// An id of 0 means no resource has that name.
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		View view = id == 0 ? null : findInWindows(id);
		if (view == null)
			throw new AssertionError("No view " + idName + " on screen\n" + screenText());
		return view;
	}

	private View findInWindows(int id) {
		// Dialogs sit above the screen, so they are searched first.
		for (Dialog dialog : showingDialogs()) {
			View v = dialog.getWindow().getDecorView().findViewById(id);
			if (v != null)
				return v;
		}
		return top() == null ? null : top().findViewById(id);
	}

	public void click(String idName) throws InterruptedException {
		pause();
		view(idName).performClick();
		settle();
	}

	public void type(String idName, String text) {
		((EditText) view(idName)).setText(text);
	}

	/**
	 * Clicks the view showing this text (case ignored), in the front dialog first, then the screen.
	 */
	public void clickText(String text) throws InterruptedException {
		List<Dialog> dialogs = showingDialogs();
		View found = null;
		// The newest dialog is searched first.
		for (int i = dialogs.size() - 1; i >= 0 && found == null; i--)
			found = findText(dialogs.get(i).getWindow().getDecorView(), text);
		if (found == null && top() != null)
			found = findText(top().getWindow().getDecorView(), text);
		if (found == null)
			throw new AssertionError("Nothing shows \"" + text + "\"\n" + screenText());
		// The text may sit in a plain TextView inside a clickable row, so the search climbs to the
		// first clickable parent; if none is found, the root is clicked.
		while (!found.isClickable() && found.getParent() instanceof View)
			found = (View) found.getParent();
		pause();
		found.performClick();
		settle();
	}

	private static View findText(View view, String text) {
		// Invisible and gone subtrees are skipped entirely.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		// Whole text after trimming, not a substring match.
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * A second passes between a user's taps (the app drops taps closer than that).
	 */
	private void pause() {
		// Idling for a second moves Robolectric's SystemClock, which is what the duplicate-tap
		// check reads; real time passing does not count.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	public void back() throws InterruptedException {
		top().onBackPressed();
		settle();
	}

	/**
	 * Answers the latest pending request for another program as the barcode scanner does.
	 */
	public void scan(String content) throws InterruptedException {
		if (external.isEmpty())
			throw new AssertionError("No scanner was started\n" + screenText());
		Pending pending = external.remove(external.size() - 1);
		shadowOf(pending.requester).receiveResult(pending.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", content));
		settle();
	}

	/**
	 * Taps a card on the device's NFC reader while a card screen reads, and waits for the app.
	 */
	public void tap(DesfireEV1CardSimulator card) throws InterruptedException {
		CardStandIn.tap(app, card);
		// The half-second wait and the second settle catch card work that starts after the first
		// settle has gone quiet.
		settle();
		Thread.sleep(500);
		settle();
	}

	/**
	 * From the login screen of a new device: provisions it from the prompt's scanner with the
	 * sample token, then logs in (a first login syncs, then shows the main menu).
	 */
	public void provisionAndLogin(String username, String password) throws InterruptedException {
		clickText("Provision");
		scan(platform.provisioningCode("TEMP-TOKEN-1"));
		clickText("OK");
		login(username, password);
	}

	public void login(String username, String password) throws InterruptedException {
		type("username", username);
		type("password", password);
		click("btn_login");
	}

	public List<Dialog> showingDialogs() {
		List<Dialog> showing = new ArrayList<>();
		// ShadowDialog keeps every dialog ever shown, so dismissed ones are filtered out here.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				showing.add(dialog);
		return showing;
	}

	/**
	 * The visible text of the top screen and of the dialogs over it.
	 */
	public String screenText() {
		StringBuilder text = new StringBuilder();
		if (top() != null) {
			text.append("=== ").append(top().getClass().getSimpleName()).append(" ===\n");
			for (String line : StartApp.visibleText(top().getWindow().getDecorView()))
				text.append(line).append('\n');
		}
		for (Dialog dialog : showingDialogs()) {
			text.append("--- dialog ---\n");
			for (String line : StartApp.visibleText(dialog.getWindow().getDecorView()))
				text.append(line).append('\n');
		}
		return text.toString();
	}
}
