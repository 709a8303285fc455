/*
 * Holds the account data of one application user on top of BaseObject: name, credentials, rights,
 * status, member type and shop details. Apart from plain accessors, its only logic is
 * commaSeparatedRights, which turns the rights array into one string.
 */
package com.cyraria.oneapp.entities.pseudo;

import com.cyraria.oneapp.entities.AccountStatus;
import com.cyraria.oneapp.entities.BaseObject;

import org.apache.commons.lang3.StringUtils;

public class User extends BaseObject {

	private static final long serialVersionUID = 1L;

	private String fullName;

	private String password;
	private String[] rights;
	private String username;
	private AccountStatus accountStatus;
	private Long gh_id;
	/**
	 * The member type reuses the MemberTypes enum nested in VoucherStockCompact4 instead of a type
	 * of its own.
	 */
	private VoucherStockCompact4.MemberTypes memberType;
	private String shortCode;
	private String iqId;

	private String shopName;

	private boolean supervisor;

	public AccountStatus getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(AccountStatus accountStatus) {
		this.accountStatus = accountStatus;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String[] getRights() {
		return rights;
	}

	public void setRights(String[] rights) {
		this.rights = rights;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Long getGh_id() {
		return gh_id;
	}

	public void setGh_id(Long gh_id) {
		this.gh_id = gh_id;
	}

	public VoucherStockCompact4.MemberTypes getMemberType() {
		return memberType;
	}

	public void setMemberType(VoucherStockCompact4.MemberTypes memberType) {
		this.memberType = memberType;
	}

	public String getShortCode() {
		return shortCode;
	}

	public void setShortCode(String shortCode) {
		this.shortCode = shortCode;
	}

	public String getIqId() {
		return iqId;
	}

	public void setIqId(String iqId) {
		this.iqId = iqId;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public boolean isSupervisor() {
		return supervisor;
	}

	public void setSupervisor(boolean supervisor) {
		this.supervisor = supervisor;
	}

	/**
	 * Returns an empty string when rights is null, and otherwise joins the entries with commas and
	 * no spaces. For example {"sale", "admin"} gives "sale,admin" and an empty array gives an
	 * empty string. A null entry becomes an empty segment, as StringUtils.join does.
	 */
	public String commaSeparatedRights() {
		if (this.getRights() == null) {
			return "";
		} else {
			return StringUtils.join(this.getRights(), ',');
		}
	}
}
