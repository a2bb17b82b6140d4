/*
 * Listener with argument-free callbacks for updates and timetable changes, plus an error message.
 */
package uk.tordatra.tmtravel.callbacks;

public interface VersionUpdateResonse {
    void onUpdateUpdates();

    void onTimeTableUpdate();

    void error(String errorMsg);
}
