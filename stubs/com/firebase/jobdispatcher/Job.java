// Stand-in for Firebase JobDispatcher: a job to run, i.e. a JobService class and a tag.
package com.firebase.jobdispatcher;

/**
 * The stub keeps only service and tag. The library's Job also carries trigger, constraints,
 * lifetime and retry settings.
 */
public class Job {

    private final Class<? extends JobService> service;
    private final String tag;

    private Job(Class<? extends JobService> service, String tag) {
        this.service = service;
        this.tag = tag;
    }

    Class<? extends JobService> getService() {
        return service;
    }

    String getTag() {
        return tag;
    }

    public static class Builder {
        private Class<? extends JobService> service;
        private String tag;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Job build() {
            if (service == null) {
                throw new IllegalStateException("A job needs a service");
            }
            return new Job(service, tag);
        }
    }
}
