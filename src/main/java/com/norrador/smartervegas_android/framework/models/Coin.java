/*
 * Holds one coin's fields and counts how many of its instances the user holds, by scanning the
 * static lists UserManager2.coinInstances and UserManager2.missions. The counting methods match
 * CoinInstance entries to this coin by coin id and filter on the status strings "claimed" and
 * "redeemed". The schedule-aware variants first find this coin's Mission by mission id and narrow
 * the count to that mission's current schedule. They fall back to the unscoped counts when the
 * mission, its schedule or its schedule id is missing. Counts reflect whatever those lists hold at
 * call time, and empty lists give zero.
 */
package com.norrador.smartervegas_android.framework.models;

import com.norrador.smartervegas_android.framework.managers.UserManager2;

import java.util.Date;
import java.util.Iterator;

public class Coin {

    private String coinId;
    private Double credits;
    private String creditType;
    private String blockHash;
    private boolean isPickedUp;
    private String missionType;
    private String status;
    private String scheduleId;
    private Date startDate;
    private Date endDate;
    private Double pickupDistance;
    private Double value;

    public String getMissionId() {
        return missionId;
    }

    public void setMissionId(String missionId) {
        this.missionId = missionId;
    }

    public String getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(String voucherId) {
        this.voucherId = voucherId;
    }

    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public Double getLocationLatitude() {
        return locationLatitude;
    }

    public void setLocationLatitude(Double locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public Double getLocationLongitude() {
        return locationLongitude;
    }

    public void setLocationLongitude(Double locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    /**
     * The mission, voucher and location fields are declared here, after their accessors; missionId
     * is what the schedule-aware counts use to find this coin's Mission.
     */
    private String missionId;
    private String voucherId;
    private String locationType;
    private Double locationLatitude;
    private Double locationLongitude;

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

    public String getBlockHash() {
        return blockHash;
    }

    public void setBlockHash(String blockHash) {
        this.blockHash = blockHash;
    }

    public boolean getIsPickedUp() {
        return isPickedUp;
    }

    public void setIsPickedUp(boolean isPickedUp) {
        this.isPickedUp = isPickedUp;
    }

    public String getMissionType() {
        return missionType;
    }

    public void setMissionType(String missionType) {
        this.missionType = missionType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Double getPickupDistance() {
        return pickupDistance;
    }

    public void setPickupDistance(Double pickupDistance) {
        this.pickupDistance = pickupDistance;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    /**
     * Counts every entry in UserManager2.coinInstances whose coin id equals this coin's and whose
     * status is exactly "claimed", across all schedules; equals is called on the instance's coin
     * id and status, so each entry needs both set.
     */
    public int getNumOfClaimedInstance() {
        int count = 0;

        for (CoinInstance instance : UserManager2.coinInstances) {
            if (instance.getCoinId().equals(getCoinId()) && instance.getStatus().equals("claimed")) {
                count++;
            }
        }

        return count;
    }

    /**
     * Same scan as getNumOfClaimedInstance but for status "redeemed"; the two counts never overlap
     * because one status string can match only one of them.
     */
    public int getNumOfRedeemedInstance() {
        int count = 0;

        for (CoinInstance instance : UserManager2.coinInstances) {
            if (instance.getCoinId().equals(getCoinId()) && instance.getStatus().equals("redeemed")) {
                count++;
            }
        }

        return count;
    }

    /**
     * Example: with three claimed instances of this coin, two tagged with the current schedule id
     * and one with an older id, this returns 2. If the coin has no mission id, the mission is not
     * in UserManager2.missions, it has no schedule, or its current schedule id is null, it returns
     * all 3.
     */
    public int getNumOfClaimedInstancesForCurrentMissionSchedule() {
        if(getMissionId() == null) {
            return getNumOfClaimedInstance();
        }

        Mission currentMission = null;
        // Linear search; the first mission with a matching id wins.
        for (Mission mission : UserManager2.missions) {
            if(mission.getMissionId().equals(this.getMissionId())) {
                currentMission = mission;
                break;
            }
        }

        if (currentMission == null || !currentMission.hasSchedule() || currentMission.getCurrentScheduleTimes().scheduleId == null) {
            return getNumOfClaimedInstance();
        }

        int count = 0;

        for (CoinInstance instance : UserManager2.coinInstances) {
            // Instances with a null schedule id are skipped here, so they are counted only on the
            // fallback path.
            if (instance.getCoinId().equals(getCoinId()) && instance.getMissionScheduleId() != null && instance.getMissionScheduleId().equals(currentMission.getCurrentScheduleTimes().scheduleId) && instance.getStatus().equals("claimed")) {
                count++;
            }
        }

        return count;
    }

    /**
     * Same lookup and fallback as the claimed-only variant, but an instance counts when its status
     * is either "claimed" or "redeemed"; the fallback sums the two unscoped counts, which cannot
     * double-count because the statuses are distinct.
     */
    public int getNumOfClaimedOrRedeemedInstancesForCurrentMissionSchedule() {
        if(getMissionId() == null) {
            return getNumOfClaimedInstance() + getNumOfRedeemedInstance();
        }

        Mission currentMission = null;
        for (Mission mission : UserManager2.missions) {
            if(mission.getMissionId().equals(this.getMissionId())) {
                currentMission = mission;
                break;
            }
        }

        if (currentMission == null || !currentMission.hasSchedule() || currentMission.getCurrentScheduleTimes().scheduleId == null) {
            return getNumOfClaimedInstance() + getNumOfRedeemedInstance();
        }

        int count = 0;

        for (CoinInstance instance : UserManager2.coinInstances) {
            if (instance.getCoinId().equals(getCoinId()) && instance.getMissionScheduleId() != null && instance.getMissionScheduleId().equals(currentMission.getCurrentScheduleTimes().scheduleId) &&
                    (instance.getStatus().equals("claimed") || instance.getStatus().equals("redeemed"))) {
                count++;
            }
        }

        return count;
    }

    /**
     * True when the current time lies in the half-open interval from startDate (inclusive) to
     * endDate (exclusive), compared as epoch milliseconds; both dates must be set. Example: start
     * 10:00 and end 12:00 give true at 10:00 and 11:59 but false at 12:00.
     */
    public boolean isScheduledNow() {
        Date now = new Date();
        return (now.getTime() >= startDate.getTime() && now.getTime() < endDate.getTime());
    }

}
