// Stands in for the platform server's database: the rows the platform stand-in serves to the app,
// read from a JSON data file. Not part of the app.
package com.cyraria.stubs.platform;

import com.cyraria.oneapp.db.repository.user.SalesBasketCompact;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCardCompact3;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCompact4;
import com.cyraria.oneapp.entities.pseudo.BiometricInfoCompact2;
import com.cyraria.oneapp.entities.pseudo.CommodityStockTransactionCompact;
import com.cyraria.oneapp.entities.pseudo.EventSessionCompact2;
import com.cyraria.oneapp.entities.pseudo.MemberClientSettingCompact2;
import com.cyraria.oneapp.entities.pseudo.RRC2TaskDefinitionCompact2;
import com.cyraria.oneapp.entities.pseudo.UserGroupCompact;
import com.cyraria.oneapp.entities.pseudo.VendorGroupCompact;
import com.cyraria.oneapp.entities.pseudo.VoucherStockCompact4;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.LocalDate;

/**
 * What the platform stand-in serves. Each row section of the data file is a JSON array of rows in
 * the JSON form of the app's own entity (its field or setter names; dates as epoch milliseconds,
 * byte arrays as Base64). Rows the app receives as JSON go out as they are. Rows the app receives
 * in an ExternalizablePack are turned into the app's own class through its setters and written
 * with its own writeExternal. A section absent from the file serves nothing.
 */
public class PlatformData {

	/**
	 * One data set the app downloads page by page.
	 */
	public static final class Table {
		/** Key of the section in the data file. */
		public final String section;
		/** Path after /api/ of the GET that serves it. */
		public final String method;
		/** The app's Externalizable class for a pack, or null when served as a JSON array. */
		public final Class<? extends Externalizable> packClass;
		/** Row key the app pages on: its id, or the serial number for voucher stocks. */
		final String idKey;
		final boolean numericId;
		/** Name of the query parameter carrying the last id the app holds. */
		String idParam = "seq";
		/** The app pages on the id alone and always sends version 0. */
		boolean idOnly;
		/** Name of this set's pair in UpdateCheckPack2, or null when the pack has none. */
		final String checkKey;
		/** The app downloads the set only with one of these rights; none means always. */
		final List<String> rights;

		Table(String section, String method, Class<? extends Externalizable> packClass, String idKey, boolean numericId,
				String checkKey, String... rights) {
			this.section = section;
			this.method = method;
			this.packClass = packClass;
			this.idKey = idKey;
			this.numericId = numericId;
			this.checkKey = checkKey;
			this.rights = Arrays.asList(rights);
		}

		Table idParam(String name) {
			idParam = name;
			return this;
		}

		Table idOnly() {
			idOnly = true;
			return this;
		}

		boolean downloadableWith(Collection<String> userRights) {
			return rights.isEmpty() || rights.stream().anyMatch(userRights::contains);
		}
	}

	private static final String SALES = "ONEAPP_SALES_AND_SALES_HISTORY", P2P = "ONEAPP_DOWNLOAD_P2P_MASTER_DATA",
			CFW_PROGRESS = "ONEAPP_CASHFORWORK2_SITE_PROGRESS", STOCK = "ONEAPP_COMMODITY_STOCK";

