package uk.tordatra.tmtravel.beans;

/**
 * One bus stop. Latitude and longitude arrive as text and are kept as numbers; a value that is not
 * a number makes the setter throw NumberFormatException. iconId is the drawable for the stop's
 * bearing, starred or plain.
 */
public class StopBean {
    private String atco_code;
    private String name;
    private String locality;
    private String bearing;
    private double latitude;
    private double longitude;
    private String line;
    private int iconId;
    private boolean isStarred;

    public String getAtco_code() {
        return atco_code;
    }

    public void setAtco_code(String atco_code) {
        this.atco_code = atco_code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getBearing() {
        return bearing;
    }

    public void setBearing(String bearing) {
        this.bearing = bearing;
    }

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

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public boolean isStarred() {
        return isStarred;
    }

    public void setStarred(boolean isStarred) {
        this.isStarred = isStarred;
    }
}
