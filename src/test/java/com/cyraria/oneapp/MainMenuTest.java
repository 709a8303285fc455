package com.cyraria.oneapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.cyraria.oneapp.activity.MainActivity;
import com.cyraria.oneapp.start.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The main menu shows the tiles of the user's rights, sorted, and each opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * JUnit makes a new instance per test, so each test gets its own driver.
	 */
	private final AppDriver driver = new AppDriver();

	@After
	public void stop() {
		driver.stop();
	}

	@Test
	public void userWithEveryRightSeesEveryTileAndEachOpensItsScreen() throws Exception {
		driver.withPlatform().launch();
		driver.provisionAndLogin("admin", "admin123");
		driver.top(MainActivity.class);
		List<String> tiles = Arrays.asList("Attendance", "Beneficiaries", "Beneficiary card activation", "Biometrics on card",
				"Card reset", "Card status", "Cash for work attendance", "E-distribution", "Printer settings", "Sales",
				"Site progress", "Vendor card activation", "Commodity stock");
		for (String tile : tiles) {
			driver.clickText(tile);
			Activity screen = driver.top();
			assertNotEquals(tile, MainActivity.class, screen.getClass());
			// A tile may open several screens; finishing and settling repeats until the menu is on
			// top again, so the next tile can be pressed.
			while (!(driver.top() instanceof MainActivity)) {
				driver.top().finish();
				driver.settle();
			}
		}
	}

	@Test
	public void userWithOneRightSeesThatTileAndTheTilesThatNeedNone() throws Exception {
		driver.withPlatform().launch();
		driver.provisionAndLogin("agent", "agent123");
		String text = driver.screenText();
		// The tiles sit between the Sync label and the status line starting with the user name; +5
		// skips the four letters of Sync and the line break after it.
		String menu = text.substring(text.indexOf("Sync") + 5, text.indexOf("agent |"));
		// printer settings and logout need no right (DefaultMainMenuExtPointImpl)
		assertEquals("Attendance\nPrinter settings\nLogout\n", menu);
	}
}
