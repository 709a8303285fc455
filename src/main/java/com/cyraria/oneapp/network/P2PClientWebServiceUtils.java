/*
 * Holds the application object and a session id, and implements WebServiceUtils for a peer-to-peer
 * client. clearCookies drops the session id while holding this object's lock. checkConnection
 * always reports no connection and getReceivedBytes reports -1.
 */
package com.cyraria.oneapp.network;

import com.cyraria.oneapp.RedRoseApp;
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

public class P2PClientWebServiceUtils implements WebServiceUtils{
    /**
     * Starts as null; clearCookies sets it back to null inside synchronized(this), so that reset
     * cannot interleave with other code that synchronizes on this instance.
     */
    private String sessionId = null;
    /**
     * The application object given to the constructor, kept for the lifetime of this instance.
     */
    private RedRoseApp app;

    private static final int PORT = 4002;

    public P2PClientWebServiceUtils(RedRoseApp app) {
        this.app = app;
    }

    @Override
    public void clearCookies() {
        // The lock is the instance itself, so the reset waits for, and excludes, any other block
        // synchronized on this same object.
        synchronized (this){
            sessionId = null;
        }
    }

    @Override
    public LoginResponse login(String email, String password) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public ClientSetting[] getClientSettingsAfter(VersionSeqPair syncPoint) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public MemberClientSettingCompact2[] getMemberClientSettingsAfter2(VersionNumericIdPair syncPoint) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public UnitType[] getUnitTypesAfter(VersionSeqPair syncPoint) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public ActivityDesc[] getActivityDescsStartingWithVersion(Long v, String l) {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public InventoryPart[] getInventoryPartsStartingWithVersion(VersionSeqPair syncPoint, Integer itemCount) {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public GeoHierarchy[] getGeoHiearchiesAfter(VersionNumericIdPair syncPoint, Integer itemCount) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public ExchangeRate[] getExchangeRatesAfter(VersionNumericIdPair syncPoint, Integer itemCount) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public User[] getLoginsAfter(VersionSeqPair syncPoint, Integer itemCount) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public ExternalizablePack<VendorGroupCompact> getVendorGroupsStartingWithVersion(VersionSeqPair syncPoint, Integer itemCount) {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public ExternalizablePack<UserGroupCompact> getUserGroupsStartingWithVersion(VersionSeqPair syncPoint, Integer itemCount) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public ExternalizablePack<SalesBasketCompact> getSalesBasketsStartingWithVersion(VersionSeqPair syncPoint, Integer itemCount) {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public ExternalizablePack<EventSessionCompact2> getEventSessionsStartingWithVersion3(VersionNumericIdPair syncPoint, Integer itemCount) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public CFW2Site[] getCFW2SitesStartingWithVersion(VersionNumericIdPair syncPoint, Integer itemCount) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public CommodityStockWaybill[] getCommodityStockWaybillsStartingWithVersion(VersionSeqPair syncPoint, Integer itemCount) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public ExternalizablePack<CommodityStockTransactionCompact> getCommodityStockTransactionsStartingWithVersion(VersionNumericIdPair syncPoint, Integer itemCount) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public ExternalizablePack<BeneficiaryCompact4> getBeneficiariesStartingWithVersion4(VersionSeqPair syncPoint, Integer itemCount) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public ExternalizablePack<BeneficiaryCardCompact3> getBeneficiaryCardsStartingWithVersion3(VersionSeqPair syncPoint, Integer bulkSize) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public ExternalizablePack<BiometricInfoCompact2> getBiometricInfosStartingWithVersion3(VersionNumericIdPair syncPoint, Integer itemCount) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public ExternalizablePack<VoucherStockCompact4> getVoucherStocksStartingWithVersion4(VersionNumericIdPair syncPoint, Integer itemCount) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public ExternalizablePack<RRC2TaskDefinitionCompact2> getRRCollect2TaskDefinitionsStartingWithVersion2(VersionNumericIdPair syncPoint, Integer itemCount) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public Warehouse[] getWarehousesStartingWithVersion(VersionSeqPair syncPoint, Integer itemCount) {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public void uploadSales(ArrayList<Sales> sales) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public void uploadCFW2SiteProgress(ArrayList<CFW2SiteProgress> progressList) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public void uploadClockInOutActivities(ArrayList<CFW2ClockInOutRaw> clockInOutCFW2s) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public void uploadRRC2Forms(ArrayList<RRC2FormInstance> forms) throws AuthenticationException2, UIException, IOException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public void uploadBeneficiaryCardRegistrationData2(ArrayList<BeneficiaryCardRegistrationData2> data) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public void uploadBiometricRegistrations(ArrayList<BiometricRegistrationCompact> regs) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public void uploadTransactionsOnChip2(ArrayList<RawTransactionOnChip> transactions) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public void uploadBiometricVerifications(ArrayList<BiometricVerification> verifications) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public void uploadCommodityStockWaybillActions(ArrayList<CommodityStockWaybillAction> actions) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public void uploadCommodityStockTransferActions(ArrayList<CommodityStockTransferAction> transferActions) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public void uploadEventSessionAttendances(ArrayList<EventSessionAttendanceCompact> attendances) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public void uploadTraceData(ArrayList<DeviceTraceData> traceDataList) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public void uploadDBBackup(byte[] content) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public boolean postUpdateCheckPack(UpdateCheckPack2 clientPack) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public boolean checkConnection() {
        // Returns false with no check at all, so any caller that tests it before network work will
        // treat the connection as absent.
        return false;
    }

    @Override
    public long getReceivedBytes() {
        // -1 lies outside the range of a real byte count, which can't be negative, so it can be
        // told apart from zero bytes received.
        return -1;
    }

    @Override
    public String uploadTemporaryProvisionToken(String provisionToken) throws AuthenticationException2, IOException, UIException {
        throw new RuntimeException("Not implemented yet");
    }
}
