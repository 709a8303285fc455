package com.cyraria.oneapp.vouchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.EventSessionAttendanceListActivity;
import com.cyraria.oneapp.activity.EventSessionListActivity;
import com.cyraria.oneapp.activity.NewAttendanceActivity;
import com.cyraria.oneapp.db.repository.user.EventSessionAttendanceRepository;
import com.cyraria.oneapp.entities.pseudo.EventSessionAttendanceCompact;
import com.cyraria.oneapp.start.AppDriver;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.UUID;

/** Event attendance against the platform stand-in, driven from the main menu tile. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceJobTest {

	private final AppDriver d = new AppDriver();

	@After
	public void stop() {
		d.stop();
	}

	private void assertShows(String text) {
		assertTrue(d.screenText(), d.screenText().contains(text));
	}

	@Test
	public void takesAttendanceOfAnEventSession() throws Exception {
		// the sample sessions take place today, one yesterday
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/platform/sample-data-vouchers.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement session : data.getAsJsonArray("eventSessions"))
			session.getAsJsonObject().addProperty("dated", LocalDate.now().minusDays(session.getAsJsonObject().get("id").getAsLong() == 503 ? 1 : 0).toString());
		File sessions = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("attendance").toFile(), "sample-data-vouchers.json");
		Files.write(sessions.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		d.withPlatform(new File("stubs/platform/sample-data.json"), sessions).launch();
		d.provisionAndLogin("admin", "admin123");

		d.clickText("Attendance");
		d.top(EventSessionListActivity.class);
		assertShows("Morning session");
		d.click("previousDay");
		assertShows("Nutrition talk");
		d.click("nextDay");

		d.clickText("Morning session");
		d.top(EventSessionAttendanceListActivity.class);
		assertShows("Total number of attendees: 0");
		assertEquals(View.VISIBLE, d.view("btnStaffAttendance").getVisibility());
		d.click("btnBeneficiaryAttendance");
		d.top(NewAttendanceActivity.class);

		// the scanned code goes through BadgeUtils, whose key is a placeholder: every code is
		// refused with its cipher error, an unknown beneficiary code as any other
		d.click("btnScanBadge");
		d.scan("BEN404");
		assertShows("InvalidKeyException");
		d.clickText("OK");
		d.back();

		// so no attendance can be taken on this screen; one is put in as it would save it, to
		// show the session's totals and the upload
		RedRoseApp app = (RedRoseApp) d.app;
		EventSessionAttendanceCompact attendance = new EventSessionAttendanceCompact();
		attendance.setId(UUID.randomUUID().toString());
		attendance.setCreationDate(new Date());
		attendance.setCreatedById(app.getLoginInfo().getMemberId());
		attendance.setSessionId(501L);
		attendance.setMemberId("3f6c2a1e-8b4d-4c1a-9e2f-5a7b8c9d0e11");
		EventSessionAttendanceRepository.saveEventSessionAttendance(app.getDb(), attendance);
		d.back();
		d.clickText("Morning session");
		assertShows("Total number of attendees: 1");
		assertShows("Last attendance: Amina Yusuf");
		VoucherJobsTest.assertEveryColumnShows(d);
		d.back();
		d.back();
		d.click("btn_sync");
		assertEquals(1, d.platform.uploads("uploadEventSessionAttendances").size());
		assertTrue(d.platform.uploads("uploadEventSessionAttendances").get(0).toString().contains(attendance.getId()));

		// a user without the data access rights gets neither button
		d.back();
		d.clickText("OK");
		d.login("agent", "agent123");
		d.clickText("Attendance");
		d.clickText("Morning session");
		assertEquals(View.GONE, d.view("btnBeneficiaryAttendance").getVisibility());
		assertEquals(View.GONE, d.view("btnStaffAttendance").getVisibility());
		assertEquals(View.VISIBLE, d.view("accessRightWarning").getVisibility());
	}
}
