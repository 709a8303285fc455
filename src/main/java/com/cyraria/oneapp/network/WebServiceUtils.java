/*
 * Declares the client's contract with the remote service. The factory below backs it with either
 * an HTTP or a peer-to-peer implementation, each built around the app object. Its methods fall
 * into three groups: session calls (cookies, login, connection check and byte counter), pulls that
 * take a version cursor and usually a row limit and return the next batch of records, and pushes
 * that send a list of local records and return nothing. Apart from clearCookies, checkConnection
 * and getReceivedBytes, every method declares the same three checked exceptions, so callers must
 * handle authentication, I/O and UI failures at each call.
 */
package com.cyraria.oneapp.network;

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

import java.io.IOException;
import java.util.ArrayList;

public interface WebServiceUtils {
    void clearCookies();

    LoginResponse login( String passwordHash, String countryId ) throws AuthenticationException2, IOException, UIException;

    /**
     * Declares no checked exceptions, so the connection state reaches the caller only through the
     * boolean result or an unchecked exception.
     */
    boolean checkConnection();

    /**
     * Pulls use one of two cursor types, VersionSeqPair or VersionNumericIdPair, and these
     * signatures fix which one goes with each record kind, so a caller that stores sync positions
     * must keep the matching type per kind. The limit is a boxed Integer, so the type admits null,
     * and what null means is left to the implementation.
     */
    User[] getLoginsAfter( VersionSeqPair version, Integer limit ) throws AuthenticationException2, IOException, UIException;

    /**
     * This pull takes no limit argument, and neither do the unit-type and client-setting pulls, so
     * the implementation alone decides their batch size.
     */
    MemberClientSettingCompact2[] getMemberClientSettingsAfter2( VersionNumericIdPair version ) throws AuthenticationException2, IOException, UIException;

    /**
     * Some pulls wrap their batch in an ExternalizablePack, while others, such as the
     * geo-hierarchy and warehouse pulls, return plain arrays, so callers unpack each form
     * differently.
     */
    ExternalizablePack<VoucherStockCompact4> getVoucherStocksStartingWithVersion4( VersionNumericIdPair version, Integer limit ) throws AuthenticationException2, IOException, UIException;

    ExternalizablePack<CommodityStockTransactionCompact> getCommodityStockTransactionsStartingWithVersion( VersionNumericIdPair version, Integer limit ) throws AuthenticationException2, IOException, UIException;

    ExternalizablePack<BeneficiaryCardCompact3> getBeneficiaryCardsStartingWithVersion3( VersionSeqPair version, Integer limit ) throws AuthenticationException2, IOException, UIException;

    GeoHierarchy[] getGeoHiearchiesAfter( VersionNumericIdPair version, Integer limit ) throws AuthenticationException2, IOException, UIException;

    /**
     * Unlike the network calls, this counter declares no checked exceptions, so reading it needs
     * no error handling.
     */
    long getReceivedBytes();

    /**
     * Pushes take an ArrayList of local records and return void, so finishing without an exception
     * is the only success signal the caller gets.
     */
    void uploadBeneficiaryCardRegistrationData2( ArrayList<BeneficiaryCardRegistrationData2> attachedData ) throws AuthenticationException2, IOException, UIException;

    void uploadCFW2SiteProgress( ArrayList<CFW2SiteProgress> progress ) throws AuthenticationException2, IOException, UIException;

    /**
     * Unlike the other pushes, this one sends a single pack and returns a boolean, which carries
     * the outcome back to the caller.
     */
    boolean postUpdateCheckPack( UpdateCheckPack2 updateCheckPack ) throws AuthenticationException2, IOException, UIException;

    /**
     * Because of the wildcard return type, callers can read the elements as BeneficiaryCompact4,
     * but the compiler will not let them add items to the pack.
     */
    ExternalizablePack<? extends BeneficiaryCompact4> getBeneficiariesStartingWithVersion4( VersionSeqPair version, Integer limit ) throws AuthenticationException2, IOException, UIException;

    CommodityStockWaybill[] getCommodityStockWaybillsStartingWithVersion(VersionSeqPair version, Integer limit ) throws AuthenticationException2, IOException, UIException;

