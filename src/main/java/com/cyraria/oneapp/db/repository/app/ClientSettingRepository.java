/*
 * Reads and writes the ClientSetting table, a name/value store of app configuration, and turns
 * single entries into typed values. Every typed getter goes through readClientSettingByName, which
 * sees only rows whose deleted flag is 0. It then falls back to a default when the row or its
 * value is absent, and parses the stored text otherwise. Some getters add a rule on top: they
 * clamp the value, swap a zero for a default, check a format, look for a per-member override
 * first, or check a login right. saveClientSettings writes a batch inside one transaction, and
 * getAllClientSettings returns every row, deleted ones included.
 */
package com.cyraria.oneapp.db.repository.app;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyraria.oneapp.activity.sales.models.AllowedTimeIntervalConfig;
import com.cyraria.oneapp.db.DBGenericCommon;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.entities.ClientSetting;
import com.cyraria.oneapp.entities.Right;
import com.cyraria.oneapp.entities.pseudo.CurrencyManipulationConfig;
import com.cyraria.oneapp.entities.pseudo.MemberClientSettingCompact2;
import com.cyraria.oneapp.entities.pseudo.VersionSeqPair;
import com.cyraria.oneapp.entities.pseudo.VoucherDistributionMode;
import com.cyraria.oneapp.security.LoginInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ClientSettingRepository
{
    /**
     * Delegates to DBGenericCommon.selectLastVersionSeq with the ClientSetting table name.
     */
    public static VersionSeqPair getLastClientSettingVersion(SQLiteAppDatabaseWrapper db)
    {
        return DBGenericCommon.selectLastVersionSeq(db, "ClientSetting");
    }

    /**
     * Returns every row ordered by name, including rows marked deleted, so callers that want live
     * settings must check isDeleted themselves.
     */
    public static List<ClientSetting> getAllClientSettings(SQLiteAppDatabaseWrapper db)
    {
        final String[] fields = new String[]{"id", "version", "name", "value", "deleted"};

        List<ClientSetting> list = new ArrayList<>();

        Cursor cursor = null;

        try
        {
            // The cursor columns follow the order of fields, which is why the reads below use
            // indexes 0 to 4.
            cursor = db.aquery("ClientSetting",
                    fields, //Columns
                    null, //Selection
                    null, //Arguments
                    null, null,
                    "name"); //Order By

            while (cursor.moveToNext())
            {
                ClientSetting e = new ClientSetting();

                if (!cursor.isNull(0))
                    e.setId(cursor.getString(0));

                // The version column holds epoch milliseconds and is wrapped into a Timestamp.
                if (!cursor.isNull(1))
                    e.setVersion(new Timestamp(cursor.getLong(1)));

                if (!cursor.isNull(2))
                    e.setName(cursor.getString(2));

                if (!cursor.isNull(3))
                    e.setValue(cursor.getString(3));

                // Any stored integer above 0 counts as deleted. A NULL leaves the entity's default
                // untouched.
                if (!cursor.isNull(4))
                    e.setDeleted(cursor.getInt(4) > 0);

                list.add(e);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return list;
    }

    /**
     * Returns the first live (deleted = 0) row with the given name, or null when none matches.
     * With no ORDER BY, which row comes back is unspecified when several live rows share a name.
     */
    public static ClientSetting readClientSettingByName(SQLiteAppDatabaseWrapper db, String name)
    {
        String[] fields = new String[]{"id", "version", "name", "value"};

        Cursor cursor = null;

        try
        {
            cursor = db.aquery("ClientSetting",
                    fields, //Columns
                    "name = ? and deleted = 0", //Selection
                    new String[]{name}, //Arguments
                    null, null,
                    null); //Order By

            // Only the first row is read, and the finally block still closes the cursor on the
            // early return.
            if (cursor.moveToNext())
            {
                ClientSetting e = new ClientSetting();

                // Set explicitly because the query only matches rows with deleted = 0, and the
                // deleted column is not selected.
                e.setDeleted(false);

                if (!cursor.isNull(0))
                    e.setId(cursor.getString(0));

                if (!cursor.isNull(1))
                    e.setVersion(new Timestamp(cursor.getLong(1)));

                if (!cursor.isNull(2))
                    e.setName(cursor.getString(2));

                if (!cursor.isNull(3))
                    e.setValue(cursor.getString(3));

                return e;
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Upserts each setting by id. The whole batch runs in one transaction, so a failure on any
     * element leaves the transaction unmarked when it ends.
     */
    public static void saveClientSettings(SQLiteAppDatabaseWrapper db, ClientSetting[] list)
    {
        db.abeginTransaction();

        try
        {
            for (ClientSetting e : list)
            {
                final String firstStm = "SELECT id FROM ClientSetting WHERE id = ?";

                // Yields the existing id when a row with this id is present, and null otherwise.
                // persist receives it to tell an existing row from a new one.
                String id = DBGenericCommon
                        .selectScalarString(db, firstStm, new String[]{e.getId()});

                // Base columns come from the shared helper, and name and value are added on top.
                ContentValues values = DBGenericCommon.createContentValuesFromBaseObject(e);

                values.put("name", e.getName());

                values.put("value", e.getValue());

                DBGenericCommon.persist(db, "ClientSetting", values, id);
            }

            // Reached only after every element is persisted. An exception skips this and goes
            // straight to the finally block.
            db.asetTransactionSuccessful();
        }
        finally
        {
            // Always ends the transaction, whether or not it was marked successful.
            db.aendTransaction();
        }
    }

    public static long getClientSettingAsLong(SQLiteAppDatabaseWrapper db, String name)
    {
        return getClientSettingAsLong(db, name, 0);
    }

    /**
     * Returns defaultValue when the row or its value is null. A non-numeric stored value makes
     * Long.parseLong throw NumberFormatException to the caller.
     */
    public static long getClientSettingAsLong(SQLiteAppDatabaseWrapper db, String name,
                                              long defaultValue)
    {
        long result = defaultValue;

        ClientSetting setting = readClientSettingByName(db, name);

        if (setting != null && setting.getValue() != null)
            result = Long.parseLong(setting.getValue());

        return result;
    }

    /**
     * Same lookup as the long variant. Integer.parseInt throws NumberFormatException on text that
     * is not an int, for example "1.5" or a value beyond int range.
     */
    public static int getClientSettingAsInteger(SQLiteAppDatabaseWrapper db, String name,
                                                int defaultValue)
    {
        int result = defaultValue;

        ClientSetting setting = readClientSettingByName(db, name);

        if (setting != null && setting.getValue() != null)
            result = Integer.parseInt(setting.getValue());

        return result;
    }

    public static boolean getClientSettingAsBoolean(SQLiteAppDatabaseWrapper db, String name,
                                                    boolean defaultValue)
    {
        boolean result = defaultValue;

        ClientSetting setting = readClientSettingByName(db, name);

        // Boolean.parseBoolean gives true only for "true" in any letter case. Any other non-null
        // text, such as "1" or "yes", gives false, not the default.
        if (setting != null && setting.getValue() != null)
            result = Boolean.parseBoolean(setting.getValue());

        return result;
    }

    public static boolean getClientSettingAsBoolean(SQLiteAppDatabaseWrapper db, String name)
    {
        return getClientSettingAsBoolean(db, name, false);
    }

    /**
     * Returns the stored text as is, even when it is empty. Only a missing row or a null value
     * yields defaultValue.
     */
    public static String getClientSettingAsString(SQLiteAppDatabaseWrapper db, String name,
                                                  String defaultValue)
    {
        String result = defaultValue;

        ClientSetting setting = readClientSettingByName(db, name);

        if (setting != null && setting.getValue() != null)
            result = setting.getValue();

        return result;
    }

    public static String getCardNameSurnameCharset(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsString(db, "card_name_surname_charset", null);
    }

    /**
     * Defaults to 0 when unset, through the two-argument long getter.
     */
    public static long getSyncInterval(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsLong(db, "auto_sync_period");
    }

    /**
     * Negative values are clamped to 0, so a stored "-2" yields 0 copies. A missing value also
     * yields 0.
     */
    public static int getSlipCopiesToPrint(SQLiteAppDatabaseWrapper db)
    {
        long copies = getClientSettingAsLong(db, "slip_copies");

        if (copies < 0)
            copies = 0;

        return (int) copies;
    }

    /**
     * A missing or zero value becomes 10 * 60 * 1000 = 600000 ms, which is ten minutes.
     */
    public static long getDeviceTracePeriod(SQLiteAppDatabaseWrapper db)
    {
        long period = getClientSettingAsLong(db, "device_trace_period");

        if (period == 0L)
            period = 10L * 60L * 1000L;

        return period;
    }

    public static long getApplicationUpdateCheckPeriod(SQLiteAppDatabaseWrapper db)
    {
        long period = getClientSettingAsLong(db, "update_check_period");

        return period;
    }

    /**
     * Returns the stored value, or null when no live row exists.
     */
    public static String getSlipHeaderLogo(SQLiteAppDatabaseWrapper db)
    {
        String result = null;

        ClientSetting setting = readClientSettingByName(db, "slip_header_logo");

        if (setting != null)
            result = setting.getValue();

        return result;
    }

    public static String getSlipFooter(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsString(db, "slip_footer", null);
    }

    public static boolean getHideCurrencyTypes(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsBoolean(db, "hide_currency_types");
    }

    /**
     * Passes an empty string to CurrencyManipulationConfig.parse when the setting is absent.
     */
    public static CurrencyManipulationConfig getCurrencyManipulationConfig(SQLiteAppDatabaseWrapper db)
    {
        return CurrencyManipulationConfig.parse(getClientSettingAsString(db, "currency_manipulation_config", ""));
    }

    public static boolean getSlipPrintNoErrorDialogs(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsBoolean(db, "slip_print_no_error_dialogs");
    }

    /**
     * A member-specific row wins over the client-wide one. If a member row exists, its value is
     * returned even when it is null, with no fallback.
     */
    public static String getSlipPrintFont(SQLiteAppDatabaseWrapper db, String memberId)
    {
        MemberClientSettingCompact2 mcs2 =
                MemberClientSettingRepository.readMemberClientSettingByNameAndMemberId(db, "slip_print_font", memberId);

        if (mcs2 != null)
            return mcs2.getValue();

        ClientSetting clientSetting = readClientSettingByName(db, "slip_print_font");

        if (clientSetting != null)
            return clientSetting.getValue();

        return null;
    }

    /**
     * Unlike getSlipPrintFont, a member row with a null value falls through to the client-wide
     * setting. If both are absent, the result is "10.5".
     */
    public static String getSlipPrintFontSize(SQLiteAppDatabaseWrapper db, String memberId)
    {
        MemberClientSettingCompact2 mcs2 =
                MemberClientSettingRepository.readMemberClientSettingByNameAndMemberId(db, "slip_print_font_size", memberId);

        if (mcs2 != null && mcs2.getValue() != null)
            return mcs2.getValue();

        ClientSetting clientSetting = readClientSettingByName(db, "slip_print_font_size");

        if (clientSetting != null)
            return clientSetting.getValue();

        return "10.5";
    }

    public static boolean getBednetEnableSecondCodistributorBadge(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsBoolean(db, "bednet_enable_second_codistributor_badge", false);
    }

    public static boolean getBednetEnableThirdCodistributorBadge(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsBoolean(db, "bednet_enable_third_codistributor_badge", false);
    }

    public static boolean getBednetEnableDPBadgeLocking(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsBoolean(db, "bednet_enable_dp_badge_locking", false);
    }

    /**
     * A missing setting defaults to BOOKLET. A stored name that matches no constant makes
     * Enum.valueOf throw IllegalArgumentException; the match is case-sensitive.
     */
    public static VoucherDistributionMode getVoucherDistributionMode(SQLiteAppDatabaseWrapper db)
    {
        String vdm = getClientSettingAsString(db, "default_voucher_distribution_mode", VoucherDistributionMode.BOOKLET.name());

        return VoucherDistributionMode.valueOf(vdm);
    }

    public static String getVoucher2SerialFormat(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsString(db, "voucher2_serial_format", null);
    }

    public static String getForcedLanguage(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsString(db, "forced_language", "");
    }

    public static boolean getCanViewBeneficiaryDetails(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsBoolean(db, "can_view_beneficiary_details");
    }

    public static boolean getUse3FactorIdentificationOnVoucherDistribution(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsBoolean(db, "use_3_factor_identification_on_voucher_distribution");
    }

    /**
     * Defaults to a 32-character line when unset.
     */
    public static int getTextModePrinterLineSize(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsInteger(db, "text_mode_printer_line_size", 32);
    }

    /**
     * Defaults to true, so printing on checkout stays on unless the stored value is explicitly not
     * "true".
     */
    public static boolean getAutoPrintOnCheckout(SQLiteAppDatabaseWrapper db)
    {
        boolean result = true;

        ClientSetting setting = readClientSettingByName(db, "auto_print_on_checkout");

        if (setting != null && setting.getValue() != null)
            result = Boolean.parseBoolean(setting.getValue());

        return result;
    }

    public static boolean getShowPrintSlipCopyCountOnPostCheckout(SQLiteAppDatabaseWrapper db)
    {
        boolean result = false;

        ClientSetting setting = readClientSettingByName(db, "show_print_slip_copy_count");

        if (setting != null && setting.getValue() != null)
            result = Boolean.parseBoolean(setting.getValue());

        return result;
    }

    public static boolean getPrintSlipOnCardActivation(SQLiteAppDatabaseWrapper db)
    {
        boolean result = false;

        ClientSetting setting = readClientSettingByName(db, "print_slip_on_card_activation");

        if (setting != null && setting.getValue() != null)
            result = Boolean.parseBoolean(setting.getValue());

        return result;
    }

    public static boolean getScanCardSerialOnCardActivation(SQLiteAppDatabaseWrapper db)
    {
        boolean result = false;

        ClientSetting setting = readClientSettingByName(db, "scan_card_serial_on_card_activation");

        if (setting != null && setting.getValue() != null)
            result = Boolean.parseBoolean(setting.getValue());

        return result;
    }

    /**
     * Returns true only when a user is logged in, holds the ONEAPP_SALES_AND_SALES_HISTORY right,
     * and the setting is "true". A missing login or right short-circuits to false before the
     * database lookup.
     */
    public static boolean getMultiVendorSaleAndLogout(SQLiteAppDatabaseWrapper db, LoginInfo loginInfo)
    {
        if (loginInfo == null)
            return false;

        if (!loginInfo.hasAnyRight(db.getApp(), Right.valueOf(Right.ONEAPP_SALES_AND_SALES_HISTORY)))
            return false;

        return getClientSettingAsBoolean(db, "multi_vendor_sale_and_logout", false);
    }

    /**
     * Accepts a stored "WIDTHxHEIGHT" value only if both parts parse as ints; otherwise it returns
     * "640x640". For example, "800x600" passes, while "800" fails at res[1], "800X600" fails
     * because the split is case-sensitive, and "axb" fails parsing.
     */
    public static String getCFW2SiteImageBoundingBoxResolution(SQLiteAppDatabaseWrapper db)
    {
        String resolution = "640x640";

        String siteImageResolution =
                getClientSettingAsString(db, "cfw2_site_image_bounding_box_resolution", "640x640");

        // validate
        try
        {
            // Only the first two parts are checked, so "1x2x3" is returned unchanged.
            String[] res = siteImageResolution.split("x");

            int width = Integer.parseInt(res[0].trim());
            int height = Integer.parseInt(res[1].trim());

            // Reached only when both parses succeeded. The original string, including any spaces
            // that trim removed during parsing, is what gets returned.
            resolution = siteImageResolution;
        }
        catch (RuntimeException re)
        {
            // just ignore this exception :)
        }

        return resolution;
    }

    /**
     * Same validation as the site image resolution, with "120x120" as the fallback for any value
     * that does not parse.
     */
    public static String getCFW2ClockInOutImageBoundingBoxResolution(SQLiteAppDatabaseWrapper db)
    {
        String resolution = "120x120";

        String clockInOutImageResolution =
                getClientSettingAsString(db, "cfw2_clock_in_out_image_bounding_box_resolution", "120x120");

        // validate
        try
        {
            String[] res = clockInOutImageResolution.split("x");

            int width = Integer.parseInt(res[0].trim());
            int height = Integer.parseInt(res[1].trim());

            resolution = clockInOutImageResolution;
        }
        catch (RuntimeException re)
        {
            // just ignore this exception :)
        }

        return resolution;
    }

    /**
     * Defaults to true, unlike the daily-report variant below, which defaults to false.
     */
    public static boolean printSignatureSectionOnCheckout(SQLiteAppDatabaseWrapper db)
    {
        boolean result = true;

        ClientSetting setting = readClientSettingByName(db, "print_signature_section_on_checkout");

        if (setting != null && setting.getValue() != null)
            result = Boolean.parseBoolean(setting.getValue());

        return result;
    }

    public static boolean printSignatureSectionOnDailyReport(SQLiteAppDatabaseWrapper db)
    {
        boolean result = false;

        ClientSetting setting = readClientSettingByName(db, "print_signature_section_on_daily_report");

        if (setting != null && setting.getValue() != null)
            result = Boolean.parseBoolean(setting.getValue());

        return result;
    }

    public static boolean isAllowNonVoucherProgramTypeDuringVoucherDistribution(SQLiteAppDatabaseWrapper db)
    {
        boolean result = false;

        ClientSetting setting = readClientSettingByName(db, "allow_non_voucher_program_type_during_voucher_distribution");

        if (setting != null && setting.getValue() != null)
            result = Boolean.parseBoolean(setting.getValue());

        return result;
    }

    public static boolean getCFW2CaptureAttendancePhotos(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsBoolean(db, "cfw2_capture_attendance_photos", true);
    }

    public static boolean getDeleteReadonlyDataBeforeRemoteBackup(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsBoolean(db, "delete_readonly_data_before_remote_backup", false);
    }

    public static long getNonCriticalDataSyncTimeout(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsLong(db, "non_critical_data_sync_timeout");
    }

    /**
     * Defaults to 10000 ms when unset.
     */
    public static long getDataDownloadDelayAfterUploads(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsLong(db, "data_download_delay_after_uploads", 10 * 1000L /* 10 seconds */);
    }

    /**
     * A missing or zero value becomes 10 * 24 * 60 * 60 * 1000 = 864000000 ms.
     */
    public static long getLogRetentionDuration(SQLiteAppDatabaseWrapper db)
    {
        long result = getClientSettingAsLong(db, "log_retention_duration");

        if (result == 0L)
            result = 10L * 24L * 60L * 60L * 1000L; // default to 10 days

        return result;
    }

    /**
     * Returns null for a missing or empty format. An invalid regex makes Pattern.compile throw
     * PatternSyntaxException.
     */
    public static Pattern getShortCodeBarcodeFormat(SQLiteAppDatabaseWrapper db)
    {
        Pattern result = null;

        String format = getClientSettingAsString(db, "short_code_barcode_format", null);

        if (StringUtils.isNotEmpty(format))
            result = Pattern.compile(format);

        return result;
    }

    public static boolean getValidateWalletTimeline(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsBoolean(db, "validate_wallet_timeline", false);
    }

    public static boolean getGPSTrackingEnabled(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsBoolean(db, "gps_tracking_enabled", true);
    }

    public static String getPlatformType(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsString(db, "platform_type", "production");
    }

    public static boolean getUseFirst4DigitsOfIqIdAsPin(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsBoolean(db, "use_first_4_digits_of_iqid_as_pin", false);
    }

    /**
     * Passes an empty string when unset. Any exception from parsing is swallowed and replaced by a
     * default-constructed config.
     */
    public static AllowedTimeIntervalConfig getAllowedTimeIntervalConfig(SQLiteAppDatabaseWrapper db)
    {
        String allowedSalesTimeInterval = getClientSettingAsString(db, "allowed_sales_time_interval", "");
        try
        {
            return AllowedTimeIntervalConfig.parse(allowedSalesTimeInterval);
        }
        catch (Exception e)
        {
            return new AllowedTimeIntervalConfig();
        }
    }

    public static boolean getMaskedBeneficiaryNameOnPrintSlip(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsBoolean(db, "slip_print_masked_beneficiary_name", false);
    }

    public static boolean isPrintQrRecoveryDataToSalesSlip(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsBoolean(db,  "print_qr_recovery_data_to_sales_slip", true);
    }

    public static boolean printSummaryCommodityTotalPrice(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsBoolean(db,  "print_summary_commodity_total_price", true);
    }

    public static boolean printSummaryCommodityTotalAmount(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsBoolean(db,  "print_summary_commodity_total_amount", true);
    }

    public static boolean getDisplayShopNameOnDayReport(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsBoolean(db,  "display_shop_name_on_day_report", false);
    }

    public static String getAllowedDoseAdministrationMonths(SQLiteAppDatabaseWrapper db)
    {
        return getClientSettingAsString(db, "allowed_dose_administration_months", "");
    }

    public static long getSafeDeletionDelay(SQLiteAppDatabaseWrapper db)
    {
        // Defaults to 10 * 60 * 1000 = 600000 ms.
        return getClientSettingAsLong(db,  "safe_deletion_delay_in_millisecond", 10 * 60 * 1000L);
    }

    public static long getBuddyBadgeTimeout(SQLiteAppDatabaseWrapper db)
    {
        // Defaults to 2 * 60 * 60 * 1000 = 7200000 ms.
        return getClientSettingAsLong(db,  "buddy_badge_timeout_in_millisecond", 2 * 60 * 60 * 1000L);
    }

    public static int getHealthWorkerAssociationEnforcementLevel(SQLiteAppDatabaseWrapper db)
    {
        // Defaults to level 1 when unset.
        return getClientSettingAsInteger(db,  "health_worker_association_enforcement_level", 1);
    }
}
