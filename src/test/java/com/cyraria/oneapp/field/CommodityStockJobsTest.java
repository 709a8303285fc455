package com.cyraria.oneapp.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.cyraria.oneapp.activity.commoditystock.CommodityStockDetailsListActivity;
import com.cyraria.oneapp.activity.commoditystock.CommodityStockExcessLossActivity;
import com.cyraria.oneapp.activity.commoditystock.CommodityStockListActivity;
import com.cyraria.oneapp.activity.commoditystock.CommodityStockNewWaybillActivity;
import com.cyraria.oneapp.start.AppDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Commodity stock job from its tile, against the platform stand-in's stock data. */
@RunWith(RobolectricTestRunner.class)
public class CommodityStockJobsTest {

	/**
	 * Commodity id that the uploaded CreateNew item must carry under iputId for the maize flour
	 * line.
	 */
	private static final String MAIZE_KG = "a1198780-2acb-4ee8-8efe-0ff7c90b1b9a";

	/**
	 * JUnit builds a new test instance for each test, so each test gets its own driver and no
	 * screen state is carried over.
	 */
	private final AppDriver driver = new AppDriver();

	@Before
	public void openStock() throws Exception {
		driver.withPlatform().launch();
		driver.provisionAndLogin("admin", "admin123");
		driver.clickText("Commodity stock");
		driver.top(CommodityStockListActivity.class);
	}

	@After
	public void stop() {
		driver.stop();
	}

	@Test
	public void acceptAndCancelInTransitWaybillsAreSavedAndUploadedBySync() throws Exception {
		// stock from the synced transactions: maize 100.0 - 12.0 - 8.0, oil 12 - 4 on waybill WB-0003
		String screen = driver.screenText();
		assertTrue(screen, screen.contains("Maize flour (kg)\n80.0") && screen.contains("Vegetable oil (bottle)\n8"));
		// WB-0002 is the incoming waybill that offers Accept and Reject; WB-0003 is the outgoing
		// one that is cancelled below.
		assertTrue(screen.contains("WB-0002") && screen.contains("Reject") && screen.contains("WB-0003"));

		// Each action asks for confirmation, so every click is followed by OK before the next
		// waybill is touched.
		driver.clickText("Accept");
		driver.clickText("OK");
		driver.clickText("Cancel");
		driver.clickText("OK");
		screen = driver.screenText();
		// Accepting WB-0002 raises maize from 80.0 to 110.5, so that waybill carries 30.5 kg; the
		// change stays local as one pending transaction until a sync.
		assertTrue(screen, screen.contains("Maize flour (kg)\n110.5\n1 transaction(s) pending sync"));
		// Cancelling WB-0003 gives back its 4 bottles (8 + 4 = 12), and the accepted waybill
		// leaves the in-transit list.
		assertTrue(screen, screen.contains("Vegetable oil (bottle)\n12\n1 transaction(s) pending sync") && !screen.contains("WB-0002"));

		// The sync button is on the main menu, so the test leaves the stock list first.
		driver.back();
		driver.click("btn_sync");
		List<String> actions = new ArrayList<>();
		// Each upload is a JSON array of actions; they are flattened into "action waybill_id"
		// strings so the checks do not depend on upload count or order.
		for (JsonElement upload : driver.platform.uploads("uploadCommodityStockWaybillActions"))
			for (JsonElement action : upload.getAsJsonArray())
				actions.add(action.getAsJsonObject().get("action").getAsString() + " " + action.getAsJsonObject().get("waybill_id").getAsString());
		assertTrue(actions.toString(), actions.contains("Accept e6222baf-338e-431a-83ff-da000b08245b"));
		// "Cancel" on an outgoing waybill is recorded as Reject
		assertTrue(actions.toString(), actions.contains("Reject a46e8f23-3498-4a07-a551-85cf68f9d9f8"));

		// the platform turned them into transactions, which the sync brought back
		driver.clickText("Commodity stock");
		screen = driver.screenText();
		// The balances are unchanged after the sync, but "pending sync" gives way to "Details"
		// because the platform's transactions now stand for the local ones.
		assertTrue(screen, screen.contains("Maize flour (kg)\n110.5\nDetails") && screen.contains("Vegetable oil (bottle)\n12\nDetails"));
		assertTrue(screen, !screen.contains("WB-0002") && !screen.contains("WB-0003"));
	}