	/**
	 * The downloads of Synchronizer, with the endpoints and parameters of HttpWebServiceUtils.
	 */
	public static final List<Table> TABLES = Arrays.asList(
			new Table("clientSettings", "getClientSettingsAfter", null, "id", false, "clientSettingVersion"),
			new Table("memberClientSettings", "getMemberClientSettingsAfter2", MemberClientSettingCompact2.class, "id", true,
					"memberClientSettingVersion"),
			new Table("unitTypes", "getUnitTypesAfter", null, "id", false, "unitTypeVersion"),
			new Table("activityDescs", "getActivityDescsStartingWithVersion", null, "id", false, "activityDescVersion"),
			new Table("inventoryParts", "getInventoryPartsStartingWithVersion", null, "id", false, "inventoryPartVersion"),
			new Table("geoHierarchies", "getGeoHiearchiesAfter", null, "id", true, "geoHierarchyVersion").idParam("id"),
			new Table("exchangeRates", "getExchangeRatesAfter", null, "id", true, "exchangeRateVersion").idParam("id"),
			new Table("users", "getLoginsAfter", null, "id", false, "usersVersion"),
			new Table("vendorGroups", "getVendorGroupsStartingWithVersion", VendorGroupCompact.class, "id", false, null, SALES, P2P),
			new Table("salesBaskets", "getSalesBasketsStartingWithVersion", SalesBasketCompact.class, "id", false,
					"salesBasketVersion", SALES, P2P),
			new Table("userGroups", "cfw2/getUserGroupsStartingWithVersion", UserGroupCompact.class, "id", false,
					"userGroupVersion", CFW_PROGRESS),
			new Table("beneficiaries", "getBeneficiariesStartingWithVersion4", BeneficiaryCompact4.class, "id", false,
					"beneficiaryVersion", "ONEAPP_BENEFICIARY_BASIC_DATA_ACCESS"),
			new Table("beneficiaryCards", "getBeneficiaryCardsStartingWithVersion3", BeneficiaryCardCompact3.class, "id", false,
					"beneficiaryCardVersion"),
			new Table("biometricInfos", "getBiometricInfosStartingWithVersion3", BiometricInfoCompact2.class, "id", true,
					"biometricInfoVersion", "ONEAPP_BENEFICIARY_BIOMETRIC_DATA_ACCESS"),
			new Table("voucherStocks", "getVoucherStocksStartingWithVersion4", VoucherStockCompact4.class, "serialNo", true,
					"voucherStockVersion"),
			new Table("warehouses", "getWarehousesStartingWithVersion", null, "id", false, "warehouseVersion",
					"ONEAPP_LOGISTICS_TRUCK_LOADER", "ONEAPP_LOGISTICS_TRUCK_UNLOADER", STOCK),
			new Table("eventSessions", "getEventSessionsStartingWithVersion3", EventSessionCompact2.class, "id", true,
					"eventSessionVersion", P2P, "ONEAPP_EVENT_ATTENDANCE"),
			new Table("cfw2Sites", "cfw2/getCFW2SitesStartingWithVersion", null, "id", true, "cfw2SiteVersion",
					CFW_PROGRESS, "ONEAPP_CASHFORWORK2_CLOCK_IN_OUT"),
			new Table("rrc2TaskDefinitions", "getRRCollect2TaskDefinitionsStartingWithVersion2", RRC2TaskDefinitionCompact2.class,
					"id", true, "rrc2TaskDefinitionVersion", "ONEAPP_RRCOLLECT2_DATA_VIEWER", "ONEAPP_RRCOLLECT2_DATA_COLLECTOR"),
			new Table("commodityStockWaybills", "commoditystock/getCommodityStockWaybillsStartingWithVersion", null, "id", false,
					"commodityStockWaybillVersion", STOCK),
			// CommodityStockTransactionRepository keeps no version: it sends version 0 and its highest id.
			new Table("commodityStockTransactions", "commoditystock/getCommodityStockTransactionsStartingWithVersion",
					CommodityStockTransactionCompact.class, "id", true, "commodityStockTransactionVersion", STOCK).idOnly());

	/**
	 * Reads what the app sends (epoch ms, dd/MM/yyyy, or the ISO form GSonSerializer writes) and
	 * writes what the app reads: dates as epoch ms, byte[] as Base64, LocalDate as yyyy-MM-dd.
	 */
	public static final Gson GSON = new GsonBuilder()
			.disableHtmlEscaping()
			.registerTypeAdapter(Date.class, new DateAdapter())
			.registerTypeAdapter(byte[].class, new BytesAdapter())
			.registerTypeAdapter(LocalDate.class, new LocalDateAdapter())
			.registerTypeAdapterFactory(new SetterFactory())
			.create();

	/**
	 * One page of rows strictly after the app's checkpoint, and how many there are in all.
	 */
	public static final class Page {
		public final List<JsonObject> rows;
		public final int remaining;

		Page(List<JsonObject> rows, int remaining) {
			this.rows = rows;
			this.remaining = remaining;
		}
	}

	private final Map<String, List<JsonObject>> sections = new HashMap<>();
	private final Set<String> provisionTokens = new LinkedHashSet<>();
	private final JsonObject cardKeystore = new JsonObject();
	private final JsonArray supportedVersionCodes = new JsonArray();

