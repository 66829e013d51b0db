package com.norrador.smartervegas_android.framework.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.norrador.smartervegas_android.SmarterVGApplication;

/**
 * Background location on API 21+, in place of LocationService: a periodic job that each time
 * takes one location fix through SmarterVGApplication.startUpdatingLocation, which stores and
 * posts it and stops again once the post is accepted.
 */
public class LocationJobService extends JobService {

    /**
     * The id under which JobScheduler keeps this job. Another job scheduled with the same id in
     * the app would replace it.
     */
    private static final int JOB_ID = 4711;
    private static final long PERIOD_MILLIS = 15 * 60 * 1000L; // the shortest period JobScheduler allows

    /**
     * Schedules the job; a job already scheduled under the same id is replaced.
     */
    public static void start(Context context) {
        // NETWORK_TYPE_ANY makes each run wait for a connection, since the fix is posted.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, LocationJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(PERIOD_MILLIS)
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    /**
     * Runs on the main thread; the updates are handed to the application's listener, so the job
     * itself is done at once.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        SmarterVGApplication.startUpdatingLocation();
        // false tells JobScheduler the work is already done, so it never waits for jobFinished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false: a run stopped early is not retried. The periodic schedule goes on regardless.
        return false;
    }
}
