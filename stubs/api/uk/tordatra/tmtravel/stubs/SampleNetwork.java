/*
 * Part of the local server that stands in for the bus data API: the sample network it answers
 * from (stubs/api/network.json) and every answer it computes.
 */
package uk.tordatra.tmtravel.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stops, services, updates and versions as the data file gives them, and journeys worked out from
 * each service's headways: for every day type and direction, one journey every headway minutes
 * from the service's offset until midnight, so buses run all day. Each answer is a results array
 * computed from these and the time passed in.
 */
final class SampleNetwork {
    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

    final String operator;
    final ZoneId zone;
    private final JSONObject versions;
    private final JSONArray updates;
    private final Map<String, JSONObject> stops = new LinkedHashMap<>();
    private final List<Day> days = new ArrayList<>();
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final Map<String, Journey> journeys = new LinkedHashMap<>();

    private static final class Day {
        String id;
        String name;
        Set<DayOfWeek> weekdays = new HashSet<>();
    }

    private static final class Call {
        String stop;
        int minute;
    }

    private static final class Direction {
        String name;
        List<Call> calls = new ArrayList<>();

        int indexOf(String atco) {
            for (int i = 0; i < calls.size(); i++) {
                if (calls.get(i).stop.equals(atco)) {
                    return i;
                }
            }
            return -1;
        }
    }

    private static final class Service {
        String code;
        String line;
        String origin;
        String destination;
        String description;
        Map<String, Integer> headways = new LinkedHashMap<>();
        List<Direction> directions = new ArrayList<>();
        JSONArray notes;
        List<Journey> journeys = new ArrayList<>();
    }

    private static final class Journey {
        String code;
        String registration;
        Service service;
        Direction direction;
        Day day;
        /** Minutes after midnight at the first stop. */
        int start;
        /** Minutes late, which the live positions follow. */
        int delay;

        String destination() {
            return direction == service.directions.get(0) ? service.destination : service.origin;
        }
    }

    SampleNetwork(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        operator = data.getString("operator");
        zone = ZoneId.of(data.getString("timezone"));
        versions = data.getJSONObject("versions");
        updates = data.getJSONArray("updates");

        JSONArray stopArray = data.getJSONArray("stops");
        for (int i = 0; i < stopArray.length(); i++) {
            JSONObject stop = stopArray.getJSONObject(i);
            stops.put(stop.getString("atco_code"), stop);
        }
        JSONArray dayArray = data.getJSONArray("days");
        for (int i = 0; i < dayArray.length(); i++) {
            JSONObject object = dayArray.getJSONObject(i);
            Day day = new Day();
            day.id = object.getString("id");
            day.name = object.getString("name");
            JSONArray weekdays = object.getJSONArray("weekdays");
            for (int j = 0; j < weekdays.length(); j++) {
                day.weekdays.add(DayOfWeek.of(weekdays.getInt(j)));
            }
            days.add(day);
        }

        JSONArray serviceArray = data.getJSONArray("services");
        for (int i = 0; i < serviceArray.length(); i++) {
            JSONObject object = serviceArray.getJSONObject(i);
            Service service = new Service();
            service.code = object.getString("code");
            service.line = object.getString("line");
            service.origin = object.getString("origin");
            service.destination = object.getString("destination");
            service.description = object.getString("description");
            service.notes = object.getJSONArray("notes");
            JSONObject headways = object.getJSONObject("headways");
            for (Day day : days) {
                if (headways.has(day.id)) {
                    service.headways.put(day.id, headways.getInt(day.id));
                }
            }
            JSONArray directionArray = object.getJSONArray("directions");
            for (int j = 0; j < directionArray.length(); j++) {
                JSONObject directionObject = directionArray.getJSONObject(j);
                Direction direction = new Direction();
                direction.name = directionObject.getString("name");
                JSONArray callArray = directionObject.getJSONArray("calls");
                for (int k = 0; k < callArray.length(); k++) {
                    Call call = new Call();
                    call.stop = callArray.getJSONObject(k).getString("stop");
                    call.minute = callArray.getJSONObject(k).getInt("minute");
                    direction.calls.add(call);
                }
                service.directions.add(direction);
            }
            services.put(service.code, service);
            addJourneys(service, i, object.getInt("offset"));
        }
    }

