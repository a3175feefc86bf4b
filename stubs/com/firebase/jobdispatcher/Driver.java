// Stand-in for Firebase JobDispatcher: the way jobs get run.
package com.firebase.jobdispatcher;

public interface Driver {

    /** Runs or schedules the job; throws if it cannot. */
    void schedule(Job job);
}
