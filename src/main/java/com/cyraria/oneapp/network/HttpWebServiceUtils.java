/*
 * Talks to the application's web service over HTTP. Download methods turn version, sequence, id
 * and limit values into query parameters and go through callWebServiceGet or
 * getExternalizableData, while upload methods hand a body to callWebServicePost, which encodes it
 * as JSON. Both request paths share one HTTP client and its cookie store and add the app version
 * code and device UID headers. They turn a non-200 status into UIException (400),
 * AuthenticationException2 (401, 403) or IOException, and pass successful bodies through
 * decodeMethodResponse, which counts received bytes and unzips gzip. login stores the CSRF token
 * that every later POST sends, and nearly every call locks this instance, so one object runs one
 * request at a time.
 */
package com.cyraria.oneapp.network;

import android.util.Base64;
import android.util.Pair;

import com.google.gson.Gson;
import com.cyraria.oneapp.AppSettings;
import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.repository.user.SalesBasketCompact;
import com.cyraria.oneapp.entities.BiometricVerification;
import com.cyraria.oneapp.entities.CFW2ClockInOutRaw;
import com.cyraria.oneapp.entities.CFW2Site;
import com.cyraria.oneapp.entities.CFW2SiteProgress;
import com.cyraria.oneapp.entities.ClientSetting;
import com.cyraria.oneapp.entities.CommodityStockTransferAction;
import com.cyraria.oneapp.entities.CommodityStockWaybill;
import com.cyraria.oneapp.entities.CommodityStockWaybillAction;
import com.cyraria.oneapp.entities.DeviceTraceData;
import com.cyraria.oneapp.entities.ExchangeRate;
import com.cyraria.oneapp.entities.GeoHierarchy;
import com.cyraria.oneapp.entities.InventoryPart;
import com.cyraria.oneapp.entities.RRC2FormInstance;
import com.cyraria.oneapp.entities.RawTransactionOnChip;
import com.cyraria.oneapp.entities.Right;
import com.cyraria.oneapp.entities.Sales;
import com.cyraria.oneapp.entities.UnitType;
import com.cyraria.oneapp.entities.Warehouse;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCardCompact3;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCardRegistrationData2;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCompact4;
import com.cyraria.oneapp.entities.pseudo.BiometricInfoCompact2;
import com.cyraria.oneapp.entities.pseudo.BiometricRegistrationCompact;
import com.cyraria.oneapp.entities.pseudo.CardResetResponse;
import com.cyraria.oneapp.entities.pseudo.CommodityStockTransactionCompact;
import com.cyraria.oneapp.entities.pseudo.EventSessionAttendanceCompact;
import com.cyraria.oneapp.entities.pseudo.EventSessionCompact2;
import com.cyraria.oneapp.entities.pseudo.ExternalizablePack;
import com.cyraria.oneapp.entities.pseudo.LoginResponse;
import com.cyraria.oneapp.entities.pseudo.MemberClientSettingCompact2;
import com.cyraria.oneapp.entities.pseudo.RRC2TaskDefinitionCompact2;
import com.cyraria.oneapp.entities.pseudo.UpdateCheckPack2;
import com.cyraria.oneapp.entities.pseudo.User;
import com.cyraria.oneapp.entities.pseudo.UserGroupCompact;
import com.cyraria.oneapp.entities.pseudo.VendorGroupCompact;
import com.cyraria.oneapp.entities.pseudo.VersionNumericIdPair;
import com.cyraria.oneapp.entities.pseudo.VersionSeqPair;
import com.cyraria.oneapp.entities.pseudo.VoucherStockCompact4;
import com.cyraria.oneapp.util.AuthenticationException2;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpWebServiceUtils implements WebServiceUtils {
	/**
	 * One client for the object's lifetime, built in the constructor with a 10 s connect timeout
	 * and a 40 s read timeout. Its cookie store carries cookies from one call to the next until
	 * clearCookies empties it.
	 */
	private DefaultHttpClient client;
	/**
	 * Decodes every response body, whether it comes from a reader handed back by callWebServiceGet
	 * or from text read in decodeMethodResponse.
	 */
	protected Gson gson;
	/**
	 * Used only to encode POST bodies in callWebServicePost; responses are always decoded with
	 * gson.
	 */
	protected Gson gsonWithoutHtmlEscaper;
	/**
	 * Running total of response bytes across all calls. It is atomic because getReceivedBytes
	 * reads it without taking the lock that requests hold.
	 */
	private AtomicLong bytesReceived = new AtomicLong(0);
	/**
	 * Set by login from its response and sent as X-CSRF-TOKEN on every POST; each new login
	 * replaces it.
	 */
	private String csrfToken;
	/**
	 * Read once from the preference store in the constructor, so a token stored later is not seen
	 * by this instance.
	 */
	private String permanentProvisionToken;
	private String androidVersionCode;
	/**
	 * Sent as the RR-DeviceUID header on every request; stays null when the lookup throws.
	 */
	private String deviceUID;
	/**
	 * Kept only to build the localized socket timeout message.
	 */
	private RedRoseApp app;

	public HttpWebServiceUtils(RedRoseApp app) {
		super();

		// The provision token is captured here, before the client exists, and never reloaded.
		permanentProvisionToken = app.getPreferenceStore().getPermanentProvisionToken();

		// Timeouts are in milliseconds: 10000 to establish a connection and 40000 while waiting
		// for data.
		client = createClient(10000, 40000);

		gson = GSonSerializer.createInstance();
		gsonWithoutHtmlEscaper = GSonSerializer.createBuilder(true).create();
		androidVersionCode = Integer.toString(Utils.getVersionCode(app));

		// A failed device UID lookup does not stop construction; requests then carry a null UID.
		try {
			deviceUID = Utils.getDeviceUID(app);
		} catch (RuntimeException e) {
			deviceUID = null;
		}

		this.app = app;
	}

	@Override
	public long getReceivedBytes() {
		// The count comes from a CountingInputStream placed before any gzip decoding, so it
		// reflects bytes as they arrive on the wire, not the unzipped size.
		return bytesReceived.get();
	}

	@Override
	public void clearCookies() {
		// Taking the lock keeps the cookies from being cleared while another thread is in the
		// middle of a request on this object.
		synchronized (this) {
			client.getCookieStore().clear();
		}
	}

	@Override
	public boolean checkConnection() {
		synchronized (this) {
			// Any failure, whether a non-200 status, a timeout or a parse error, is caught and
			// yields false. The result is true only when the body decodes to a non-empty JSON
			// string.
			try (BufferedReader reader = callWebServiceGet("test", null, null)) {
				return StringUtils.isNotEmpty(gson.fromJson(reader, String.class));
			} catch (Exception e) {
				return false;
			}
		}
	}

	@Override
	public LoginResponse login(String username, String password) throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			// The credentials are joined as username:password and base64-encoded with NO_WRAP, so
			// no line break ends up inside the header. getBytes() uses the platform default
			// charset.
			String authorizationString = Base64.encodeToString((username + ":" + password).getBytes(),
					Base64.NO_WRAP);
			HashMap<String, String> headers = new HashMap<>();
			// Passed as an extra header, which callWebServiceGetStream sets after its own headers.
			headers.put("Authorization", "Basic " + authorizationString);
			LoginResponse result;
			try (BufferedReader reader = callWebServiceGet("login", null, headers)) {

				result = gson.fromJson(reader, LoginResponse.class);
				// The token is kept for callWebServicePost, so uploads after this login send it.
				csrfToken = result.getCsrfToken();
				return result;
			}
		}
	}

	@Override
	public ClientSetting[] getClientSettingsAfter(VersionSeqPair pair) throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();

			// With a null pair the request carries no version or seq parameter at all.
			if (pair != null) {
				parameters.add(new Pair<>("version", String.valueOf(pair.getVersion())));
				parameters.add(new Pair<>("seq", String.valueOf(pair.getSeq())));
			}

			try (BufferedReader reader = callWebServiceGet("getClientSettingsAfter", parameters, null)) {
				return gson.fromJson(reader, ClientSetting[].class);
			}
		}
	}

	@Override
	public MemberClientSettingCompact2[] getMemberClientSettingsAfter2(VersionNumericIdPair pair)
			throws AuthenticationException2, IOException, UIException {
		// A null pair is replaced by a default-constructed one, so getVersion and getId can be
		// called. The limit is Integer.MAX_VALUE, and only the items array of the returned pack is
		// passed back.
		if (pair == null) {
			pair = new VersionNumericIdPair();
		}

		return getExternalizableData(MemberClientSettingCompact2.class, "getMemberClientSettingsAfter2", pair.getVersion(),
				Long.toString(pair.getId()), Integer.MAX_VALUE).items;
	}

	@Override
	public UnitType[] getUnitTypesAfter(VersionSeqPair pair) throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();

			// Same pattern as getClientSettingsAfter, but the version is formatted with
			// Long.toString and seq is already a string.
			if (pair != null) {
				parameters.add(new Pair<>("version", Long.toString(pair.getVersion())));
				parameters.add(new Pair<>("seq", pair.getSeq()));
			}

			try (BufferedReader reader = callWebServiceGet("getUnitTypesAfter", parameters, null)) {
				return gson.fromJson(reader, UnitType[].class);
			}
		}
	}

	@Override
	public ActivityDesc[] getActivityDescsStartingWithVersion(
			Long version,
			String seq)
			throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();

			// Unlike the pair-based methods, version and seq are optional independently of each
			// other.
			if (version != null) {
				parameters.add(new Pair<>("version", Long.toString(version)));
			}

			if (seq != null) {
				parameters.add(new Pair<>("seq", seq));
			}

			try (BufferedReader reader = callWebServiceGet("getActivityDescsStartingWithVersion", parameters, null)) {
				return gson.fromJson(reader, ActivityDesc[].class);
			}
		}
	}

	@Override
	public InventoryPart[] getInventoryPartsStartingWithVersion(VersionSeqPair pair, Integer limit)
			throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();

			if (pair != null) {
				parameters.add(new Pair<>("version", Long.toString(pair.getVersion())));
				parameters.add(new Pair<>("seq", pair.getSeq()));
			}

			// The limit is added only when given, so a null limit sends no limit parameter.
			if (limit != null) {
				parameters.add(new Pair<>("limit", String.valueOf(limit)));
			}

			try (BufferedReader reader = callWebServiceGet("getInventoryPartsStartingWithVersion", parameters, null)) {
				return gson.fromJson(reader, InventoryPart[].class);
			}
		}
	}

	@Override
	public GeoHierarchy[] getGeoHiearchiesAfter(VersionNumericIdPair pair, Integer limit) throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();

			// Numeric-id pairs send the id under its own name, id, in front of version.
			if (pair != null) {
				parameters.add(new Pair<>("id", Long.toString(pair.getId())));
				parameters.add(new Pair<>("version", Long.toString(pair.getVersion())));
			}

			if (limit != null) {
				parameters.add(new Pair<>("limit", String.valueOf(limit)));
			}

			try (BufferedReader reader = callWebServiceGet("getGeoHiearchiesAfter", parameters, null)) {
				return gson.fromJson(reader, GeoHierarchy[].class);
			}
		}
	}

	@Override
	public ExchangeRate[] getExchangeRatesAfter(VersionNumericIdPair pair, Integer limit) throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();

			if (pair != null) {
				parameters.add(new Pair<>("id", Long.toString(pair.getId())));
				parameters.add(new Pair<>("version", Long.toString(pair.getVersion())));
			}

			if (limit != null) {
				parameters.add(new Pair<>("limit", String.valueOf(limit)));
			}

			try (BufferedReader reader = callWebServiceGet("getExchangeRatesAfter", parameters, null)) {
				return gson.fromJson(reader, ExchangeRate[].class);
			}
		}
	}

	@Override
	public User[] getLoginsAfter(VersionSeqPair pair, Integer limit) throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();

			if (pair != null) {
				parameters.add(new Pair<>("version", Long.toString(pair.getVersion())));
				parameters.add(new Pair<>("seq", pair.getSeq()));
			}

			if (limit != null) {
				parameters.add(new Pair<>("limit", String.valueOf(limit)));
			}

			try (BufferedReader reader = callWebServiceGet("getLoginsAfter", parameters, null)) {
				User[] users = gson.fromJson(reader, User[].class);

				// Each user keeps only the rights that Right.isRegistered accepts.
				for (int i = 0; i < users.length; i++) {
					User u = users[i];

					String[] rights = u.getRights();

					// A null rights array is left null. Otherwise it is replaced by a new array of
					// the registered entries in their original order, so ["A", "X"] with only A
					// registered becomes ["A"].
					if (rights != null) {
						// unknown rights are dropped
						List<String> newRights = new ArrayList<>();

						for (String r : rights) {
							if (Right.isRegistered(r)) {
								newRights.add(r);
							}
						}

						u.setRights(newRights.toArray(new String[newRights.size()]));
					}
				}

				return users;
			}
		}
	}

	@Override
	public ExternalizablePack<VendorGroupCompact> getVendorGroupsStartingWithVersion(VersionSeqPair pair,
			Integer limit)
			throws AuthenticationException2, IOException, UIException {
		// These pack-based methods read pair.getVersion() directly, so unlike the array-returning
		// methods they need a non-null pair. The seq is passed through getExternalizableData,
		// which also asks for compression.
		return getExternalizableData(VendorGroupCompact.class, "getVendorGroupsStartingWithVersion", pair.getVersion(),
				String.valueOf(pair.getSeq()), limit);
	}

	@Override
	public ExternalizablePack<UserGroupCompact> getUserGroupsStartingWithVersion(VersionSeqPair pair,
			Integer limit)
			throws AuthenticationException2, IOException, UIException {
		// The cfw2/ prefix becomes part of the URL path after the base web service URL.
		return getExternalizableData(UserGroupCompact.class, "cfw2/getUserGroupsStartingWithVersion", pair.getVersion(),
				String.valueOf(pair.getSeq()), limit);
	}

	@Override
	public ExternalizablePack<SalesBasketCompact> getSalesBasketsStartingWithVersion(
			VersionSeqPair pair,
			Integer limit)
			throws AuthenticationException2, IOException, UIException {
		return getExternalizableData(SalesBasketCompact.class, "getSalesBasketsStartingWithVersion", pair.getVersion(),
				String.valueOf(pair.getSeq()), limit);
	}

	@Override
	public ExternalizablePack<EventSessionCompact2> getEventSessionsStartingWithVersion3(
			VersionNumericIdPair pair,
			Integer limit)
			throws AuthenticationException2, IOException, UIException {
		// For numeric-id pairs the id is sent under the seq parameter name, because
		// getExternalizableData only knows version, seq and limit.
		return getExternalizableData(EventSessionCompact2.class, "getEventSessionsStartingWithVersion3", pair.getVersion(),
				String.valueOf(pair.getId()), limit);
	}

	@Override
	public CFW2Site[] getCFW2SitesStartingWithVersion(
			VersionNumericIdPair pair,
			Integer limit) throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			List<Pair<String, String>> parameters = new ArrayList<>();

			if (pair != null) {
				parameters.add(new Pair<>("version", Long.toString(pair.getVersion())));
				// As with the pack-based methods, the numeric id is sent under the name seq, not
				// id as in getGeoHiearchiesAfter.
				parameters.add(new Pair<>("seq", Long.toString(pair.getId())));
			}

			if (limit != null) {
				parameters.add(new Pair<>("limit", String.valueOf(limit)));
			}

			try (BufferedReader reader = callWebServiceGet("cfw2/getCFW2SitesStartingWithVersion", parameters, null)) {
				return gson.fromJson(reader, CFW2Site[].class);
			}
		}
	}

	@Override
	public CommodityStockWaybill[] getCommodityStockWaybillsStartingWithVersion(VersionSeqPair pair,
			Integer limit) throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			List<Pair<String, String>> parameters = new ArrayList<>();

			if (pair != null) {
				parameters.add(new Pair<>("version", Long.toString(pair.getVersion())));
				parameters.add(new Pair<>("seq", pair.getSeq()));
			}

			if (limit != null) {
				parameters.add(new Pair<>("limit", String.valueOf(limit)));
			}

			try (BufferedReader reader = callWebServiceGet("commoditystock/getCommodityStockWaybillsStartingWithVersion", parameters, null)) {
				return gson.fromJson(reader, CommodityStockWaybill[].class);
			}
		}
	}

	@Override
	public ExternalizablePack<CommodityStockTransactionCompact> getCommodityStockTransactionsStartingWithVersion(
			VersionNumericIdPair pair,
			Integer limit) throws AuthenticationException2, IOException, UIException {
		// The commoditystock/ prefix is part of the path; the id is sent as seq, like the other
		// numeric-id pack downloads.
		return getExternalizableData(CommodityStockTransactionCompact.class, "commoditystock/getCommodityStockTransactionsStartingWithVersion",
				pair.getVersion(),
				String.valueOf(pair.getId()), limit);
	}

	@Override
	public ExternalizablePack<? extends BeneficiaryCompact4> getBeneficiariesStartingWithVersion4(VersionSeqPair pair,
			Integer limit) throws AuthenticationException2, IOException, UIException {
		// The pack is read as BeneficiaryCompact4 items, which matches the wildcard type in the
		// return signature.
		return getExternalizableData(BeneficiaryCompact4.class, "getBeneficiariesStartingWithVersion4", pair.getVersion(), String.valueOf(pair.getSeq()), limit);
	}

	@Override
	public ExternalizablePack<BeneficiaryCardCompact3> getBeneficiaryCardsStartingWithVersion3(VersionSeqPair pair,
			Integer limit) throws AuthenticationException2, IOException, UIException {
		return getExternalizableData(BeneficiaryCardCompact3.class, "getBeneficiaryCardsStartingWithVersion3", pair.getVersion(), String.valueOf(pair.getSeq()), limit);
	}

	@Override
	public ExternalizablePack<BiometricInfoCompact2> getBiometricInfosStartingWithVersion3(
			VersionNumericIdPair pair,
			Integer limit) throws AuthenticationException2, IOException, UIException {
		return getExternalizableData(BiometricInfoCompact2.class, "getBiometricInfosStartingWithVersion3", pair.getVersion(),
				String.valueOf(pair.getId()),
				limit);
	}

	@Override
	public ExternalizablePack<VoucherStockCompact4> getVoucherStocksStartingWithVersion4(
			VersionNumericIdPair pair,
			Integer limit) throws AuthenticationException2, IOException, UIException {
		return getExternalizableData(VoucherStockCompact4.class, "getVoucherStocksStartingWithVersion4", pair.getVersion(), String.valueOf(pair.getId()),
				limit);
	}

	@Override
	public ExternalizablePack<RRC2TaskDefinitionCompact2> getRRCollect2TaskDefinitionsStartingWithVersion2(VersionNumericIdPair pair, Integer limit)
			throws AuthenticationException2, IOException, UIException {
		return getExternalizableData(RRC2TaskDefinitionCompact2.class, "getRRCollect2TaskDefinitionsStartingWithVersion2", pair.getVersion(),
				String.valueOf(pair.getId()), limit);
	}

	@Override
	public Warehouse[] getWarehousesStartingWithVersion(VersionSeqPair pair,
			Integer limit) throws AuthenticationException2, UIException, IOException {
		synchronized (this) {
			List<Pair<String, String>> parameters = new ArrayList<>();

			if (pair != null) {
				parameters.add(new Pair<>("version", Long.toString(pair.getVersion())));
				parameters.add(new Pair<>("seq", pair.getSeq()));
			}

			if (limit != null) {
				parameters.add(new Pair<>("limit", String.valueOf(limit)));
			}

			try (BufferedReader reader = callWebServiceGet("getWarehousesStartingWithVersion", parameters, null)) {
				return gson.fromJson(reader, Warehouse[].class);
			}
		}
	}

	@Override
	public String uploadTemporaryProvisionToken(String tempProvisionToken) throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			// The token string is JSON-encoded as the POST body, and the server's reply is decoded
			// from JSON into a String and returned.
			return callWebServicePost("provisionDevice", tempProvisionToken);
		}
	}

	@Override
	public void uploadSales(ArrayList<Sales> saleList) throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			// The list is encoded as a JSON array; the decoded String response is ignored.
			callWebServicePost("uploadSales", saleList);
		}
	}

	@Override
	public void uploadCFW2SiteProgress(ArrayList<CFW2SiteProgress> progresses) throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			callWebServicePost("cfw2/uploadCFW2SiteProgress", progresses);
		}
	}

	@Override
	public void uploadClockInOutActivities(ArrayList<CFW2ClockInOutRaw> activities) throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			callWebServicePost("cfw2/uploadClockInOutActivities", activities);
		}
	}

	@Override
	public void uploadRRC2Forms(ArrayList<RRC2FormInstance> formInstances)
			throws AuthenticationException2, UIException, IOException {
		synchronized (this) {
			callWebServicePost("uploadRRC2Forms", formInstances);
		}
	}

	@Override
	public void uploadBeneficiaryCardRegistrationData2(ArrayList<BeneficiaryCardRegistrationData2> cardRegistrationData)
			throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			// A null list returns without any request, while an empty list is still serialized and
			// posted.
			if (cardRegistrationData == null) {
				return;
			}
			// The items are turned into a Java-serialized array in memory, and that byte array
			// then goes through the same JSON body encoding as any other POST body.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			@SuppressWarnings("resource")
			ObjectOutputStream oos = new ObjectOutputStream(bos); // will be closed below

			oos.writeObject(cardRegistrationData.toArray(new BeneficiaryCardRegistrationData2[cardRegistrationData.size()]));
			// Closing flushes the stream's buffered block data into bos. Without it, toByteArray
			// could return an incomplete stream.
			oos.close();

			callWebServicePost("uploadBeneficiaryCardRegistrationData2", bos.toByteArray());
		}
	}

	@Override
	public void uploadBiometricRegistrations(ArrayList<BiometricRegistrationCompact> biometricRegistrations)
			throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			// Same flow as uploadBeneficiaryCardRegistrationData2: null skips the request, and
			// otherwise a Java-serialized array is posted.
			if (biometricRegistrations == null) {
				return;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			@SuppressWarnings("resource")
			ObjectOutputStream oos = new ObjectOutputStream(bos); // will be closed below

			oos.writeObject(biometricRegistrations.toArray(new BiometricRegistrationCompact[biometricRegistrations.size()]));
			oos.close();

			callWebServicePost("uploadBiometricRegistrations", bos.toByteArray());
		}
	}

	@Override
	public void uploadTransactionsOnChip2(ArrayList<RawTransactionOnChip> rawTransactions)
			throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			// Same null handling and serialization as the other byte-array uploads.
			if (rawTransactions == null) {
				return;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			@SuppressWarnings("resource")
			ObjectOutputStream oos = new ObjectOutputStream(bos); // will be closed below

			oos.writeObject(rawTransactions.toArray(new RawTransactionOnChip[rawTransactions.size()]));
			oos.close();

			callWebServicePost("uploadTransactionsOnChip2", bos.toByteArray());
		}
	}

	@Override
	public void uploadBiometricVerifications(ArrayList<BiometricVerification> uploads)
			throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			// The endpoint name differs from this method's name, so server logs show
			// uploadFingerprintVerifications for these calls.
			callWebServicePost("uploadFingerprintVerifications", uploads);
		}
	}

	@Override
	public void uploadCommodityStockWaybillActions(ArrayList<CommodityStockWaybillAction> uploads)
			throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			callWebServicePost("uploadCommodityStockWaybillActions", uploads);
		}
	}

	@Override
	public void uploadCommodityStockTransferActions(ArrayList<CommodityStockTransferAction> uploads)
			throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			callWebServicePost("uploadCommodityStockTransferActions", uploads);
		}
	}

	@Override
	public void uploadEventSessionAttendances(ArrayList<EventSessionAttendanceCompact> uploads)
			throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			callWebServicePost("uploadEventSessionAttendances", uploads);
		}
	}

	@Override
	public void uploadTraceData(ArrayList<DeviceTraceData> deviceTraceDataList) throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			callWebServicePost("uploadTraceData", deviceTraceDataList);
		}
	}

	@Override
	public void uploadDBBackup(byte[] compressed) throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			// The already compressed bytes are handed over as the body object, so they are
			// JSON-encoded like any other upload.
			callWebServicePost("uploadDBBackup", compressed);
		}
	}

	@Override
	public boolean postUpdateCheckPack(UpdateCheckPack2 pack) throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			// The String response is decoded a second time, as a JSON Boolean.
			String response = callWebServicePost("postUpdateCheckPack", pack);

			return gson.fromJson(response, Boolean.class).booleanValue();
		}
	}

	/**
	 * Each identifier is sent only when it is non-null, and the JSON response is decoded straight
	 * into a byte array.
	 */
	public byte[] resetCardAndGetDiversifiedKey3(String beneficiaryCardId, String chipId, String chipIdExtension) throws IOException, UIException, AuthenticationException2 {
		synchronized (this) {
			List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();

			if (beneficiaryCardId != null) {
				parameters.add(new Pair<String, String>("beneficiaryCardId", beneficiaryCardId));
			}

			if (chipId != null) {
				parameters.add(new Pair<String, String>("chipId", chipId));
			}

			if (chipIdExtension != null) {
				parameters.add(new Pair<String, String>("chipIdExtension", chipIdExtension));
			}

			try (BufferedReader reader = callWebServiceGet("resetCardAndGetDiversifiedKey3", parameters, null)) {
				return gson.fromJson(reader, byte[].class);
			}
		}
	}

	/**
	 * Same parameters as resetCardAndGetDiversifiedKey3, but sent to
	 * resetCardAndGetDiversifiedKey4, whose JSON is decoded into a CardResetResponse.
	 */
	public CardResetResponse resetCardAndGetDiversifiedKeys4(String beneficiaryCardId, String chipId, String chipIdExtension) throws IOException, UIException, AuthenticationException2 {
		synchronized (this) {
			List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();

			if (beneficiaryCardId != null) {
				parameters.add(new Pair<String, String>("beneficiaryCardId", beneficiaryCardId));
			}

			if (chipId != null) {
				parameters.add(new Pair<String, String>("chipId", chipId));
			}

			if (chipIdExtension != null) {
				parameters.add(new Pair<String, String>("chipIdExtension", chipIdExtension));
			}

			try (BufferedReader reader = callWebServiceGet("resetCardAndGetDiversifiedKey4", parameters, null)) {
				return gson.fromJson(reader, CardResetResponse.class);
			}
		}
	}

	private DefaultHttpClient createClientUnsafe(int connectionTimeout, int socketTimeout) {
		try {
			BasicHttpParams params = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(params, socketTimeout);

			SchemeRegistry supportedSchemes = new SchemeRegistry();
			SSLSocketFactory sslSocketFactory = new SimpleSSLSocketFactory(null);
			sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			supportedSchemes.register(new Scheme("https", sslSocketFactory, 443));
			supportedSchemes.register(new Scheme("https", sslSocketFactory, 44300));
			ThreadSafeClientConnManager threadSafeClientConnManager = new ThreadSafeClientConnManager(params, supportedSchemes);

			return new DefaultHttpClient(threadSafeClientConnManager, params);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * This is the client the constructor uses. It keeps DefaultHttpClient's default scheme
	 * registry and connection manager and sets only the two timeouts, in milliseconds.
	 */
	private DefaultHttpClient createClient(int connectionTimeout, int socketTimeout) {
		BasicHttpParams params = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(params, socketTimeout);

		return new DefaultHttpClient(params);
	}

	protected BufferedReader callWebServiceGet(
			String methodName,
			List<Pair<String, String>> parameters,
			HashMap<String, String> headers)
			throws IOException, AuthenticationException2, UIException {
		// The stream may be gzip-wrapped and is still open. Closing the returned reader closes it
		// too, which is why callers use try-with-resources.
		InputStream in = callWebServiceGetStream(methodName, parameters, headers);

		// The buffer is 1 MiB (1024 * 1024 chars), so large JSON downloads are read in big chunks.
		return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 1024 * 1024);
	}

	protected InputStream callWebServiceGetStream(
			String methodName,
			List<Pair<String, String>> parameters,
			HashMap<String, String> headers)
			throws IOException, AuthenticationException2, UIException {
		// The query string is built by hand. Values are URL-encoded as UTF-8 but names are not, so
		// [("version","5"), ("seq","a b")] gives .../name?version=5&seq=a+b.
		final String METHOD_URL = AppSettings.getApplicationWebServiceUrl() + "/" + methodName;
		StringBuilder url = new StringBuilder();
		url.append(METHOD_URL);

		if (parameters != null) {
			boolean first = true;

			// A ? goes in front of the first parameter and an & in front of each later one, in the
			// order the caller added them.
			for (Pair<String, String> p : parameters) {
				if (first) {
					url.append("?");
					first = false;
				} else {
					url.append("&");
				}

				if (p.second != null) {
					url.append(p.first);
					url.append("=");
					url.append(URLEncoder.encode(p.second, "UTF-8"));
				}
			}
		}

		final HttpGet requestGet = new HttpGet(url.toString());
		// Default headers are set first. Caller headers are set afterwards with setHeader, which
		// replaces any header of the same name, so a caller can override these.
		requestGet.setHeader("Content-type", "application/json");
		requestGet.setHeader("Accept-Encoding", "gzip");
		requestGet.setHeader("RRApp-Version-Code", androidVersionCode);
		requestGet.setHeader("RR-DeviceUID", deviceUID);

		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				requestGet.setHeader(h.getKey(), h.getValue());
			}
		}

		try {
			HttpResponse response = client.execute(requestGet);

			// Any status other than 200, other 2xx codes included, is handled as an error.
			if (response.getStatusLine().getStatusCode() != 200) {
				String reason;

				try {
					// The error body is read as a JSON string to serve as the message; a
					// RuntimeException while doing so leaves reason null.
					reason = decodeMethodResponse(response, String.class);
				} catch (RuntimeException e) {
					reason = null;
				}

				// An empty or missing reason falls back to the method name and the status phrase,
				// for example login: Unauthorized.
				if (StringUtils.isEmpty(reason)) {
					reason = methodName + ": " + response.getStatusLine().getReasonPhrase();
				}

				// 400 is shown to the user as a UIException, 401 and 403 become
				// AuthenticationException2, and every other status becomes IOException.
				switch (response.getStatusLine().getStatusCode()) {
					case 400:
						throw new UIException("Error " + response.getStatusLine().getStatusCode() + ": " + reason);

					case 401:
					case 403:
						throw new AuthenticationException2(reason);

					default: // others are seen as "server error"
						throw new IOException("Error " + response.getStatusLine().getStatusCode() + ": " + reason);
				}
			} else {
				// Asking for InputStream.class makes decodeMethodResponse return the still-open,
				// possibly unzipped stream without reading it.
				return decodeMethodResponse(response, InputStream.class);
			}
		} catch (SocketTimeoutException e) {
			// Only a SocketTimeoutException is turned into the localized timeout UIException;
			// other I/O errors propagate unchanged.
			throw new UIException.SocketTimeoutUIException(app.getString(R.string.socket_timeout_error, e.getMessage()), e);
		}
	}

	protected String callWebServicePost(String methodName, Object body) throws IOException, AuthenticationException2, UIException {
		// Decodes the response as a JSON string, which is what the upload methods and
		// uploadTemporaryProvisionToken expect.
		return callWebServicePost(methodName, body, String.class);
	}

	protected <T> T callWebServicePost(String methodName, Object body, Class<T> clazz) throws IOException, AuthenticationException2, UIException {
		final String METHOD_URL = AppSettings.APPLICATION_WEB_SERVICE_URL + "/" + methodName;

		final HttpPost requestPost = new HttpPost(METHOD_URL);
		requestPost.addHeader("Content-type", "application/json");
		requestPost.addHeader("Accept-Encoding", "gzip");
		requestPost.addHeader("RRApp-Version-Code", androidVersionCode);
		requestPost.setHeader("RR-DeviceUID", deviceUID);
		// The token comes from the last successful login on this instance.
		requestPost.addHeader("X-CSRF-TOKEN", csrfToken);

		// The provision header is sent only when the stored token has some non-whitespace content.
		if (StringUtils.isNotBlank(permanentProvisionToken)) {
			requestPost.addHeader("RR-ProvisionToken", permanentProvisionToken);
		}

		// The body is encoded to JSON as UTF-8 bytes; a null body becomes the text null.
		byte[] postBody = gsonWithoutHtmlEscaper.toJson(body).getBytes(StandardCharsets.UTF_8);

		requestPost.setEntity(new ByteArrayEntity(postBody));

		try {
			HttpResponse response = client.execute(requestPost);

			// Error handling matches the GET path: the body is read as the reason, with a fallback
			// to the method name and status phrase, and the status is mapped to an exception.
			if (response.getStatusLine().getStatusCode() != 200) {
				String reason;

				try {
					reason = decodeMethodResponse(response, String.class);
				} catch (RuntimeException e) {
					reason = null;
				}

				if (StringUtils.isEmpty(reason)) {
					reason = methodName + ": " + response.getStatusLine().getReasonPhrase();
				}

				switch (response.getStatusLine().getStatusCode()) {
					case 400:
						throw new UIException("Error " + response.getStatusLine().getStatusCode() + ": " + reason);

					case 401:
					case 403:
						throw new AuthenticationException2(reason);

					default: // others are seen as "server error"
						throw new IOException("Error " + response.getStatusLine().getStatusCode() + ": " + reason);
				}
			} else {
				// The body is fully read and decoded into clazz, so the connection's stream is
				// closed before this returns.
				return decodeMethodResponse(response, clazz);
			}
		} catch (SocketTimeoutException e) {
			// A read timeout after the body was sent also ends here, so the caller cannot tell
			// whether the server processed the upload.
			throw new UIException.SocketTimeoutUIException(app.getString(R.string.socket_timeout_error, e.getMessage()), e);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T decodeMethodResponse(HttpResponse response, Class<T> clazz) throws IOException, UnsupportedEncodingException, UIException {
		BufferedReader reader = null;
		InputStream inputStream = null;

		try {
			inputStream = response.getEntity().getContent();

			// Wrapping before the gzip layer makes bytesReceived count the compressed bytes
			// actually received.
			inputStream = new CountingInputStream(inputStream, bytesReceived);

			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			// The stream is unzipped only when the response declares gzip, in any letter case;
			// otherwise it is passed through as is.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}

			// stream results are handed to the caller unread and stay open
			if (clazz.isAssignableFrom(InputStream.class)) {
				// isAssignableFrom is also true for supertypes such as Object, so those requests
				// get the raw stream too.
				return (T) inputStream;
			}

			reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

			StringBuilder responseData = new StringBuilder();
			String nextLine = "";

			// Every line gets a trailing newline, so the text always ends with one; JSON treats it
			// as whitespace.
			while ((nextLine = reader.readLine()) != null) {
				responseData.append(nextLine + "\n");
			}

			String responseText = responseData.toString();

			try {
				// Text that Gson cannot decode into clazz becomes a UIException whose message is
				// the full response text.
				return gson.fromJson(responseText, clazz);
			} catch (RuntimeException e) {
				throw new UIException(responseText);
			}
		} finally {
			// Closing the reader also closes the stream under it. The explicit stream close below
			// covers failures that happen before the reader exists.
			if (reader != null) {
				reader.close();
			}

			// Returned streams must stay open for the caller, so they are closed only when the
			// result is not stream-typed.
			if (! clazz.isAssignableFrom(InputStream.class)) {
				if (inputStream != null) {
					inputStream.close();
				}
			}
		}
	}

	/**
	 * Holds the lock from building the request until the whole pack is deserialized, because
	 * try-with-resources closes the stream, and with it the connection, as soon as deserialize
	 * returns.
	 */
	protected <T extends Externalizable> ExternalizablePack<T> getExternalizableData(
			Class<T> clazz,
			String method,
			Long version,
			String seq,
			Integer limit)
			throws AuthenticationException2, IOException, UIException {
		synchronized (this) {
			List<Pair<String, String>> parameters = new ArrayList<>();

			if (version != null) {
				parameters.add(new Pair<>("version", String.valueOf(version)));
			}

			if (seq != null) {
				parameters.add(new Pair<>("seq", seq));
			}

			if (limit != null) {
				parameters.add(new Pair<>("limit", String.valueOf(limit)));
			}

			// Always asks the server for a compressed pack; the true passed to
			// ExternalizablePack.deserialize belongs with this flag.
			parameters.add(new Pair<>("compress", "true"));

			// The GET path is used directly, without a reader, because the pack is binary data and
			// not JSON text.
			try (InputStream inputStream = callWebServiceGetStream(method, parameters, null)) {
				return ExternalizablePack.deserialize(clazz, inputStream, true);
			}
		}
	}
}
