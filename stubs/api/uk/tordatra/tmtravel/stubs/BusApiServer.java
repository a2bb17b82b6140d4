/*
 * Local server that stands in for the bus data API and its tracking web service, which the app
 * cannot reach here. It answers every path the app asks for from one sample data file
 * (stubs/api/network.json) and the clock. The app reaches it through the system property
 * tmtravel.api.base, e.g. -Dtmtravel.api.base=http://127.0.0.1:8099.
 */
package uk.tordatra.tmtravel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves, under /api/v2/, with {op} the data file's operator (tmtl):
 * version, services, stops, updates, buses: {op}/;
 * service-route, journey-route, departures, service-days: {op}/{code}/;
 * service-directions {op}/{service}/{day}/, service-departures .../{direction}/,
 * service-arrivals .../{departure}/, timetable .../{arrival}/;
 * tracking {op}/start/{registration}/{journey}/{id}/ and tracking {op}/stop/{id}/, which are
 * recorded. Each answers {"results": [...]}; an unknown service, stop or journey gives an empty
 * list, any other path 404. Bound to 127.0.0.1 only.
 */
public class BusApiServer {

    /** The sample data file, read relative to the working directory (the project root). */
    public static final String DATA_FILE = "stubs/api/network.json";

    private final HttpServer server;
    private final SampleNetwork network;
    private final List<String> trackingEvents = new ArrayList<>();

    private BusApiServer(int port) throws IOException, JSONException {
        network = new SampleNetwork(new String(Files.readAllBytes(
                Paths.get(System.getProperty("user.dir"), DATA_FILE)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the port, 0 for any free one. */
    public static BusApiServer start(int port) {
        try {
            return new BusApiServer(port);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot start the bus data API stand-in", e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for tmtravel.api.base, e.g. http://127.0.0.1:8099. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The tracking calls received so far, oldest first: "start {registration} {journey} {id}" and
     * "stop {id}".
     */
    public List<String> trackingEvents() {
        synchronized (trackingEvents) {
            return new ArrayList<>(trackingEvents);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            JSONArray results = answer(exchange.getRequestURI().getRawPath());
            if (results == null) {
                status = 404;
                body = "{\"detail\": \"Not found.\"}";
            } else {
                body = new JSONObject().put("results", results).toString();
            }
        } catch (Exception e) {
            status = 500;
            body = "{\"detail\": " + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The results for the path, or null when no endpoint has that path. */
    private JSONArray answer(String rawPath) throws JSONException {
        String prefix = "/api/v2/";
        if (!rawPath.startsWith(prefix) || !rawPath.endsWith("/") || rawPath.length() <= prefix.length()) {
            return null;
        }
        String[] parts = rawPath.substring(prefix.length(), rawPath.length() - 1).split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
        }
        if (parts.length < 2 || !parts[1].equals(network.operator)) {
            return null;
        }
        String[] a = Arrays.copyOfRange(parts, 2, parts.length);
        ZonedDateTime now = ZonedDateTime.now(network.zone);
        switch (parts[0] + "/" + a.length) {
            case "version/0":
                return network.version();
            case "services/0":
                return network.services();
            case "stops/0":
                return network.stops();
            case "updates/0":
                return network.updates();
            case "buses/0":
                return network.buses(now);
            case "service-route/1":
                return network.serviceRoute(a[0]);
            case "journey-route/1":
                return network.journeyRoute(a[0]);
            case "departures/1":
                return network.departures(a[0], now);
            case "service-days/1":
                return network.serviceDays(a[0]);
            case "service-directions/2":
                return network.serviceDirections(a[0], a[1]);
            case "service-departures/3":
                return network.serviceDepartures(a[0], a[1], a[2]);
            case "service-arrivals/4":
                return network.serviceArrivals(a[0], a[1], a[2], a[3]);
            case "timetable/5":
                return network.timetable(a[0], a[1], a[2], a[3], a[4]);
            case "tracking/4":
            case "tracking/2":
                return track(a);
            default:
                return null;
        }
    }

    private JSONArray track(String[] a) throws JSONException {
        JSONObject event = new JSONObject().put("event", a[0]);
        if (a[0].equals("start") && a.length == 4) {
            event.put("registration", a[1]).put("journey", a[2]).put("id", a[3]);
        } else if (a[0].equals("stop") && a.length == 2) {
            event.put("id", a[1]);
        } else {
            return null;
        }
        synchronized (trackingEvents) {
            trackingEvents.add(String.join(" ", a));
        }
        return new JSONArray().put(event);
    }

    /** Starts the server on the port given as the first argument (8099 without one). */
    public static void main(String[] args) throws Exception {
        BusApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Bus data API stand-in at " + server.baseUrl()
                + "/api/v2/ ; run the app with -Dtmtravel.api.base=" + server.baseUrl());
    }
}
