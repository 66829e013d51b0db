package com.norrador.smartervegas_android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.framework.managers.LocManager2;
import com.norrador.smartervegas_android.framework.models.CategoryItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by screens, models and the API layer.
 */
public class Utils {

    /**
     * Distance from the last stored location to the item, e.g. "2.5 miles"; "" when no location
     * is stored.
     */
    public static String getDistance(CategoryItem item) {
        return LocManager2.getDistanceString(item.getLatitude(), item.getLongitude());
    }

    /**
     * Same as getDistance, with the number and unit wrapped in &lt;b&gt;.
     */
    public static String getDistanceHtmlBold(CategoryItem item) {
        return LocManager2.getDistanceStringHtmlBold(item.getLatitude(), item.getLongitude());
    }

    public static class DpUtils {

        public static int getPixelsFromDP(Context context, int dp) {
            // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5, which becomes 5 px.
            return Math.round(dp * context.getResources().getDisplayMetrics().density);
        }

        public static int getPixelsFromDP(int dp) {
            // Relies on the application context, which is null until SmarterVGApplication.onCreate
            // has run.
            return getPixelsFromDP(SmarterVGApplication.getContext(), dp);
        }

        public static float getPixelsFromDP(float dp) {
            // Not rounded: 3 dp at density 1.5 gives 4.5f.
            return dp * SmarterVGApplication.getContext().getResources().getDisplayMetrics().density;
        }

        public static int getScreenPixelWidth() {
            return SmarterVGApplication.getContext().getResources().getDisplayMetrics().widthPixels;
        }
    }

    /**
     * Times of day are HHMM integers (13:05 is 1305); weekdays are Calendar values (Sunday = 1).
     * The PST helpers use the Las Vegas time zone, America/Los_Angeles, with daylight saving.
     */
    public static class DateUtils {

        private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
        private static final TimeZone PST = TimeZone.getTimeZone("America/Los_Angeles");

        private static Calendar calendar(Date date, TimeZone timeZone) {
            // Locale.US fixes the first day of the week to Sunday for
            // firstDayOfWeekForCalendarUtc.
            Calendar calendar = Calendar.getInstance(timeZone, Locale.US);
            calendar.setTime(date);
            return calendar;
        }

        private static Date add(Date date, int field, int amount) {
            // Arithmetic happens in UTC, which has no daylight saving, so adding a day always adds
            // exactly 24 hours.
            Calendar calendar = calendar(date, UTC);
            calendar.add(field, amount);
            return calendar.getTime();
        }

        public static Date addMinutes(Date date, int minutes) {
            return add(date, Calendar.MINUTE, minutes);
        }

        public static Date addDays(Date date, int days) {
            return add(date, Calendar.DAY_OF_MONTH, days);
        }

        public static Date addWeeks(Date date, int weeks) {
            return add(date, Calendar.WEEK_OF_YEAR, weeks);
        }

        /**
         * Start of the hour the date falls in (minutes, seconds and milliseconds cleared), in UTC.
         */
        public static Date setZeroMinutesUtc(Date date) {
            Calendar calendar = calendar(date, UTC);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }

        /**
         * Midnight UTC of the date's UTC day.
         */
        public static Date setZeroHoursUtc(Date date) {
            // Starts from the cleared hour so that the minutes, seconds and milliseconds are zero
            // as well.
            Calendar calendar = calendar(setZeroMinutesUtc(date), UTC);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            return calendar.getTime();
        }

        /**
         * Midnight UTC of the first day (Sunday) of the calendar week that holds the date.
         */
        public static Date firstDayOfWeekForCalendarUtc(Date date) {
            Calendar calendar = calendar(setZeroHoursUtc(date), UTC);
            // Days back to Sunday: a Wednesday (4) with first day 1 gives (4 - 1 + 7) % 7 = 3. The
            // + 7 keeps the value non-negative.
            int daysBack = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
            calendar.add(Calendar.DAY_OF_MONTH, -daysBack);
            return calendar.getTime();
        }

        public static long secondsBetweenDates(Date from, Date to) {
            // Truncates toward zero, and is negative when to is before from: 1999 ms gives 1.
            return (to.getTime() - from.getTime()) / 1000L;
        }

