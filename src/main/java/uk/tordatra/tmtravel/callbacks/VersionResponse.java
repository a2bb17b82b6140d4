/*
 * Listener for a version lookup: a string array result or an error message.
 */
package uk.tordatra.tmtravel.callbacks;

public interface VersionResponse {
    void versionResponse(String[] response);

    void error(String errorMsg);
}
