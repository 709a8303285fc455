/*
 * Robolectric tests of household visits opened from the "Beneficiaries" tile, run against the
 * platform and the form module. dataWithGps writes a modified sample-data file that enables GPS
 * and optionally adds a mock position; withPlatform loads it together with the visits data. One
 * test follows the history, the beneficiary list with its distance, text and category filters, the
 * family screen, the form module, deletion and upload by sync. The other checks that leaving the
 * family screen stops its location updates. clickInCard and find locate a button inside the grid
 * card that carries a given title.
 */
package com.cyraria.oneapp.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.cyraria.oneapp.activity.BaseActivity;
import com.cyraria.oneapp.activity.MainActivity;
import com.cyraria.oneapp.activity.rrcollect2.RRC2BeneficiaryListActivity;
import com.cyraria.oneapp.activity.rrcollect2.RRC2FamilyActionsActivity;
import com.cyraria.oneapp.activity.rrcollect2.RRC2VisitHistoryActivity;
import com.cyraria.oneapp.db.repository.user.RRC2TaskDefinitionRepository;
import com.cyraria.oneapp.hcms_smc.activity.FormActivity;
import com.cyraria.oneapp.start.AppDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/** Household visits from the "Beneficiaries" tile against the platform and form module stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VisitJobsTest {

	/**
	 * The member's id is used to look up the member's open task and to submit a form for it
	 * directly.
	 */
	private static final String AISHA = "b1f0a001-0000-4000-8000-000000000012";

	private final AppDriver driver = new AppDriver();

	@After
	public void stop() {
		driver.stop();
	}

	/** The sample data with GPS on and, with a mock position, the device standing next to Household Adamu. */
	private File dataWithGps(boolean mockPosition) throws Exception {
		// The GPS flag is switched on, location capture is set to "optional", and a
		// mock_gps_location setting is added only when requested. Each call overwrites the same
		// data.json in the temporary "visits" directory.
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/platform/sample-data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonArray settings = data.getAsJsonArray("clientSettings");
		for (com.google.gson.JsonElement setting : settings)
			if ("gps_tracking_enabled".equals(setting.getAsJsonObject().get("name").getAsString()))
				setting.getAsJsonObject().addProperty("value", "true");
		settings.add(JsonParser.parseString("{\"id\": \"5d6f7a10-0000-4000-8000-000000000001\", \"version\": 1700000000000, \"deleted\": false, \"name\": \"location_capture_for_rrc2\", \"value\": \"optional\"}"));
		if (mockPosition)
			settings.add(JsonParser.parseString("{\"id\": \"5d6f7a10-0000-4000-8000-000000000002\", \"version\": 1700000000000, \"deleted\": false, \"name\": \"mock_gps_location\", \"value\": \"9.0766,7.3987\"}"));
		File file = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("visits").toFile(), "data.json");
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private String screen() {
		return driver.screenText();
	}

	@Test
	public void findFamilyVisitMemberListDeleteAndSyncForms() throws Exception {
		// processed is static, so it is cleared first; otherwise the later count of 1 would
		// include forms from other tests.
		FormActivity.Processor.processed.clear();
		// The location permissions are granted before launch so the beneficiary list can measure
		// distances from the mock position.
		shadowOf(driver.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		driver.withPlatform(dataWithGps(true), new File("stubs/platform/sample-data-visits.json")).launch();
		driver.provisionAndLogin("admin", "admin123");
		driver.clickText("Beneficiaries");
		driver.top(RRC2VisitHistoryActivity.class);
		assertTrue(screen(), screen().contains("No data available"));

		// new visit: the families near the device (mock position), then by text and by task category
		driver.clickText("New visit");
		driver.top(RRC2BeneficiaryListActivity.class);
		// By default only nearby families are listed, each with its distance. Unchecking
		// nearbyOnly adds the farther household, shown at 26km.
		assertTrue(screen(), screen().contains("Household Adamu") && screen().contains("Grace Eze") && screen().contains("15.6m"));
		assertFalse(screen(), screen().contains("Household Okoro"));
		((CheckBox) driver.view("nearbyOnly")).setChecked(false);
		driver.settle();
		assertTrue(screen(), screen().contains("Household Okoro") && screen().contains("26km"));
		driver.type("searchTerms", "okoro");
		driver.click("searchButton");
		assertFalse(screen(), screen().contains("Household Adamu"));
		// The search text is cleared before the category filter is applied, so only the category
		// limits the list. Index 1 of the spinner is the "Not visited" category.
		driver.type("searchTerms", "");
		((Spinner) driver.view("categorySpinner")).setSelection(1); // Not visited
		driver.settle();
		assertFalse(screen(), screen().contains("Household Okoro") || screen().contains("Grace Eze"));

		// the family with its members and their task status
		driver.clickText("Visit");
		driver.top(RRC2FamilyActionsActivity.class);
		assertTrue(screen(), screen().contains("Adamu Bello\nNo tasks") && screen().contains("Aisha Adamu\nNot visited"));

		// the form module is asked for the member's open task; the form it saves shows as pending sync
		clickInCard("Aisha Adamu", "visitButton");
		assertTrue(screen(), screen().contains("Form: smc_dose_1\nFor: Aisha Adamu"));
		driver.clickText(FormActivity.SUBMIT);
		assertTrue(screen(), screen().contains("Aisha Adamu\nPending sync"));
		clickInCard("Aisha Adamu", "detailsButton");
		assertTrue(screen(), screen().contains("Member details\nMember: Aisha Adamu"));
		driver.clickText("OK");
		// "Actions" opens the family's own form, which is cancelled so no second form is stored.
		driver.clickText("Actions"); // the family's own visit
		assertTrue(screen(), screen().contains("Form: family_visit\nFor: Household Adamu"));
		driver.clickText("Cancel");

		// the day's visits: the new form, deleted again
		driver.back();
		driver.back();
		driver.top(RRC2VisitHistoryActivity.class);
		// Two Back presses return to the visit history, which counts the one form. Deleting it
		// with confirmation brings the count to 0.
		assertTrue(screen(), screen().contains("Forms: 1") && screen().contains("Aisha Adamu\nsmc_dose_1"));
		driver.click("btnDelete");
		driver.clickText("OK");
		assertTrue(screen(), screen().contains("Forms: 0") && screen().contains("No data available"));

		// a form filled 20 minutes ago is processed when the history opens, then uploaded by sync
		BaseActivity top = (BaseActivity) driver.top();
		// The form is submitted for the newest open task, dated 20 × 60000 = 1,200,000 ms in the
		// past. Opening the history processes it, and the next sync uploads it with the processed
		// value.
		FormActivity.submit(top, AISHA, RRC2TaskDefinitionRepository.findOpenTasksByMemberIdOrderByIdDesc(top.getApp().getDb(), AISHA).get(0),
				new Date(System.currentTimeMillis() - 20 * 60000));
		driver.back();
		driver.clickText("Beneficiaries");
		assertEquals(1, FormActivity.Processor.processed.size());
		driver.back();
		driver.click("btn_sync");
		driver.top(MainActivity.class);
		assertEquals(1, driver.platform.uploads("uploadRRC2Forms").size());
		assertTrue(driver.platform.uploads("uploadRRC2Forms").toString().contains(FormActivity.Processor.processed.get(0)));
	}

	@Test
	public void singleBeneficiaryOpensAsItsOwnFamily() throws Exception {
		shadowOf(driver.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) driver.app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled but no mock position is set, so the family screen registers
		// exactly one location listener.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		driver.withPlatform(dataWithGps(false), new File("stubs/platform/sample-data-visits.json")).launch();
		driver.provisionAndLogin("admin", "admin123");
		driver.clickText("Beneficiaries");
		driver.clickText("New visit");
		((CheckBox) driver.view("nearbyOnly")).setChecked(false);
		// Unchecking nearby and searching narrows the list to a single beneficiary, whose "Visit"
		// opens it as its own family.
		driver.type("searchTerms", "grace");
		driver.click("searchButton");
		driver.clickText("Visit");
		driver.top(RRC2FamilyActionsActivity.class);
		assertTrue(screen(), screen().contains("Grace Eze") && screen().contains("+2348030000031"));
		// leaving the screen stops its location updates, also once the permission has been taken back
		assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
		// The permissions are revoked before leaving the screen; the listener must still be
		// removed.
		shadowOf(driver.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		driver.back();
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	/** Clicks a button of the grid card whose title shows this text. */
	private void clickInCard(String title, String buttonId) throws Exception {
		// Resource ids are looked up by name. The search then climbs from the matching title view
		// through its parents until one holds a visible button with that id, which picks that
		// card's button rather than another card's. If no title matches, find returns null and the
		// loop throws NullPointerException.
		int titleId = driver.app.getResources().getIdentifier("title", "id", driver.app.getPackageName());
		int buttonRes = driver.app.getResources().getIdentifier(buttonId, "id", driver.app.getPackageName());
		android.view.View card = find(driver.top().getWindow().getDecorView(), titleId, title);
		while (card.findViewById(buttonRes) == null || card.findViewById(buttonRes).getVisibility() != android.view.View.VISIBLE)
			card = (android.view.View) card.getParent();
		card.findViewById(buttonRes).performClick();
		driver.settle();
	}

	private static android.view.View find(android.view.View view, int id, String text) {
		// A depth-first, pre-order search that returns the first TextView with both the id and
		// exactly this text, or null if none matches.
		if (view.getId() == id && view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString()))
			return view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), id, text);
				if (found != null)
					return found;
			}
		return null;
	}
}
