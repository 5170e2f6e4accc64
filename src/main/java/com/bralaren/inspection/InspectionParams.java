/*
 * Carries job context between a host app and this app through Intent extras as an immutable value.
 * from() reads the extras, trimming strings and replacing null or blank ones with UNSET, and
 * records whether any known key was present at all; writeTo() writes every field back under the
 * same keys. Builder assembles params in code and always marks them as host-launched, and
 * withDemoMode copies with one field changed.
 */
package com.bralaren.inspection;

import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;

/**
 * Job context the host app hands over via Intent extras.
 */
public final class InspectionParams {
    /**
     * Placeholder stored for every string field that was not supplied; hasJobContext compares
     * against it.
     */
    public static final String UNSET = "—";

    /** Host-declared connector type. */
    public enum JobType {
        UNKNOWN,
        MULTIMODE,
        SINGLEMODE;

        /**
         * Trims and upper-cases with Locale.US so the device locale cannot alter the letters;
         * accepts full names or MM/SM, e.g. " mm " gives MULTIMODE, and null or anything else
         * gives UNKNOWN.
         */
        public static JobType parse(String v) {
            if (v == null) return UNKNOWN;
            String u = v.trim().toUpperCase(Locale.US);
            if (u.equals("MULTIMODE") || u.equals("MM")) return MULTIMODE;
            if (u.equals("SINGLEMODE") || u.equals("SM")) return SINGLEMODE;
            return UNKNOWN;
        }
    }

    /**
     * Shared prefix for all extra keys; sender and receiver must use these same constants for
     * from() to find the values.
     */
    private static final String NS = "com.mideto.uniblu.bralaren.";
    public static final String EXTRA_PROJECT = NS + "PROJECT";
    public static final String EXTRA_JOB = NS + "JOB";
    public static final String EXTRA_LABEL = NS + "LABEL";
    public static final String EXTRA_DEMO_MODE = NS + "DEMO_MODE";
    public static final String EXTRA_HOST_APP_VERSION = NS + "HOST_APP_VERSION";
    public static final String EXTRA_JOB_TYPE = NS + "JOB_TYPE";

    private final String project;
    private final String job;
    private final String label;
    private final boolean demoMode;
    private final String hostAppVersion;
    private final JobType jobType;
    /** True when this launch was made by the host app (any extra present), false for a bare launch. */
    private final boolean launchedByHost;

    private InspectionParams(String project, String job, String label, boolean demoMode,
                            String hostAppVersion, JobType jobType, boolean launchedByHost) {
        this.project = project;
        this.job = job;
        this.label = label;
        this.demoMode = demoMode;
        this.hostAppVersion = hostAppVersion;
        // Null is normalized so getJobType never returns null.
        this.jobType = jobType == null ? JobType.UNKNOWN : jobType;
        this.launchedByHost = launchedByHost;
    }

    public String getProject() { return project; }
    public String getJob() { return job; }
    public String getLabel() { return label; }
    public boolean isDemoMode() { return demoMode; }
    public String getHostAppVersion() { return hostAppVersion; }
    public JobType getJobType() { return jobType; }
    public boolean isLaunchedByHost() { return launchedByHost; }

    /** True when any job identity field was supplied (PROJECT/JOB/LABEL). */
    public boolean hasJobContext() {
        // True if at least one of the three identity fields differs from UNSET, e.g. only a label
        // supplied still counts.
        return !UNSET.equals(project) || !UNSET.equals(job) || !UNSET.equals(label);
    }

    /** Reads the params from the launch intent's extras; defaults when there are none. */
    public static InspectionParams from(Intent intent) {
        if (intent == null) return defaults();
        Bundle b = intent.getExtras();
        if (b == null) return defaults();
        // Checks key presence, not values, so an extra sent with a blank string still marks a host
        // launch even though its field becomes UNSET.
        boolean anyExtra = b.containsKey(EXTRA_PROJECT) || b.containsKey(EXTRA_JOB)
            || b.containsKey(EXTRA_LABEL) || b.containsKey(EXTRA_DEMO_MODE)
            || b.containsKey(EXTRA_HOST_APP_VERSION) || b.containsKey(EXTRA_JOB_TYPE);
        return new InspectionParams(
            or(b.getString(EXTRA_PROJECT), UNSET),
            or(b.getString(EXTRA_JOB), UNSET),
            or(b.getString(EXTRA_LABEL), UNSET),
            b.getBoolean(EXTRA_DEMO_MODE, false),
            str(b.getString(EXTRA_HOST_APP_VERSION)),
            JobType.parse(b.getString(EXTRA_JOB_TYPE)),
            anyExtra);
    }

    public static InspectionParams defaults() {
        return new InspectionParams(UNSET, UNSET, UNSET, false, UNSET, JobType.UNKNOWN, false);
    }

    /** Sets all host extras on an outgoing intent. */
    public Intent writeTo(Intent intent) {
        // Every key is written, placeholders included, so from() on this intent reports
        // launchedByHost true and reads the placeholders back unchanged.
        intent.putExtra(EXTRA_PROJECT, project);
        intent.putExtra(EXTRA_JOB, job);
        intent.putExtra(EXTRA_LABEL, label);
        intent.putExtra(EXTRA_DEMO_MODE, demoMode);
        intent.putExtra(EXTRA_HOST_APP_VERSION, hostAppVersion);
        // The enum name is written, which JobType.parse accepts on the way back in.
        intent.putExtra(EXTRA_JOB_TYPE, jobType.name());
        return intent;
    }

    /**
     * Keeps every other field, including launchedByHost.
     */
    public InspectionParams withDemoMode(boolean demoMode) {
        return new InspectionParams(project, job, label, demoMode, hostAppVersion, jobType, launchedByHost);
    }

    /**
     * Fallback for null or blank input; other values are stored trimmed.
     */
    private static String or(String v, String fallback) {
        return (v == null || v.trim().isEmpty()) ? fallback : v.trim();
    }

    private static String str(String v) {
        return (v == null || v.trim().isEmpty()) ? UNSET : v.trim();
    }

    /** Fluent builder for constructing params programmatically. */
    public static final class Builder {
        private String project = UNSET;
        private String job = UNSET;
        private String label = UNSET;
        private boolean demoMode = false;
        private String hostAppVersion = UNSET;
        private JobType jobType = JobType.UNKNOWN;

        /**
         * Setters pass through str(), so blank or null input resets the field to UNSET.
         */
        public Builder project(String v) { this.project = str(v); return this; }
        public Builder job(String v) { this.job = str(v); return this; }
        public Builder label(String v) { this.label = str(v); return this; }
        public Builder demoMode(boolean v) { this.demoMode = v; return this; }
        public Builder hostAppVersion(String v) { this.hostAppVersion = str(v); return this; }
        public Builder jobType(String v) { this.jobType = JobType.parse(v); return this; }
        /**
         * A null type resets to UNKNOWN instead of being stored.
         */
        public Builder jobType(JobType v) { this.jobType = v == null ? JobType.UNKNOWN : v; return this; }

        /**
         * Marks the result as host-launched even when no setter was called.
         */
        public InspectionParams build() {
            return new InspectionParams(project, job, label, demoMode, hostAppVersion, jobType, true);
        }
    }

    @Override
    public String toString() {
        return "InspectionParams{project=" + project + ", job=" + job + ", label=" + label
            + ", demoMode=" + demoMode + ", hostAppVersion=" + hostAppVersion
            + ", launchedByHost=" + launchedByHost + "}";
    }
}