    /**
     * Journey codes read service, direction initial, day and start, e.g. TMTL12-O-MF-0615. The
     * registration comes from the line and a number made of the day, direction and start, so each
     * journey of a day has its own vehicle, e.g. TM12 AJX.
     */
    private void addJourneys(Service service, int serviceIndex, int offset) {
        for (int d = 0; d < days.size(); d++) {
            Day day = days.get(d);
            Integer headway = service.headways.get(day.id);
            if (headway == null) {
                continue;
            }
            for (int r = 0; r < service.directions.size(); r++) {
                Direction direction = service.directions.get(r);
                int count = 0;
                for (int start = offset; start < 24 * 60; start += headway) {
                    Journey journey = new Journey();
                    journey.service = service;
                    journey.direction = direction;
                    journey.day = day;
                    journey.start = start;
                    journey.delay = (count++ + serviceIndex) % 4;
                    journey.code = service.code + "-" + direction.name.substring(0, 1).toUpperCase()
                            + "-" + day.id + "-" + String.format("%02d%02d", start / 60, start % 60);
                    int n = (d * 2 + r) * 24 * 60 + start;
                    journey.registration = "TM" + String.format("%2s", service.line).replace(' ', '0') + " "
                            + (char) ('A' + n / 676 % 26) + (char) ('A' + n / 26 % 26) + (char) ('A' + n % 26);
                    service.journeys.add(journey);
                    journeys.put(journey.code, journey);
                }
            }
        }
    }

    private Day dayOf(LocalDate date) {
        for (Day day : days) {
            if (day.weekdays.contains(date.getDayOfWeek())) {
                return day;
            }
        }
        return null;
    }

    private Day dayById(String id) {
        for (Day day : days) {
            if (day.id.equals(id)) {
                return day;
            }
        }
        return null;
    }

    private static Direction directionByName(Service service, String name) {
        for (Direction direction : service.directions) {
            if (direction.name.equals(name)) {
                return direction;
            }
        }
        return null;
    }

    /** The stop's lines, e.g. "12, 22", in service order. */
    private String linesAt(String atco) {
        StringBuilder lines = new StringBuilder();
        for (Service service : services.values()) {
            for (Direction direction : service.directions) {
                if (direction.indexOf(atco) >= 0) {
                    lines.append(lines.length() > 0 ? ", " : "").append(service.line);
                    break;
                }
            }
        }
        return lines.toString();
    }

    private JSONObject point(String atco) throws JSONException {
        JSONObject stop = stops.get(atco);
        return new JSONObject().put("latitude", stop.getDouble("latitude")).put("longitude", stop.getDouble("longitude"));
    }

    private JSONArray points(Direction direction) throws JSONException {
        JSONArray points = new JSONArray();
        for (Call call : direction.calls) {
            points.put(point(call.stop));
        }
        return points;
    }

