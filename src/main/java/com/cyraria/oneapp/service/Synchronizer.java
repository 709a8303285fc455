/*
 * Runs one sync pass for the logged-in member between the local SQLite databases and a web
 * service: it either uploads a full database backup, or downloads reference data and uploads work
 * recorded on the device. run() checks connectivity and login, then calls the pre-sync repair
 * check, doSynchronization, the trace data upload, the non-critical photo upload and the post-sync
 * hook, testing the cancel flag in SyncParams between steps. Downloads page through the service,
 * using the last version stored in each table as the cursor, so each saved page moves the cursor
 * forward. Uploads take small batches of unsent rows and mark them uploaded inside the same
 * transaction as the web call. Progress is stored in the app and broadcast after each step, and
 * one custom subclass can replace any protected step through registerCustomSynchronizer and
 * createInstance.
 */
package com.cyraria.oneapp.service;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.app.DeviceTraceDataRepository;
import com.cyraria.oneapp.db.repository.app.FusedClientSettingRepository;
import com.cyraria.oneapp.db.repository.app.MemberClientSettingRepository;
import com.cyraria.oneapp.db.repository.app.MetaInfoRepository;
import com.cyraria.oneapp.db.repository.app.UserMetaRepository;
import com.cyraria.oneapp.db.repository.user.ActivityDescRepository;
import com.cyraria.oneapp.db.repository.user.BeneficiaryCardRegistrationRepository;
import com.cyraria.oneapp.db.repository.user.BeneficiaryCardRepository;
import com.cyraria.oneapp.db.repository.user.BeneficiaryRepository;
import com.cyraria.oneapp.db.repository.user.BiometricInfoRepository;
import com.cyraria.oneapp.db.repository.user.BiometricRegistrationRepository;
import com.cyraria.oneapp.db.repository.user.BiometricVerificationRepository;
import com.cyraria.oneapp.db.repository.user.CFW2ClockInOutRepository;
import com.cyraria.oneapp.db.repository.user.CFW2SiteProgressRepository;
import com.cyraria.oneapp.db.repository.user.CFW2SiteRepository;
import com.cyraria.oneapp.db.repository.user.CommodityStockTransactionRepository;
import com.cyraria.oneapp.db.repository.user.CommodityStockTransferActionRepository;
import com.cyraria.oneapp.db.repository.user.CommodityStockWaybillActionRepository;
import com.cyraria.oneapp.db.repository.user.CommodityStockWaybillRepository;
import com.cyraria.oneapp.db.repository.user.EventSessionAttendanceRepository;
import com.cyraria.oneapp.db.repository.user.EventSessionRepository;
import com.cyraria.oneapp.db.repository.user.ExchangeRateRepository;
import com.cyraria.oneapp.db.repository.user.GeoHierarchyRepository;
import com.cyraria.oneapp.db.repository.user.InventoryPartRepository;
import com.cyraria.oneapp.db.repository.user.RRC2FormInstanceRepository;
import com.cyraria.oneapp.db.repository.user.RRC2TaskDefinitionRepository;
import com.cyraria.oneapp.db.repository.user.RawTransactionOnChipRepository;
import com.cyraria.oneapp.db.repository.user.RepositoryFactory;
import com.cyraria.oneapp.db.repository.user.SalesBasketCompact;
import com.cyraria.oneapp.db.repository.user.SalesBasketRepository2;
import com.cyraria.oneapp.db.repository.user.SalesRepository;
import com.cyraria.oneapp.db.repository.user.UnitTypeRepository;
import com.cyraria.oneapp.db.repository.user.UserGroupRepository;
import com.cyraria.oneapp.db.repository.user.UserRepository;
import com.cyraria.oneapp.db.repository.user.VendorGroupRepository;
import com.cyraria.oneapp.db.repository.user.VoucherStockRepository;
import com.cyraria.oneapp.db.repository.user.WarehouseRepository;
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
import com.cyraria.oneapp.entities.pseudo.CommodityStockTransactionCompact;
import com.cyraria.oneapp.entities.pseudo.EventSessionAttendanceCompact;
import com.cyraria.oneapp.entities.pseudo.EventSessionCompact2;
import com.cyraria.oneapp.entities.pseudo.ExternalizablePack;
import com.cyraria.oneapp.entities.pseudo.MemberClientSettingCompact2;
import com.cyraria.oneapp.entities.pseudo.RRC2TaskDefinitionCompact2;
import com.cyraria.oneapp.entities.pseudo.SyncProgress;
import com.cyraria.oneapp.entities.pseudo.UpdateCheckPack2;
import com.cyraria.oneapp.entities.pseudo.User;
import com.cyraria.oneapp.entities.pseudo.UserGroupCompact;
import com.cyraria.oneapp.entities.pseudo.VendorGroupCompact;
import com.cyraria.oneapp.entities.pseudo.VersionNumericIdPair;
import com.cyraria.oneapp.entities.pseudo.VersionSeqPair;
import com.cyraria.oneapp.entities.pseudo.VoucherStockCompact4;
import com.cyraria.oneapp.events.SynchronizerEvent;
import com.cyraria.oneapp.network.WebServiceUtils;
import com.cyraria.oneapp.util.AuthenticationException2;
import com.cyraria.oneapp.util.LocationUtil2;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.util.Utils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The protected methods are the extension points a registered subclass may override, and most of
 * them are called by run() or doSynchronization in a fixed order. onDatabaseRepairRequired is
 * final, so a subclass can change what each clear step does but not the order in which the repair
 * calls them.
 */
public class Synchronizer {

	/**
	 * Options for one run. The same object is held in field p for the whole run, so the caller can
	 * keep a reference and set cancelFlag while the run is in progress.
	 */
	public static class SyncParams {
		public boolean manualSync = false;
		/**
		 * When true, run() uploads a backup of the databases and skips every other sync step,
		 * including the repair check and the dirty-flag update.
		 */
		public boolean forceDBBackup = false;
		/**
		 * Passed to app.getWebServiceUtils by getWebServiceUtils to choose the web client, and
		 * copied into every SyncProgress that publishProgress sends.
		 */
		public boolean p2pSync = false;
		/**
		 * Read by isCancelled between steps and inside every paging and upload loop. Setting it
		 * ends the run at the next check and does not interrupt a web call already in progress.
		 * Being an AtomicBoolean, it can be set from another thread and still be seen here.
		 */
		public AtomicBoolean cancelFlag = new AtomicBoolean(false);
	}
	
	private static Logger logger = LoggerFactory.getLogger(Synchronizer.class);
	/**
	 * Static, so one registration applies to every later createInstance call in the process. While
	 * it is null, createInstance builds the base class.
	 */
	private static Constructor<? extends Synchronizer> customConstructor = null;
	
	protected Context context;
	protected RedRoseApp app;
	/**
	 * Held as an instance from RepositoryFactory, unlike the other repositories, which are called
	 * through static methods. Every beneficiary version read, save, index change and truncation
	 * goes through this object.
	 */
	private BeneficiaryRepository beneficiaryRepository;

	/**
	 * The run options from the caller. Its cancelFlag is the only way this class stops a run
	 * early.
	 */
	protected SyncParams p;
	
	/**
	 * Subclasses must chain to this constructor so that db and beneficiaryRepository are set
	 * before any step runs. db is assigned here even though its declaration appears further down
	 * the class.
	 */
	public Synchronizer(Context context, RedRoseApp app, SyncParams p) {
		this.context = context;
		this.app = app;
		this.p = p;
		db = app.getDb();
		beneficiaryRepository = RepositoryFactory.getInstance().getBeneficiaryRepository();
	}
	
