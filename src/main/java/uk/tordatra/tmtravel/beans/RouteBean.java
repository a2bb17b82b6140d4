package uk.tordatra.tmtravel.beans;

/**
 * Used two ways: a route of the routes tab (code, line, description, star and active buses) and
 * one point of a route polyline (latitude and longitude). Coordinates arrive as text and are kept
 * as numbers; a value that is not a number makes the setter throw NumberFormatException.
 */
public class RouteBean {
    private double latitude;
    private double longitude;
    private String code;
    private String line;
    private String description;
    private boolean isStarred;
    private int activeBusesCount;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = Double.parseDouble(latitude);
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = Double.parseDouble(longitude);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isStarred() {
        return isStarred;
    }

    public void setStarred(boolean isStarred) {
        this.isStarred = isStarred;
    }

    public int getActiveBusesCount() {
        return activeBusesCount;
    }

    public void setActiveBusesCount(int activeBusesCount) {
        this.activeBusesCount = activeBusesCount;
    }
}
