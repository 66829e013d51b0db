/*
 * Plain holder for one stored voucher instance. It pairs its fields with two status tests and two
 * static lookups. Each lookup goes through the SmarterVegasDbHelper singleton for the given
 * context, so reading instances always goes through the database helper rather than through this
 * class.
 */
package com.norrador.smartervegas_android.framework.models;

import android.content.Context;

import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;

import java.util.Date;
import java.util.List;

/**
 * One voucher owned by the user, keyed by its hash. Status is "claimed" (not used yet) or
 * "redeemed" (used).
 */
public class VoucherInstance {

    private String id;
    private String voucherId;
    private String manualCode;
    private Date purchasedAt;
    private Date redeemedAt;
    /**
     * Compared as an exact, case-sensitive string, so a null or any other value makes both
     * isClaimed and isRedeemed false.
     */
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(String voucherId) {
        this.voucherId = voucherId;
    }

    public String getManualCode() {
        return manualCode;
    }

    public void setManualCode(String manualCode) {
        this.manualCode = manualCode;
    }

    public Date getPurchasedAt() {
        return purchasedAt;
    }

    public void setPurchasedAt(Date purchasedAt) {
        this.purchasedAt = purchasedAt;
    }

    public Date getRedeemedAt() {
        return redeemedAt;
    }

    public void setRedeemedAt(Date redeemedAt) {
        this.redeemedAt = redeemedAt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isClaimed() {
        // The constant comes first so that a null status yields false instead of throwing.
        return "claimed".equals(status);
    }

    public boolean isRedeemed() {
        return "redeemed".equals(status);
    }

    /**
     * Every call asks the helper again; what comes back for an empty table is decided by the
     * helper.
     */
    public static List<VoucherInstance> getAll(Context context) {
        return SmarterVegasDbHelper.getInstance(context).getVoucherInstances();
    }

    /**
     * Null when no stored instance has this hash.
     */
    public static VoucherInstance getForId(Context context, String id) {
        // The id passed here is the hash held in the id field, not voucherId.
        return SmarterVegasDbHelper.getInstance(context).getVoucherInstanceForId(id);
    }
}
