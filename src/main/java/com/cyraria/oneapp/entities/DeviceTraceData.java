package com.cyraria.oneapp.entities;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.security.LoginInfo;
import com.cyraria.oneapp.util.Utils;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One report of where a device was, who was logged in on it and which app version it ran.
 * Stored in the app database until uploaded; the field names are the upload's JSON keys.
 */
public class DeviceTraceData implements Serializable {

	/**
	 * Changing this value makes traces serialized under the old value unreadable by Java
	 * serialization.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Local row id; not meaningful for a trace that was never stored.
	 */
	private long id;

	private Timestamp dated;

	private String deviceUID;

	/**
	 * Null when no location fix was available.
	 */
	private Double latitude;

	private Double longitude;

	/**
	 * Null when nobody was logged in.
	 */
	private String member_id;

	private String deviceVersion;

	private String deviceModel;

	/**
	 * Set only for traces exchanged in peer-to-peer sync.
	 */
	private Timestamp p2pSyncDated;

	private String imei;

	/**
	 * Builds a trace for this moment: the device's ANDROID_ID, model and IMEI (empty without the
	 * phone permission), the app version and the logged-in member. The location may be null; the
	 * coordinates then stay null.
	 */
	public static DeviceTraceData createTraceData(RedRoseApp app, android.location.Location location) {
		// id and p2pSyncDated are left at 0 and null; only storing or peer-to-peer sync sets them.
		DeviceTraceData trace = new DeviceTraceData();
		// This is the build time, not the location's own fix time.
		trace.setDated(new Timestamp(System.currentTimeMillis()));
		trace.setDeviceUID(Utils.getDeviceUID(app));
		// This factory sets both coordinates or neither.
		if (location != null) {
			trace.setLatitude(location.getLatitude());
			trace.setLongitude(location.getLongitude());
		}
		LoginInfo loginInfo = app.getLoginInfo();
		// The null check lets a trace be built before anyone logs in.
		if (loginInfo != null) {
			trace.setMember_id(loginInfo.getMemberId());
		}
		trace.setDeviceVersion(app.getVersionText());
		trace.setDeviceModel(Utils.getDeviceModel());
		trace.setImei(Utils.getImei(app));
		return trace;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Timestamp getDated() {
		return dated;
	}

	public void setDated(Timestamp dated) {
		this.dated = dated;
	}

	public String getDeviceUID() {
		return deviceUID;
	}

	public void setDeviceUID(String deviceUID) {
		this.deviceUID = deviceUID;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public String getMember_id() {
		return member_id;
	}

	public void setMember_id(String member_id) {
		this.member_id = member_id;
	}

	public String getDeviceVersion() {
		return deviceVersion;
	}

	public void setDeviceVersion(String deviceVersion) {
		this.deviceVersion = deviceVersion;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public Timestamp getP2pSyncDated() {
		return p2pSyncDated;
	}

	public void setP2pSyncDated(Timestamp p2pSyncDated) {
		this.p2pSyncDated = p2pSyncDated;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

}