	/**
	 * Reads the data file, then adds the rows of its siblings named &lt;name&gt;-*.json (one per area
	 * of the app) to its sections.
	 */
	public static PlatformData load(File file) throws IOException {
		JsonObject root = read(file);
		String stem = file.getName().replaceFirst("\\.json$", "");
		File[] extras = file.getAbsoluteFile().getParentFile().listFiles((dir, name) -> name.startsWith(stem + "-") && name.endsWith(".json"));
		if (extras != null) {
			Arrays.sort(extras);
			for (File extra : extras)
				for (Map.Entry<String, JsonElement> section : read(extra).entrySet())
					if (section.getValue().isJsonArray()) {
						if (!root.has(section.getKey()))
							root.add(section.getKey(), new JsonArray());
						root.getAsJsonArray(section.getKey()).addAll(section.getValue().getAsJsonArray());
					}
		}
		return new PlatformData(root);
	}

	private static JsonObject read(File file) throws IOException {
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(reader).getAsJsonObject();
		} catch (JsonParseException | IllegalStateException e) {
			throw new IOException("Unreadable data file " + file + ": " + e.getMessage(), e);
		}
	}

	public PlatformData(JsonObject root) {
		for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
			String key = entry.getKey();
			JsonElement value = entry.getValue();
			// keys starting with "_" are comments
			if (key.startsWith("_")) {
				continue;
			}
			switch (key) {
				case "provisionTokens":
					value.getAsJsonArray().forEach(t -> provisionTokens.add(t.getAsString()));
					break;
				case "cardKeystore":
					for (Map.Entry<String, JsonElement> k : value.getAsJsonObject().entrySet()) {
						Base64.getDecoder().decode(k.getValue().getAsString());
						cardKeystore.add(k.getKey(), k.getValue());
					}
					break;
				case "supportedVersionCodes":
					value.getAsJsonArray().forEach(c -> supportedVersionCodes.add(c.getAsInt()));
					break;
				default:
					Table table = table(key, true);
					List<JsonObject> rows = rows(key);
					for (JsonElement row : value.getAsJsonArray()) {
						if (!row.isJsonObject() || !row.getAsJsonObject().has(table.idKey)) {
							throw new IllegalArgumentException("Data file section " + key + ": every row needs " + table.idKey);
						}
						rows.add(row.getAsJsonObject());
					}
					if (table.packClass != null) {
						// fails here, not during a sync, when a row does not fit the app's class
						pack(table, rows, rows.size(), false);
					}
			}
		}
	}

	/**
	 * The table served by a GET path (bySection false, null when none) or kept under a data file
	 * section (bySection true).
	 */
	public static Table table(String name, boolean bySection) {
		for (Table t : TABLES) {
			if (name.equals(bySection ? t.section : t.method)) {
				return t;
			}
		}
		if (bySection) {
			throw new IllegalArgumentException("Unknown data file section " + name);
		}
		return null;
	}

	/**
	 * The live rows of a section (created empty when absent).
	 */
	public List<JsonObject> rows(String section) {
		return sections.computeIfAbsent(section, s -> new ArrayList<>());
	}

	public Set<String> provisionTokens() {
		return provisionTokens;
	}

	public JsonObject cardKeystore() {
		return cardKeystore;
	}

	public byte[] keystoreValue(String name) {
		JsonElement value = cardKeystore.get(name);
		return value == null ? null : Base64.getDecoder().decode(value.getAsString());
	}

	public JsonArray supportedVersionCodes() {
		return supportedVersionCodes;
	}

	public JsonObject findUser(String username) {
		for (JsonObject user : rows("users")) {
			if (username.equals(string(user, "username")) && !bool(user, "deleted")) {
				return user;
			}
		}
		return null;
	}

	public JsonObject findById(String section, String id) {
		for (JsonObject row : rows(section)) {
			if (id != null && id.equals(string(row, table(section, true).idKey))) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Rows strictly after (version, id) in (version, id) order, as Synchronizer's loops need: they
	 * stop only on an empty page.
	 */
	public Page page(Table table, Map<String, String> query) {
		long version = parseLong(query.get("version"), 0);
		String lastId = query.get(table.idParam);
		List<JsonObject> after = after(table, version, lastId == null ? "" : lastId);
		long limit = parseLong(query.get("limit"), Integer.MAX_VALUE);
		return new Page(new ArrayList<>(after.subList(0, (int) Math.min(limit, after.size()))), after.size());
	}

	private List<JsonObject> after(Table table, long version, String lastId) {
		List<JsonObject> result = new ArrayList<>();
		for (JsonObject row : rows(table.section)) {
			if (compare(table, versionOf(table, row), idOf(table, row), version, lastId) > 0) {
				result.add(row);
			}
		}
		result.sort((a, b) -> compare(table, versionOf(table, a), idOf(table, a), versionOf(table, b), idOf(table, b)));
		return result;
	}

	private static int compare(Table table, long version1, String id1, long version2, String id2) {
		int c = Long.compare(version1, version2);
		if (c != 0) {
			return c;
		}
		return table.numericId ? Long.compare(parseLong(id1, -1), parseLong(id2, -1)) : id1.compareTo(id2);
	}

	private static long versionOf(Table table, JsonObject row) {
		if (table.idOnly) {
			return 0;
		}
		JsonElement v = row.has("version") ? row.get("version") : row.get("rawVersion");
		return v == null || v.isJsonNull() ? 0 : v.getAsLong();
	}

	private static String idOf(Table table, JsonObject row) {
		String id = string(row, table.idKey);
		return id == null ? "" : id;
	}

	/**
	 * A version above every row of the table and not before the given time, so the app's
	 * checkpoint always lets a changed row through.
	 */
	private long nextVersion(Table table, long time) {
		long max = 0;
		for (JsonObject row : rows(table.section)) {
			max = Math.max(max, versionOf(table, row));
		}
		return Math.max(time, max + 1);
	}

	/**
	 * The ExternalizablePack body: writeInt(total), writeInt(n), then each item's own
	 * writeExternal, gzipped when the app asks for compress=true (without Content-Encoding).
	 */
	public byte[] pack(Table table, List<JsonObject> rows, int total, boolean compress) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			OutputStream target = compress ? new GZIPOutputStream(bytes) : bytes;
			try (ObjectOutputStream out = new ObjectOutputStream(target)) {
				out.writeInt(total);
				out.writeInt(rows.size());
				for (JsonObject row : rows) {
					try {
						toEntity(table.packClass, row).writeExternal(out);
					} catch (RuntimeException e) {
						throw new IllegalArgumentException("Row " + row + " of " + table.section + " does not fit "
								+ table.packClass.getSimpleName() + ": " + e, e);
					}
				}
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True when a set the user downloads has rows after the pair the app sent for it.
	 */
	public boolean hasNewerRows(JsonObject updateCheckPack, Collection<String> userRights) {
		for (Table table : TABLES) {
			if (table.checkKey == null || !table.downloadableWith(userRights)) {
				continue;
			}
			JsonElement pair = updateCheckPack.get(table.checkKey);
			for (String ext : new String[]{"extVersionSeqPair", "extVersionNumericIdPair"}) {
				if (pair == null && updateCheckPack.get(ext) instanceof JsonObject) {
					pair = updateCheckPack.getAsJsonObject(ext).get(table.checkKey);
				}
			}
			if (pair == null || !pair.isJsonObject()) {
				continue;
			}
			JsonObject p = pair.getAsJsonObject();
			String lastId = string(p, table.numericId ? "id" : "seq");
			if (!after(table, parseLong(string(p, "version"), 0), lastId == null ? "" : lastId).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uploaded card registrations become active beneficiary cards, which Synchronizer downloads again
	 * after the upload.
	 */
	public void mergeCardRegistrations(JsonArray registrations, long time) {
		Table table = table("beneficiaryCards", true);
		for (JsonElement element : registrations) {
			JsonObject registration = element.getAsJsonObject();
			String id = string(registration, "id"), ownerId = string(registration, "cardOwnerId");
			if (id == null || ownerId == null) {
				continue;
			}
			JsonObject card = new JsonObject();
			card.addProperty("id", id);
			card.addProperty("version", nextVersion(table, time));
			card.addProperty("ownerId", ownerId);
			card.addProperty("chipId", orEmpty(string(registration, "chipId")));
			card.addProperty("chipIdExt", orEmpty(string(registration, "chipIdExtension")));
			card.addProperty("cardStatus", "Active");
			card.add("availableFrom", registration.has("creationDate") ? registration.get("creationDate") : new JsonPrimitive(time));
			// null gives the open end (Short.MAX_VALUE days)
			card.add("availableTo", JsonNull.INSTANCE);
			JsonObject owner = findById("beneficiaries", ownerId);
			if (owner != null && owner.has("ghId")) {
				card.add("ghId", owner.get("ghId"));
			}
			JsonObject existing = findById(table.section, id);
			if (existing != null) {
				rows(table.section).remove(existing);
			}
			rows(table.section).add(card);
		}
	}

	/**
	 * Uploaded biometric registrations become biometric infos (one per member, bioId and type),
	 * which Synchronizer downloads again after the upload.
	 */
	public void mergeBiometricRegistrations(JsonArray registrations, long time) {
		Table table = table("biometricInfos", true);
		for (JsonElement element : registrations) {
			JsonObject registration = element.getAsJsonObject();
			String memberId = string(registration, "memberId"), bioId = string(registration, "bioId");
			String type = string(registration, "biometricType");
			type = type == null ? "SecugenFP_SG400" : type;
			if (memberId == null) {
				continue;
			}
			JsonObject info = null;
			long maxId = 0;
			for (JsonObject row : rows(table.section)) {
				maxId = Math.max(maxId, parseLong(string(row, "id"), 0));
				String rowType = string(row, "biometricType");
				if (memberId.equals(string(row, "memberId")) && String.valueOf(bioId).equals(String.valueOf(string(row, "bioId")))
						&& type.equals(rowType == null ? "SecugenFP_SG400" : rowType)) {
					info = row;
				}
			}
			if (info == null) {
				info = new JsonObject();
				info.addProperty("id", maxId + 1);
				rows(table.section).add(info);
			}
			info.addProperty("version", nextVersion(table, time));
			info.addProperty("memberId", memberId);
			info.addProperty("bioId", bioId);
			info.addProperty("biometricType", type);
			info.add("template", registration.has("template") ? registration.get("template") : JsonNull.INSTANCE);
			info.addProperty("deleted", false);
		}
	}

	/**
	 * Uploaded waybill actions change the waybills and add the stock transactions they cause, which
	 * Synchronizer downloads on its next pass: CreateNew adds the waybill (in transit, or complete
	 * when a supervisor witnessed a receipt) and ships the items out of the sender's stock; Accept
	 * completes it and brings the items into the receiver's stock; Reject (also the sender's
	 * Cancel) cancels it and gives the items back to the sender.
	 */
	public void mergeCommodityStockWaybillActions(JsonArray actions, long time) {
		Table waybills = table("commodityStockWaybills", true);
		for (JsonElement element : actions) {
			JsonObject action = element.getAsJsonObject();
			String type = string(action, "action"), waybillId = string(action, "waybill_id");
			JsonObject waybill = findById(waybills.section, waybillId);
			if (type == null || waybillId == null || (waybill == null && !"CreateNew".equals(type))) {
				continue;
			}
			JsonArray items = action.has("items") && action.get("items").isJsonArray() ? action.getAsJsonArray("items") : new JsonArray();
			String from = string(action, "fromMember_id"), to = string(action, "toMember_id");
			switch (type) {
				case "CreateNew": {
					boolean supervised = string(action, "supervisor_id") != null;
					waybill = new JsonObject();
					waybill.addProperty("id", waybillId);
					waybill.addProperty("deleted", false);
					Date created = action.has("creationDate") ? GSON.fromJson(action.get("creationDate"), Date.class) : null;
					waybill.addProperty("creationDate", created == null ? time : created.getTime());
					waybill.addProperty("from_id", from);
					waybill.addProperty("to_id", to);
					waybill.addProperty("supervisor_id", string(action, "supervisor_id"));
					waybill.addProperty("shortCode", waybillId.substring(0, 8).toUpperCase());
					waybill.addProperty("waybillNumber", waybillId.substring(0, 8).toUpperCase());
					waybill.addProperty("state", supervised ? "Complete" : "InTransit");
					waybill.addProperty("completeShipmentImmediately", supervised);
					waybill.addProperty("comment", string(action, "comment"));
					List<String> parts = new ArrayList<>();
					for (JsonElement item : items) {
						parts.add(string(item.getAsJsonObject(), "iputId") + ":" + item.getAsJsonObject().get("amount").getAsBigDecimal().toPlainString());
					}
					waybill.addProperty("commaSeparatedItems", String.join(",", parts));
					rows(waybills.section).add(waybill);
					addStockTransactions(items, from, -1, "Shipment", "Transfer", waybillId, string(action, "createdBy_id"), time);
					if (supervised) {
						addStockTransactions(items, to, 1, "Arrival", "Transfer", waybillId, string(action, "createdBy_id"), time);
					}
					break;
				}
				case "Accept":
					waybill.addProperty("state", "Complete");
					waybill.addProperty("receivedBy_id", string(action, "createdBy_id"));
					waybill.addProperty("receivedAtDate", time);
					addStockTransactions(items, to, 1, "Arrival", "Transfer", waybillId, string(action, "createdBy_id"), time);
					break;
				case "Reject":
					waybill.addProperty("state", "Cancelled");
					addStockTransactions(items, from, 1, "Arrival", "Transfer", waybillId, string(action, "createdBy_id"), time);
					break;
				default:
					continue;
			}
			waybill.addProperty("version", nextVersion(waybills, time));
		}
	}

	/**
	 * Uploaded transfer actions (sales distributions, Excess and Loss corrections) become stock
	 * transactions of the member whose stock they change, with the action's signed amount.
	 */
	public void mergeCommodityStockTransferActions(JsonArray actions, long time) {
		for (JsonElement element : actions) {
			JsonObject action = element.getAsJsonObject();
			String member = string(action, "fromMember_id") != null ? string(action, "fromMember_id") : string(action, "toMember_id");
			if (member == null || !action.has("amount") || string(action, "iput_id") == null) {
				continue;
			}
			java.math.BigDecimal amount = action.get("amount").getAsBigDecimal();
			JsonObject item = new JsonObject();
			item.addProperty("iputId", string(action, "iput_id"));
			item.addProperty("amount", amount.abs());
			JsonArray items = new JsonArray();
			items.add(item);
			String desc = string(action, "transactionDesc");
			addStockTransactions(items, member, amount.signum() < 0 ? -1 : 1, amount.signum() < 0 ? "Shipment" : "Arrival",
					desc == null ? "Transfer" : desc, null, string(action, "createdBy_id"), time);
		}
	}

	private void addStockTransactions(JsonArray items, String member, int direction, String type, String desc, String waybillId,
			String createdBy, long time) {
		if (member == null) {
			return;
		}
		List<JsonObject> transactions = rows("commodityStockTransactions");
		for (JsonElement element : items) {
			long id = 0;
			for (JsonObject row : transactions) {
				id = Math.max(id, parseLong(string(row, "id"), 0));
			}
			JsonObject item = element.getAsJsonObject();
			JsonObject transaction = new JsonObject();
			transaction.addProperty("id", id + 1);
			transaction.addProperty("iput_id", string(item, "iputId"));
			transaction.add("amount", item.get("amount"));
			transaction.addProperty("createdBy_id", createdBy);
			transaction.addProperty("dated", time);
			transaction.addProperty("associatedMember_id", member);
			transaction.addProperty("direction", direction);
			transaction.addProperty("transactionType", type);
			transaction.addProperty("transactionDesc", desc);
			transaction.addProperty("associatedWaybill_id", waybillId);
			transactions.add(transaction);
		}
	}

	/**
	 * Builds an instance of the app's class from a row: each key goes through the class's setter of
	 * that name, or else into its field of that name.
	 */
	public static <T> T toEntity(Class<T> type, JsonObject row) {
		try {
			Constructor<T> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			T object = constructor.newInstance();
			for (Map.Entry<String, JsonElement> entry : row.entrySet()) {
				assign(object, entry.getKey(), entry.getValue());
			}
			return object;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot build " + type.getName() + ": " + e, e);
		}
	}

	private static void assign(Object object, String name, JsonElement value) throws ReflectiveOperationException {
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		RuntimeException failure = null;
		for (Method method : object.getClass().getMethods()) {
			if (!method.getName().equals(setter) || method.getParameterCount() != 1) {
				continue;
			}
			if (value.isJsonNull() && method.getParameterTypes()[0].isPrimitive()) {
				return;
			}
			try {
				Object argument = GSON.fromJson(value, method.getGenericParameterTypes()[0]);
				method.setAccessible(true);
				method.invoke(object, argument);
				return;
			} catch (JsonParseException | NumberFormatException | UnsupportedOperationException | IllegalStateException e) {
				failure = e; // another overload may fit
			} catch (InvocationTargetException e) {
				throw new IllegalArgumentException(setter + ": " + e.getCause(), e.getCause());
			}
		}
		for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				if (Modifier.isStatic(field.getModifiers()) || (value.isJsonNull() && field.getType().isPrimitive())) {
					continue;
				}
				field.setAccessible(true);
				field.set(object, GSON.fromJson(value, field.getGenericType()));
				return;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		if (failure != null) {
			throw new IllegalArgumentException(name + ": " + failure.getMessage(), failure);
		}
		throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no property " + name);
	}

	static String string(JsonObject object, String key) {
		JsonElement e = object.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static boolean bool(JsonObject object, String key) {
		JsonElement e = object.get(key);
		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	static long parseLong(String s, long fallback) {
		try {
			return s == null || s.isEmpty() ? fallback : Long.parseLong(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Reads the app's own classes nested in a row (wallets, basket items, ...) through their
	 * setters too; writes them field by field as Gson does.
	 */
	private static final class SetterFactory implements TypeAdapterFactory {
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			Class<? super T> raw = type.getRawType();
			if (!raw.getName().startsWith("com.cyraria.oneapp.") || raw.isEnum() || raw.isInterface()
					|| Modifier.isAbstract(raw.getModifiers())) {
				return null;
			}
			TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
			return new TypeAdapter<T>() {
				@Override
				public void write(JsonWriter out, T value) throws IOException {
					delegate.write(out, value);
				}

				@Override
				@SuppressWarnings("unchecked")
				public T read(JsonReader in) {
					JsonElement row = JsonParser.parseReader(in);
					return row.isJsonNull() ? null : (T) toEntity(raw, row.getAsJsonObject());
				}
			};
		}
	}

	private static final class DateAdapter extends TypeAdapter<Date> {
		@Override
		public void write(JsonWriter out, Date value) throws IOException {
			if (value == null) {
				out.nullValue();
			} else {
				out.value(value.getTime());
			}
		}

		@Override
		public Date read(JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			String s = in.nextString();
			if (s.isEmpty()) {
				return null;
			}
			if (s.matches("-?\\d+")) {
				return new Date(Long.parseLong(s));
			}
			try {
				return DateUtils.parseDateStrictly(s, "yyyy-MM-dd'T'HH:mm:ss.SSSZZ", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "dd/MM/yyyy",
						"yyyy-MM-dd");
			} catch (ParseException e) {
				throw new JsonParseException("Unreadable date " + s, e);
			}
		}
	}

	private static final class BytesAdapter extends TypeAdapter<byte[]> {
		@Override
		public void write(JsonWriter out, byte[] value) throws IOException {
			if (value == null) {
				out.nullValue();
			} else {
				out.value(Base64.getEncoder().encodeToString(value));
			}
		}

		@Override
		public byte[] read(JsonReader in) throws IOException {
			switch (in.peek()) {
				case NULL:
					in.nextNull();
					return null;
				case BEGIN_ARRAY:
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					in.beginArray();
					while (in.hasNext()) {
						bytes.write(in.nextInt());
					}
					in.endArray();
					return bytes.toByteArray();
				default:
					return Base64.getMimeDecoder().decode(in.nextString());
			}
		}
	}

	private static final class LocalDateAdapter extends TypeAdapter<LocalDate> {
		@Override
		public void write(JsonWriter out, LocalDate value) throws IOException {
			if (value == null) {
				out.nullValue();
			} else {
				out.value(value.toString("yyyy-MM-dd"));
			}
		}

		@Override
		public LocalDate read(JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			String s = in.nextString();
			return s.isEmpty() ? null : s.matches("-?\\d+") ? new LocalDate(Long.parseLong(s)) : LocalDate.parse(s);
		}
	}
}
