/*
 * Holds one mission's settings and works out, from its schedule fields, the time window in which
 * the mission is currently or next playable, plus the texts and countdowns built from that window.
 * getCurrentScheduleTimes is the hub. It builds a ScheduleTimes (start, end, next start, next end
 * and a UTC id string) for the absolute, hourly, daily, weekly or minuteRepeat type. It caches the
 * result in the scheduleTimes field until the window's end passes. Most schedule queries and text
 * methods call it first and return null or false when it yields null.
 * activeCoinsForCurrentSchedule matches the window's id against the shared UserManager2.coins
 * list, and isCompletedForCurrentSchedule counts those coins against requiredCoins.
 */
package com.norrador.smartervegas_android.framework.models;

import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.framework.managers.UserManager2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

public class Mission {

    private String missionId;
    private String blockHash;
    private String name;
    private String desc;
    private String status;
    private String type;


    private Number numOfPrizes;
    private String prizeType;
    private String prizeCreditType;
    private Double prizeCreditAmount;
    private Number priority;



    // schedule
    private String scheduleType; // "absolute", "hourly", "daily", "weekly" or "minuteRepeat"
    /**
     * Start of the window for the absolute type, and the anchor from which minuteRepeat windows
     * are counted.
     */
    private Date scheduleStartDate;
    /**
     * End of the window for the absolute type; it is not read by the other schedule types.
     */
    private Date scheduleEndDate;
    private Number scheduleMinutes; // minute ints, only valid if scheduleType = minuteRepeat"
    private Number scheduleStartTime; // time ints (ex: 815, 8:15 AM), only valid if scheduleType == hourly, daily, weekly
    private Number scheduleEndTime; // time ints (ex: 815, 8:15 AM), only valid if scheduleType == hourly, daily, weekly
    private Number scheduleStartDay; // day of week, only valid if scheduleType == weekly
    private Number scheduleEndDay; // day of week, only valid if scheduleType == weekly

    // For scheduled missions
    private Double requiredCoins;

    private Number version;

    /**
     * Cache written by getCurrentScheduleTimes and reused until its endDate has passed, so
     * repeated calls within one window return the same object.
     */
    private ScheduleTimes scheduleTimes;


    /**
     * Non-static inner class, so every instance needs an enclosing Mission; only
     * getCurrentScheduleTimes creates them. For the absolute type nextStartDate and nextEndDate
     * stay null, which is why the text methods skip the next-window step for that type.
     */
    public class ScheduleTimes {
        /**
         * Start and end formatted in UTC and joined by "::"; coins are matched to a window by
         * comparing their schedule id to this string exactly.
         */
        public String scheduleId;
        public Date startDate;
        public Date endDate;
        public Date nextStartDate;
        public Date nextEndDate;
    }

    public String getMissionId() {
        return missionId;
    }

    public void setMissionId(String missionId) {
        this.missionId = missionId;
    }

    public String getBlockHash() {
        return blockHash;
    }

