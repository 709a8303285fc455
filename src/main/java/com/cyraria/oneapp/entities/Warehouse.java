/*
 * Stores a warehouse's type, name, phone number and ghId, plus the usernames in charge; those
 * names are kept only as one comma-joined string, which the list accessors convert to and from.
 */
package com.cyraria.oneapp.entities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Warehouse extends BaseObject {

    private String warehouseType;
    private String name;
    private String phoneNumber1;
    private Long ghId;

    /**
     * Sole backing store for the users in charge; the list accessors and the raw string accessors
     * both read and write this one field.
     */
    private String commaSeparatedUsersInCharge;

    public String getWarehouseType() {
        return warehouseType;
    }

    public void setWarehouseType(String warehouseType) {
        this.warehouseType = warehouseType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber1() {
        return phoneNumber1;
    }

    public void setPhoneNumber1(String phoneNumber1) {
        this.phoneNumber1 = phoneNumber1;
    }

    public Long getGhId() {
        return ghId;
    }

    public void setGhId(Long ghId) {
        this.ghId = ghId;
    }

    /**
     * Splits on commas, so "a,b" gives [a, b]; a null or empty string gives a new empty list,
     * otherwise the list is fixed-size and add or remove on it throws.
     */
    public List<String> getUsersInCharge() {
        if (StringUtils.isNotEmpty(commaSeparatedUsersInCharge)) {
            return Arrays.asList(commaSeparatedUsersInCharge.split(","));
        } else {
            return new ArrayList<String>();
        }
    }

    /**
     * Joins with commas, so a name containing a comma reads back as two entries; a null list
     * stores null, an empty list stores "" and both read back as an empty list.
     */
    public void setUsersInCharge(List<String> usersInChargeUserNames) {
        if (usersInChargeUserNames != null) {
            commaSeparatedUsersInCharge = StringUtils.join(usersInChargeUserNames, ',');
        } else {
            commaSeparatedUsersInCharge = null;
        }
    }

    public String getCommaSeparatedUsersInCharge() {
        return commaSeparatedUsersInCharge;
    }

    public void setCommaSeparatedUsersInCharge(String commaSeparatedUsersInCharge) {
        this.commaSeparatedUsersInCharge = commaSeparatedUsersInCharge;
    }

}
