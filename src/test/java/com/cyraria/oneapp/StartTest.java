package com.cyraria.oneapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.cyraria.oneapp.activity.LoginActivity;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.start.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The manifest's launcher, with the real Application, shows the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsLoginFieldsAndCreatesTheAppDatabase() throws Exception {
		AppDriver driver = new AppDriver().launch();
		Activity activity = driver.top();

		assertEquals(LoginActivity.class, activity.getClass());
		assertTrue(activity.getApplication() instanceof RedRoseApp);
		// The casts check nothing at run time; only a null view fails.
		assertNotNull((EditText) activity.findViewById(R.id.username));
		assertNotNull((EditText) activity.findViewById(R.id.password));
		assertNotNull(activity.findViewById(R.id.btn_login));
		// the app DB is created at start, with its schema
		RedRoseApp app = (RedRoseApp) activity.getApplication();
		assertNotNull(app.getAppDb());
		assertTrue(app.getAppDb().getFullDBPath().exists());
		driver.stop();
	}
}
