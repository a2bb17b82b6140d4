package uk.tordatra.tmtravel.beans;

/**
 * One departure from a stop. The id and bus are stored as the download gives them; only line,
 * destination and departure are read back.
 */
public class DepartureBean {
    private String id;
    private String departure;
    private String line;
    private String destination;
    private String bus;

    public void setId(String id) {
        this.id = id;
    }

    public String getDeparture() {
        return departure;
    }

    public void setDeparture(String departure) {
        this.departure = departure;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setBus(String bus) {
        this.bus = bus;
    }
}
