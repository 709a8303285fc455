package com.cyraria.oneapp.start;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: boots the platform stand-in (on a copy of stubs/platform/sample-data.json) and the
 * app under Robolectric as Android would (the Application and the launcher activity named by the
 * manifest), prints the visible text of the screen and of the dialogs over it, and writes its
 * screenshot to target/start-screen.png.
 * Steps a user takes can be given, separated by ';', in -Dstart.steps: type:ID=TEXT, click:ID,
 * press:TEXT (a button or tile showing TEXT), scan:TEXT (the barcode scanner's answer), back,
 * wait. {platform} in a step stands for the stand-in's URL. The screen is printed after each step.
 * Example: -Dstart.steps="press:Provision;scan:TEMP-TOKEN-1|{platform};press:OK;type:username=admin;type:password=admin123;click:btn_login"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppDriver driver = new AppDriver().withPlatform();
		try {
			driver.launch();
			System.out.println("Platform stand-in: " + driver.platform.getBaseUrl());
			System.out.print(driver.screenText());
			String steps = System.getProperty("start.steps", "");
			// Splitting the default "" gives one empty step, and "a;;b" gives an empty one in the
			// middle; both are skipped once trimmed.
			for (String step : steps.split(";")) {
				// {platform} is replaced after trimming, so the URL is pasted as it is, and any
				// number of times in one step.
				step = step.trim().replace("{platform}", driver.platform.getBaseUrl());
				if (step.isEmpty())
					continue;
				System.out.println(">>> " + step);
				run(driver, step);
				System.out.print(driver.screenText());
			}
			File png = screenshot(driver.top(), new File("target/start-screen.png"));
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} finally {
			driver.stop();
		}
	}

	private static void run(AppDriver driver, String step) throws Exception {
		// Only the first ':' splits verb from argument, so a scan answer may itself hold ':' (as a
		// URL does); "back" and "wait" take no argument and get "".
		int colon = step.indexOf(':');
		String verb = colon < 0 ? step : step.substring(0, colon);
		String arg = colon < 0 ? "" : step.substring(colon + 1);
		switch (verb) {
			case "type":
				// Only the first '=' separates the view ID from the text, so the text may contain
				// '='.
				driver.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
				break;
			case "click":
				driver.click(arg);
				break;
			case "press":
				driver.clickText(arg);
				break;
			case "scan":
				driver.scan(arg);
				break;
			case "back":
				driver.back();
				break;
			case "wait":
				driver.settle();
				break;
			default:
				throw new IllegalArgumentException("Unknown step " + step);
		}
	}

	public static List<String> visibleText(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A GONE or INVISIBLE view hides its whole subtree, so nothing under it is printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// An empty or blank field is listed by its hint in brackets, so empty inputs still
			// show up in the printout.
			if (text != null && text.toString().trim().length() > 0)
				texts.add(text.toString().trim());
			else if (((TextView) view).getHint() != null)
				texts.add("[" + ((TextView) view).getHint() + "]");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/**
	 * Draws the activity's window, then each showing dialog centred over it, to a PNG file.
	 */
	public static File screenshot(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// A fixed 720x1280 portrait frame, so screenshots match from run to run whatever the host.
		int width = 720, height = 1280;
		layout(decor, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0xFFFFFFFF);
		decor.draw(canvas);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing())
				continue;
			View dialogView = dialog.getWindow().getDecorView();
			// Dialogs get at most 90% of the width, 648 px here, and wrap their content up to the
			// full height.
			dialogView.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
			dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());
			// The dim is drawn once per showing dialog over all that is already drawn, so each
			// further dialog darkens the ones below it.
			canvas.drawColor(0x66000000);
			canvas.save();
			// Centres the dialog; a 648 x 400 dialog lands at (36, 440).
			canvas.translate((width - dialogView.getMeasuredWidth()) / 2f, (height - dialogView.getMeasuredHeight()) / 2f);
			dialogView.draw(canvas);
			canvas.restore();
		}
		// Creates target/ if needed, because FileOutputStream does not create parent folders.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static void layout(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}
}
