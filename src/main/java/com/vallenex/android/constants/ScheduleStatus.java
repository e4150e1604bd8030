/*
 * Turns the recording service's state strings into one enum, folding the app's own task states
 * into the matching values.
 */
package com.vallenex.android.constants;

/**
 * State of a recording task or recording at the recording service ("state" or "status").
 */
public enum ScheduleStatus {
    /** the task waits for its programme */
    TASK_SCHEDULED,
    /** the programme is being recorded now */
    ONGOING,
    /** the task was switched off and will not record */
    TASK_DISABLED,
    /** the recording is complete and can be played */
    ASSET_FULL,
    /** the recording failed */
    FAILED,
    /** unknown state */
    INVALID;

    /**
     * The state named by the service; the task states the app writes ("ENABLED", "DISABLED")
     * are read as TASK_SCHEDULED and TASK_DISABLED.
     */
    public static ScheduleStatus parse(String value) {
        // A missing state reads as INVALID rather than failing.
        if (value == null) {
            return INVALID;
        }
        // Locale.ROOT keeps the upper-casing the same on any device locale; " asset_full " becomes
        // ASSET_FULL.
        String name = value.trim().toUpperCase(java.util.Locale.ROOT);
        switch (name) {
            case "ENABLED":
                return TASK_SCHEDULED;
            case "DISABLED":
                return TASK_DISABLED;
            default:
                // After upper-casing the match is exact; any other string gives INVALID.
                for (ScheduleStatus status : values()) {
                    if (status.name().equals(name)) {
                        return status;
                    }
                }
                return INVALID;
        }
    }
}