	@Test
	public void sendStockSavesANewWaybillAndAnAmountWithTooManyDecimalsIsRefused() throws Exception {
		driver.clickText("Send stock");
		driver.top(CommodityStockNewWaybillActivity.class);
		pick("commodity", "mai", "Maize flour (kg)");
		EditText amount = (EditText) driver.view("amount");
		amount.setText("12.25");
		// Two decimals are refused outright: the field is left empty, not cut down to 12.2.
		assertEquals("", amount.getText().toString());
		// a second decimal separator is refused too
		amount.setText("12.,");
		assertEquals("", amount.getText().toString());
		// One decimal is accepted; this 12.5 is the amount checked on the confirmation and in the
		// upload.
		amount.setText("12.5");
		pick("destination", "district", "[Warehouse] District store");
		driver.click("nextButton");
		assertTrue(driver.screenText(), driver.screenText().contains("You will send 12.5 Maize flour (kg) to [Warehouse] District store"));
		driver.clickText("OK");
		assertTrue(driver.screenText(), driver.screenText().contains("The waybill has been saved."));
		driver.clickText("OK");
		// 80.0 - 12.5 = 67.5, counted as one pending transaction.
		assertTrue(driver.screenText(), driver.screenText().contains("Maize flour (kg)\n67.5\n1 transaction(s) pending sync"));

		driver.back();
		driver.click("btn_sync");
		JsonObject action = driver.platform.uploads("uploadCommodityStockWaybillActions").get(0).getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("CreateNew", action.get("action").getAsString());
		// A new waybill's action id doubles as its waybill_id.
		assertEquals(action.get("id"), action.get("waybill_id"));
		assertEquals("5d33f7f4-4e2b-4684-b6b8-52612fba2dc0", action.get("toMember_id").getAsString());
		JsonArray items = action.getAsJsonArray("items");
		assertEquals(MAIZE_KG, items.get(0).getAsJsonObject().get("iputId").getAsString());
		assertEquals(12.5, items.get(0).getAsJsonObject().get("amount").getAsDouble(), 0);

		// back from the platform: the new waybill is in transit to the district store
		driver.clickText("Commodity stock");
		((RecyclerView) driver.view("dataGridIncomingWaybills")).scrollToPosition(2);
		// Scrolling only queues the binding of rows; settling lets the third row bind before the
		// screen text is read.
		driver.settle();
		assertTrue(driver.screenText(), driver.screenText().contains("Maize flour (kg) 12.5\nCancel"));
		assertTrue(driver.screenText(), driver.screenText().contains("Maize flour (kg)\n67.5\nDetails"));
	}

	@Test
	public void detailsListTheHistoryAndTheSupervisorBadgePagesEndInTheBadgeError() throws Exception {
		driver.clickText("Receive stock");
		driver.top(CommodityStockNewWaybillActivity.class);
		// Receive stock opens on the supervisor badge page, so the badge is checked first.
		scanSupervisorBadgeEndsInTheBadgeError();
		driver.click("exitButton");
		driver.clickText("OK");

		driver.top(CommodityStockListActivity.class);
		driver.clickText("Details");
		driver.top(CommodityStockDetailsListActivity.class);
		String screen = driver.screenText();
		// the two distributions are one row; the receipt names its waybill
		assertTrue(screen, screen.contains("Distribution") && screen.contains("-20.0"));
		assertTrue(screen, screen.contains("Incoming") && screen.contains("From Central warehouse [WB-0001]"));

		driver.clickText("Excess");
		driver.top(CommodityStockExcessLossActivity.class);
		scanSupervisorBadgeEndsInTheBadgeError();
	}

	/**
	 * The Receive stock and Excess pages both start with this badge check.
	 */
	private void scanSupervisorBadgeEndsInTheBadgeError() throws Exception {
		assertTrue(driver.screenText(), driver.screenText().contains("Please scan the Supervisor badge"));
		driver.click("scanButton");
		driver.scan("x|946f5b16-026e-4cd2-83a8-f9ebf6d9f605|1||Demoland|Platform Administrator");
		// shown as the page shows errors
		String screen = driver.screenText();
		// Either text counts, since the badge error is shown as the page formats its errors.
		assertTrue(screen, screen.contains("InvalidKeyException") || screen.contains("BadgeUtils"));
	}

	/** Types into an autocomplete field and taps the suggestion showing the given text. */
	private void pick(String field, String typed, String suggestion) throws Exception {
		// chosen with the keys: a list selection holds only outside touch mode
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
		AutoCompleteTextView view = (AutoCompleteTextView) driver.view(field);
		view.requestFocus();
		view.setText(typed);
		driver.settle();
		ListAdapter adapter = view.getAdapter();
		// Stays -1 if nothing matches; when several rows match, the last one wins.
		int position = -1;
		for (int i = 0; i < adapter.getCount(); i++)
			if (suggestion.equals(String.valueOf(adapter.getItem(i))))
				position = i;
		assertTrue("No suggestion " + suggestion, position >= 0);
		// The drop-down has to be showing for setListSelection to take effect, and
		// performCompletion then applies the selected row to the field.
		view.showDropDown();
		view.setListSelection(position);
		view.performCompletion();
		driver.settle();
		// Touch mode is turned back on so that later taps behave as touches again.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}
}
