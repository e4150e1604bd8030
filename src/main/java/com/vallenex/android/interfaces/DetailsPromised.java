package com.vallenex.android.interfaces;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.utils.async.Promise;

/** An item that loads (and keeps) the promise of its own details. */
public interface DetailsPromised {

    /** the same promise on each call, until its result is forgotten */
    Promise<VideoDetails> getDetailsPromise(ManagerHolder managers);
}
