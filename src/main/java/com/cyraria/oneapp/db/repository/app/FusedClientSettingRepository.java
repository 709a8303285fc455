/*
 * Resolves client settings for one member by preferring the member's own non-deleted
 * MemberClientSetting row and falling back to the global ClientSetting table, then turns the raw
 * strings into typed values. readClientSettingByName does the lookup, the getClientSettingAs*
 * helpers apply a default when neither level has a value, and the named getters add setting keys,
 * legacy fallback keys and parse rules on top. Most typed getters catch parse failures and return
 * a fixed fallback, while the Long helper lets NumberFormatException escape. The shared fmt parser
 * is used only for the forced database repair time.
 */
package com.cyraria.oneapp.db.repository.app;

import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.entities.BiometricScannerMode;
import com.cyraria.oneapp.entities.ClientSetting;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.LocationCaptureMode;
import com.cyraria.oneapp.entities.pseudo.MemberClientSettingCompact2;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;

public class FusedClientSettingRepository {

    /**
     * Parse-only formatter, since no printer is given, that accepts three layouts: date and time
     * with a space, date only, and a T-separated form with milliseconds and an offset. The two
     * layouts without an offset are read in the formatter's default zone, and text matching none
     * of them makes parseDateTime throw IllegalArgumentException.
     */
    public static final DateTimeFormatter fmt;

    static {
        DateTimeParser[] parsers = {
                DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").getParser(),
                DateTimeFormat.forPattern("yyyy-MM-dd").getParser(),
                DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").getParser()
        };
        DateTimeFormatterBuilder fb = new DateTimeFormatterBuilder();
        fb.append(null, parsers);
        fmt = fb.toFormatter();
    }

    /**
     * Merges the global and member-level force_database_repair values into one epoch-millisecond
     * time, taking the later of the two. Long.MIN_VALUE marks a side that is missing, empty or
     * unparseable, so Math.max picks the other side, and when both are unset the result is null.
     * Example: global "1000" fails the date parser, Long.parseLong gives 1000, the member side
     * stays MIN_VALUE, so 1000 is returned.
     */
    public static Long getForcedDatabaseRepairTime(SQLiteAppDatabaseWrapper db, String memberId) {
        long globalDateTime = Long.MIN_VALUE;
        long memberClientSettingDateTime = Long.MIN_VALUE;
        Long ret = null;

        String sqlTime = ClientSettingRepository.getClientSettingAsString(db, "force_database_repair", null);
        if (StringUtils.isNotEmpty(sqlTime)) {
            try {
                // Date text is tried first; only if the parser rejects it is the string read as
                // raw epoch milliseconds, and a value that is neither is ignored, leaving the
                // sentinel.
                globalDateTime = fmt.parseDateTime(sqlTime).toDate().getTime();
            } catch (IllegalArgumentException e) {
                try {
                    globalDateTime = Long.parseLong(sqlTime);
                } catch (NumberFormatException ignored2) {
                }
            }
        }

        // This overload skips soft-deleted member rows, so they count as unset here.
        MemberClientSettingCompact2 memberClientSetting = MemberClientSettingRepository.readMemberClientSettingByNameAndMemberId(db, "force_database_repair", memberId);
        if (memberClientSetting != null) {
            sqlTime = memberClientSetting.getValue();
            if (StringUtils.isNotEmpty(sqlTime)) {
                try {
                    memberClientSettingDateTime = fmt.parseDateTime(sqlTime).toDate().getTime();
                } catch (IllegalArgumentException e) {
                    try {
                        memberClientSettingDateTime = Long.parseLong(sqlTime);
                    } catch (NumberFormatException ignored3) {
                    }
                }
            }
        }

        long synthesizedTime = Math.max(globalDateTime, memberClientSettingDateTime);
        if (synthesizedTime != Long.MIN_VALUE)
            ret = synthesizedTime;
        return ret;
    }

