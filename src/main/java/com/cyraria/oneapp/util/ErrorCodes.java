/*
 * Numeric error codes held as static int fields, each named after its own value and grouped by
 * leading digits.
 */
package com.cyraria.oneapp.util;

public class ErrorCodes {
    /**
     * These fields are not final, so they aren't compile-time constants and can't be used as
     * switch case labels. The 67xxx codes step by 100, from 67000 to 67700.
     */
    public static int ERROR_67000 = 67000;
    public static int ERROR_67100 = 67100;
    public static int ERROR_67200 = 67200;
    public static int ERROR_67300 = 67300;
    public static int ERROR_67400 = 67400;
    public static int ERROR_67500 = 67500;
    public static int ERROR_67600 = 67600;
    public static int ERROR_67700 = 67700;

    /**
     * The 88xxx, 87xxx and 89xxx groups each start at a round thousand and count up by one.
     */
    public static int ERROR_88000 = 88000;
    public static int ERROR_88001 = 88001;
    public static int ERROR_88002 = 88002;

    public static int ERROR_87000 = 87000;
    public static int ERROR_87001 = 87001;
    public static int ERROR_87002 = 87002;

    public static int ERROR_89000 = 89000;
    public static int ERROR_89001 = 89001;
    public static int ERROR_89002 = 89002;
    public static int ERROR_89003 = 89003;
    public static int ERROR_89004 = 89004;
    public static int ERROR_89005 = 89005;

    /**
     * The 90xxx group runs without gaps from 90000 to 90017, which makes eighteen codes.
     */
    public static int ERROR_90000 = 90000;
    public static int ERROR_90001 = 90001;
    public static int ERROR_90002 = 90002;
    public static int ERROR_90003 = 90003;
    public static int ERROR_90004 = 90004;
    public static int ERROR_90005 = 90005;
    public static int ERROR_90006 = 90006;
    public static int ERROR_90007 = 90007;
    public static int ERROR_90008 = 90008;
    public static int ERROR_90009 = 90009;
    public static int ERROR_90010 = 90010;
    public static int ERROR_90011 = 90011;
    public static int ERROR_90012 = 90012;
    public static int ERROR_90013 = 90013;
    public static int ERROR_90014 = 90014;
    public static int ERROR_90015 = 90015;
    public static int ERROR_90016 = 90016;
    public static int ERROR_90017 = 90017;

    /**
     * The only code outside the 67xxx to 90xxx ranges.
     */
    public static int ERROR_10001 = 10001;
}