	/**
	 * Stores the public constructor of the subclass that takes (Context, RedRoseApp, SyncParams).
	 * A null class fails with NullPointerException, and a second registration fails with
	 * IllegalStateException. A class without that exact public constructor fails with
	 * IllegalStateException wrapping NoSuchMethodException, because getConstructor only finds
	 * public constructors with matching parameter types.
	 */
	public static void registerCustomSynchronizer(Class<? extends Synchronizer> clazz) {
		Objects.requireNonNull(clazz, "Null is not accepted as custom Synchronizer constructor!");
		if(customConstructor != null)
			throw new IllegalStateException("A custom Synchronizer is already registered! " + customConstructor 
					+ " Cannot register twice!");
		try {
			customConstructor = clazz.getConstructor(Context.class, RedRoseApp.class, SyncParams.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException("Custom synchronizer class should have a constructor with this signature: "
					+ "CustomSynchronizer(Context context, RedRoseApp app, SyncParams p)!", e);
		}
	}
	
	/**
	 * Callers should build synchronizers here rather than with new, so that a registered subclass
	 * is used. Reflection failures are rethrown unchecked as RuntimeException, and that includes
	 * an exception thrown inside the subclass constructor, which arrives wrapped in
	 * InvocationTargetException.
	 */
	public static Synchronizer createInstance(Context context, RedRoseApp app, SyncParams p) {
		if(customConstructor != null) {
			try {
				return customConstructor.newInstance(context, app, p);
			} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}
		return new Synchronizer(context, app, p);
	}
	
	/**
	 * The user database wrapper. User-scoped tables are read and written through db itself.
	 * db.getAppDB() gives the app database, which holds client settings, meta info, the per-member
	 * dirty flag and trace data.
	 */
	protected SQLiteUserDatabaseWrapper db;

	/**
	 * Every exit returns the same errors list, including the offline, missing-password and
	 * cancelled paths. A failure inside a step reaches the caller as a thrown
	 * AuthenticationException2, UIException or IOException, not as an entry in the list.
	 */
	public List<Pair<String, Exception>> run() throws AuthenticationException2, UIException, IOException {
		// Published before the online check, so the UI shows the syncing state at once, even if
		// the run then stops because the device is offline.
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing), 0, 0, true));
		logger.debug("Sync Started");
		ArrayList<Pair<String, Exception>> errors = new ArrayList<>();
		// Offline ends the run with no further progress message, so the initial syncing message is
		// the last state stored in the app.
		if(!Utils.isOnline(context))
			return errors;

		// An empty stored raw password stops the run before any web call. A login-required message
		// is published at 100 of 100 with the last flag false, which marks the progress as no
		// longer busy.
		if(StringUtils.isEmpty(app.getLoginInfo().getRawPassword())) {
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_login_required), 100, 100, false));
			return errors;
		}


		// Sent only after the online and login checks pass, so receivers of db_syncing hear about
		// a run that will actually contact the server.
		context.sendBroadcast(new Intent("db_syncing"));

		if (p.forceDBBackup) {
			uploadDatabaseBackup();
		} else {
			// The repair check runs before doSynchronization. Its truncations and cleared upload
			// flags are therefore in place before prepareUpdateCheckPack reads the stored
			// versions, and before the upload steps look for unsent rows.
			doPreSynchronization();

			doSynchronization();
			// A cancel seen at any of these checks skips the later steps, so neither the dirty
			// flag nor the last-sync time is written for a cancelled run.
			if(isCancelled())
				return errors;

			// Trace data goes out only after the main exchange finished without an exception and
			// without a cancel.
			uploadTraceData();
			if(isCancelled())
				return errors;

			// Photo uploads come after the critical data. They are bounded by the non-critical
			// timeout from client settings, so they cannot hold up the records uploaded earlier.
			doNonCriticalDataSynchronization();
			if(isCancelled())
				return errors;

			doPostSynchronization();
			// Computed after the post-sync hook, so any forms a subclass uploads in
			// doPostSynchronization already count as synced here.
			boolean isDirty = isDirty();
			UserMetaRepository.setDirtyFlag(db.getAppDB(), app.getLoginInfo().getMemberId(), isDirty);
			// Stores the completion time in milliseconds under a key built from the member id. For
			// example, member 42 gives the key lastDBSync-42. Because a step that throws ends
			// run() before this line, the value records only passes that finished every step.
			MetaInfoRepository.setMetaInfo(db.getAppDB(), "lastDBSync-" + app.getLoginInfo().getMemberId(), Long.toString(System.currentTimeMillis()));
		}
		return errors;
	}

	/**
	 * Downloads tables in a fixed order, but only when the update check reports changes, then
	 * always uploads pending local work. The method calls itself again in two cases. One is a
	 * rights change, which needs the tables downloaded again under the new rights. The other is an
	 * upload of forms, waybill actions or transfer actions, which needs a fresh download after the
	 * server delay. Each recursive call starts with a new update check. The recursion stops on the
	 * first pass in which rights do not change and none of those three uploads sends anything.
	 */
	protected void doSynchronization() throws AuthenticationException2, UIException, IOException {
		// Also true while unsent local sales exist, see isDownloadRequired. A pending sale
		// therefore makes every download step run, even when the server reports nothing new.
		boolean updatesAvailable = isDownloadRequired();
		// Passed into downloadUsers, where UserRepository.saveUsers sets it when the stored rights
		// of the logged-in member change.
		MutableBoolean rightsChanged = new MutableBoolean(false);
		if(updatesAvailable) {
			// Settings are downloaded first, because later steps read values from
			// ClientSettingRepository, such as the delay after uploads used by smartSleep and the
			// photo settings used by the non-critical step.
			downloadClientSettings();
			if(isCancelled())
				return;

			downloadMemberClientSettings();
			if(isCancelled())
				return;
		}

		if(isCancelled())
			return;

		// Reference tables come next, and then users. Every right-gated step below runs after
		// downloadUsers, and a change of rights restarts the pass, so each gate is checked against
		// the newly downloaded rights.
		if(updatesAvailable) {
			downloadUnitTypes();
			if(isCancelled())
				return;

			downloadActivityDescs();
			if(isCancelled())
				return;

			downloadInventoryParts();
			if(isCancelled())
				return;

			downloadGeoHierarchies();
			if(isCancelled())
				return;

			downloadExchangeRates();
			if(isCancelled())
				return;

			downloadUsers(rightsChanged);
			// On a rights change, the cached rights are dropped and the member-related and
			// read-only tables are truncated. The recursive call then runs the whole pass, uploads
			// included, and this pass returns at once, so the uploads below are not run twice.
			if (rightsChanged.isTrue()) {
				app.getLoginInfo().clearRightsCache();
				clearReadOnlyData();
				if(isCancelled())
					return;

				doSynchronization();
				return;
			}
			if(isCancelled())
				return;

			// hasAnyRight passes if the member holds at least one of the listed rights. Vendor
			// groups and sales baskets are downloaded for either the sales right or the
			// peer-to-peer master data right.
			if (app.getLoginInfo().hasAnyRight(app, Right.valueOf("ONEAPP_SALES_AND_SALES_HISTORY"),
					Right.valueOf("ONEAPP_DOWNLOAD_P2P_MASTER_DATA"))) {
				downloadVendorGroups();
				if(isCancelled())
					return;

				downloadSalesBaskets2();
				if(isCancelled())
					return;
			}

			// User groups are downloaded only for members with the CFW2 site progress right.
			if (app.getLoginInfo().hasAnyRight(app, Right.valueOf("ONEAPP_CASHFORWORK2_SITE_PROGRESS"))) {
				downloadUserGroups();
				if(isCancelled())
					return;
			}

			if(isCancelled())
				return;

			if (app.getLoginInfo().hasAnyRight(app, Right.valueOf("ONEAPP_BENEFICIARY_BASIC_DATA_ACCESS"))) {
				downloadBeneficiaries();
				if(isCancelled())
					return;
			}

			// Beneficiary cards and, further down, voucher stocks are downloaded for every member,
			// with no right check, unlike beneficiaries and biometrics.
			downloadBeneficiaryCards();
			if(isCancelled())
				return;

			if (app.getLoginInfo().hasAnyRight(app, Right.valueOf("ONEAPP_BENEFICIARY_BIOMETRIC_DATA_ACCESS"))) {
				downloadBiometricInfos();
				if(isCancelled())
					return;
			}

			downloadVoucherStocks();
			if(isCancelled())
				return;

			// Warehouses are needed by any of the truck loader, truck unloader or commodity stock
			// rights.
			if (app.getLoginInfo().hasAnyRight(app,
					Right.valueOf("ONEAPP_LOGISTICS_TRUCK_LOADER"), Right.valueOf("ONEAPP_LOGISTICS_TRUCK_UNLOADER"),
					Right.valueOf("ONEAPP_COMMODITY_STOCK"))) {
				downloadWarehouses();
				if(isCancelled())
					return;
			}

			if (app.getLoginInfo().hasAnyRight(app, Right.valueOf("ONEAPP_DOWNLOAD_P2P_MASTER_DATA"),
					Right.valueOf("ONEAPP_EVENT_ATTENDANCE"))) {
				downloadEventSessions();
				if(isCancelled())
					return;
			}

			if (app.getLoginInfo().hasAnyRight(app, Right.valueOf("ONEAPP_CASHFORWORK2_SITE_PROGRESS"),
					Right.valueOf("ONEAPP_CASHFORWORK2_CLOCK_IN_OUT"))) {
				downloadCFW2Sites();
				if(isCancelled())
					return;
			}

			if (app.getLoginInfo().hasAnyRight(app, Right.valueOf("ONEAPP_RRCOLLECT2_DATA_VIEWER"),
					Right.valueOf("ONEAPP_RRCOLLECT2_DATA_COLLECTOR"))) {
				downloadRRC2TaskDefinitions();
				if(isCancelled())
					return;
			}

			// Waybills are downloaded before stock transactions, and both only for the commodity
			// stock right.
			if (app.getLoginInfo().hasAnyRight(app, Right.valueOf("ONEAPP_COMMODITY_STOCK"))) {
				downloadCommodityStockWaybills();
				if(isCancelled())
					return;

				downloadCommodityStocks();
				if(isCancelled())
					return;
			}
		}

		// The uploads run whether or not anything was downloaded, so work recorded on the device
		// is sent even when the server reports no updates.
		uploadSales();
		if(isCancelled())
			return;

		uploadCFW2SiteProgress();
		if(isCancelled())
			return;

		uploadCFW2ClockInOutActivities();
		if(isCancelled())
			return;

		// The time is taken as soon as this upload ends, so smartSleep can count the time spent on
		// the uploads in between. Example: a delay of 10000 ms, with the later uploads taking 3000
		// ms, leaves a 7000 ms wait before cards are downloaded again.
		boolean newCards = uploadBeneficiaryCardRegistrationData2();
		long lastCardUploadTime = System.currentTimeMillis();
		if(isCancelled())
			return;

		boolean newBioCards = uploadBiometricRegistrations();
		long lastBioRegUploadTime = System.currentTimeMillis();
		if(isCancelled())
			return;

		boolean newWaybillActions = uploadCommodityStockWaybillActions();
		long lastWaybillActionsUploadTime = System.currentTimeMillis();
		if(isCancelled())
			return;

		uploadTransactionsOnChip();
		if(isCancelled())
			return;

		uploadBiometricVerifications();
		if(isCancelled())
			return;

		uploadEventSessionAttendances();
		if(isCancelled())
			return;

		// Cards are downloaded again in this same pass after card registrations were uploaded,
		// once the remaining part of the configured delay has passed.
		if(newCards) {
			smartSleep(lastCardUploadTime);
			if(isCancelled())
				return;

			downloadBeneficiaryCards();
			if(isCancelled())
				return;
		}

		// Biometric records follow the same pattern: upload the registrations, wait out the rest
		// of the delay, then download biometrics again.
		if(newBioCards) {
			smartSleep(lastBioRegUploadTime);
			if(isCancelled())
				return;

			downloadBiometricInfos();
			if(isCancelled())
				return;
		}

		// Waybill actions only wait here. Their effect is downloaded in the recursive pass at the
		// end, because newWaybillActions is one of the three conditions that start it.
		if(newWaybillActions) {
			if(isCancelled())
				return;
			smartSleep(lastWaybillActionsUploadTime);
		}

		// Forms and transfer actions are timed from now, because each upload is the latest web
		// access before its wait. The full configured delay is applied after each one that sent
		// something.
		boolean uploadedForms = uploadRRC2Forms();
		if(uploadedForms) {
			if (isCancelled()) return;

			smartSleep(System.currentTimeMillis());
		}

		boolean uploadedTransferActions = uploadCommodityStockTransferActions();
		if(uploadedTransferActions) {
			if (isCancelled()) return;

			smartSleep(System.currentTimeMillis());
		}

		// Returns when no forms, waybill actions or transfer actions were uploaded. Otherwise the
		// whole pass runs again, so the new update check can see what the server produced from
		// those uploads. Card and biometric uploads do not start this, because their tables were
		// downloaded again above.
		if(!uploadedForms && !newWaybillActions && !uploadedTransferActions)
			return;

		doSynchronization();
	}

	protected void doNonCriticalDataSynchronization() throws AuthenticationException2, UIException, IOException {
		long startTime = System.currentTimeMillis();
		// Example: a 60000 ms timeout starting at time T passes the deadline T + 60000. The
		// deadline is only checked between photo batches, so a batch that starts just before it
		// can finish after it.
		long timeout = ClientSettingRepository.getNonCriticalDataSyncTimeout(db.getAppDB());
		// a non-positive timeout means no time limit
		uploadCFW2ClockInOutActivityPhotos(timeout > 0 ? startTime + timeout : 0);
	}

	/**
	 * An empty hook, called after the non-critical step and before the dirty flag is computed. A
	 * subclass can add closing work here without changing run().
	 */
	protected void doPostSynchronization() {
	}

	/**
	 * Counts RRC2 forms that are not yet synced. For example, 3 pending forms give true and 0 give
	 * false. run() stores the result as the member's dirty flag in the app database.
	 */
	protected boolean isDirty() {
		long cnt = RRC2FormInstanceRepository.countUnsyncedRRC2Forms(db);
		return cnt > 0;
	}

	/**
	 * Called before each web request. The p2pSync option decides which client the app returns, so
	 * every request in a run goes through the same mode.
	 */
	protected WebServiceUtils getWebServiceUtils() {
		return app.getWebServiceUtils(p.p2pSync);
	}
	
	/**
	 * Sets the P2P flag on the progress object, stores it in the app as the latest sync state, and
	 * then broadcasts it. The intent action and the extra key are both progress_status_v3, so
	 * receivers read the same object the app stores.
	 */
	public void publishProgress(SyncProgress progress) {
		progress.setP2pMode(p.p2pSync);
		app.setSyncProgress(progress);

		Intent intent = new Intent("progress_status_v3");
		intent.putExtra("progress_status_v3", progress);
		context.sendBroadcast(intent);
	}

	protected boolean isCancelled() {
		return p.cancelFlag.get();
	}

	/**
	 * Any Error thrown while building or sending the backup, for example an OutOfMemoryError, is
	 * logged and rethrown as IOException, so callers handle it like any other I/O failure.
	 * Exceptions pass through unchanged.
	 */
	protected void uploadDatabaseBackup() throws AuthenticationException2, IOException, UIException {
		logger.debug("Uploading Database Backup");
		try {
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_uploading_database_backup), 100, 100, true));
			// The whole backup of the databases is held in memory as one byte array before the
			// upload starts.
			byte[] dbBackup = app.getDatabaseHelper().backupDatabases();
			getWebServiceUtils().uploadDBBackup(dbBackup);
		} catch(Error e) {
			logger.error("Critical error handled. Aborting database upload", e);
			throw new IOException(e);
		}
	}

	/**
	 * Compares the forced-repair time in the fused client settings with the last time applied for
	 * this member. Example: a setting of 2000 with 1000 last applied records 2000 and repairs. The
	 * next run sees that 2000 is not greater than 2000 and does nothing, so each new forced time
	 * causes one repair. A null setting means no repair is requested.
	 */
	private void forceDatabaseRepairIfRequired(String memberId) {
		Long forcedDatabaseRepairTime = FusedClientSettingRepository.getForcedDatabaseRepairTime(db.getAppDB(), memberId);
		if(forcedDatabaseRepairTime == null)
			return;
		long lastForcedDatabaseRepairByMemberId = MetaInfoRepository.getLastForcedDatabaseRepairByMemberId(db.getAppDB(), memberId);
		if(forcedDatabaseRepairTime > lastForcedDatabaseRepairByMemberId) {
			// The time is recorded before the repair runs. If the repair throws, the next run
			// finds this time already applied and does not repeat it.
			MetaInfoRepository.markForcedDatabaseRepairByMemberId(db.getAppDB(), memberId, forcedDatabaseRepairTime);
			onDatabaseRepairRequired();
		}
	}

	/**
	 * Clear all data which has to be updated all the time
	 */
	protected void clearReadOnlyData() {
		// Truncation empties the tables whose last stored version the download steps use as their
		// starting point. Besides the geo-sensitive tables, this clears event sessions, vendor
		// groups, sales baskets, waybills and stock transactions.
		clearGeoSensitiveData();
		EventSessionRepository.truncateData(db);
		VendorGroupRepository.truncateData(db);
		SalesBasketRepository2.truncateData(db);
		CommodityStockWaybillRepository.truncateData(db);
		CommodityStockTransactionRepository.truncateData(db);
	}

	/**
	 * Resets the uploaded mark on every kind of locally recorded data that the upload steps send,
	 * so those steps find the rows again and send them once more.
	 */
	protected void clearUploadedFlags() {
		SalesRepository.clearSalesUploadedFlags(db);
		CFW2ClockInOutRepository.clearCFW2ClockInOutRawUploadedFlags(db);
		CFW2SiteProgressRepository.clearCFW2SiteProgressFlags(db);
		BeneficiaryCardRegistrationRepository.clearBeneficiaryCardRegistrationDataUploadedFlags(db);
		BiometricVerificationRepository.clearBiometricVerificationsUploadedFlags(db);
		RawTransactionOnChipRepository.clearTransactionsOnChipUploadedFlags(db);
		BiometricRegistrationRepository.clearUploadedFlags(db);
		EventSessionAttendanceRepository.clearUploadedFlags(db);
		RRC2FormInstanceRepository.clearUploadedFlags(db);
		CommodityStockWaybillActionRepository.clearUploadedFlags(db);
		CommodityStockTransferActionRepository.clearUploadedFlags(db);
	}

	/**
	 * Final, so the order is fixed: first clear the downloaded tables, then clear the uploaded
	 * flags. After a repair, the truncated tables are downloaded again from their start and the
	 * local records are uploaded again.
	 */
	protected final void onDatabaseRepairRequired() {
		clearGeoSensitiveData();
		clearReadOnlyData();
		clearUploadedFlags();
	}

	/**
	 * Empties the user, beneficiary, card, biometric, voucher stock, user group, warehouse, CFW2
	 * site and RRC2 task definition tables. Each of these is downloaded again by a later pass.
	 */
	protected void clearGeoSensitiveData() {
		UserRepository.truncateData(db);
		beneficiaryRepository.truncateData(db);
		BeneficiaryCardRepository.truncateData(db);
		BiometricInfoRepository.truncateData(db);
		VoucherStockRepository.truncateData(db);
		UserGroupRepository.truncateData(db);
		WarehouseRepository.truncateData(db);
		CFW2SiteRepository.truncateData(db);
		RRC2TaskDefinitionRepository.truncateData(db);
	}
	
	/**
	 * Collects the last stored version of each synced table into one pack, which
	 * isDownloadRequired sends in a single call. Tables without their own setter go into the
	 * extension maps, keyed by name and split by cursor type. VersionNumericIdPair values go to
	 * one map and VersionSeqPair values to the other: for example, CFW2 sites and stock
	 * transactions go to the numeric-id map, while user groups and waybills go to the sequence
	 * map.
	 */
	protected UpdateCheckPack2 prepareUpdateCheckPack() {
		UpdateCheckPack2 pack = new UpdateCheckPack2();
		pack.setClientSettingVersion(ClientSettingRepository.getLastClientSettingVersion(db.getAppDB()));
		pack.setMemberClientSettingVersion(MemberClientSettingRepository.getLastMemberClientSettingVersion(db.getAppDB()));
		pack.setUnitTypeVersion(UnitTypeRepository.getLastUnitTypeVersion(db));
		pack.setActivityDescVersion(ActivityDescRepository.getLastActivityDescVersion(db));
		pack.setInventoryPartVersion(InventoryPartRepository.getLastInventoryPartVersion(db));
		pack.setExchangeRateVersion(ExchangeRateRepository.getLastExchangeRateVersion(db));
		pack.setGeoHierarchyVersion(GeoHierarchyRepository.getLastGeoHierarchyVersion(db));
		pack.setUsersVersion(UserRepository.getLastUserVersion(db));
		pack.setSalesBasketVersion(SalesBasketRepository2.getLastSalesBasketVersion(db));
		pack.setEventSessionVersion(EventSessionRepository.getLastEventSessionVersion(db));
		pack.getExtVersionNumericIdPair().put("cfw2SiteVersion", CFW2SiteRepository.getLastCFW2SiteVersion(db));
		pack.setBeneficiaryVersion(beneficiaryRepository.getLastBeneficiaryVersion(db));
		pack.setBeneficiaryCardVersion(BeneficiaryCardRepository.getLastBeneficiaryCardVersion(db));
		pack.setBiometricInfoVersion(BiometricInfoRepository.getLastBiometricInfoVersion(db));
		pack.setVoucherStockVersion(VoucherStockRepository.getLastVoucherStockVersion(db));
		pack.setWarehouseVersion(WarehouseRepository.getLastWarehouseVersion(db));
		pack.setRRC2TaskDefinitionVersion(RRC2TaskDefinitionRepository.getLastRRC2TaskDefinitionVersion(db));
		pack.getExtVersionSeqPair().put("userGroupVersion", UserGroupRepository.getLastUserGroupVersion(db));
		pack.getExtVersionSeqPair().put("commodityStockWaybillVersion",
				CommodityStockWaybillRepository.getLastCommodityStockWaybillVersion(db));
		pack.getExtVersionNumericIdPair().put("commodityStockTransactionVersion",
				CommodityStockTransactionRepository.getLastCommodityStockTransactionVersion(db));
		return pack;
	}
	
	/**
	 * Any local sale still waiting for upload makes this return true without asking the server.
	 * Otherwise the server decides from the pack of stored versions. One matching row is enough,
	 * which is why the sales query asks for a single sale. A null list is treated as no sales.
	 */
	protected boolean isDownloadRequired() throws AuthenticationException2, IOException, UIException {
		UpdateCheckPack2 pack = prepareUpdateCheckPack();
		List<Sales> unsyncedSales = SalesRepository.findSales(db, 1, null, null, false, null, null, true);
		if(unsyncedSales != null && unsyncedSales.size() > 0)
			return true;
		return getWebServiceUtils().postUpdateCheckPack(pack);
	}

	/**
	 * Fetches every setting newer than the last stored version in one call, with no paging, and
	 * saves it to the app database. Progress goes from an indeterminate start to 100 of 100.
	 */
	protected void downloadClientSettings() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Settings");
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_settings), 0, 0, true));
		ClientSetting[] settings = getWebServiceUtils().getClientSettingsAfter(
				ClientSettingRepository.getLastClientSettingVersion(db.getAppDB()));
		ClientSettingRepository.saveClientSettings(db.getAppDB(), settings);
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_settings), 100, 100, false));
	}

	/**
	 * Works like the client settings download, but member settings use a VersionNumericIdPair
	 * cursor and are fetched in one unpaged call.
	 */
	protected void downloadMemberClientSettings() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Member Settings");
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_member_settings), 0, 0, true));
		VersionNumericIdPair lastSettingVersion = MemberClientSettingRepository.getLastMemberClientSettingVersion(db.getAppDB());
		MemberClientSettingCompact2[] settings = getWebServiceUtils().getMemberClientSettingsAfter2(lastSettingVersion);
		MemberClientSettingRepository.saveMemberClientSettings(db.getAppDB(), settings);
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_member_settings), 100, 100, false));
	}
	
	/**
	 * Unit types newer than the stored version arrive in one unpaged call.
	 */
	protected void downloadUnitTypes() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Unit Types");
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_unit_types), 0, 0, true));
		UnitType[] unitTypes = getWebServiceUtils().getUnitTypesAfter(UnitTypeRepository.getLastUnitTypeVersion(db));
		UnitTypeRepository.saveUnitTypes(db, unitTypes);
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_unit_types), 100, 100, false));
	}

	/**
	 * This call takes the cursor split into its version and sequence parts, whereas the paged
	 * calls take the pair whole.
	 */
	protected void downloadActivityDescs() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Activity Descs");
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_activity_descs), 0, 0, true));
		VersionSeqPair version = ActivityDescRepository.getLastActivityDescVersion(db);
		ActivityDesc[] descs = getWebServiceUtils().getActivityDescsStartingWithVersion(version.getVersion(), version.getSeq());
		ActivityDescRepository.saveActivityDescs(db, descs);
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_activity_descs), 100, 100, false));
	}

	/**
	 * Requests pages of up to 100 starting from the last stored version. Each saved page moves
	 * that version forward, and the cursor is read from the database again before every request.
	 * The loop ends on a null or empty page or on cancel, so it relies on saveInventoryParts
	 * storing the newest version it received.
	 */
	protected void downloadInventoryParts() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing InventoryParts");
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_inventory_parts), 0, 0, true));
		
		while(!isCancelled()) {
			VersionSeqPair version = InventoryPartRepository.getLastInventoryPartVersion(db);
			InventoryPart[] items = getWebServiceUtils().getInventoryPartsStartingWithVersion(version, 100); 
			if(items == null || items.length == 0)
				break;
			InventoryPartRepository.saveInventoryParts(db, items);
		}
		
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_inventory_parts), 100, 100, false));
	}

	/**
	 * Uses the same paging as inventory parts, with pages of up to 1000 and a numeric-id cursor.
	 */
	protected void downloadGeoHierarchies() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing GeoHierarchies");
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_geo_hierarchies), 0, 0, true));

		while(!isCancelled()) {
			VersionNumericIdPair version = GeoHierarchyRepository.getLastGeoHierarchyVersion(db);
			GeoHierarchy[] items = getWebServiceUtils().getGeoHiearchiesAfter(version, 1000);
			if(items == null || items.length == 0)
				break;
			GeoHierarchyRepository.saveGeoHierarchies(db, items);
		}

		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_geo_hierarchies), 100, 100, false));
	}

	/**
	 * Uses the same paging as geo hierarchies, with pages of up to 1000.
	 */
	protected void downloadExchangeRates() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Exchange Rates");
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_exchange_rates), 0, 0, true));

		while(!isCancelled()) {
			VersionNumericIdPair version = ExchangeRateRepository.getLastExchangeRateVersion(db);
			ExchangeRate[] items = getWebServiceUtils().getExchangeRatesAfter(version, 1000);
			if(items == null || items.length == 0)
				break;
			ExchangeRateRepository.saveExchangeRates(db, items);
		}

		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_exchange_rates), 100, 100, false));
	}
	
	/**
	 * Pages of up to 1000 users are read until an empty page arrives or cancel is set. saveUsers
	 * gets the initial-sync flag and the logged-in member id, and it sets rightsChanged, which
	 * doSynchronization checks once this method returns.
	 */
	protected void downloadUsers(MutableBoolean rightsChanged) throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Logins");
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_logins), 0, 0, true));
		
		VersionSeqPair lastVersion = UserRepository.getLastUserVersion(db);
		// Computed once before the loop. On a fresh database the seq is empty and the version is
		// 0, so every page of this call is saved as an initial sync, even after the first page has
		// stored rows.
		boolean initialSync = StringUtils.isEmpty(lastVersion.getSeq()) && lastVersion.getVersion().longValue()  == 0;
		int userCount = 0;

		while(!isCancelled()) {
			User[] users = getWebServiceUtils().getLoginsAfter(lastVersion, 1000);
			if(isCancelled() || users == null || users.length == 0)
				break;

			UserRepository.saveUsers(db, users, initialSync, app.getLoginInfo().getMemberId(), rightsChanged);
			lastVersion = UserRepository.getLastUserVersion(db);
			userCount += users.length;

			// Progress is indeterminate and shows the running count, for example 1000 and then
			// 2000, because this call gets no total from the server.
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_syncing_logins), userCount, 0, true));
			
			if (users == null || users.length <= 0)
				break;
		}
		
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_logins), 100, 100, false));
	}

	/**
	 * Unlike the plain-array loops, this call returns a pack whose totalCount, taken from the
	 * first request, is the progress total. With pages of 10, 25 groups arrive as 10, 10 and 5, an
	 * empty page then ends the loop, and the final progress reads 25 of 25.
	 */
	protected void downloadVendorGroups() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Vendor Groups");
		int recordCount = 0;
		int pageSize = 10;
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_vendor_groups), 0, 0, true));
		VersionSeqPair lastEventSessionVersion = VendorGroupRepository.getLastVendorGroupVersion(db);
		ExternalizablePack<VendorGroupCompact> eventSessionPack = getWebServiceUtils().getVendorGroupsStartingWithVersion(lastEventSessionVersion, pageSize);
		Integer totalCount = eventSessionPack.totalCount;
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_vendor_groups), recordCount, totalCount));
		while(eventSessionPack.items != null && eventSessionPack.items.length > 0 && !isCancelled()) {
			VendorGroupRepository.saveVendorGroups(db, eventSessionPack.items);
			recordCount += eventSessionPack.items.length;
			// Cancel is checked again after each save, so the page already saved is kept but no
			// further request is made.
			if(isCancelled())
				break;
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_syncing_vendor_groups), recordCount, totalCount));
			lastEventSessionVersion = VendorGroupRepository.getLastVendorGroupVersion(db);
			eventSessionPack = getWebServiceUtils().getVendorGroupsStartingWithVersion(lastEventSessionVersion,
					pageSize);
		}
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_vendor_groups), recordCount, totalCount));
	}

	/**
	 * Uses the same paging as vendor groups, with pages of 10 and the cursor read from
	 * UserGroupRepository after each save.
	 */
	protected void downloadUserGroups() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing User Groups");
		int recordCount = 0;
		int pageSize = 10;
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_user_groups), 0, 0, true));
		VersionSeqPair lastEventSessionVersion = UserGroupRepository.getLastUserGroupVersion(db);
		ExternalizablePack<UserGroupCompact> eventSessionPack = getWebServiceUtils().getUserGroupsStartingWithVersion(lastEventSessionVersion, pageSize);
		Integer totalCount = eventSessionPack.totalCount;
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_user_groups), recordCount, totalCount));
		while(eventSessionPack.items != null && eventSessionPack.items.length > 0 && !isCancelled()) {
			UserGroupRepository.saveUserGroups(db, eventSessionPack.items);
			recordCount += eventSessionPack.items.length;
			if(isCancelled())
				break;
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_syncing_user_groups), recordCount, totalCount));
			lastEventSessionVersion = UserGroupRepository.getLastUserGroupVersion(db);
			eventSessionPack = getWebServiceUtils().getUserGroupsStartingWithVersion(lastEventSessionVersion,
					pageSize);
		}
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_user_groups), recordCount, totalCount));
	}

	/**
	 * Uses the same paging as vendor groups, with pages of 10 and the cursor read from
	 * SalesBasketRepository2.
	 */
	protected void downloadSalesBaskets2() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Sales Baskets");
		int recordCount = 0;
		int pageSize = 10;
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_sales_baskets), 0, 0, true));
		VersionSeqPair lastSalesBasketVersion = SalesBasketRepository2.getLastSalesBasketVersion(db);
		ExternalizablePack<SalesBasketCompact> eventSessionPack = getWebServiceUtils().getSalesBasketsStartingWithVersion(lastSalesBasketVersion, pageSize);
		Integer totalCount = eventSessionPack.totalCount;
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_sales_baskets), recordCount, totalCount));
		while(eventSessionPack.items != null && eventSessionPack.items.length > 0 && !isCancelled()) {
			SalesBasketRepository2.saveSalesBaskets(db, eventSessionPack.items);
			recordCount += eventSessionPack.items.length;
			if(isCancelled())
				break;
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_syncing_sales_baskets), recordCount, totalCount));
			lastSalesBasketVersion = SalesBasketRepository2.getLastSalesBasketVersion(db);
			eventSessionPack = getWebServiceUtils().getSalesBasketsStartingWithVersion(lastSalesBasketVersion,
					pageSize);
		}
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_sales_baskets), recordCount, totalCount));
	}

	/**
	 * Uses the same pack paging, with pages of up to 1000 and a numeric-id cursor read again after
	 * each save.
	 */
	protected void downloadEventSessions() throws AuthenticationException2, UIException, IOException {
		logger.debug("Syncing Event Sessions");
		int recordCount = 0;
		int pageSize = 1000;
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_event_sessions), 0, 0, true));
		VersionNumericIdPair lastEventSessionVersion = EventSessionRepository.getLastEventSessionVersion(db);
		ExternalizablePack<EventSessionCompact2> eventSessionPack = getWebServiceUtils().getEventSessionsStartingWithVersion3(lastEventSessionVersion, pageSize);
		Integer totalCount = eventSessionPack.totalCount;
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_event_sessions), recordCount, totalCount));
		while(eventSessionPack.items != null && eventSessionPack.items.length > 0 && !isCancelled()) {
			EventSessionRepository.saveEventSessions(db, eventSessionPack.items);
			recordCount += eventSessionPack.items.length;
			if(isCancelled())
				break;
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_syncing_event_sessions), recordCount, totalCount));
			lastEventSessionVersion = EventSessionRepository.getLastEventSessionVersion(db);
			eventSessionPack = getWebServiceUtils().getEventSessionsStartingWithVersion3(lastEventSessionVersion,
					pageSize);
		}
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_event_sessions), recordCount, totalCount));
	}

	/**
	 * Requests plain-array pages of up to 50 sites. The cursor is read again from the database
	 * after each save, and progress shows only a running count.
	 */
	protected void downloadCFW2Sites() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing CFW2 Sites");
		int recordCount = 0;
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_cfw_sites), 0, 0, true));

		VersionNumericIdPair lastVersion = CFW2SiteRepository.getLastCFW2SiteVersion(db);

		while(!isCancelled()) {
			CFW2Site[] items = getWebServiceUtils().getCFW2SitesStartingWithVersion(
					lastVersion, 50);
			if(isCancelled() || items == null || items.length == 0)
				break;

			CFW2SiteRepository.saveCFW2Sites(db, items);
			lastVersion = CFW2SiteRepository.getLastCFW2SiteVersion(db);
			recordCount += items.length;

			publishProgress(new SyncProgress(
					context.getString(R.string.sync_syncing_cfw_sites), recordCount, 0, true));

			if (items == null || items.length <= 0)
				break;
		}

		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_cfw_sites), 100, 100, false));
	}

	/**
	 * This is the large-table pattern, shared with cards, biometrics, RRC2 task definitions and
	 * voucher stocks. The first page is fetched before any index work, because its totalCount
	 * feeds shouldDropIndexes. Indexes are dropped only on an initial sync whose first pack has no
	 * total. On an incremental sync the id indexes are created before saving. After the loop, both
	 * index sets are created on every path that reaches the end, cancel included.
	 */
	protected void downloadBeneficiaries() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Members");
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_beneficiaries), 0, 0, true));
		VersionSeqPair lastVersion = beneficiaryRepository.getLastBeneficiaryVersion(db);
		Integer pageSize = 5000;
		ExternalizablePack<? extends BeneficiaryCompact4> users = getWebServiceUtils().getBeneficiariesStartingWithVersion4(
				lastVersion, pageSize);
		boolean initialSync = StringUtils.isEmpty(lastVersion.getSeq()) && lastVersion.getVersion()  == 0;
		Integer totalCount = users.totalCount;

		// Example: an empty table with a null totalCount drops the indexes before the bulk insert.
		// A total of 12000, or an incremental sync, keeps them in place.
		if(shouldDropIndexes(totalCount, initialSync)) {
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_dropping_beneficiary_indexes), 0, 100, true));
			beneficiaryRepository.dropBeneficiaryIndexes(db, initialSync);
		}
		// On an incremental sync, the id indexes are created before rows are saved. An initial
		// sync saves without them and builds them after the loop.
		if(!initialSync) {
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_creating_beneficiary_indexes), 0, 100, true));
			beneficiaryRepository.createBeneficiaryIdIndexes(db);
		}

		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_beneficiaries), 0, totalCount));
		int userCount = 0;
		while(users.items != null && users.items.length > 0 && !isCancelled()) {
			beneficiaryRepository.saveBeneficiaries(db, users.items, initialSync);
			userCount += users.items.length;
			if (isCancelled())
				break;
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_syncing_beneficiaries), userCount, totalCount));
			lastVersion = beneficiaryRepository.getLastBeneficiaryVersion(db);
			users = getWebServiceUtils().getBeneficiariesStartingWithVersion4(lastVersion, pageSize);
		}
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_creating_beneficiary_indexes), 0, 100, true));
		// These run after every loop exit that reaches here, so indexes dropped before an initial
		// sync are rebuilt even when cancel ended the loop early.
		beneficiaryRepository.createBeneficiaryIdIndexes(db);
		beneficiaryRepository.createBeneficiaryIndexes(db);
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_beneficiaries), userCount, totalCount));
	}

	/**
	 * Follows the beneficiary pattern with pages of 5000 through BeneficiaryCardRepository.
	 * doSynchronization also calls it again after card registrations were uploaded.
	 */
	protected void downloadBeneficiaryCards() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Beneficiary Cards");
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_beneficiary_cards), 0, 0, true));
		VersionSeqPair lastVersion = BeneficiaryCardRepository.getLastBeneficiaryCardVersion(db);
		Integer pageSize = 5000;
		ExternalizablePack<BeneficiaryCardCompact3> cards = getWebServiceUtils()
				.getBeneficiaryCardsStartingWithVersion3(lastVersion, pageSize);
		boolean initialSync = StringUtils.isEmpty(lastVersion.getSeq()) && lastVersion.getVersion() == 0;
		Integer totalCount = cards.totalCount;

		if(shouldDropIndexes(totalCount, initialSync)) {
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_dropping_beneficiary_card_indexes), 0, 100, true));
			BeneficiaryCardRepository.dropBeneficiaryCardIndexes(db, initialSync);
		}

		if(!initialSync) {
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_creating_beneficiary_card_indexes), 0, 100, true));
			BeneficiaryCardRepository.createBeneficiaryCardIdIndexes(db);
		}

		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_beneficiary_cards), 0, totalCount));
		int cardCount = 0;
		while(cards.items != null && cards.items.length > 0 && !isCancelled()) {
			BeneficiaryCardRepository.saveBeneficiaryCards(db, cards.items, initialSync);
			cardCount += cards.items.length;
			if (isCancelled())
				break;
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_syncing_beneficiary_cards), cardCount, totalCount));
			lastVersion = BeneficiaryCardRepository.getLastBeneficiaryCardVersion(db);
			cards = getWebServiceUtils().getBeneficiaryCardsStartingWithVersion3(lastVersion, pageSize);
		}
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_creating_beneficiary_card_indexes), 0, 100, true));
		BeneficiaryCardRepository.createBeneficiaryCardIdIndexes(db);
		BeneficiaryCardRepository.createBeneficiaryCardIndexes(db);
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_beneficiary_cards), cardCount, totalCount));
	}

	/**
	 * Follows the large-table pattern with pages of 500. For a VersionNumericIdPair cursor,
	 * initial sync means id -1 and version 0.
	 */
	protected void downloadBiometricInfos() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Biometrics");
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_biometrics), 0, 0, true));
		VersionNumericIdPair lastVersion = BiometricInfoRepository.getLastBiometricInfoVersion(db);
		Integer pageSize = 500;
		ExternalizablePack<BiometricInfoCompact2> bios = getWebServiceUtils().getBiometricInfosStartingWithVersion3(lastVersion, pageSize);
		boolean initialSync = lastVersion.getId() == -1 && lastVersion.getVersion() == 0;
		Integer totalCount = bios.totalCount;

		if(shouldDropIndexes(totalCount, initialSync)) {
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_dropping_biometric_info_indexes), 0, 100, true));
			BiometricInfoRepository.dropBiometricInfoIndexes(db, initialSync);
		}

		if(!initialSync) {
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_creating_biometric_info_indexes), 0, 100, true));
			BiometricInfoRepository.createBiometricInfoIdIndexes(db);
		}

		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_biometrics), 0, totalCount));
		int bioCount = 0;
		while(bios.items != null && bios.items.length > 0 && !isCancelled()) {
			BiometricInfoRepository.saveBiometricInfos(db, bios.items, initialSync);
			bioCount += bios.items.length;
			if (isCancelled())
				break;
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_syncing_biometrics), bioCount, totalCount));
			lastVersion = BiometricInfoRepository.getLastBiometricInfoVersion(db);
			bios = getWebServiceUtils().getBiometricInfosStartingWithVersion3(lastVersion, pageSize);
		}
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_creating_biometric_info_indexes), 0, 100, true));
		BiometricInfoRepository.createBiometricInfoIdIndexes(db);
		BiometricInfoRepository.createBiometricInfoIndexes(db);
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_biometrics), bioCount, totalCount));
	}

	/**
	 * Follows the large-table pattern with pages of up to 30000, and shows the generic index
	 * messages instead of ones for this table.
	 */
	protected void downloadRRC2TaskDefinitions() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing RRCollect2 Task Definitions");
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_rrc2_task_definitions), 0, 0, true));
		VersionNumericIdPair lastVersion = RRC2TaskDefinitionRepository.getLastRRC2TaskDefinitionVersion(db);
		Integer pageSize = 30000;
		ExternalizablePack<RRC2TaskDefinitionCompact2> cards = getWebServiceUtils()
				.getRRCollect2TaskDefinitionsStartingWithVersion2(lastVersion, pageSize);
		boolean initialSync = lastVersion.getId() == -1 && lastVersion.getVersion() == 0;
		Integer totalCount = cards.totalCount;

		if(shouldDropIndexes(totalCount, initialSync)) {
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_dropping_indexes), 0, 100, true));
			RRC2TaskDefinitionRepository.dropRRC2TaskDefinitionIndexes(db, initialSync);
		}

		if(!initialSync) {
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_creating_indexes), 0, 100, true));
			RRC2TaskDefinitionRepository.createRRC2TaskDefinitionIdIndexes(db);
		}

		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_rrc2_task_definitions), 0, totalCount));
		int count = 0;
		while(cards.items != null && cards.items.length > 0 && !isCancelled()) {
			RRC2TaskDefinitionRepository.saveRRC2TaskDefinitions(db, cards.items, initialSync);
			count += cards.items.length;
			if (isCancelled())
				break;
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_syncing_rrc2_task_definitions), count, totalCount));
			lastVersion = RRC2TaskDefinitionRepository.getLastRRC2TaskDefinitionVersion(db);
			cards = getWebServiceUtils().getRRCollect2TaskDefinitionsStartingWithVersion2(lastVersion, pageSize);
		}
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_creating_indexes), 0, 100, true));
		RRC2TaskDefinitionRepository.createRRC2TaskDefinitionIdIndexes(db);
		RRC2TaskDefinitionRepository.createRRC2TaskDefinitionIndexes(db);
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_rrc2_task_definitions), count, totalCount));
	}

	/**
	 * Uses plain-array pages of up to 1000. The initial-sync flag is computed once from the first
	 * cursor and passed to every save.
	 */
	protected void downloadCommodityStockWaybills() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Commodity Stock Waybills");
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_commodity_stock_waybills), 0, 0, true));
		
		VersionSeqPair lastVersion = CommodityStockWaybillRepository.getLastCommodityStockWaybillVersion(db);
		boolean initialSync = StringUtils.isEmpty(lastVersion.getSeq()) && lastVersion.getVersion().longValue()  == 0;
		int  waybillCount = 0;

		while(!isCancelled()) {
			CommodityStockWaybill[] waybills = getWebServiceUtils().getCommodityStockWaybillsStartingWithVersion(
					lastVersion, 1000);
			if(waybills == null || waybills.length == 0)
				break;

			CommodityStockWaybillRepository.saveCommodityStockWaybills(db, waybills, initialSync);
			lastVersion = CommodityStockWaybillRepository.getLastCommodityStockWaybillVersion(db);
			waybillCount += waybills.length;
			
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_syncing_commodity_stock_waybills), waybillCount, 0, true));
			
			if (waybills == null || waybills.length <= 0)
				break;
		}
		
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_commodity_stock_waybills), 100, 100, false));
	}

	/**
	 * Uses pack paging with pages of up to 1000 and no index handling. The first pack's totalCount
	 * is the progress total, and the initial-sync flag is passed to each save.
	 */
	protected void downloadCommodityStocks() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Commodity Stock");
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_commodity_stock), 0, 0, true));
		VersionNumericIdPair lastVersion = CommodityStockTransactionRepository.getLastCommodityStockTransactionVersion(db);
		Integer pageSize = 1000;
		ExternalizablePack<CommodityStockTransactionCompact> users = getWebServiceUtils().getCommodityStockTransactionsStartingWithVersion(lastVersion, pageSize);
		boolean initialSync = lastVersion.getId() == -1 && lastVersion.getVersion() == 0;
		Integer totalCount = users.totalCount;

		int userCount = 0;
		while(users.items != null && users.items.length > 0 && !isCancelled()) {
			CommodityStockTransactionRepository.saveCommodityStockTransactions(db, users.items, initialSync);
			userCount += users.items.length;
			if (isCancelled())
				break;
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_syncing_commodity_stock), userCount, totalCount));
			lastVersion = CommodityStockTransactionRepository.getLastCommodityStockTransactionVersion(db);
			users = getWebServiceUtils().getCommodityStockTransactionsStartingWithVersion(lastVersion, pageSize);
		}

		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_commodity_stock), 100, 100, false));
	}

	/**
	 * Follows the large-table pattern with pages of up to 10000 and a numeric-id cursor.
	 */
	protected void downloadVoucherStocks() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Voucher Stocks");
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_voucher_stocks), 0, 0, true));
		VersionNumericIdPair lastVersion = VoucherStockRepository.getLastVoucherStockVersion(db);
		Integer pageSize = 10000;
		ExternalizablePack<VoucherStockCompact4> vouchers = getWebServiceUtils().getVoucherStocksStartingWithVersion4(lastVersion, pageSize);
		boolean initialSync = lastVersion.getId() == -1 && lastVersion.getVersion() == 0;
		Integer totalCount = vouchers.totalCount;

		if(shouldDropIndexes(totalCount, initialSync)) {
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_dropping_voucher_stock_indexes), 0, 100, true));
			VoucherStockRepository.dropVoucherStockIndexes(db, initialSync);
		}

		if(!initialSync) {
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_creating_voucher_stock_indexes), 0, 100, true));
			VoucherStockRepository.createVoucherStockIdIndexes(db);
		}

		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_voucher_stocks), 0, totalCount));
		int voucherCount = 0;
		while(vouchers.items != null && vouchers.items.length > 0 && !isCancelled()) {
			VoucherStockRepository.saveVoucherStocks(db, vouchers.items, initialSync);
			voucherCount += vouchers.items.length;
			if (isCancelled())
				break;
			publishProgress(new SyncProgress(
					context.getString(R.string.sync_syncing_voucher_stocks), voucherCount, totalCount));
			lastVersion = VoucherStockRepository.getLastVoucherStockVersion(db);
			vouchers = getWebServiceUtils().getVoucherStocksStartingWithVersion4(lastVersion, pageSize);
		}

		publishProgress(new SyncProgress(
				context.getString(R.string.sync_creating_voucher_stock_indexes), 0, 100, true));

		VoucherStockRepository.createVoucherStockIdIndexes(db);
		VoucherStockRepository.createVoucherStockIndexes(db);

		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_voucher_stocks), voucherCount, totalCount));
	}

	/**
	 * Uses plain-array pages of up to 1000 with a sequence cursor, and reports only a running
	 * count.
	 */
	protected void downloadWarehouses() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Warehouses");
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_warehouses), 0, 0, true));
		VersionSeqPair lastVersion = WarehouseRepository.getLastWarehouseVersion(db);
		int warehouseCount = 0;

		while(!isCancelled()) {
			Warehouse[] items = getWebServiceUtils().getWarehousesStartingWithVersion(
					lastVersion, 1000);
			if(isCancelled() || items == null || items.length == 0)
				break;

			WarehouseRepository.saveWarehouses(db, items);
			lastVersion = WarehouseRepository.getLastWarehouseVersion(db);
			warehouseCount += items.length;

			publishProgress(new SyncProgress(
					context.getString(R.string.sync_syncing_warehouses), warehouseCount, 0, true));

			if (items == null || items.length <= 0)
				break;
		}

		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_warehouses), 100, 100, false));
	}
	
	/**
	 * Sends pending sales in batches of up to 5 until a query returns none or cancel is set. Each
	 * batch is marked uploaded and sent inside one transaction, which is made successful only
	 * after the upload call returns. A thrown upload error skips usetTransactionSuccessful and
	 * goes straight to uendTransaction. The loop relies on findSales no longer returning rows from
	 * a committed batch.
	 */
	protected void uploadSales() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Sales");
		publishProgress(new SyncProgress(context.getString(R.string.sync_syncing_sales), 100, 100, true));
		
		while(!isCancelled()) {
			ArrayList<Sales> sales = SalesRepository.findSales(db, 5, 
					null, null, false, null, null, false);
			
			if(sales.size() > 0) {
				db.ubeginTransaction();
				try {				
					// IDs are turned into strings for the mark call, so the array keeps the same
					// order as the list of sales being sent.
					String[] ids = new String[sales.size()];
				
					for (int i = 0; i < sales.size(); i++)
						ids[i] = "" + sales.get(i).getId();
					
					SalesRepository.markSalesAsUploaded(db, ids);
					getWebServiceUtils().uploadSales(sales);
					
					db.usetTransactionSuccessful();
				} finally {
					db.uendTransaction();
				}
			}
	
			// Any non-empty batch loops again, because more rows may still be waiting. An empty
			// batch ends the loop.
			if (sales.size() > 0)
				continue;
			else
				break;
		}

		publishProgress(new SyncProgress(context.getString(R.string.sync_syncing_sales), 100, 100, false));
		// Posted after the loop, whether it ended by cancel or by running out of sales. A thrown
		// upload error skips it.
		EventBus.getDefault().post(new SynchronizerEvent(1));
	}

	/**
	 * Uses the same mark-and-send transaction as the sales upload, but with batches of a single
	 * site progress record.
	 */
	protected void uploadCFW2SiteProgress() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing CFW Site Progress");
		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_cfw_site_progress), 100, 100, true));

		while(!isCancelled()) {
			ArrayList<CFW2SiteProgress> records = CFW2SiteProgressRepository
					.findCFW2SiteProgressToUpload(db, 1);

			if(records.size() > 0) {
				db.ubeginTransaction();
				try {
					String[] ids = new String[records.size()];

					for (int i = 0; i < records.size(); i++)
						ids[i] = "" + records.get(i).getId();

					CFW2SiteProgressRepository.markCFW2SiteProgressAsUploaded(db, ids);
					getWebServiceUtils().uploadCFW2SiteProgress(records);

					db.usetTransactionSuccessful();
				} finally {
					db.uendTransaction();
				}
			}

			if (records.size() > 0)
				continue;
			else
				break;
		}

		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_cfw_site_progress), 100, 100, false));
	}

	/**
	 * Sends clock in and out records in batches of up to 100. Photos are handled separately by the
	 * non-critical step, which uses its own uploaded mark.
	 */
	protected void uploadCFW2ClockInOutActivities() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing CFW2 Clock In/Out Activities");
		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_cfw2_clock_in_out_activities), 100, 100, true));

		while(!isCancelled()) {
			ArrayList<CFW2ClockInOutRaw> activities = CFW2ClockInOutRepository
					.findCFW2ClockInOutRawToUpload(db, 100);

			if(activities.size() > 0) {
				db.ubeginTransaction();
				try {
					String[] ids = new String[activities.size()];

					for (int i = 0; i < activities.size(); i++)
						ids[i] = "" + activities.get(i).getId();

					CFW2ClockInOutRepository.markCFW2ClockInOutRawAsUploaded(db, ids);

					getWebServiceUtils().uploadClockInOutActivities(activities);

					db.usetTransactionSuccessful();
				} finally {
					db.uendTransaction();
				}
			}

			if (activities.size() > 0)
				continue;
			else
				break;
		}

		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_cfw2_clock_in_out_activities), 100, 100, false));
	}

	/**
	 *
	 * @return true if uploaded forms
	 */
	protected boolean uploadRRC2Forms() throws AuthenticationException2, UIException, IOException {
		logger.debug("Syncing RRCollect2 Forms");
		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_rrc2_forms), 100, 100, true));

		boolean uploadedForms = false;

		// Unlike the other uploads, the transaction opens before the query. Pending form tasks are
		// processed and the ready forms are read in the same transaction. An empty batch still
		// commits that processing and then ends the loop.
		while(!isCancelled()) {
			db.ubeginTransaction();
			ArrayList<RRC2FormInstance> forms;
			try {
				RRC2FormInstanceRepository.processPendingFormTasks(db);
				forms = RRC2FormInstanceRepository
						.findRRC2FormsToUpload(db, 10);

				if (forms.size() > 0) {
					String[] ids = new String[forms.size()];

					for (int i = 0; i < forms.size(); i++)
						ids[i] = "" + forms.get(i).getId();

					RRC2FormInstanceRepository.markAsUploaded(db, ids);

					getWebServiceUtils().uploadRRC2Forms(forms);
					// Set only after the upload call returns, so true means at least one batch of
					// forms reached the server.
					uploadedForms = true;
				}

				db.usetTransactionSuccessful();
			} finally {
				db.uendTransaction();
			}

			// An exception inside the try leaves the method, so forms is always assigned when this
			// line runs.
			if (forms.size() > 0)
				continue;
			else
				break;
		}

		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_rrc2_forms), 100, 100, false));
		return uploadedForms;
	}

	/**
	 *
	 * @return true if uploaded registrations
	 */
	protected boolean uploadBeneficiaryCardRegistrationData2() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Beneficiary Card Registration Data");
		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_beneficiary_card_registration_data), 100, 100, true));

		boolean uploadedRegistrations = false;

		// Sends card registrations in batches of up to 100, using the same mark-and-send
		// transaction as the sales upload.
		while(!isCancelled()) {
			ArrayList<BeneficiaryCardRegistrationData2> records = BeneficiaryCardRegistrationRepository
					.findBeneficiaryCardRegistrationData(db, 100);

			if(records.size() > 0) {
				db.ubeginTransaction();
				try {
					String[] ids = new String[records.size()];

					for (int i = 0; i < records.size(); i++)
						ids[i] = "" + records.get(i).getId();

					BeneficiaryCardRegistrationRepository.markBeneficiaryCardRegistrationDataAsUploaded(db, ids);

					getWebServiceUtils().uploadBeneficiaryCardRegistrationData2(records);

					db.usetTransactionSuccessful();
				} finally {
					db.uendTransaction();
				}
				// Set after uendTransaction, which this line reaches only when no exception was
				// thrown. True therefore means at least one batch was sent, and doSynchronization
				// then downloads cards again.
				uploadedRegistrations = true;
			}

			if (records.size() > 0)
				continue;
			else
				break;
		}

		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_beneficiary_card_registration_data), 100, 100, false));
		return uploadedRegistrations;
	}

	/**
	 *
	 * @return true if uploaded registrations
	 */
	protected boolean uploadBiometricRegistrations() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Biometric Registration Data");
		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_biometric_registration_data), 100, 100, true));

		boolean uploadedRegistrations = false;

		// Sends biometric registrations in batches of up to 100. A true result makes
		// doSynchronization download biometrics again after the delay.
		while(!isCancelled()) {
			ArrayList<BiometricRegistrationCompact> records = BiometricRegistrationRepository
					.findDataToUpload(db, 100);

			if(records.size() > 0) {
				db.ubeginTransaction();
				try {
					String[] ids = new String[records.size()];

					for (int i = 0; i < records.size(); i++)
						ids[i] = "" + records.get(i).getId();

					BiometricRegistrationRepository.markAsUploaded(db, ids);

					getWebServiceUtils().uploadBiometricRegistrations(records);

					db.usetTransactionSuccessful();
				} finally {
					db.uendTransaction();
				}
				uploadedRegistrations = true;
			}

			if (records.size() > 0)
				continue;
			else
				break;
		}

		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_biometric_registration_data), 100, 100, false));
		return uploadedRegistrations;
	}

	/**
	 * Sends waybill actions in batches of up to 100. A true result is one of the conditions that
	 * start the recursive pass in doSynchronization.
	 */
	protected boolean uploadCommodityStockWaybillActions() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Commodity Stock Waybill Actions");
		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_commodity_stock_waybill_actions), 100, 100, true));

		boolean uploadedRegistrations = false;

		while(!isCancelled()) {
			ArrayList<CommodityStockWaybillAction> records = CommodityStockWaybillActionRepository
					.findDataToUpload(db, 100);

			if(records.size() > 0) {
				db.ubeginTransaction();
				try {
					String[] ids = new String[records.size()];

					for (int i = 0; i < records.size(); i++)
						ids[i] = "" + records.get(i).getId();

					CommodityStockWaybillActionRepository.markAsUploaded(db, ids);

					getWebServiceUtils().uploadCommodityStockWaybillActions(records);

					db.usetTransactionSuccessful();
				} finally {
					db.uendTransaction();
				}
				uploadedRegistrations = true;
			}

			if (records.size() > 0)
				continue;
			else
				break;
		}

		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_commodity_stock_waybill_actions), 100, 100, false));
		return uploadedRegistrations;
	}

	/**
	 * Sends transfer actions in batches of up to 100. A true result also starts the recursive
	 * pass.
	 */
	protected boolean uploadCommodityStockTransferActions() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Commodity Stock Transfer Actions");
		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_commodity_stock_transfer_actions), 100, 100, true));

		boolean uploadedRegistrations = false;

		while(!isCancelled()) {
			ArrayList<CommodityStockTransferAction> records = CommodityStockTransferActionRepository
					.findDataToUpload(db, 100);

			if(records.size() > 0) {
				db.ubeginTransaction();
				try {
					String[] ids = new String[records.size()];

					for (int i = 0; i < records.size(); i++)
						ids[i] = "" + records.get(i).getId();

					CommodityStockTransferActionRepository.markAsUploaded(db, ids);

					getWebServiceUtils().uploadCommodityStockTransferActions(records);

					db.usetTransactionSuccessful();
				} finally {
					db.uendTransaction();
				}
				uploadedRegistrations = true;
			}

			if (records.size() > 0)
				continue;
			else
				break;
		}

		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_commodity_stock_transfer_actions), 100, 100, false));
		return uploadedRegistrations;
	}

	/**
	 * Sends on-chip transactions in batches of up to 500. The first query runs before the loop and
	 * each later query runs at the end of a pass, so the cancel check comes before every batch.
	 */
	protected void uploadTransactionsOnChip() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Transactions On Chip");
		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_transactions_on_chip), 100, 100, true));

		ArrayList<RawTransactionOnChip> records = RawTransactionOnChipRepository.findTransactionsOnChip(db,
				500);

		while(records.size() > 0 && !isCancelled()) {
			db.ubeginTransaction();
			try {
				String[] ids = new String[records.size()];

				for (int i = 0; i < records.size(); i++)
					ids[i] = "" + records.get(i).getId();

				RawTransactionOnChipRepository.markTransactionsOnChipAsUploaded(db, ids);
				getWebServiceUtils().uploadTransactionsOnChip2(records);

				db.usetTransactionSuccessful();
			} finally {
				db.uendTransaction();
			}
			records = RawTransactionOnChipRepository.findTransactionsOnChip(db,
					500);
		}
	}

	/**
	 * Sends biometric verifications in batches of up to 500, using the same query-first loop as
	 * the on-chip transactions.
	 */
	protected void uploadBiometricVerifications() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Biometric Verifications");
		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_biometric_verifications), 100, 100, true));

		ArrayList<BiometricVerification> verifications = BiometricVerificationRepository
				.findBiometricVerificationsToUpload(db, 500);

		while(verifications.size() > 0 && !isCancelled()) {
			db.ubeginTransaction();
			try {
				String[] ids = new String[verifications.size()];

				for (int i = 0; i < verifications.size(); i++)
					ids[i] = "" + verifications.get(i).getId();

				BiometricVerificationRepository.markBiometricVerificationsAsUploaded(db, ids);
				getWebServiceUtils().uploadBiometricVerifications(verifications);

				db.usetTransactionSuccessful();
			} finally {
				db.uendTransaction();
			}
			verifications = BiometricVerificationRepository.findBiometricVerificationsToUpload(db,
					500);
		}
	}

	/**
	 * Sends event session attendances in batches of up to 500, using the same query-first loop.
	 */
	protected void uploadEventSessionAttendances() throws AuthenticationException2, UIException, IOException {
		logger.debug("Syncing Event Session Attendances");
		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_event_session_attendances), 100, 100, true));

		ArrayList<EventSessionAttendanceCompact> rows = EventSessionAttendanceRepository
				.findDataToUpload(db, 500);

		while(rows.size() > 0 && !isCancelled()) {
			db.ubeginTransaction();
			try {
				String[] ids = new String[rows.size()];

				for (int i = 0; i < rows.size(); i++)
					ids[i] = "" + rows.get(i).getId();

				EventSessionAttendanceRepository.markAsUploaded(db, ids);
				getWebServiceUtils().uploadEventSessionAttendances(rows);

				db.usetTransactionSuccessful();
			} finally {
				db.uendTransaction();
			}
			rows = EventSessionAttendanceRepository.findDataToUpload(db, 500);
		}
	}

	/**
	 * Stored trace records are deleted and uploaded in the same app-database transaction, in
	 * batches of up to 100. When none are stored, a single fresh trace record, built from the app
	 * and the last known location, is uploaded instead. Every run that reaches this step therefore
	 * sends at least one record, unless the upload throws.
	 */
	protected void uploadTraceData() throws AuthenticationException2, IOException, UIException {
		logger.debug("Syncing Trace Data");
		publishProgress(new SyncProgress(
				context.getString(R.string.sync_syncing_trace_data), 100, 100, true));
		SQLiteAppDatabaseWrapper appDB = db.getAppDB();
		ArrayList<DeviceTraceData> traceDataList = DeviceTraceDataRepository
				.findDeviceTraceDataPacks(appDB, 100);
		if(traceDataList.size() == 0) {
			traceDataList = new ArrayList<>();
			// This record is built on the spot and never stored, so no delete is needed before the
			// upload.
			traceDataList.add(DeviceTraceData.createTraceData(app, LocationUtil2.getLastKnownLocation(context)));
			getWebServiceUtils().uploadTraceData(traceDataList);
		} else {
			while(traceDataList.size() > 0 && !isCancelled()) {
				// Trace data lives in db.getAppDB(), so the transaction is opened on appDB and not
				// on db.
				appDB.abeginTransaction();
				try {
					String[] ids = new String[traceDataList.size()];

					for (int i = 0; i < traceDataList.size(); i++)
						ids[i] = "" + traceDataList.get(i).getId();

					DeviceTraceDataRepository.deleteTraceData(appDB, ids);
					getWebServiceUtils().uploadTraceData(traceDataList);

					appDB.asetTransactionSuccessful();
				} finally {
					appDB.aendTransaction();
				}
				traceDataList = DeviceTraceDataRepository.findDeviceTraceDataPacks(appDB,
						100);
			}
		}

		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_trace_data), 100, 100, false));
	}

	/**
	 * The base hook runs the forced-repair check for the current member. A subclass that overrides
	 * it must call this version to keep that check.
	 */
	protected void doPreSynchronization() {
		forceDatabaseRepairIfRequired(app.getLoginInfo().getMemberId());
	}

	/**
	 * Does nothing unless the client setting for capturing attendance photos is on. Photo rows are
	 * sent in batches of 5 through the same web call as the plain activities, and each batch is
	 * marked with the photo uploaded flag. Before each batch, the deadline and the cancel flag are
	 * checked. An endTime of 0 means no deadline, while an endTime of T + 60000 stops before any
	 * batch that would start after that time.
	 */
	protected void uploadCFW2ClockInOutActivityPhotos(long endTime) throws AuthenticationException2, IOException, UIException {
		if(!ClientSettingRepository.getCFW2CaptureAttendancePhotos(db.getAppDB())) {
			return;
		}

		logger.debug("Synchronizing Clock In/Out Activity Photos");
		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_cfw2_clock_in_out_activity_photos), 100, 100, true));

		ArrayList<CFW2ClockInOutRaw> activities;

		do {
			long now = System.currentTimeMillis();
			if (endTime > 0 && now > endTime) {
				break;
			}

			if(isCancelled())
				break;

			activities = CFW2ClockInOutRepository
					.findCFW2ClockInOutRawPhotosToUpload(db, 5);

			if(activities.size() > 0) {
				db.ubeginTransaction();
				try {
					String[] ids = new String[activities.size()];

					for (int i = 0; i < activities.size(); i++)
						ids[i] = "" + activities.get(i).getId();

					CFW2ClockInOutRepository.markCFW2ClockInOutRawPhotoAsUploaded(db, ids);

					getWebServiceUtils().uploadClockInOutActivities(activities);

					db.usetTransactionSuccessful();
				} finally {
					db.uendTransaction();
				}
			}
		} while (activities.size() > 0);

		publishProgress(new SyncProgress(context.getString(
				R.string.sync_syncing_cfw2_clock_in_out_activity_photos), 100, 100, false));
	}

	/**
	 * Place it outside transactions
	 * @param lastWebAccessTime
	 */
	protected void smartSleep(long lastWebAccessTime) {
		publishProgress(new SyncProgress(context.getString(R.string.sync_waiting_server_to_process_recently_uploaded_data),
				100, 100, false));
		// Waits only for the part of the configured delay not yet used since the last web access.
		// Example: a 10000 ms delay with the last access 4000 ms ago gives a 6000 ms wait. A last
		// access 12000 ms ago gives a negative value and no wait.
		long delayAfterUploadsMillis = ClientSettingRepository.getDataDownloadDelayAfterUploads(db.getAppDB());
		long currentTime = System.currentTimeMillis();
		long requiredWaitTime = delayAfterUploadsMillis - (currentTime - lastWebAccessTime);
		if(requiredWaitTime > 0) {
			// wait on this object's monitor works as a timed sleep that releases the lock. A
			// notify on this object or an interrupt ends it early, and the interrupt is caught so
			// the sync goes on with the next step.
			synchronized (this) {
				try {
					this.wait(requiredWaitTime);
				} catch (InterruptedException e) {
					// Nothing to do.
				}
			}
		}
	}

	/**
	 * True only when the first page had no total and no rows had been stored yet. For example,
	 * (null, true) drops the indexes, while (5000, true) and (null, false) do not.
	 */
	protected boolean shouldDropIndexes(Integer totalCount, boolean initialSync) {
		return totalCount == null && initialSync;
	}

}
