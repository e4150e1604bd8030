/*
 * Root object for DVR recordings, whose search path is the customer recording search endpoint.
 */
package com.vallenex.android.remotescheduler;

import com.vallenex.android.ItvRootObject;
import com.vallenex.android.constants.ItvObjectType;

/**
 * Root item for playback items (recordings)
 */
public class ItvRecordingsRoot extends ItvRootObject {

    public ItvRecordingsRoot() {
        super(ItvObjectType.DVR);
        setSearch("/api/content/search/customer_recording");
        setTitle("RECORDINGS_ROOT");
        // The URI copies the title, so setTitle must run before this line.
        setUri(getTitle());
    }
}