    public void setBlockHash(String blockHash) {
        this.blockHash = blockHash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Number getNumOfPrizes() {
        return numOfPrizes;
    }

    public void setNumOfPrizes(Number numOfPrizes) {
        this.numOfPrizes = numOfPrizes;
    }

    public Double getRequiredCoins() {
        return requiredCoins;
    }

    public void setRequiredCoins(Double requiredCoins) {
        this.requiredCoins = requiredCoins;
    }

    public String getPrizeType() {
        return prizeType;
    }

    public void setPrizeType(String prizeType) {
        this.prizeType = prizeType;
    }

    public String getPrizeCreditType() {
        return prizeCreditType;
    }

    public void setPrizeCreditType(String prizeCreditType) {
        this.prizeCreditType = prizeCreditType;
    }

    public Double getPrizeCreditAmount() {
        return prizeCreditAmount;
    }

    public void setPrizeCreditAmount(Double prizeCreditAmount) {
        this.prizeCreditAmount = prizeCreditAmount;
    }

    public String getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

    public Number getScheduleMinutes() {
        return scheduleMinutes;
    }

    public void setScheduleMinutes(Number scheduleMinutes) {
        this.scheduleMinutes = scheduleMinutes;
    }

    public Number getScheduleStartTime() {
        return scheduleStartTime;
    }

    public void setScheduleStartTime(Number scheduleStartTime) {
        this.scheduleStartTime = scheduleStartTime;
    }

    public Number getScheduleEndTime() {
        return scheduleEndTime;
    }

    public void setScheduleEndTime(Number scheduleEndTime) {
        this.scheduleEndTime = scheduleEndTime;
    }

    public Number getScheduleStartDay() {
        return scheduleStartDay;
    }

    public void setScheduleStartDay(Number scheduleStartDay) {
        this.scheduleStartDay = scheduleStartDay;
    }

    public Number getScheduleEndDay() {
        return scheduleEndDay;
    }

    public void setScheduleEndDay(Number scheduleEndDay) {
        this.scheduleEndDay = scheduleEndDay;
    }

    public Date getScheduleStartDate() {
        return scheduleStartDate;
    }

    public void setScheduleStartDate(Date scheduleStartDate) {
        this.scheduleStartDate = scheduleStartDate;
    }

    public Date getScheduleEndDate() {
        return scheduleEndDate;
    }

    public void setScheduleEndDate(Date scheduleEndDate) {
        this.scheduleEndDate = scheduleEndDate;
    }

    public Number getPriority() {
        return priority;
    }

    public void setPriority(Number priority) {
        this.priority = priority;
    }

    public Number getVersion() {
        return version;
    }

    public void setVersion(Number version) {
        this.version = version;
    }


    /* schedule related functions */

    public boolean hasSchedule() {
        // The other schedule methods call equals on the schedule type, so callers check this
        // first: with a null type they throw NullPointerException.
        return (getScheduleType() != null);
    }

    public ScheduleTimes getCurrentScheduleTimes() {

        // The cache is dropped once the clock reaches the cached end, so the next call rolls to
        // the following window. An absolute window that has ended is rebuilt on every call with
        // the same values.
        if (scheduleTimes != null && new Date().getTime() < scheduleTimes.endDate.getTime()) {
            // scheduleTimes is still valid!
            return scheduleTimes;
        }

        ScheduleTimes scheduleTimes = null;
        SimpleDateFormat formatter = null;
        Date startDate = null;
        Date endDate = null;
        String scheduleId = null;

        // A fixed UTC zone with a literal Z, and Locale.US for the digits, keep the id string the
        // same on every device, which the coin match in activeCoinsForCurrentSchedule depends on.
        formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date();

        // A null schedule type throws here. A type not listed in any branch leaves scheduleTimes
        // null, and that null is cached and returned.
        if (getScheduleType().equals("absolute")) {
            startDate = getScheduleStartDate();
            endDate = getScheduleEndDate();
            // For absolute schedules the id comes straight from the two stored dates, so it stays
            // the same for the whole life of the mission.
            scheduleId = formatter.format(startDate) +
                         "::" +
                         formatter.format(endDate);

            scheduleTimes = new ScheduleTimes();
            scheduleTimes.startDate = startDate;
            scheduleTimes.endDate = endDate;
            scheduleTimes.scheduleId = scheduleId;
        } else {

            // Missing start or end times count as 0.
            int timeBegin = (getScheduleStartTime() != null) ? getScheduleStartTime().intValue() : 0;
            int timeEnd = (getScheduleEndTime() != null) ? getScheduleEndTime().intValue() : 0;

            // Splits an hhmm integer, so 815 gives hour 8 and minute 15.
            int startValHour = (timeBegin / 100);
            int startValMin = (timeBegin % 100);

            int endValHour = (timeEnd / 100);
            int endValMin = (timeEnd % 100);


            if (getScheduleType().equals("hourly")) {
                Date startDateToday = Utils.DateUtils.setZeroMinutesUtc(new Date());
                startDate = startDateToday;
                endDate = startDateToday;
                // The hourly branch passes the raw timeBegin and timeEnd values as minute offsets
                // from the anchor, and compares them raw below.
                startDate = Utils.DateUtils.addMinutes(startDate, timeBegin);
                endDate = Utils.DateUtils.addMinutes(endDate, timeEnd);

                // take into consideration the start and end time schedule conditions
                if (timeBegin > timeEnd) {
                    // end time wraps around into the next hour
                    endDate = Utils.DateUtils.addMinutes(endDate, 60);
                }

                // Moves to the next hour once this hour's window has closed; the end check uses
                // <=, so a window ending exactly now already counts as over.
                if (endDate.getTime() <= now.getTime()) {
                    // end date already over, bump up startDate and end date by one hour
                    startDate = Utils.DateUtils.addMinutes(startDate, 60);
                    endDate = Utils.DateUtils.addMinutes(endDate, 60);
                }

                // A window that wraps past the hour can still hold now after the roll above. With
                // timeBegin 45, timeEnd 15 and now ten minutes past, the window built from this
                // hour starts at 45 and ends at 15 of the next hour, while the copy shifted back
                // 60 minutes (45 of the last hour to 15 of this one) holds now, so that copy is
                // used.
                Date testStartDate = Utils.DateUtils.addMinutes(startDate, -60);
                Date testEndDate = Utils.DateUtils.addMinutes(endDate, -60);

                if (now.getTime() > testStartDate.getTime() && now.getTime() <= testEndDate.getTime()) {
                    // we're in the previous hour currently...
                    startDate = testStartDate;
                    endDate = testEndDate;
                }

                scheduleId = formatter.format(startDate) +
                        "::" +
                        formatter.format(endDate);

                scheduleTimes = new ScheduleTimes();
                scheduleTimes.startDate = startDate;
                scheduleTimes.endDate = endDate;
                // The window one hour on, which scheduleTextForRules, scheduleTextForCountdown and
                // the countdown methods use once the current window has started.
                scheduleTimes.nextStartDate = Utils.DateUtils.addMinutes(scheduleTimes.startDate, 60);
                scheduleTimes.nextEndDate = Utils.DateUtils.addMinutes(scheduleTimes.endDate, 60);
                scheduleTimes.scheduleId = scheduleId;

            } else if (getScheduleType().equals("daily")) {

                Date startDateToday = Utils.DateUtils.setZeroHoursUtc(new Date());
                startDate = startDateToday;
                endDate = startDateToday;
                // Unlike the hourly branch, daily offsets convert hhmm to minutes. With timeBegin
                // 2200 and timeEnd 200 the offsets are 1320 and 120 minutes, and since 2200 > 200
                // the end gets one more day.
                startDate = Utils.DateUtils.addMinutes(startDate, (startValHour * 60 + startValMin));
                endDate = Utils.DateUtils.addMinutes(endDate, (endValHour * 60 + endValMin));

                // take into consideration the start and end time schedule conditions
                if (timeBegin > timeEnd) {
                    // end time wraps around into the next day
                    endDate = Utils.DateUtils.addDays(endDate, 1);
                }

                // Moves past a closed day. With the 2200/200 example and now at 23:00, neither
                // step fires and the window built from today is kept.
                if (endDate.getTime() <= now.getTime()) {
                    // end date already over, bump up startDate and end date by one day
                    startDate = Utils.DateUtils.addDays(startDate, 1);
                    endDate = Utils.DateUtils.addDays(endDate, 1);
                }

                // With the 2200/200 example and now at 01:00, today's window has not ended yet,
                // but the copy shifted back a day (22:00 to 02:00) holds now and replaces it.
                Date testStartDate = Utils.DateUtils.addDays(startDate, -1);
                Date testEndDate = Utils.DateUtils.addDays(endDate, -1);

                if (now.getTime() > testStartDate.getTime() && now.getTime() <= testEndDate.getTime()) {
                    // we're in the previous day currently...
                    startDate = testStartDate;
                    endDate = testEndDate;
                }

                scheduleId = formatter.format(startDate) +
                        "::" +
                        formatter.format(endDate);

                scheduleTimes = new ScheduleTimes();
                scheduleTimes.startDate = startDate;
                scheduleTimes.endDate = endDate;
                // The same window one day later.
                scheduleTimes.nextStartDate = Utils.DateUtils.addDays(scheduleTimes.startDate, 1);
                scheduleTimes.nextEndDate = Utils.DateUtils.addDays(scheduleTimes.endDate, 1);
                scheduleTimes.scheduleId = scheduleId;
            } else if (getScheduleType().equals("weekly")) {

                Date firstDayOfWeek = Utils.DateUtils.firstDayOfWeekForCalendarUtc(new Date());
                // The modulo maps day 7 to 0, so both 0 and 7 get the offset -1 from the anchor,
                // while day 1 gets offset 0.
                int startValDay = getScheduleStartDay().intValue() % 7;
                int endValDay = getScheduleEndDay().intValue() % 7;

                // The day offset and the minute offset are added in two steps. For start day 2 at
                // 1800 the start is the anchor plus 1 day and then plus 1080 minutes.
                startDate = Utils.DateUtils.addDays(firstDayOfWeek, (startValDay - 1));
                endDate = Utils.DateUtils.addDays(firstDayOfWeek, (endValDay - 1));

                startDate = Utils.DateUtils.addMinutes(startDate, (startValHour * 60 + startValMin));
                endDate = Utils.DateUtils.addMinutes(endDate, (endValHour * 60 + endValMin));

                // take into consideration the start and end time schedule conditions
                if (startValDay > endValDay) {
                    // end day wraps around into the next week
                    endDate = Utils.DateUtils.addWeeks(endDate, 1);
                } else if (startValDay == endValDay && timeBegin > timeEnd) {
                    // same day, but end time is before start time: end next week
                    endDate = Utils.DateUtils.addWeeks(endDate, 1);
                }

                // Same roll forward and previous-period check as the hourly and daily branches, in
                // steps of one week.
                if (endDate.getTime() <= now.getTime()) {
                    // end date already over, bump up startDate and end date by one week
                    startDate = Utils.DateUtils.addWeeks(startDate, 1);
                    endDate = Utils.DateUtils.addWeeks(endDate, 1);
                }

                Date testStartDate = Utils.DateUtils.addWeeks(startDate, -1);
                Date testEndDate = Utils.DateUtils.addWeeks(endDate, -1);

                if (now.getTime() > testStartDate.getTime() && now.getTime() <= testEndDate.getTime()) {
                    // we're in the previous week currently...
                    startDate = testStartDate;
                    endDate = testEndDate;
                }

                scheduleId = formatter.format(startDate) +
                        "::" +
                        formatter.format(endDate);

                scheduleTimes = new ScheduleTimes();
                scheduleTimes.startDate = startDate;
                scheduleTimes.endDate = endDate;
                // The next window is taken as the current window plus seven days.
                scheduleTimes.nextStartDate = Utils.DateUtils.addDays(scheduleTimes.startDate, 7);
                scheduleTimes.nextEndDate = Utils.DateUtils.addDays(scheduleTimes.endDate, 7);
                scheduleTimes.scheduleId = scheduleId;

            } else if (getScheduleType().equals("minuteRepeat")) {

                // Needs scheduleMinutes and scheduleStartDate set. An interval of 0 makes the
                // modulo below throw ArithmeticException.
                int minutesInterval = getScheduleMinutes().intValue();
                // Copies the stored start date, so the shifts below never change the mission's own
                // field.
                startDate = new Date(getScheduleStartDate().getTime());
                long minMinutes = Utils.DateUtils.minutesBetweenDates(startDate, now);
                // Rounds the elapsed minutes down to a whole number of intervals. With interval 15
                // and 47 minutes elapsed, 47 - 2 = 45 minutes are added, giving a window from 45
                // to 60 minutes after the anchor.
                startDate = Utils.DateUtils.addMinutes(startDate, (int) (minMinutes - (minMinutes % minutesInterval)));

                endDate = new Date(startDate.getTime());
                endDate = Utils.DateUtils.addMinutes(endDate, minutesInterval);

                scheduleId = formatter.format(startDate) +
                        "::" +
                        formatter.format(endDate);

                scheduleTimes = new ScheduleTimes();
                scheduleTimes.startDate = startDate;
                scheduleTimes.endDate = endDate;
                // Windows follow each other with no gap, so the next window starts exactly where
                // this one ends.
                scheduleTimes.nextStartDate = endDate;
                scheduleTimes.nextEndDate = Utils.DateUtils.addMinutes(scheduleTimes.nextStartDate, minutesInterval);
                scheduleTimes.scheduleId = scheduleId;

            }
        }

        // Stores the result even when it is null, so the cache check at the top fails on the next
        // call and the window is built again.
        this.scheduleTimes = scheduleTimes;
        return scheduleTimes;
    }

    /**
     * Returns true only when a window exists and now lies in its half-open range, from start
     * inclusive to end exclusive.
     */
    public boolean isScheduledNow() {
        ScheduleTimes scheduleTimes = getCurrentScheduleTimes();
        if (scheduleTimes == null) {
            return false;
        }

        Date now = new Date();
        if (now.getTime() >= scheduleTimes.startDate.getTime() &&
            now.getTime() < scheduleTimes.endDate.getTime()) {
            return true;
        }

        return false;
    }

    /**
     * Builds a banner line in the device's default time zone, unlike the Pacific-time texts
     * further down.
     */
    public String scheduleText() {
        ScheduleTimes scheduleTimes = getCurrentScheduleTimes();
        if (scheduleTimes == null) {
            return null;
        }

        if (scheduleType.equals("minuteRepeat")) {
            // For minuteRepeat the next game begins at the current window's end, formatted with
            // the device zone.
            return String.format("Next game starts at %s", new SimpleDateFormat("h:mm aa").format(scheduleTimes.endDate));
        } else {
            // Reached by every other type, including absolute, so scheduleStartTime must be set
            // here or intValue() throws.
            int value = scheduleStartTime.intValue();

            int minute = (value % 100);
            int hour = ((value - minute) / 100);

            TimeZone tz = TimeZone.getDefault();
            // Offset of the device zone from UTC in minutes at this moment, so daylight saving is
            // included.
            int offsetMins = ((tz.getOffset(new Date().getTime()) / 60000));

            int timeZoneMinute = offsetMins % 60;
            int timeZoneHour = (offsetMins - timeZoneMinute) / 60;

            // Adding 60 and 24 before the modulo keeps negative offsets in range. With value 815
            // and an offset of -420 minutes, the zone minute is 0 and the zone hour is -7, giving
            // hour (8 - 7 + 24) % 24 = 1 and "1:15 AM".
            minute = (minute + timeZoneMinute + 60) % 60;
            hour = (hour + timeZoneHour + 24) % 24;

            String timeAMPM = "";
            // Converts the 24-hour value to a 12-hour label, so hour 12 keeps the number 12 with
            // PM and hour 15 becomes 3 PM.
            if (hour < 12) {
                // 0 - 11
                timeAMPM = String.format("%d:%02d AM", hour, minute);
            } else if (hour == 12) {
                timeAMPM = String.format("%d:%02d PM", hour, minute);
            } else {
                // 13 - 23
                timeAMPM = String.format("%d:%02d PM", hour - 12, minute);
            }

            if (scheduleType.equals("hourly")) {
                return String.format("Game re-starts hourly. Next game starts at %s", timeAMPM);
            } else if (scheduleType.equals("daily")) {
                return String.format("Game re-starts daily at %s", timeAMPM);
            } else if (scheduleType.equals("weekly")) {
                String dayName = "";

                int value2 = scheduleStartDay.intValue();
                String[] dayNames = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

                // day 1 is Sunday, day 7 (or 0) is Saturday
                dayName = dayNames[(value2 + 6) % 7];

                return String.format("Game re-starts weekly at %s, %s", dayName, timeAMPM);
            }

        }

        // Returned for a type that matches none of the branches, as long as scheduleStartTime was
        // set.
        return "";
    }

    /**
     * Builds the rules text in America/Los_Angeles time. It returns null when no window exists or
     * the type matches no branch.
     */
    public String scheduleTextForRules() {
        ScheduleTimes scheduleTimes = getCurrentScheduleTimes();
        if (scheduleTimes == null) {
            return null;
        }

        TimeZone tzPST = TimeZone.getTimeZone("America/Los_Angeles");
        SimpleDateFormat formatterTimeOnly = new SimpleDateFormat("h:mm a");
        formatterTimeOnly.setTimeZone(tzPST);

        SimpleDateFormat formatterDayTime = new SimpleDateFormat("EEEE h:mm a");
        formatterDayTime.setTimeZone(tzPST);

        SimpleDateFormat formatterMonthDay = new SimpleDateFormat("MMM. d");
        formatterMonthDay.setTimeZone(tzPST);

        Date now = new Date();

        String scheduleType = getScheduleType();

        Date startDate = new Date(scheduleTimes.startDate.getTime());
        Date endDate = new Date(scheduleTimes.endDate.getTime());

        // Once the current window has started, repeating types describe the next one instead.
        // Absolute is left out because its next dates are null and would throw.
        if (now.getTime() >= startDate.getTime() && !(scheduleType.equals("absolute"))) {
            // we're already in the time period, so use the next time period...
            startDate = new Date(scheduleTimes.nextStartDate.getTime());
            endDate = new Date(scheduleTimes.nextEndDate.getTime());
        }

        if (scheduleType.equals("absolute")) {
            // Prints both ends as an abbreviated month, a period, the day number with its suffix,
            // and then the time.
            return String.format("%s through %s",
                    String.format("%s%s, %s",
                            formatterMonthDay.format(startDate),
                            daySuffixForDate(startDate),
                            formatterTimeOnly.format(startDate)),
                    String.format("%s%s, %s",
                            formatterMonthDay.format(endDate),
                            daySuffixForDate(endDate),
                            formatterTimeOnly.format(endDate)));
        } else if (scheduleType.equals("minuteRepeat")) {
            return String.format("Next game starts at %s", formatterTimeOnly.format(startDate));
        } else if (scheduleType.equals("hourly")) {
            return String.format("Game restarts hourly. Next game starts at %s", formatterTimeOnly.format(startDate));
        } else if (scheduleType.equals("daily")) {
            return String.format("Game restarts daily from %s to %s",
                    formatterTimeOnly.format(startDate),
                    formatterTimeOnly.format(endDate));
        } else if (scheduleType.equals("weekly")) {
            return String.format("Play weekly from %s till %s",
                    formatterDayTime.format(startDate),
                    formatterDayTime.format(endDate));
        }

        return null;
    }

    /**
     * Builds a line such as "Next game starts tomorrow at 8:00 PM (PST)". The wording depends on
     * how many Pacific calendar days lie between now and the next start.
     */
    public String scheduleTextForCountdown() {
        ScheduleTimes scheduleTimes = getCurrentScheduleTimes();
        if (scheduleTimes == null) {
            return null;
        }

        TimeZone tzPST = TimeZone.getTimeZone("America/Los_Angeles");
        SimpleDateFormat formatterTimeOnly = new SimpleDateFormat("h:mm a");
        formatterTimeOnly.setTimeZone(tzPST);

        SimpleDateFormat formatterDayName = new SimpleDateFormat("EEEE");
        formatterDayName.setTimeZone(tzPST);

        SimpleDateFormat formatterMonthDay = new SimpleDateFormat("MMM. d");
        formatterMonthDay.setTimeZone(tzPST);

        Date now = new Date();

        String scheduleType = getScheduleType();

        Date startDate = new Date(scheduleTimes.startDate.getTime());

        // Same switch to the next window as in scheduleTextForRules, for the same reason.
        if (now.getTime() >= startDate.getTime() && !(scheduleType.equals("absolute"))) {
            // we're already in the time period, so use the next time period...
            startDate = new Date(scheduleTimes.nextStartDate.getTime());
        }

        int daysBetween = numOfDaysBetweenDates(now, startDate);
        // Only an absolute window whose start is on an earlier Pacific day than today gives a
        // negative count; it produces no text.
        if (daysBetween < 0) {
            return null;
        } else  if (daysBetween == 0) {
            return String.format("Next game starts today at %s (PST)", formatterTimeOnly.format(startDate));
        } else if (daysBetween == 1) {
            return String.format("Next game starts tomorrow at %s (PST)", formatterTimeOnly.format(startDate));
        } else if (daysBetween <= 6) {
            String timeOnly = formatterTimeOnly.format(startDate);
            String dowName = formatterDayName.format(startDate);
            return String.format("Next game starts %s at %s (PST)", dowName, timeOnly);
        } else {
            return String.format("Next game starts %s (PST)", String.format("%s%s, %s",
                            formatterMonthDay.format(startDate),
                            daySuffixForDate(startDate),
                            formatterTimeOnly.format(startDate)));
        }
    }

    /**
     * Splits the time left until the next game start into zero-padded "days", "hours", "minutes"
     * and "seconds" strings, for a countdown display.
     */
    public HashMap<String, String> timeDictUntilScheduleStart() {
        ScheduleTimes scheduleTimes = getCurrentScheduleTimes();
        if (scheduleTimes == null) {
            return null;
        }

        Date startDate = scheduleTimes.startDate;
        Date now = new Date();
        // In minuteRepeat the next game begins one interval after the window start, which is the
        // window's end.
        if (scheduleType.equals("minuteRepeat")) {
            startDate = Utils.DateUtils.addMinutes(startDate, getScheduleMinutes().intValue());
        }

        HashMap<String, String> dict = new HashMap<>();


        if (now.getTime() >= startDate.getTime()) {
            // Shows all zeros during the first five seconds after the start, or when there is no
            // next window. The caller can then build the window again, and absolute schedules
            // never count toward a null next start.
            if (now.getTime() - startDate.getTime() < 5000 || scheduleTimes.nextStartDate == null) {
                // five seconds after, we should refresh the current schedule times
                dict.put("days", "00");
                dict.put("hours", "00");
                dict.put("minutes", "00");
                dict.put("seconds", "00");
                return dict;
            }
            // schedule has already started, so point to the next start date now
            startDate = scheduleTimes.nextStartDate;
        }
        // Integer division drops the milliseconds. The seconds are then peeled off, then the
        // minutes, and what is left is whole hours.
        long seconds = (startDate.getTime() - now.getTime()) / 1000;
        long leftoverSeconds = seconds % 60;
        seconds = (seconds - leftoverSeconds) / 60; // now we have minutes

        long minutes = seconds % 60;
        seconds = (seconds - minutes) / 60; // now we have hours

        if (seconds == 0) {
            // only minutes
            dict.put("days", "00");
            dict.put("hours", "00");
            dict.put("minutes", String.format("%02d", minutes));
            dict.put("seconds", String.format("%02d", leftoverSeconds));
            return dict;
        }

        // Up to 47 hours stay in the hours field, so 30 hours shows as days "00" and hours "30".
        if (seconds < 48) {
            // only hours, minutes
            dict.put("days", "00");
            dict.put("hours", String.format("%02d", seconds));
            dict.put("minutes", String.format("%02d", minutes));
            dict.put("seconds", String.format("%02d", leftoverSeconds));
            return dict;
        }

        // some days, hours, minutes
        long leftoverHours = seconds % 24;
        long days = (seconds - leftoverHours) / 24;

        dict.put("days", String.format("%02d", days));
        dict.put("hours", String.format("%02d", leftoverHours));
        dict.put("minutes", String.format("%02d", minutes));
        dict.put("seconds", String.format("%02d", leftoverSeconds));

        return dict;

    }

    /**
     * Same target as timeDictUntilScheduleStart, rendered as one string: "mm:ss" under an hour,
     * "h:mm:ss" under 48 hours, otherwise a day count.
     */
    public String timeUntilScheduleStart() {
        ScheduleTimes scheduleTimes = getCurrentScheduleTimes();
        if (scheduleTimes == null) {
            return null;
        }

        Date startDate = scheduleTimes.startDate;
        Date now = new Date();
        if (scheduleType.equals("minuteRepeat")) {
            startDate = Utils.DateUtils.addMinutes(startDate, getScheduleMinutes().intValue());
        }

        if (now.getTime() >= startDate.getTime()) {
            if (now.getTime() - startDate.getTime() < 5000 || scheduleTimes.nextStartDate == null) {
                // five seconds after, we should refresh the current schedule times
                return "00:00";
            }
            // schedule has already started, so point to the next start date now
            startDate = scheduleTimes.nextStartDate;
        }
        long seconds = (startDate.getTime() - now.getTime()) / 1000;
        long leftoverSeconds = seconds % 60;
        seconds = (seconds - leftoverSeconds) / 60; // now we have minutes

        long minutes = seconds % 60;
        seconds = (seconds - minutes) / 60; // now we have hours

        if (seconds == 0) {
            // only minutes
            return String.format("%02d:%02d", minutes, leftoverSeconds);
        }

        if (seconds < 48) {
            // only hours, minutes
            return String.format("%d:%02d:%02d", seconds, minutes, leftoverSeconds);
        }

        // some days, hours, minutes
        long leftoverHours = seconds % 24;
        // Reached only at 48 hours or more, so days is at least 2 here, as in 49 hours giving "2
        // days".
        long days = (seconds - leftoverHours) / 24;

        String s = "s";
        if (days == 1) {
            s = "";
        }

        return String.format("%d %s", days, "day" + s);

    }

    /**
     * Counts down to the end of the current window, using the same three formats as
     * timeUntilScheduleStart.
     */
    public String timeUntilScheduleEnd() {
        ScheduleTimes scheduleTimes = getCurrentScheduleTimes();
        if (scheduleTimes == null) {
            return null;
        }

        Date endDate = scheduleTimes.endDate;
        Date now = new Date();

        // Repeating types get a fresh window once the old one has ended, so only an absolute
        // schedule that has finished reaches this for long.
        if (now.getTime() >= endDate.getTime()) {
            // schedule has already ended
            return "00:00";
        }
        long seconds = (endDate.getTime() - now.getTime()) / 1000;
        long leftoverSeconds = seconds % 60;
        seconds = (seconds - leftoverSeconds) / 60; // now we have minutes

        long minutes = seconds % 60;
        seconds = (seconds - minutes) / 60; // now we have hours

        if (seconds == 0) {
            // only minutes
            return String.format("%02d:%02d", minutes, leftoverSeconds);
        }

        if (seconds < 48) {
            // only hours, minutes
            return String.format("%d:%02d:%02d", seconds, minutes, leftoverSeconds);
        }

        // some days, hours, minutes
        long leftoverHours = seconds % 24;
        long days = (seconds - leftoverHours) / 24;

        String s = "s";
        if (days == 1) {
            s = "";
        }

        return String.format("%d %s", days, "day" + s);

    }

    /**
     * Filters the shared UserManager2.coins list down to coins that are active, belong to this
     * mission, carry the current window's id, and are live now, from start inclusive to end
     * exclusive.
     */
    public List<Coin> activeCoinsForCurrentSchedule() {

        List<Coin> activeCoins = new ArrayList<>();

        // Without a schedule the list is empty, so no coin counts toward the mission.
        if (!hasSchedule()) {
            return activeCoins;
        }

        String scheduleId = getCurrentScheduleTimes().scheduleId;
        Date now = new Date();

        for (Coin coin : UserManager2.coins) {
            if (coin.getStatus().equals("active")) {
                // Calling equals on the coin's mission id means a null missionId on this mission
                // matches no coin.
                if (coin.getMissionId().equals(this.missionId)) {
                    if (coin.getScheduleId().equals(scheduleId)) {
                        if (coin.getStartDate().getTime() <= now.getTime()) {
                            if (coin.getEndDate().getTime() > now.getTime()) {
                                activeCoins.add(coin);
                            }
                        }
                    }
                }
            }
        }

        return activeCoins;
    }

    /**
     * Battle-royale missions never report completion here. Other missions are complete once the
     * claimed or redeemed counts of the active coins reach requiredCoins.
     */
    public boolean isCompletedForCurrentSchedule() {
        if (isTypeBattleRoyale()) {
            return false;
        }

        int collectedCoins = 0;
        List<Coin> activeCoins = activeCoinsForCurrentSchedule();

        for (Coin coin : activeCoins) {
            collectedCoins = collectedCoins + coin.getNumOfClaimedOrRedeemedInstancesForCurrentMissionSchedule();
        }

        // With requiredCoins 3.0 and two coins reporting 1 and 2, the outstanding count is 0 and
        // the result is true. A null requiredCoins throws here.
        int outstandingCoins = getRequiredCoins().intValue() - collectedCoins;
        if (outstandingCoins <= 0) {
            return true;
        }

        return false;
    }

    public boolean isTypeBattleRoyale() {
        return (type != null && type.equals("battleRoyale"));
    }

    public boolean isTypePersonalSinglePrize() {
        return (type != null && type.equals("personalSinglePrize"));
    }

    public boolean hasAbsoluteSchedule() {
        return (getScheduleType() != null &&
               getScheduleType().equals("absolute"));
    }

    /**
     * False for non-absolute schedules. The end is compared strictly, so at the exact end instant
     * this is still false while isScheduledNow is already false.
     */
    public boolean isAbsoluteScheduleOver() {
        if (!hasAbsoluteSchedule()) {
            return false;
        }

        ScheduleTimes scheduleTimes = getCurrentScheduleTimes();
        if (scheduleTimes == null) {
            return false;
        }

        Date endDate = scheduleTimes.endDate;
        Date now = new Date();

        if (now.getTime() > endDate.getTime()) {
            return true;
        }

        return false;
    }

    /**
     * Returns the English ordinal suffix for the Pacific day of month: 1, 21 and 31 take "st", 2
     * and 22 "nd", 3 and 23 "rd". The rest, including 11, 12 and 13, take "th".
     */
    protected String daySuffixForDate(Date d) {

        int dayNum = Utils.DateUtils.getDayOfMonthForDateInPST(d);

        switch (dayNum) {
            case 1:
            case 21:
            case 31:
                return "st";
            case 2:
            case 22:
                return "nd";
            case 3:
            case 23:
                return "rd";

            default:
                return "th";
        }

    }

    /**
     * Counts Pacific calendar-day boundaries rather than 24-hour spans. Both instants are cut to
     * midnight in America/Los_Angeles first, so 23:30 one day to 00:30 the next gives 1. The count
     * is negative when d2 falls on an earlier day.
     */
    protected int numOfDaysBetweenDates(Date d1, Date d2) {
        DateTimeZone tzPST = DateTimeZone.forTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));

        DateTime diffStart = new DateTime(d1).withZone(tzPST);
        DateTime diffEnd = new DateTime(d2).withZone(tzPST);

        diffStart = diffStart.withTimeAtStartOfDay();
        diffEnd = diffEnd.withTimeAtStartOfDay();

        Days days = Days.daysBetween(diffStart, diffEnd);
        return days.getDays();
    }

}
