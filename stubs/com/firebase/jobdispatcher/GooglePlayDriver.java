// Stand-in for Firebase JobDispatcher's Google Play driver: there is no scheduler here, so a job
// runs at once by starting its JobService.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver implements Driver {

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public void schedule(Job job) {
        Intent intent = new Intent(context, job.getService()).putExtra(JobService.EXTRA_TAG, job.getTag());
        if (context.startService(intent) == null) {
            throw new IllegalStateException("Could not start job service " + job.getService().getName());
        }
    }
}
