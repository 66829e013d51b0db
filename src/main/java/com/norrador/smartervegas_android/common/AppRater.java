/*
 * Persists launch counts, key dates and a star rating in the app's default SharedPreferences, and
 * uses them to decide when to ask the user to rate the app. monitor() is meant to run once per
 * launch. It stamps the install date the first time, bumps both launch counters, and keeps the
 * whole-day gap since the previous launch in a static field that lives only in memory.
 * shouldPromptForRating() compares those values against thresholds read through the nested Config
 * class, each of which falls back to a built-in default. promptForRating() then opens either
 * RateUs2Activity or a RateAppDialog, chosen by a Config flag. Every setter and remover writes
 * with commit(), so the change is on disk before the call returns and the next read sees it.
 */
package com.norrador.smartervegas_android.common;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.ui.activities.RateUs2Activity;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * All members are static, so the state is shared process-wide and stored preferences outlive the
 * process. The one exception is DAYS_SINCE_LAST_LAUNCH, which resets to 0 whenever the class is
 * loaded again.
 */
public class AppRater {

    /**
     * Stored as epoch milliseconds and written only when no install date exists yet, so later
     * launches keep the first value.
     */
    private static final String KEY_DATE_OF_INSTALL = "com.norrador.smartervegas.AppRater.dateOfInstall";
    private static final String KEY_DATE_OF_LAST_LAUNCH = "com.norrador.smartervegas.AppRater.dateOfLastLaunch";
    private static final String KEY_NUMBER_OF_LAUNCHES = "com.norrador.smartervegas.AppRater.numberOfLaunches";
    private static final String KEY_DATE_OF_RATING = "com.norrador.smartervegas.AppRater.dateOfRating";
    private static final String KEY_NUMBER_OF_LAUNCHES_SINCE_PROMPT = "com.norrador.smartervegas.AppRater.numberOfLaunchesSincePrompt";
    private static final String KEY_DATE_OF_RATING_PROMPT = "com.norrador.smartervegas.AppRater.dateOfRatingPrompt";

    /**
     * Read and written only through its public accessors. resetAllPrefs() does not remove it.
     */
    private static final String KEY_DATE_OF_LAST_FEEDBACK_REQUEST = "com.norrador.smartervegas.AppRater.dateOfLastFeedbackRequest";

    /**
     * Holds whatever int callers store. The getter returns 0 when nothing has been stored.
     */
    private static final String KEY_STAR_RATING = "com.norrador.smartervegas.AppRater.starRating";

    /**
     * Whole days between the current launch and the previous one, set by monitor(). It stays 0 on
     * the very first launch, and also in any process where monitor() has not run. With the default
     * minimum gap of 3, a value of 0 fails the minimum-gap test in shouldPromptForRating().
     */
    private static long DAYS_SINCE_LAST_LAUNCH = 0;
    public static long getDaysSinceLastLaunch() { return DAYS_SINCE_LAST_LAUNCH; }

    // Date of Install

    private static void removeDateOfInstall() {

        // Each accessor fetches the default preferences afresh from the application context rather
        // than caching them.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_DATE_OF_INSTALL);
        editor.commit();
    }

