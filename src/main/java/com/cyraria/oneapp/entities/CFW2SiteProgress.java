package com.cyraria.oneapp.entities;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One progress report for a cash-for-work site: the progress value, an optional photo and the
 * place it was taken. Stored locally until uploaded; the field names are the upload's JSON keys.
 */
public class CFW2SiteProgress extends BaseObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Not filled in by this class; whoever builds the report sets it.
	 */
	private Date creationDate;

	/**
	 * Optional photo of the site; may be null.
	 */
	private Image image;

	/**
	 * Null when no position was captured.
	 */
	private Location location;

	private String description;

	/**
	 * BigDecimal keeps the reported value exact through storage and upload. It is null until set.
	 */
	private BigDecimal progress;

	private String deviceUID;

	/**
	 * Member who logged the report.
	 */
	private String loggedBy_id;

	/**
	 * A boxed Long, so a report without a site stays null rather than 0, unlike the primitive ids
	 * of BaseNumericObject.
	 */
	private Long cfwSite_id;

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getProgress() {
		return progress;
	}

	public void setProgress(BigDecimal progress) {
		this.progress = progress;
	}

	public String getDeviceUID() {
		return deviceUID;
	}

	public void setDeviceUID(String deviceUID) {
		this.deviceUID = deviceUID;
	}

	public String getLoggedBy_id() {
		return loggedBy_id;
	}

	public void setLoggedBy_id(String loggedBy_id) {
		this.loggedBy_id = loggedBy_id;
	}

	public Long getCfwSite_id() {
		return cfwSite_id;
	}

	public void setCfwSite_id(Long cfwSite_id) {
		this.cfwSite_id = cfwSite_id;
	}

}
