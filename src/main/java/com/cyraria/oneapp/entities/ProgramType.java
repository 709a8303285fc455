/*
 * Six program types, each with a log string; only SmartCard and SmartCardDistribution carry
 * non-empty text.
 */
package com.cyraria.oneapp.entities;

public enum ProgramType {
    SmartCard("Smart Card Sales"),
    SmartCardDistribution("E-Distribution"),
    ExternallyManaged(""),
    Voucher2(""),
    Online(""),
    VoucherInKind("");

    String logValue;

    ProgramType(String logValue) {
        this.logValue = logValue;
    }

    public String getLogValue() {
        return logValue;
    }

}
