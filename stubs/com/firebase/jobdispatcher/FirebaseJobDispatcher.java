// Stand-in for Firebase JobDispatcher: hands jobs to its driver, which here runs them at once.
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Runs the job now; throws if its service cannot be started. */
    public void mustSchedule(Job job) {
        driver.schedule(job);
    }
}
