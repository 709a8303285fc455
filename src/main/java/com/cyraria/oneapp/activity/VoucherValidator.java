/*
 * Holds the checks run on a scanned voucher during sales and distribution. Each method returns
 * normally when its check passes and otherwise throws UIException with a localised message naming
 * the serial, so a caller can run them in sequence and stop at the first failure. The stored
 * Context is used only to resolve these messages. Some checks read the user database, either to
 * decide (child geo hierarchies, existing sales lines) or only to put a name into the message.
 */
package com.cyraria.oneapp.activity;

import android.content.Context;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.user.ActivityDescRepository;
import com.cyraria.oneapp.db.repository.user.BeneficiaryRepository;
import com.cyraria.oneapp.db.repository.user.GeoHierarchyRepository;
import com.cyraria.oneapp.db.repository.user.RepositoryFactory;
import com.cyraria.oneapp.db.repository.user.SalesRepository;
import com.cyraria.oneapp.db.repository.user.UserRepository;
import com.cyraria.oneapp.entities.BeneficiaryCardStatus;
import com.cyraria.oneapp.entities.GeoHierarchy;
import com.cyraria.oneapp.entities.pseudo.ActivityDesc;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCompact4;
import com.cyraria.oneapp.entities.pseudo.User;
import com.cyraria.oneapp.entities.pseudo.VoucherStockCompact4;
import com.cyraria.oneapp.util.UIException;
import com.cyraria.oneapp.voucher.Voucher;

import java.util.List;
import java.util.Objects;

// TODO consider placing those validation methods in validator service classes
public class VoucherValidator {
	/**
	 * Used only for getString when building the exception messages.
	 */
	Context context;

