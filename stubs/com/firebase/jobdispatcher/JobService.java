// Stand-in for Firebase JobDispatcher's JobService: a Service that runs one job each time it is
// started and stops itself when the job is over.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    /** Intent extra carrying the job's tag. */
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

    /** Starts the job; returns true if work goes on and jobFinished will be called later. */
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /** Marks the job as done and stops the service. Nothing is rescheduled here. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String tag = intent == null ? null : intent.getStringExtra(EXTRA_TAG);
        JobParameters parameters = new JobParameters() {
            @Override
            public String getTag() {
                return tag;
            }
        };
        if (!onStartJob(parameters)) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
