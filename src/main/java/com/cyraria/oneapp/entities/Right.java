/*
 * Provides an enum-like registry of access right names. When the class loads, each constant string
 * is wrapped in a Right and registered once, which fills a list that keeps registration order and
 * a map for lookup by name. valueOf, isRegistered, values and getRights read that registry.
 * Equality depends only on the name, so two Right objects with the same name are interchangeable.
 */
package com.cyraria.oneapp.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Right implements Serializable {

    /**
     * Each string value is identical to the identifier of its constant, so the output of name()
     * can be passed straight back to valueOf.
     */
    public static final String ONEAPP_BENEFICIARY_BASIC_DATA_ACCESS = "ONEAPP_BENEFICIARY_BASIC_DATA_ACCESS";
    public static final String ONEAPP_BENEFICIARY_BIOMETRIC_DATA_ACCESS = "ONEAPP_BENEFICIARY_BIOMETRIC_DATA_ACCESS";
    public static final String ONEAPP_BENEFICIARY_BIOMETRIC_DATA_REGISTRATION = "ONEAPP_BENEFICIARY_BIOMETRIC_DATA_REGISTRATION";

    public static final String ONEAPP_SYSTEM_USER_BASIC_DATA_ACCESS = "ONEAPP_SYSTEM_USER_BASIC_DATA_ACCESS";

    public static final String ONEAPP_BENEFICIARY_CARD_STATUS_VIEW = "ONEAPP_BENEFICIARY_CARD_STATUS_VIEW";

    public static final String ONEAPP_VOUCHER_BENEFICIARY_DELIVER = "ONEAPP_VOUCHER_BENEFICIARY_DELIVER";
    public static final String ONEAPP_VOUCHER_VENDOR_COLLECT = "ONEAPP_VOUCHER_VENDOR_COLLECT";
    public static final String ONEAPP_VOUCHER_VENDOR_COLLECT_SUPERVISOR = "ONEAPP_VOUCHER_VENDOR_COLLECT_SUPERVISOR";

    public static final String ONEAPP_SALES_AND_SALES_HISTORY = "ONEAPP_SALES_AND_SALES_HISTORY";

    public static final String ONEAPP_CARD_ACTIVATION_BENEFICIARY = "ONEAPP_CARD_ACTIVATION_BENEFICIARY";
    public static final String ONEAPP_CARD_ACTIVATION_VENDOR = "ONEAPP_CARD_ACTIVATION_VENDOR";
    public static final String ONEAPP_CARD_RESET = "ONEAPP_CARD_RESET";
    public static final String ONEAPP_CARD_DEBUG_VIEW = "ONEAPP_CARD_DEBUG_VIEW";

    public static final String ONEAPP_EVENT_ATTENDANCE = "ONEAPP_EVENT_ATTENDANCE";

    public static final String ONEAPP_DOWNLOAD_P2P_MASTER_DATA = "ONEAPP_DOWNLOAD_P2P_MASTER_DATA";
    public static final String ONEAPP_CASHFORWORK2_SITE_PROGRESS = "ONEAPP_CASHFORWORK2_SITE_PROGRESS";
    public static final String ONEAPP_CASHFORWORK2_CLOCK_IN_OUT = "ONEAPP_CASHFORWORK2_CLOCK_IN_OUT";
    public static final String ONEAPP_FINGERPRINT_VERIFICATION = "ONEAPP_FINGERPRINT_VERIFICATION";
    public static final String ONEAPP_LOGISTICS_TRUCK_LOADER = "ONEAPP_LOGISTICS_TRUCK_LOADER";
    public static final String ONEAPP_LOGISTICS_TRUCK_UNLOADER = "ONEAPP_LOGISTICS_TRUCK_UNLOADER";
    public static final String ONEAPP_CASHFORWORK_SITE_PROGRESS = "ONEAPP_CASHFORWORK_SITE_PROGRESS";
    public static final String ONEAPP_CASHFORWORK_ATTENDANCE = "ONEAPP_CASHFORWORK_ATTENDANCE";
    public static final String ONEAPP_BENEFICIARY_EMBEDDED_BIOMETRIC_DATA_REGISTRATION = "ONEAPP_BENEFICIARY_EMBEDDED_BIOMETRIC_DATA_REGISTRATION";

    public static final String ONEAPP_RRCOLLECT2_DATA_VIEWER = "ONEAPP_RRCOLLECT2_DATA_VIEWER";

    public static final String ONEAPP_RRCOLLECT2_DATA_COLLECTOR = "ONEAPP_RRCOLLECT2_DATA_COLLECTOR";

    public static final String ONEAPP_COMMODITY_STOCK = "ONEAPP_COMMODITY_STOCK";

    /**
     * Static initializers run in textual order, so both collections must be declared and created
     * above the static block; if they were moved below it, registerRight would find them null.
     */
    private static List<Right> rights = new ArrayList<>();

    /**
     * Map that stores right names and the corresponding {@link Right} instances.
     */
    private static LinkedHashMap<String, Right> nameToRightMap = new
            LinkedHashMap<>();

    static {
        // Adds each right in the order listed, and that order is what values() and getRights()
        // return. Registering the same name twice would throw here and make class initialization
        // fail.
        registerRight(new
                Right(Right.ONEAPP_BENEFICIARY_BASIC_DATA_ACCESS));
        registerRight(new
                Right(Right.ONEAPP_BENEFICIARY_BIOMETRIC_DATA_ACCESS));
        registerRight(new Right(Right
                .ONEAPP_BENEFICIARY_BIOMETRIC_DATA_REGISTRATION));
        registerRight(new Right(Right
                .ONEAPP_SYSTEM_USER_BASIC_DATA_ACCESS));
        registerRight(new Right(Right
                .ONEAPP_BENEFICIARY_CARD_STATUS_VIEW));
        registerRight(new Right(Right
                .ONEAPP_VOUCHER_BENEFICIARY_DELIVER));
        registerRight(new Right(Right
                .ONEAPP_VOUCHER_VENDOR_COLLECT));
        registerRight(new Right(Right
                .ONEAPP_VOUCHER_VENDOR_COLLECT_SUPERVISOR));
        registerRight(new Right(Right
                .ONEAPP_SALES_AND_SALES_HISTORY));
        registerRight(new Right(Right
                .ONEAPP_CARD_ACTIVATION_BENEFICIARY));
        registerRight(new Right(Right
                .ONEAPP_CARD_ACTIVATION_VENDOR));
        registerRight(new Right(Right.ONEAPP_CARD_RESET));
        registerRight(new Right(Right.ONEAPP_CARD_DEBUG_VIEW));
        registerRight(new Right(Right.ONEAPP_EVENT_ATTENDANCE));
        registerRight(new Right(Right.ONEAPP_DOWNLOAD_P2P_MASTER_DATA));
        registerRight(new Right(Right.ONEAPP_CASHFORWORK2_SITE_PROGRESS));
        registerRight(new Right(Right.ONEAPP_CASHFORWORK2_CLOCK_IN_OUT));
        registerRight(new Right(Right.ONEAPP_FINGERPRINT_VERIFICATION));
        registerRight(new Right(Right.ONEAPP_LOGISTICS_TRUCK_LOADER));
        registerRight(new Right(Right.ONEAPP_LOGISTICS_TRUCK_UNLOADER));
        registerRight(new Right(Right.ONEAPP_CASHFORWORK_SITE_PROGRESS));
        registerRight(new Right(Right.ONEAPP_CASHFORWORK_ATTENDANCE));
        registerRight(new Right(Right.ONEAPP_BENEFICIARY_EMBEDDED_BIOMETRIC_DATA_REGISTRATION));
        registerRight(new Right(Right.ONEAPP_RRCOLLECT2_DATA_VIEWER));
        registerRight(new Right(Right.ONEAPP_RRCOLLECT2_DATA_COLLECTOR));
        registerRight(new Right(Right.ONEAPP_COMMODITY_STOCK));
    }

    private String name;

    /**
     * The constructor does not register anything; only registerRight adds a right to the lookup
     * tables, so a Right built directly is unknown to valueOf.
     */
    public Right(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Call this method using a static initializer to make a right object
     * available.
     *
     * @param right the right value to be registered
     */
    public static void registerRight(Right right) {
        // The duplicate check runs first, so a repeated name fails with the already-registered
        // message before its syntax is checked.
        if (nameToRightMap.containsKey(right.name())) {
            throw new IllegalArgumentException("Right " + right + " already " +
                    "registered. Cannot register again");
        }

        String msg = "Invalid right name " + right.name() + "! Right " +
                "names should conform to java variable name declaration syntax!";

        // A name is rejected when it begins with a lowercase letter or underscore and continues
        // with only word characters, for example card_reset. All-uppercase names such as
        // ONEAPP_CARD_RESET do not match, so they pass.
        if (right.name().matches("^[_a-z]\\w*$"))
            throw new IllegalArgumentException(msg);

        // The list and the map are updated together, so isRegistered and valueOf agree with
        // values() on which rights exist.
        rights.add(right);
        nameToRightMap.put(right.name(), right);
    }

    public static List<Right> getRights() {
        // Returns a fresh copy, so callers can modify or iterate the result without affecting the
        // registry.
        return new CopyOnWriteArrayList<>(rights);
    }

    public static Right[] values() {
        // Copies into a new array sized at the moment of the call, keeping registration order.
        Right[] valArray = new Right[rights.size()];
        for (int i = 0, len = rights.size(); i < len; i++)
            valArray[i] = rights.get(i);
        return valArray;
    }

    /**
     * Checks whether a right is registered.
     *
     * @param name the name to check
     * @return <code>true</code> if and only if a right with that name is
     * already registered.
     */
    public static boolean isRegistered(String name) {
        return nameToRightMap.containsKey(name);
    }

    /**
     * This is a replacement for {@link Enum#valueOf(Class, String)} so
     * enumerations can be handled the same way.
     *
     * @param name the name of the right to load
     * @return the corresponding right
     */
    public static Right valueOf(String name) {
        // The lookup is an exact, case-sensitive match on the map's String keys. An unknown or
        // null name throws IllegalArgumentException instead of returning null.
        Right r = nameToRightMap.get(name);
        if (r == null) {
            throw new IllegalArgumentException(
                    "Right " + name + " is not registered on " + Right.class
                            .getName() + "!");
        }
        return r;
    }

    /**
     * equals and hashCode both depend on the name only, so equal rights hash alike in
     * hash-based collections.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Right) {
            return ((Right) obj).name().equals(name());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Guards against a null name, which the public constructor accepts.
        return name == null ? 0 : name.hashCode();
    }
}
