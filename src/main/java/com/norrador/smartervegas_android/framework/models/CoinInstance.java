/*
 * Plain data record for one held copy of a coin, linked to its Coin by coinId; Coin reads the coin
 * id, status and mission schedule id of these records to count claims and redemptions.
 */
package com.norrador.smartervegas_android.framework.models;

import java.util.Date;

public class CoinInstance {

    private String hashId;
    /**
     * Must equal the Coin's coinId for this instance to be counted for that coin.
     */
    private String coinId;
    private Double credits;
    private String creditType;
    /**
     * Coin counts only the exact strings "claimed" and "redeemed"; any other value is ignored by
     * all of its counts.
     */
    private String status;
    private String voucherId;
    private Date claimedAt;
    private Date redeemedAt;
    /**
     * Matched against the owning mission's current schedule id; when null, the instance is left
     * out of the schedule-scoped counts in Coin.
     */
    private String missionScheduleId;

    public String getHashId() {
        return hashId;
    }

    public void setHashId(String hashId) {
        this.hashId = hashId;
    }

    public String getCoinId() {
        return coinId;
    }

    public void setCoinId(String coinId) {
        this.coinId = coinId;
    }

    public Double getCredits() {
        return credits;
    }

    public void setCredits(Double credits) {
        this.credits = credits;
    }

    public String getCreditType() {
        return creditType;
    }

    public void setCreditType(String creditType) {
        this.creditType = creditType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(String voucherId) {
        this.voucherId = voucherId;
    }

    public Date getClaimedAt() {
        return claimedAt;
    }

    public void setClaimedAt(Date claimedAt) {
        this.claimedAt = claimedAt;
    }

    public Date getRedeemedAt() {
        return redeemedAt;
    }

    public void setRedeemedAt(Date redeemedAt) {
        this.redeemedAt = redeemedAt;
    }

    public String getMissionScheduleId() {
        return missionScheduleId;
    }

    public void setMissionScheduleId(String missionScheduleId) {
        this.missionScheduleId = missionScheduleId;
    }

}
