/*
 * Plain holder for one sales summary row with a row number, a name, an amount, a date and an
 * activity name, and no logic beyond getters and setters. The amount is stored as a String, so any
 * number formatting or parsing happens in the code that fills or reads it.
 */
package com.cyraria.oneapp.entities.pseudo;

import java.util.Date;

public class SalesHeader {

    private Long rownum;
    private String fullName;
    private String salesAmount;
    private Date salesDate;
    private String activityName;

    public Long getRownum() {
        return rownum;
    }

    public void setRownum(Long rownum) {
        this.rownum = rownum;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getSalesAmount() {
        return salesAmount;
    }

    public void setSalesAmount(String salesAmount) {
        this.salesAmount = salesAmount;
    }

    public Date getSalesDate() {
        return salesDate;
    }

    public void setSalesDate(Date salesDate) {
        this.salesDate = salesDate;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }
}