    private static void setDateOfInstall(Date d) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.putLong(KEY_DATE_OF_INSTALL, d.getTime());
        editor.commit();
    }

    private static Date getDateOfInstall() {

        // A missing key reads as the default 0, which is mapped to null. A date stored at exactly
        // epoch 0 would therefore also read back as null.
        Long msSinceEpoch = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getLong(KEY_DATE_OF_INSTALL, 0);
        if (msSinceEpoch == 0) { return null; }
        return new Date(msSinceEpoch);
    }

    // Date of Last Launch

    private static void removeDateOfLastLaunch() {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_DATE_OF_LAST_LAUNCH);
        editor.commit();
    }

    private static void setDateOfLastLaunch(Date d) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.putLong(KEY_DATE_OF_LAST_LAUNCH, d.getTime());
        editor.commit();
    }

    private static Date getDateOfLastLaunch() {

        // Returns null before the first monitor() call completes. monitor() relies on this to skip
        // the gap calculation on the first launch.
        Long msSinceEpoch = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getLong(KEY_DATE_OF_LAST_LAUNCH, 0);
        if (msSinceEpoch == 0) { return null; }
        return new Date(msSinceEpoch);
    }

    // Launch Number

    private static void removeNumberOfLaunches() {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_NUMBER_OF_LAUNCHES);
        editor.commit();
    }

    private static void setNumberOfLaunches(Integer launchNumber) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        // The Integer argument is unboxed for putInt, so passing null throws a
        // NullPointerException.
        editor.putInt(KEY_NUMBER_OF_LAUNCHES, launchNumber);
        editor.commit();
    }

    private static Integer getNumberOfLaunches() {

        // Returns 0 when no launch has been recorded, so the first increment in monitor() stores
        // 1.
        Integer launches = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getInt(KEY_NUMBER_OF_LAUNCHES, 0);
        return launches;
    }

    // Date of Rating

    public static void removeDateOfRating() {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_DATE_OF_RATING);
        editor.commit();
    }

    /**
     * A non-null rating date makes shouldPromptForRating() return false permanently, until
     * removeDateOfRating() or resetAllPrefs() clears it.
     */
    public static void setDateOfRating(Date d) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.putLong(KEY_DATE_OF_RATING, d.getTime());
        editor.commit();
    }

    public static Date getDateOfRating() {

        Long msSinceEpoch = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getLong(KEY_DATE_OF_RATING, 0);
        // Mapped to null when absent. shouldPromptForRating() treats null as "not yet rated".
        if (msSinceEpoch == 0) { return null; }
        return new Date(msSinceEpoch);
    }

    // Number of Launches since Prompt (last time)

    public static void removeNumberOfLaunchesSincePrompt() {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_NUMBER_OF_LAUNCHES_SINCE_PROMPT);
        editor.commit();
    }

    /**
     * monitor() increments this counter on every launch. Nothing in this class sets it back to a
     * lower value, so callers that record a prompt must store the new count themselves.
     */
    public static void setNumberOfLaunchesSincePrompt(Integer launchNumber) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.putInt(KEY_NUMBER_OF_LAUNCHES_SINCE_PROMPT, launchNumber);
        editor.commit();
    }

    public static Integer getNumberOfLaunchesSincePrompt() {

        // Defaults to 0 when absent, the same as the total launch counter.
        Integer launches = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getInt(KEY_NUMBER_OF_LAUNCHES_SINCE_PROMPT, 0);
        return launches;
    }

    // Date of Last Prompt

    public static void removeDateOfRatingPrompt() {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_DATE_OF_RATING_PROMPT);
        editor.commit();
    }

    /**
     * This class never writes the prompt date itself. Once a caller stores one,
     * shouldPromptForRating() switches to its stricter path, which also checks the time and launch
     * count since that prompt.
     */
    public static void setDateOfRatingPrompt(Date d) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.putLong(KEY_DATE_OF_RATING_PROMPT, d.getTime());
        editor.commit();
    }

    public static Date getDateOfRatingPrompt() {

        // Read here only for null/non-null selection and for the days-since-prompt figure. Absent
        // maps to null.
        Long msSinceEpoch = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getLong(KEY_DATE_OF_RATING_PROMPT, 0);
        if (msSinceEpoch == 0) { return null; }
        return new Date(msSinceEpoch);
    }

    // Date of Last Feedback Request

    public static void removeDateOfLastFeedbackRequest() {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_DATE_OF_LAST_FEEDBACK_REQUEST);
        editor.commit();
    }

    /**
     * Nothing in this class reads the feedback request date. It only stores the value and hands it
     * back.
     */
    public static void setDateOfLastFeedbackRequest(Date d) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.putLong(KEY_DATE_OF_LAST_FEEDBACK_REQUEST, d.getTime());
        editor.commit();
    }

    public static Date getDateOfLastFeedbackRequest() {

        Long msSinceEpoch = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getLong(KEY_DATE_OF_LAST_FEEDBACK_REQUEST, 0);
        if (msSinceEpoch == 0) { return null; }
        return new Date(msSinceEpoch);
    }

    // Star Rating

    public static void removeStarRating() {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_STAR_RATING);
        editor.commit();
    }

    /**
     * The value is stored as an int under the star rating key, with no range check on it.
     */
    public static void setStarRating(Integer launchNumber) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.putInt(KEY_STAR_RATING, launchNumber);
        editor.commit();
    }

    public static Integer getStarRating() {

        // Returns 0 when nothing has been stored, so callers cannot tell "no rating" from a stored
        // 0.
        Integer stars = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getInt(KEY_STAR_RATING, 0);
        return stars;
    }

    // Config class

    public static class Config {


        /**
         * Config holds the tunable thresholds as preferences under its own keys. Each getter
         * supplies a default, so the criteria work without any setter ever being called.
         */
        private static final String KEY_USE_NEW_RATE_US = "com.norrador.smartervegas.AppRater.Config.useNewRateUs";
        public static void setUseNewRateUs(Boolean val) {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
            editor.putBoolean(KEY_USE_NEW_RATE_US, val);
            editor.commit();
        }
        public static Boolean getUseNewRateUs() {

            // Defaults to false, so the RateAppDialog is shown unless this flag has been stored as
            // true.
            Boolean val = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getBoolean(KEY_USE_NEW_RATE_US, false);
            return val;
        }
        public static void removeUseNewRateUs() {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
            editor.remove(KEY_USE_NEW_RATE_US);
            editor.commit();
        }


        private static final String KEY_MIN_LAUNCHES = "com.norrador.smartervegas.AppRater.Config.minLaunches";
        /**
         * These defaults are not final, but nothing in this class reassigns them. The value 10 is
         * the launch count that must be reached.
         */
        private static Integer DEFAULT_MIN_LAUNCHES = 10;
        public static void setMinLaunches(Integer val) {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
            editor.putInt(KEY_MIN_LAUNCHES, val);
            editor.commit();
        }
        public static Integer getMinLaunches() {

            // The stored value wins over the default. After removeMinLaunches() the default of 10
            // applies again.
            Integer val = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getInt(KEY_MIN_LAUNCHES, DEFAULT_MIN_LAUNCHES);
            return val;
        }
        public static void removeMinLaunches() {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
            editor.remove(KEY_MIN_LAUNCHES);
            editor.commit();
        }

        private static final String KEY_MIN_DAYS_SINCE_INSTALL = "com.norrador.smartervegas.AppRater.Config.minDaysSinceInstall";
        /**
         * Copies the value of DEFAULT_MIN_LAUNCHES (10) at class initialisation. That only works
         * because that field is declared above this one.
         */
        private static Integer DEFAULT_MIN_DAYS_SINCE_INSTALL = DEFAULT_MIN_LAUNCHES;
        public static void setMinDaysSinceInstall(Integer val) {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
            editor.putInt(KEY_MIN_DAYS_SINCE_INSTALL, val);
            editor.commit();
        }
        public static Integer getMinDaysSinceInstall() {

            Integer val = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getInt(KEY_MIN_DAYS_SINCE_INSTALL, DEFAULT_MIN_DAYS_SINCE_INSTALL);
            return val;
        }
        public static void removeMinDaysSinceInstall() {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
            editor.remove(KEY_MIN_DAYS_SINCE_INSTALL);
            editor.commit();
        }

        private static final String KEY_MIN_DAYS_SINCE_LAST_LAUNCH = "com.norrador.smartervegas.AppRater.Config.minDaysSinceLastLaunch";
        /**
         * The minimum gap, in whole days, between the previous launch and this one before a prompt
         * is allowed.
         */
        private static Integer DEFAULT_MIN_DAYS_SINCE_LAST_LAUNCH = 3;
        public static void setMinDaysSinceLastLaunch(Integer val) {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
            editor.putInt(KEY_MIN_DAYS_SINCE_LAST_LAUNCH, val);
            editor.commit();
        }
        public static Integer getMinDaysSinceLastLaunch() {

            Integer val = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getInt(KEY_MIN_DAYS_SINCE_LAST_LAUNCH, DEFAULT_MIN_DAYS_SINCE_LAST_LAUNCH);
            return val;
        }
        public static void removeMinDaysSinceLastLaunch() {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
            editor.remove(KEY_MIN_DAYS_SINCE_LAST_LAUNCH);
            editor.commit();
        }

        private static final String KEY_MAX_DAYS_SINCE_LAST_LAUNCH = "com.norrador.smartervegas.AppRater.Config.maxDaysSinceLastLaunch";
        /**
         * An upper bound on the same gap. A prompt is allowed only when the gap falls within
         * min..max days, which with the defaults is 3 to 14 inclusive.
         */
        private static Integer DEFAULT_MAX_DAYS_SINCE_LAST_LAUNCH = 14;
        public static void setMaxDaysSinceLastLaunch(Integer val) {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
            editor.putInt(KEY_MAX_DAYS_SINCE_LAST_LAUNCH, val);
            editor.commit();
        }
        public static Integer getMaxDaysSinceLastLaunch() {

            Integer val = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getInt(KEY_MAX_DAYS_SINCE_LAST_LAUNCH, DEFAULT_MAX_DAYS_SINCE_LAST_LAUNCH);
            return val;
        }
        public static void removeMaxDaysSinceLastLaunch() {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
            editor.remove(KEY_MAX_DAYS_SINCE_LAST_LAUNCH);
            editor.commit();
        }

        private static final String KEY_MIN_DAYS_SINCE_LAST_PROMPT = "com.norrador.smartervegas.AppRater.Config.minDaysSinceLastPrompt";
        /**
         * Used only on the path where a prompt date is stored. It requires at least 7 whole days
         * since that date by default.
         */
        private static Integer DEFAULT_MIN_DAYS_SINCE_LAST_PROMPT = 7;
        public static void setMinDaysSinceLastPrompt(Integer val) {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
            editor.putInt(KEY_MIN_DAYS_SINCE_LAST_PROMPT, val);
            editor.commit();
        }
        public static Integer getMinDaysSinceLastPrompt() {

            Integer val = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getInt(KEY_MIN_DAYS_SINCE_LAST_PROMPT, DEFAULT_MIN_DAYS_SINCE_LAST_PROMPT);
            return val;
        }
        public static void removeMinDaysSinceLastPrompt() {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
            editor.remove(KEY_MIN_DAYS_SINCE_LAST_PROMPT);
            editor.commit();
        }

        private static final String KEY_MIN_LAUNCHES_SINCE_LAST_PROMPT = "com.norrador.smartervegas.AppRater.Config.minLaunchesSinceLastPrompt";
        /**
         * Copies DEFAULT_MIN_DAYS_SINCE_LAST_LAUNCH, which is 3, at class initialisation. The
         * value is compared against a launch count, not a number of days.
         */
        private static Integer DEFAULT_MIN_LAUNCHES_SINCE_LAST_PROMPT = DEFAULT_MIN_DAYS_SINCE_LAST_LAUNCH;
        public static void setMinLaunchesSinceLastPrompt(Integer val) {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
            editor.putInt(KEY_MIN_LAUNCHES_SINCE_LAST_PROMPT, val);
            editor.commit();
        }
        public static Integer getMinLaunchesSinceLastPrompt() {

            Integer val = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getInt(KEY_MIN_LAUNCHES_SINCE_LAST_PROMPT, DEFAULT_MIN_LAUNCHES_SINCE_LAST_PROMPT);
            return val;
        }
        public static void removeMinLaunchesSinceLastPrompt() {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
            editor.remove(KEY_MIN_LAUNCHES_SINCE_LAST_PROMPT);
            editor.commit();
        }
    }



    /**
     * Clears the install, launch, rating, prompt and star entries. After this, the next monitor()
     * call starts over as a first launch. Config values and the feedback request date are left as
     * stored.
     */
    public static void resetAllPrefs() {

        removeDateOfInstall();
        removeDateOfLastLaunch();
        removeNumberOfLaunches();
        removeDateOfRating();
        removeNumberOfLaunchesSincePrompt();
        removeDateOfRatingPrompt();

        removeStarRating();
    }

    public static long daysBetweenDates(Date d1, Date d2) {

        // A positive result when d1 is later than d2. Passing null for either argument throws a
        // NullPointerException.
        long msDiff = d1.getTime() - d2.getTime();
        // TimeUnit conversion truncates toward zero. A difference of 2 days 23 hours yields 2, and
        // -30 hours yields -1.
        return TimeUnit.DAYS.convert(msDiff, TimeUnit.MILLISECONDS);
    }

    // Call from App Launch
    public static void monitor() {

        // Only the first monitor() call stores the install date. shouldPromptForRating() depends
        // on that call having happened, because it passes getDateOfInstall() straight to
        // daysBetweenDates.
        if (getDateOfInstall() == null) {
            setDateOfInstall(new Date());
        }
        // Both counters advance on every launch, each through its own read-then-commit pair.
        setNumberOfLaunches(getNumberOfLaunches() + 1);
        setNumberOfLaunchesSincePrompt(getNumberOfLaunchesSincePrompt() + 1);

        Date now = new Date();

        // Save days since last launch
        if (getDateOfLastLaunch() != null) {
            // Must run before setDateOfLastLaunch(now) below. Otherwise the stored previous date
            // would already be overwritten and the gap would always be 0. For example, a last
            // launch 4 days 10 hours ago gives 4.
            DAYS_SINCE_LAST_LAUNCH = daysBetweenDates(now, getDateOfLastLaunch());
        }

        // The stored last-launch date becomes the baseline for the next launch's gap. The
        // in-memory gap keeps the value just computed.
        setDateOfLastLaunch(now);
    }

    // Call from App to decide whether to prompt
    public static boolean shouldPromptForRating() {

        // One timestamp is used for every day difference in this call, so all checks measure
        // against the same instant.
        Date now = new Date();

        Date dateOfRating = getDateOfRating();
        Date dateOfRatingPrompt = getDateOfRatingPrompt();

        // The rated check comes first, so a stored rating date overrides every other criterion.
        if (dateOfRating != null) {

            // User HAS already rated, do not prompt again
            return false;
        }

        // Once a prompt date exists, the first-run criteria are evaluated again, with two extra
        // conditions measured from that prompt.
        if (dateOfRatingPrompt != null) {

            // Whole days since the stored prompt, truncated. A prompt 6 days 20 hours ago counts
            // as 6, which fails the default minimum of 7.
            long daysSinceLastPrompt = daysBetweenDates(now, dateOfRatingPrompt);
            long launchesSinceLastPrompt = getNumberOfLaunchesSincePrompt();
            long numberOfLaunches = getNumberOfLaunches();
            // Throws a NullPointerException if monitor() has never stored an install date.
            long daysSinceInstall = daysBetweenDates(now, getDateOfInstall());

            int criteriaMinLaunches = Config.getMinLaunches();
            int criteriaMinDaysSinceInstall = Config.getMinDaysSinceInstall();

            int criteriaMinDaysSinceLastLaunch = Config.getMinDaysSinceLastLaunch();
            int criteriaMaxDaysSinceLastLaunch = Config.getMaxDaysSinceLastLaunch();

            int criteriaMinDaysSinceLastPrompt = Config.getMinDaysSinceLastPrompt();
            int criteriaMinLaunchesSinceLastPrompt = Config.getMinLaunchesSinceLastPrompt();

            boolean criteriaMinLaunches_satisfied = numberOfLaunches >= criteriaMinLaunches;
            boolean criteriaMinDaysSinceInstall_satisfied = daysSinceInstall >= criteriaMinDaysSinceInstall;

            // Uses the in-memory gap from monitor(), so monitor() must run in this process before
            // this method is called. Otherwise the gap reads 0 and the default minimum of 3 fails.
            boolean criteriaMinDaysSinceLastLaunch_satisfied = getDaysSinceLastLaunch() >= criteriaMinDaysSinceLastLaunch;
            boolean criteriaMaxDaysSinceLastLaunch_satisfied = getDaysSinceLastLaunch() <= criteriaMaxDaysSinceLastLaunch;

            boolean criteriaMinDaysSinceLastPrompt_satisfied = daysSinceLastPrompt >= criteriaMinDaysSinceLastPrompt;
            boolean criteriaMinLaunchesSinceLastPrompt_satisfied = launchesSinceLastPrompt >= criteriaMinLaunchesSinceLastPrompt;

            // All six conditions must hold. For example, with 15 launches, 20 days since install,
            // a 5-day gap, 8 days since the prompt and 4 launches since it, every default
            // threshold is met and the method returns true.
            return criteriaMinLaunches_satisfied &&
                    criteriaMinDaysSinceInstall_satisfied &&
                    criteriaMinDaysSinceLastLaunch_satisfied &&
                    criteriaMaxDaysSinceLastLaunch_satisfied &&
                    criteriaMinDaysSinceLastPrompt_satisfied &&
                    criteriaMinLaunchesSinceLastPrompt_satisfied;
        }

        // Since the user HAS NOT rated AND HAS NOT been prompted yet, the criteria must be met for first run

        long numberOfLaunches = getNumberOfLaunches();
        // As on the other path, this needs the install date that monitor() stores.
        long daysSinceInstall = daysBetweenDates(now, getDateOfInstall());

        //================================================================
        // Here we check to make sure the user has met all the criteria
        // required to launch the prompt.
        //================================================================

        int criteriaMinLaunches = Config.getMinLaunches();
        int criteriaMinDaysSinceInstall = Config.getMinDaysSinceInstall();

        int criteriaMinDaysSinceLastLaunch = Config.getMinDaysSinceLastLaunch();
        int criteriaMaxDaysSinceLastLaunch = Config.getMaxDaysSinceLastLaunch();

        boolean criteriaMinLaunches_satisfied = numberOfLaunches >= criteriaMinLaunches;
        boolean criteriaMinDaysSinceInstall_satisfied = daysSinceInstall >= criteriaMinDaysSinceInstall;

        boolean criteriaMinDaysSinceLastLaunch_satisfied = getDaysSinceLastLaunch() >= criteriaMinDaysSinceLastLaunch;
        boolean criteriaMaxDaysSinceLastLaunch_satisfied = getDaysSinceLastLaunch() <= criteriaMaxDaysSinceLastLaunch;

        // With the defaults, a user 12 days past install with 10 launches, returning after 4 days,
        // gets true: 10>=10, 12>=10, 4>=3 and 4<=14. The same user returning after 15 days gets
        // false.
        return criteriaMinLaunches_satisfied &&
                criteriaMinDaysSinceInstall_satisfied &&
                criteriaMinDaysSinceLastLaunch_satisfied &&
                criteriaMaxDaysSinceLastLaunch_satisfied;
    }

    // Call from App to prompt the user
    public static void promptForRating(Activity activity) {

        // Config.getUseNewRateUs() defaults to false, so the dialog branch is taken unless the
        // flag has been stored as true.
        if (Config.getUseNewRateUs()) {

            Intent i = new Intent(activity, RateUs2Activity.class);
            // The result comes back to the given activity's onActivityResult with request code
            // 28802. Any handling there must match that number.
            activity.startActivityForResult(i, 28802);
            // Called straight after startActivityForResult so that the slide-in and stay
            // animations apply to this transition.
            activity.overridePendingTransition(R.anim.anim_slide_in_from_bottom, R.anim.anim_stay);
        }
        else {
            // A new dialog is built for each prompt. This method does not record a prompt date or
            // star rating itself.
            RateAppDialog dialog = new RateAppDialog(activity);
            dialog.show();
        }
    }

    public static void promptForRatingIfNeeded(Activity activity) {

        // Combines the criteria check with the prompt. The same preconditions as
        // shouldPromptForRating() apply, including monitor() having run first.
        if (shouldPromptForRating()) {

            promptForRating(activity);
        }
    }

    /**
     * Skips shouldPromptForRating() entirely, so it works even before monitor() has ever stored an
     * install date.
     */
    public static void promptForRatingForcedForTesting(Activity activity) {

        // FOR TESTING ONLY //
        // Forces prompt, ignoring criteria
        promptForRating(activity);
    }
}