    private static String clock(int minutes) {
        int m = minutes % (24 * 60);
        return String.format("%02d:%02d", m / 60, m % 60);
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    JSONArray version() throws JSONException {
        return new JSONArray().put(new JSONObject().put("tnds", versions.getString("tnds"))
                .put("updates", versions.getString("updates")));
    }

    JSONArray services() throws JSONException {
        JSONArray results = new JSONArray();
        for (Service service : services.values()) {
            results.put(new JSONObject().put("code", service.code).put("line", service.line)
                    .put("origin", service.origin).put("destination", service.destination)
                    .put("description", service.description));
        }
        return results;
    }

    JSONArray stops() throws JSONException {
        JSONArray results = new JSONArray();
        for (JSONObject stop : stops.values()) {
            String atco = stop.getString("atco_code");
            results.put(new JSONObject().put("atco_code", atco).put("name", stop.getString("name"))
                    .put("locality", stop.getString("locality")).put("bearing", stop.getString("bearing"))
                    .put("lines", linesAt(atco)).put("latitude", stop.getDouble("latitude"))
                    .put("longitude", stop.getDouble("longitude")));
        }
        return results;
    }

    JSONArray updates() {
        return updates;
    }

    /**
     * One entry for each journey running now, today's or one from yesterday still on the road,
     * placed by its timetable minus its delay, between the two stops it is travelling between.
     */
    JSONArray buses(ZonedDateTime now) throws JSONException {
        JSONArray results = new JSONArray();
        LocalDate today = now.toLocalDate();
        for (LocalDate date : new LocalDate[]{today.minusDays(1), today}) {
            Day day = dayOf(date);
            for (Service service : services.values()) {
                for (Journey journey : service.journeys) {
                    if (journey.day != day) {
                        continue;
                    }
                    List<Call> calls = journey.direction.calls;
                    ZonedDateTime start = date.atStartOfDay(zone).plusMinutes(journey.start + journey.delay);
                    double elapsed = (now.toEpochSecond() - start.toEpochSecond()) / 60.0;
                    if (elapsed < 0 || elapsed >= calls.get(calls.size() - 1).minute) {
                        continue;
                    }
                    int i = 0;
                    while (calls.get(i + 1).minute <= elapsed) {
                        i++;
                    }
                    JSONObject from = stops.get(calls.get(i).stop);
                    JSONObject to = stops.get(calls.get(i + 1).stop);
                    double fraction = (elapsed - calls.get(i).minute) / (calls.get(i + 1).minute - calls.get(i).minute);
                    double lat1 = from.getDouble("latitude");
                    double lng1 = from.getDouble("longitude");
                    double lat2 = to.getDouble("latitude");
                    double lng2 = to.getDouble("longitude");
                    String location = fraction < 0.5
                            ? "Leaving " + from.getString("name") + ", " + from.getString("locality")
                            : "Approaching " + to.getString("name") + ", " + to.getString("locality");
                    results.put(new JSONObject()
                            .put("registration", journey.registration)
                            .put("latitude", Math.round((lat1 + (lat2 - lat1) * fraction) * 1e6) / 1e6)
                            .put("longitude", Math.round((lng1 + (lng2 - lng1) * fraction) * 1e6) / 1e6)
                            .put("bearing", bearing(lat1, lng1, lat2, lng2))
                            .put("location", location)
                            .put("line", service.line)
                            .put("serviceCode", service.code)
                            .put("journeyCode", journey.code)
                            .put("journeyDestination", journey.destination())
                            .put("serviceDestination", service.destination)
                            .put("delay", journey.delay)
                            .put("timestamp", now.toEpochSecond()));
                }
            }
        }
        return results;
    }

    /** Initial great-circle bearing in whole degrees, 0 to 359. */
    private static int bearing(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lng2 - lng1);
        double theta = Math.atan2(Math.sin(dl) * Math.cos(p2),
                Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl));
        return (int) Math.round(Math.toDegrees(theta) + 360) % 360;
    }

    /** One object with a key per direction, each the stops' positions in order. */
    JSONArray serviceRoute(String code) throws JSONException {
        Service service = services.get(code);
        JSONArray results = new JSONArray();
        if (service != null) {
            JSONObject route = new JSONObject();
            for (Direction direction : service.directions) {
                route.put(direction.name, points(direction));
            }
            results.put(route);
        }
        return results;
    }

    JSONArray journeyRoute(String code) throws JSONException {
        Journey journey = journeys.get(code);
        JSONArray results = new JSONArray();
        if (journey != null) {
            results.put(new JSONObject().put(journey.direction.name, points(journey.direction)));
        }
        return results;
    }

    /**
     * The next ten journeys leaving the stop after now, from today's and tomorrow's timetables
     * (and yesterday's late journeys). A journey's last stop is no departure.
     */
    JSONArray departures(String atco, ZonedDateTime now) throws JSONException {
        JSONArray results = new JSONArray();
        if (!stops.containsKey(atco)) {
            return results;
        }
        List<Object[]> found = new ArrayList<>();
        LocalDate today = now.toLocalDate();
        for (LocalDate date : new LocalDate[]{today.minusDays(1), today, today.plusDays(1)}) {
            Day day = dayOf(date);
            for (Service service : services.values()) {
                for (Journey journey : service.journeys) {
                    int index = journey.direction.indexOf(atco);
                    if (journey.day != day || index < 0 || index == journey.direction.calls.size() - 1) {
                        continue;
                    }
                    ZonedDateTime time = date.atStartOfDay(zone)
                            .plusMinutes(journey.start + journey.direction.calls.get(index).minute);
                    if (time.isAfter(now)) {
                        found.add(new Object[]{time, journey});
                    }
                }
            }
        }
        found.sort(Comparator.comparing(entry -> (ZonedDateTime) entry[0]));
        for (int i = 0; i < found.size() && i < 10; i++) {
            Journey journey = (Journey) found.get(i)[1];
            results.put(new JSONObject().put("id", journey.code)
                    .put("departure", HH_MM.format((ZonedDateTime) found.get(i)[0]))
                    .put("line", journey.service.line).put("destination", journey.destination())
                    .put("bus", journey.registration));
        }
        return results;
    }

    /** The day types the service has journeys on. */
    JSONArray serviceDays(String code) throws JSONException {
        Service service = services.get(code);
        JSONArray results = new JSONArray();
        if (service != null) {
            for (Day day : days) {
                if (service.headways.containsKey(day.id)) {
                    results.put(new JSONObject().put("id", day.id).put("name", day.name));
                }
            }
        }
        return results;
    }

    /** The first direction runs from origin to destination, the second back. */
    JSONArray serviceDirections(String code, String dayId) throws JSONException {
        Service service = services.get(code);
        JSONArray results = new JSONArray();
        if (service != null && service.headways.containsKey(dayId)) {
            JSONArray names = new JSONArray();
            for (Direction direction : service.directions) {
                names.put(direction.name);
            }
            results.put(new JSONObject().put("directions", names).put("origin", service.origin)
                    .put("destination", service.destination));
        }
        return results;
    }

    /** Every stop of the direction but its last. */
    JSONArray serviceDepartures(String code, String dayId, String directionName) throws JSONException {
        Direction direction = direction(code, dayId, directionName);
        JSONArray results = new JSONArray();
        if (direction != null) {
            for (int i = 0; i < direction.calls.size() - 1; i++) {
                results.put(option(direction.calls.get(i).stop));
            }
        }
        return results;
    }

    /** Every stop of the direction after the departure stop. */
    JSONArray serviceArrivals(String code, String dayId, String directionName, String departure) throws JSONException {
        Direction direction = direction(code, dayId, directionName);
        JSONArray results = new JSONArray();
        if (direction != null && direction.indexOf(departure) >= 0) {
            for (int i = direction.indexOf(departure) + 1; i < direction.calls.size(); i++) {
                results.put(option(direction.calls.get(i).stop));
            }
        }
        return results;
    }

    /**
     * One row per journey of that day and direction, with its times at the two stops; a row whose
     * journey starts within a note's from-to times carries that note.
     */
    JSONArray timetable(String code, String dayId, String directionName, String departure, String arrival)
            throws JSONException {
        Direction direction = direction(code, dayId, directionName);
        JSONArray results = new JSONArray();
        if (direction == null) {
            return results;
        }
        int from = direction.indexOf(departure);
        int to = direction.indexOf(arrival);
        if (from < 0 || to <= from) {
            return results;
        }
        Service service = services.get(code);
        Day day = dayById(dayId);
        for (Journey journey : service.journeys) {
            if (journey.day != day || journey.direction != direction) {
                continue;
            }
            String notes = "";
            for (int i = 0; i < service.notes.length(); i++) {
                JSONObject note = service.notes.getJSONObject(i);
                if (journey.start >= minutes(note.getString("from")) && journey.start <= minutes(note.getString("to"))) {
                    notes = note.getString("text");
                }
            }
            results.put(new JSONObject().put("days", day.name)
                    .put("departure", clock(journey.start + direction.calls.get(from).minute))
                    .put("arrival", clock(journey.start + direction.calls.get(to).minute))
                    .put("notes", notes));
        }
        return results;
    }

    private Direction direction(String code, String dayId, String directionName) {
        Service service = services.get(code);
        if (service == null || !service.headways.containsKey(dayId)) {
            return null;
        }
        return directionByName(service, directionName);
    }

    private JSONObject option(String atco) throws JSONException {
        return new JSONObject().put("code", atco).put("name", stops.get(atco).getString("name"));
    }
}