    public static LocationCaptureMode getLocationCaptureMode(SQLiteAppDatabaseWrapper db, String what, String memberId) {
        // The key is built from the feature, e.g. what = "sales" reads location_capture_for_sales.
        // A missing setting yields required, and a stored value that is not an exact enum constant
        // name makes valueOf throw, which also falls back to required.
        String locationCaptureMode = getClientSettingAsString(db, "location_capture_for_" + what, memberId, LocationCaptureMode.required.name());
        try {
            return LocationCaptureMode.valueOf(locationCaptureMode);
        } catch (Exception e) {
            return LocationCaptureMode.required;
        }
    }

    public static LocationCaptureMode getLocationCaptureModeForRegistration(SQLiteAppDatabaseWrapper db, String memberId) {
        return getLocationCaptureMode(db, "registration", memberId);
    }

    public static LocationCaptureMode getLocationCaptureModeForSales(SQLiteAppDatabaseWrapper db, String memberId) {
        return getLocationCaptureMode(db, "sales", memberId);
    }

    public static LocationCaptureMode getLocationCaptureModeForAttendance(SQLiteAppDatabaseWrapper db, String memberId) {
        return getLocationCaptureMode(db, "attendance", memberId);
    }

    @Deprecated
    public static LocationCaptureMode getLocationCaptureModeForNetStockEntry(SQLiteAppDatabaseWrapper db, String memberId) {
        return getLocationCaptureMode(db, "netstock", memberId);
    }

    public static BiometricScannerMode getBiometricScannerMode(SQLiteAppDatabaseWrapper db, String memberId) {
        try {
            // Both keys are read every time: the legacy fingerprint_reader value, defaulting to
            // none, becomes the default for biometric_reader, so biometric_reader wins when set
            // and fingerprint_reader is used otherwise. A name that is no enum constant gives
            // none.
            String use_fingerprint_reader = getClientSettingAsString(db,
                    "biometric_reader", memberId,
                    getClientSettingAsString(db, "fingerprint_reader", memberId, BiometricScannerMode.none.name()));
            return BiometricScannerMode.valueOf(use_fingerprint_reader);
        } catch (Exception e) {
            return BiometricScannerMode.none;
        }
    }

    public static BiometricScannerMode getCFW2BiometricScannerMode(SQLiteAppDatabaseWrapper db, String memberId) {
        try {
            // Same two-key fallback as getBiometricScannerMode, with
            // use_biometric_validation_for_cwf2 overriding use_fingerprint_validation_for_cwf.
            String use_fingerprint_reader = getClientSettingAsString(db,
                    "use_biometric_validation_for_cwf2", memberId,
                    getClientSettingAsString(db, "use_fingerprint_validation_for_cwf", memberId, BiometricScannerMode.none.name()));
            return BiometricScannerMode.valueOf(use_fingerprint_reader);
        } catch (Exception e) {
            return BiometricScannerMode.none;
        }
    }

