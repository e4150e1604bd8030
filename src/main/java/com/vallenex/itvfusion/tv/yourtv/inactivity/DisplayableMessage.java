package com.vallenex.itvfusion.tv.yourtv.inactivity;

/**
 * Interface that a view could implement(an alert, for instance) to be able to be displayed using the inactivity queue
 */
public interface DisplayableMessage {
    /**
     * Displays the view
     * @return run result, false if there was an error
     */
    boolean display();

    /**
     * Checks if the view is currently displaying
     * @return true if displaying
     */
    boolean isDisplaying();
}
