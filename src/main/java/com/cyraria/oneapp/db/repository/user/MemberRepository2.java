/*
 * Resolves a member id to a display name or to a member type by checking beneficiaries, then
 * system users, then warehouses, stopping at the first match. Both methods use the same order, so
 * for any id the name comes from the same kind of record the type method reports. Null means the
 * id matched none of the three.
 */
package com.cyraria.oneapp.db.repository.user;

import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.entities.Warehouse;
import com.cyraria.oneapp.entities.pseudo.BeneficiaryCompact4;
import com.cyraria.oneapp.entities.pseudo.User;
import com.cyraria.oneapp.entities.pseudo.VoucherStockCompact4;

public class MemberRepository2 {
    private BeneficiaryRepository beneficiaryRepository;

    public MemberRepository2() {
        // The beneficiary repository is taken from the factory once per instance, while users and
        // warehouses are looked up through static methods.
        this.beneficiaryRepository = RepositoryFactory.getInstance().getBeneficiaryRepository();
    }

    public String findFullNameByMemberId(SQLiteUserDatabaseWrapper userDatabaseWrapper, String memberId) {
        BeneficiaryCompact4 beneficiary = beneficiaryRepository.findBeneficiaryById(userDatabaseWrapper, memberId);
        // A beneficiary takes precedence over a user or warehouse that shares the same id.
        if(beneficiary != null) return beneficiary.getFullName();
        User user = UserRepository.findUserById(userDatabaseWrapper, memberId);
        if(user != null) return user.getFullName();
        Warehouse warehouse = WarehouseRepository.findWarehouseById(userDatabaseWrapper, memberId);
        if(warehouse != null) return warehouse.getName();
        return null;
    }

    public VoucherStockCompact4.MemberTypes findMemberTypeByMemberId(SQLiteUserDatabaseWrapper userDatabaseWrapper, String memberId) {
        BeneficiaryCompact4 beneficiary = beneficiaryRepository.findBeneficiaryById(userDatabaseWrapper, memberId);
        if(beneficiary != null) return VoucherStockCompact4.MemberTypes.Beneficiary;
        User user = UserRepository.findUserById(userDatabaseWrapper, memberId);
        if(user != null) return VoucherStockCompact4.MemberTypes.SystemUser;
        Warehouse warehouse = WarehouseRepository.findWarehouseById(userDatabaseWrapper, memberId);
        if(warehouse != null) return VoucherStockCompact4.MemberTypes.Warehouse;
        return null;
    }
}
