package com.vallenex.itvfusion.tv.yourtv;

/**
 * Implemented by screens that want first chance at the back key before default handling.
 */
public interface BackNavigation {

    /**
     * Handle back navigation keys
     * @return can have 2 possible results: <br>
     *    {@code true} - handled <br>
     *    {@code false} - not handled <br>
     *   returns {@code true} if key code is handled inside business logic, otherwise {@code false}.
     */
    boolean handleBackKey();
}