    void uploadCommodityStockWaybillActions( ArrayList<CommodityStockWaybillAction> actions ) throws AuthenticationException2, IOException, UIException;

    void uploadCommodityStockTransferActions(ArrayList<CommodityStockTransferAction> actions ) throws AuthenticationException2, IOException, UIException;

    void uploadEventSessionAttendances( ArrayList<EventSessionAttendanceCompact> attendances ) throws AuthenticationException2, IOException, UIException;

    ExternalizablePack<EventSessionCompact2> getEventSessionsStartingWithVersion3( VersionNumericIdPair version, Integer limit ) throws AuthenticationException2, IOException, UIException;

    void uploadSales( ArrayList<Sales> sales ) throws AuthenticationException2, IOException, UIException;

    Warehouse[] getWarehousesStartingWithVersion( VersionSeqPair version, Integer limit ) throws AuthenticationException2, IOException, UIException;

    ExchangeRate[] getExchangeRatesAfter( VersionNumericIdPair version, Integer limit ) throws AuthenticationException2, IOException, UIException;

    CFW2Site[] getCFW2SitesStartingWithVersion( VersionNumericIdPair version, Integer limit) throws AuthenticationException2, IOException, UIException;

    InventoryPart[] getInventoryPartsStartingWithVersion( VersionSeqPair version, Integer limit ) throws AuthenticationException2, IOException, UIException;

    UnitType[] getUnitTypesAfter( VersionSeqPair version ) throws AuthenticationException2, IOException, UIException;

    ExternalizablePack<SalesBasketCompact> getSalesBasketsStartingWithVersion( VersionSeqPair version, Integer limit) throws AuthenticationException2, IOException, UIException;

    void uploadBiometricRegistrations( ArrayList<BiometricRegistrationCompact> registrations ) throws AuthenticationException2, IOException, UIException;

    ExternalizablePack<BiometricInfoCompact2> getBiometricInfosStartingWithVersion3( VersionNumericIdPair version, Integer limit ) throws AuthenticationException2, IOException, UIException;

    ClientSetting[] getClientSettingsAfter( VersionSeqPair version ) throws AuthenticationException2, IOException, UIException;

    /**
     * This is the only pull keyed by a bare Long version plus a String type instead of a cursor
     * pair, and it takes no limit.
     */
    ActivityDesc[] getActivityDescsStartingWithVersion( Long version, String type ) throws AuthenticationException2, IOException, UIException;

    ExternalizablePack<VendorGroupCompact> getVendorGroupsStartingWithVersion( VersionSeqPair version, Integer limit ) throws AuthenticationException2, IOException, UIException;

    void uploadTransactionsOnChip2( ArrayList<RawTransactionOnChip> transactions ) throws AuthenticationException2, IOException, UIException;

    void uploadBiometricVerifications( ArrayList<BiometricVerification> biometricVerifications ) throws AuthenticationException2, IOException, UIException;

    ExternalizablePack<UserGroupCompact> getUserGroupsStartingWithVersion( VersionSeqPair version, Integer limit ) throws AuthenticationException2, IOException, UIException;

    void uploadClockInOutActivities( ArrayList<CFW2ClockInOutRaw> clockInOutActivities ) throws AuthenticationException2, IOException, UIException;

    /**
     * This is the only push that returns a value: a String comes back from the service in exchange
     * for the token.
     */
    String uploadTemporaryProvisionToken( String token ) throws AuthenticationException2, IOException, UIException;

    void uploadRRC2Forms( ArrayList<RRC2FormInstance> forms ) throws AuthenticationException2, IOException, UIException;

    ExternalizablePack<RRC2TaskDefinitionCompact2> getRRCollect2TaskDefinitionsStartingWithVersion2( VersionNumericIdPair version, Integer limit ) throws AuthenticationException2, IOException, UIException;

    /**
     * The whole backup is passed as one byte array, so it must fit in memory before the call.
     */
    void uploadDBBackup( byte[] dbBackup ) throws AuthenticationException2, IOException, UIException;

    void uploadTraceData( ArrayList<DeviceTraceData> traceData ) throws AuthenticationException2, IOException, UIException;
}