    public static boolean checkAuthenticationForPaperVoucherSales(SQLiteAppDatabaseWrapper db, String memberId) {
        try {
            // Authentication is on by default: with neither key set the value is "true".
            // Boolean.parseBoolean treats anything other than a case-insensitive "true" as false,
            // and any exception from the reads also gives false.
            String check_authentication_for_papervoucher_sales = getClientSettingAsString(db, "check_authentication_for_papervoucher_sales", memberId, getClientSettingAsString(db, "use_pin_code_for_voucher_sales", memberId, "true"));
            return Boolean.parseBoolean(check_authentication_for_papervoucher_sales);
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean checkAuthenticationForEVoucherSales(SQLiteAppDatabaseWrapper db, String memberId) {
        try {
            String val = getClientSettingAsString(db, "check_authentication_for_evoucher_sales", memberId, "true");
            return Boolean.parseBoolean(val);
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean isDetailedClientLoggingEnabled(SQLiteAppDatabaseWrapper db, String memberId) {
        try {
            // Off unless the setting holds "true" in any letter case.
            String val = getClientSettingAsString(db, "detailed_client_logging_enabled", memberId, "false");
            return Boolean.parseBoolean(val);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Unlike getBiometricScannerMode, the default with neither key set is optional, yet an
     * unrecognised stored value still falls back to none.
     */
    public static BiometricScannerMode getAttendanceBiometricScannerMode(SQLiteAppDatabaseWrapper db, String memberId) {
        try {
            String use_fingerprint_reader = getClientSettingAsString(db,
                    "attendance_biometric_reader", memberId,
                    getClientSettingAsString(db, "attendance_fingerprint_reader", memberId, BiometricScannerMode.optional.name()));
            return BiometricScannerMode.valueOf(use_fingerprint_reader);
        } catch (Exception e) {
            return BiometricScannerMode.none;
        }
    }

    public static boolean isAllowManualVoucherSerialEntry(SQLiteAppDatabaseWrapper db, String memberId) {
        return getClientSettingAsBoolean(db, "allow_manual_voucher_serial_entry", memberId, false);
    }

    /**
     * Expects "latitude,longitude", e.g. "1.5, 2.25" gives latitude 1.5 and longitude 2.25; parts
     * beyond the second are ignored. A missing setting (split on null), a single part or
     * non-numeric text throws a RuntimeException that is caught, so null means no usable mock
     * location.
     */
    public static Location getMockGPSLocation(SQLiteAppDatabaseWrapper db, String memberId) {
        String locationString = getClientSettingAsString(db, "mock_gps_location", memberId, null);
        try {
            String[] latLng = locationString.split(",");
            Location location = new Location();
            location.latitude = Double.parseDouble(latLng[0].trim());
            location.longitude = Double.parseDouble(latLng[1].trim());
            return location;
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    public static String getSlipPrintFont(SQLiteAppDatabaseWrapper db, String memberId) {
        ClientSetting cs = readClientSettingByName(db, "slip_print_font", memberId);
        return cs != null ? cs.getValue() : null;
    }

    public static String getSlipPrintFontSize(SQLiteAppDatabaseWrapper db, String memberId) {
        ClientSetting cs = readClientSettingByName(db, "slip_print_font_size", memberId);
        // "10.5" applies only when no setting exists at either level; the value is returned as
        // text and never parsed here.
        return cs != null ? cs.getValue() : "10.5";
    }

    /**
     * A member row counts only if it exists, is not deleted and has a non-null value; otherwise
     * the global row of the same name is returned, which may itself be null. From the member row
     * only name and value are copied into the result.
     */
    public static ClientSetting readClientSettingByName(SQLiteAppDatabaseWrapper db, String name, String memberId) {
        MemberClientSettingCompact2 mcs = MemberClientSettingRepository.readMemberClientSettingByNameAndMemberId(db, name, memberId);
        if (mcs != null && mcs.getValue() != null) {
            ClientSetting ret = new ClientSetting();
            ret.setName(mcs.getName());
            ret.setValue(mcs.getValue());
            return ret;
        } else {
            return ClientSettingRepository.readClientSettingByName(db, name);
        }
    }

    public static long getClientSettingAsLong(SQLiteAppDatabaseWrapper db, String name, String memberId) {
        return getClientSettingAsLong(db, name, memberId, 0L);
    }

    /**
     * The value goes through Long.parseLong, so a non-numeric stored value throws
     * NumberFormatException instead of returning defaultValue.
     */
    public static long getClientSettingAsLong(SQLiteAppDatabaseWrapper db, String name, String memberId, long defaultValue) {
        ClientSetting cs = readClientSettingByName(db, name, memberId);
        if (cs != null && cs.getValue() != null)
            return Long.parseLong(cs.getValue());
        else
            return defaultValue;
    }

    public static boolean getClientSettingAsBoolean(SQLiteAppDatabaseWrapper db, String name, String memberId, boolean defaultValue) {
        ClientSetting cs = readClientSettingByName(db, name, memberId);
        if (cs != null && cs.getValue() != null)
            return Boolean.parseBoolean(cs.getValue());
        else
            return defaultValue;
    }

    public static boolean getClientSettingAsBoolean(SQLiteAppDatabaseWrapper db, String name, String memberId) {
        return getClientSettingAsBoolean(db, name, memberId, false);
    }

    /**
     * The default applies only when no setting or a null value is found, so a stored empty string
     * is returned as is.
     */
    public static String getClientSettingAsString(SQLiteAppDatabaseWrapper db, String name, String memberId, String defaultValue) {
        ClientSetting cs = readClientSettingByName(db, name, memberId);
        if (cs != null && cs.getValue() != null)
            return cs.getValue();
        else
            return defaultValue;
    }

}