        public static long minutesBetweenDates(Date from, Date to) {
            // Same truncation: 119 seconds gives 1 minute.
            return (to.getTime() - from.getTime()) / 60000L;
        }

        /**
         * Device-local time of day as HHMM.
         */
        public static int localTimeOfDay(Date date) {
            Calendar calendar = calendar(date, TimeZone.getDefault());
            return calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
        }

        public static int getDayOfWeekPST(Date date) {
            return calendar(date, PST).get(Calendar.DAY_OF_WEEK);
        }

        public static int getTimeOfDayPST(Date date) {
            Calendar calendar = calendar(date, PST);
            return calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
        }

        public static int getDayOfMonthForDateInPST(Date date) {
            return calendar(date, PST).get(Calendar.DAY_OF_MONTH);
        }

        /**
         * A duration in minutes as text: "Just now", "5 min ago", "3 hours ago", "2 days ago".
         */
        public static String minutesToString(int minutes) {
            // Negative values, such as a time slightly in the future, also read "Just now".
            if (minutes < 1) return "Just now";
            if (minutes < 60) return minutes + " min ago";
            int hours = minutes / 60;
            // Whole hours are truncated: 119 minutes gives "1 hour ago", and 1439 gives "23 hours
            // ago".
            if (hours < 24) return hours + (hours == 1 ? " hour ago" : " hours ago");
            // 1440 minutes gives "1 day ago", and 2879 minutes still gives "1 day ago".
            int days = hours / 24;
            return days + (days == 1 ? " day ago" : " days ago");
        }
    }

    public static class StringUtils {

        /**
         * Standard Base64 of the UTF-8 bytes, without line breaks.
         */
        public static String base64Encode(String text) {
            return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }

        /**
         * American Soundex: the first letter and three digits, e.g. "Robert" and "Rupert" give
         * "R163". Characters other than the letters A-Z are ignored; no letter gives "".
         */
        public static String getSoundex(String text) {
            final String codes = "01230120022455012623010202"; // A..Z
            StringBuilder result = new StringBuilder();
            char lastCode = 0;
            for (char c : text.toUpperCase(Locale.US).toCharArray()) {
                if (c < 'A' || c > 'Z') continue;
                // Index c - 'A' is valid because the check above keeps only the letters A to Z.
                char code = codes.charAt(c - 'A');
                // The first letter is kept as a letter. Its code still becomes lastCode, so a
                // following letter with the same code adds no digit.
                if (result.length() == 0) {
                    result.append(c);
                } else if (code != '0' && code != lastCode) {
                    result.append(code);
                    // Stops after the first letter plus three digits.
                    if (result.length() == 4) break;
                }
                // H and W do not separate equal codes; vowels do.
                if (c != 'H' && c != 'W') lastCode = code;
            }
            if (result.length() == 0) return "";
            while (result.length() < 4) result.append('0');
            return result.toString();
        }

        public static String arrayListToString(ArrayList<String> list, String separator) {
            // A null list gives null, not "".
            return list == null ? null : android.text.TextUtils.join(separator, list);
        }

        /**
         * Null or "" gives an empty list.
         */
        public static ArrayList<String> stringToArrayList(String text, String separator) {
            if (text == null || text.isEmpty()) return new ArrayList<>();
            // quote makes the separator literal, so "." or "|" splits as written. String.split
            // drops trailing empty entries, so "a,b," gives two items.
            return new ArrayList<>(Arrays.asList(text.split(java.util.regex.Pattern.quote(separator))));
        }
    }

    public static class BitmapUtils {

        /**
         * Crops the centre square of the bitmap and scales it to newWidth x newHeight. The source
         * bitmap is left as it is (not recycled).
         */
        public static Bitmap getResizedBitmapNoRecycleToSqaure(Bitmap bitmap, int newWidth, int newHeight) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // Takes the centred square: a 400 x 300 bitmap gives side 300 and a left offset of
            // (400 - 300) / 2 = 50.
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
            // The output is square only when newWidth equals newHeight.
            return Bitmap.createScaledBitmap(square, newWidth, newHeight, true);
        }
    }
}
