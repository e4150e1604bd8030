/*
 * Groups the parental-control failures. ContentExpiredException is a subtype, so a catch of
 * ParentallyRestrictedException also catches it. InfoException is only nested here and extends
 * Exception directly, so it must be caught on its own.
 */
package com.vallenex.android.throwables;

/** The content is locked by parental control. */
public class ParentallyRestrictedException extends Exception {

    public ParentallyRestrictedException(String message) {
        super(message);
    }

    /** The unlock came too late: the content it was for is no longer current. */
    public static class ContentExpiredException extends ParentallyRestrictedException {
        public ContentExpiredException() {
            super("Parental unlock expired with the content");
        }
    }

    /**
     * Only the content's information is locked (the UI shows a locked info screen with Unlock). Not a
     * ParentallyRestrictedException: the player tells the two apart, the restricted one first.
     */
    public static class InfoException extends Exception {
        public InfoException() {
            super("Content info is parentally restricted");
        }
    }
}