	public VoucherValidator(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Checks run in order: unknown stock, stock with no activity, then signature mismatch. The
	 * null check must come first because the later ones dereference vs. The stock signature is
	 * turned into an Integer so Objects.equals compares it with the voucher's signature as like
	 * types.
	 */
	public void validateVoucherStock(VoucherStockCompact4 vs, Voucher v, String voucherSerial) throws UIException {
		if (vs == null)
			throw new UIException(context.getString(R.string.wizard_voucherscan_voucher_is_not_known, voucherSerial));
		else if (vs.getActivityId() == null)
			throw new UIException(context.getString(R.string.wizard_voucherscan_voucher_is_not_assigned_to_an_activity, voucherSerial));
		else if (!Objects.equals(v.getSignature(), Integer.valueOf(vs.getSignature())))
			throw new UIException(context.getString(R.string.wizard_voucherscan_voucher_signature_invalid, voucherSerial));
	}

	public void validateVoucherActivity(SQLiteUserDatabaseWrapper db, String activityId, String scannedActivityId, String serial) throws UIException {
		// Descriptions are read only on mismatch; the message lists the scanned activity's name
		// before the expected one.
		if (!Objects.equals(activityId, scannedActivityId)) {
			ActivityDesc activityDesc1 = ActivityDescRepository.readActivityDescByActivityId(db, activityId, true);
			ActivityDesc activityDesc2 = ActivityDescRepository.readActivityDescByActivityId(db, scannedActivityId, true);
			throw new UIException(context.getString(R.string.wizard_voucherscan_this_voucher_belongs_to_another_activity, serial, activityDesc2.resolveName(), activityDesc1.resolveName()));
		}
	}

	public void validateVoucherIsLeaflet(Voucher v, String voucherSerial) throws UIException {
		if (!v.isLeaflet()) {
			throw new UIException(context.getString(R.string.voucher_sales_voucherscan_this_barcode_belongs_to_a_package_please_scan_a_leaflet, voucherSerial));
		}
	}

	public void validateVoucherIsSuspended(VoucherStockCompact4 vs, String voucherSerial) throws UIException {
		// Suspended gets its own message, and every other status that is not Active is reported as
		// cancelled.
		if (vs.getStatus() == BeneficiaryCardStatus.Suspended)
			throw new UIException(context.getString(R.string.wizard_voucherscan_voucher_is_suspended, voucherSerial));
		else if (vs.getStatus() != BeneficiaryCardStatus.Active)
			throw new UIException(context.getString(R.string.wizard_voucherscan_voucher_is_cancelled, voucherSerial));
	}

	public void validateIfVendorRestricted(RedRoseApp app, VoucherStockCompact4 vs, String voucherSerial) throws UIException {
		// The restriction is checked against the logged-in member id, and that member's user
		// record is read only to put the full name into the message.
		if (vs.isVendorRestricted(app.getLoginInfo().getMemberId())) {
			User u = UserRepository.findUserById(app.getDb(), app.getLoginInfo().getMemberId());
			throw new UIException(context.getString(R.string.voucher_sales_voucherscan_you_are_not_allowed_to_use_this_voucher, voucherSerial, u.getFullName()));
		}
	}

	/**
	 * Access is granted only when vsHierarchy is non-null and either has the same id as the
	 * selected geoHierarchy, has a negative geo level, or has a child at the selected level with
	 * that id; a null vsHierarchy is always refused.
	 */
	public void validateGeoAccess(SQLiteUserDatabaseWrapper db, GeoHierarchy vsHierarchy, GeoHierarchy geoHierarchy, String voucherSerial) throws UIException {
		boolean isGrantedGeoAccess = false;
		// Holds the selected unit's id, or null when no unit is selected.
		Long vsHierarchyId = geoHierarchy == null ? null : geoHierarchy.getId();

		if (vsHierarchy != null) {
			if (Objects.equals(vsHierarchyId, vsHierarchy.getId())) //geo hierarchies are same, grant access
				isGrantedGeoAccess = true;
			else if (vsHierarchy.getGeoLevel() < 0) { //unrestricted voucher, grant access
				isGrantedGeoAccess = true;
			} else { //check children of vs's geo hierarchy to see if one has same geo hierarchy id as selected geo hierarchy
				// Example: a voucher hierarchy with id 10 at level 1 and a selected unit with id
				// 42 at level 3 asks for the children of 10 at level 3, and access is granted if
				// one of them has id 42. With no selected unit the level passed is -1.
				int selectedLevel = geoHierarchy == null ? -1 : geoHierarchy.getGeoLevel();
				List<GeoHierarchy> children = GeoHierarchyRepository.findChildGeoHierarchiesByParentId(db, vsHierarchy.getId(), selectedLevel);
				for (GeoHierarchy child : children) {
					if (Objects.equals(vsHierarchyId, child.getId())) {
						isGrantedGeoAccess = true;
						break;
					}
				}
			}
		}
		//throw error if no geo access
		if (!isGrantedGeoAccess) {
			// This placeholder is used when no unit was selected.
			String geoUnitName = geoHierarchy == null ? "[UNKNOWN]" : geoHierarchy.getDisplayName();
			throw new UIException(context.getString(R.string.voucher_sales_voucherscan_this_voucher_can_be_redeemed_at, voucherSerial, geoUnitName));
		}
	}

	public void validateIfItemVoucher(VoucherStockCompact4 vs, String scannedVoucherSerial) throws UIException {
		// An item voucher is recognised by a non-null printed inventory part unit type id.
		if (vs.getPrintedInventoryPartUnitTypeId() == null) {
			throw new UIException(context.getString(R.string.voucher_distribution_voucherscan_please_scan_an_item_barcode, scannedVoucherSerial));
		}
	}

	/**
	 * Only SystemUser, Warehouse and Program owners can pass, and only when no sales line already
	 * holds the voucher's serial. Every other owner type throws.
	 */
	public void validateIfCanDistribute(SQLiteUserDatabaseWrapper db, VoucherStockCompact4 vs, Voucher v, String serial) throws UIException {
		validateIfItemVoucher(vs, serial);

		BeneficiaryRepository beneficiaryRepository = RepositoryFactory.getInstance().getBeneficiaryRepository();
		// Enum valueOf throws IllegalArgumentException, not UIException, when the member type
		// matches no constant.
		VoucherStockCompact4.MemberTypes owner = VoucherStockCompact4.MemberTypes.valueOf(vs.getMemberType());

		switch (owner) {
			case Organization:
				throw new UIException(context.getString(R.string.voucher_sales_voucherscan_voucher_is_not_active_yet, serial));
			case Beneficiary:
				// Any voucher owned by a beneficiary counts as already redeemed; the lookup only
				// picks which message is shown.
				BeneficiaryCompact4 b = beneficiaryRepository.findBeneficiaryById(db, vs.getOwnerMemberId());
				if (b != null)
					throw new UIException(context.getString(R.string.voucher_distribution_voucherscan_voucher_is_already_redeemed_beneficiary_known, serial, b.getFullName()));
				else
					throw new UIException(context.getString(R.string.voucher_distribution_voucherscan_voucher_is_already_redeemed_beneficiary_unknown, serial));
			case SystemUser:
			case Warehouse:
			case Program:
				// The sales line is searched with the serial from the decoded voucher, while
				// messages use the serial passed in.
				String salesId = SalesRepository.findSalesIdBySalesLineVoucherSerial(db, v.getSerial());
				if (salesId != null) {
					// b is the variable declared in the Beneficiary case, since all cases share
					// one switch scope.
					b = beneficiaryRepository.findBeneficiaryById(db, SalesRepository.findSalesById(db, salesId).getBuyer_id());
					if (b != null)
						throw new UIException(context.getString(R.string.voucher_distribution_voucherscan_voucher_is_already_redeemed_beneficiary_known, serial, b.getFullName()));
					else
						throw new UIException(context.getString(R.string.voucher_distribution_voucherscan_voucher_is_already_redeemed_beneficiary_unknown, serial));
				}
				// The only path that lets validation pass.
				break;
			case ShopKeeper:
				throw new UIException("Invalid state, item vouchers (" + serial + ") cannot be on vendors! Please request assistance from Contoso team!");
			default:
				throw new UIException("Unknown owner type! (" + owner.name() + ") Definitely a programming error, please request assistance from Contoso team!");
		}
	}
}
