/*
 * Stand-in for the two servers the app talks to, which can't be had here: the radar database
 * server (http://radar-db.example/downloads/garminvelocidad.zip) and the directions proxy
 * (http://proxy-host.example/proxy.php?url=<directions query>). Clients reach it through the
 * JVM proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so their URLs stay as
 * written. The zip is built from the radar data set under the data dir; the directions are
 * computed from the query's coordinates and departure time.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {

    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static final String[] DIRECTIONS =
            {"norte", "noreste", "este", "sureste", "sur", "suroeste", "oeste", "noroeste"};

    private final HttpServer server;
    private final File dataDir;

    private StandInServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInServer start(int port, File dataDir) throws IOException {
        return new StandInServer(port, dataDir);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        System.out.println("StandInServer on port " + start(port, new File("stubs/standin/data")).getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try (ex) {
            if ("/downloads/garminvelocidad.zip".equals(path)) {
                sendZip(ex);
            } else if ("/proxy.php".equals(path)) {
                String raw = ex.getRequestURI().getRawQuery();
                String url = raw != null && raw.startsWith("url=") ? raw.substring(4) : "";
                send(ex, 200, "application/json; charset=UTF-8", directions(url).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void sendZip(HttpExchange ex) throws IOException {
        Path root = dataDir.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        long newest = 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                newest = Math.max(newest, Files.getLastModifiedTime(file).toMillis());
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochSecond(newest / 1000)));
        send(ex, 200, "application/zip", bytes.toByteArray());
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Answers a directions query (origin and destination "lat,lng", departure_time in seconds). */
    static String directions(String url) {
        String origin = null, destination = null, departure = null;
        for (String param : url.substring(url.indexOf('?') + 1).split("&")) {
            String[] kv = param.split("=", 2);
            String value = kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            switch (kv[0]) {
                case "origin": origin = value; break;
                case "destination": destination = value; break;
                case "departure_time": departure = value; break;
            }
        }
        double[] from = latLng(origin), to = latLng(destination);
        if (from == null || to == null) {
            return "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
        }
        double lat1 = Math.toRadians(from[0]), lat2 = Math.toRadians(to[0]);
        double dLat = lat2 - lat1, dLng = Math.toRadians(to[1] - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        // Distance is the great-circle (haversine) distance stretched by 1.3, not a routed road
        // distance as a real directions service gives; two points 10 km apart give 13 km, so 13 /
        // 45 * 3600 = 1040 s, plus 120 makes 1160 s.
        double roadKm = 1.3 * 2 * 6371 * Math.asin(Math.sqrt(a));
        // 45 km/h mean speed plus two minutes to get going
        int duration = (int) Math.round(roadKm / 45 * 3600) + 120;

        long seconds;
        try {
            seconds = Long.parseLong(departure);
        } catch (NumberFormatException e) {
            seconds = System.currentTimeMillis() / 1000;
        }
        LocalDateTime when = LocalDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneId.systemDefault());
        int hour = when.getHour();
        boolean weekend = when.getDayOfWeek() == DayOfWeek.SATURDAY || when.getDayOfWeek() == DayOfWeek.SUNDAY;
        // Traffic comes from this fixed table by weekday and by the local hour in the JVM's
        // default zone, not from live data: a Tuesday 08:00 departure gives 1.6, so 1160 s becomes
        // 1856 s.
        double factor = weekend ? 1.05
                : (hour >= 7 && hour < 10) || (hour >= 17 && hour < 20) ? 1.6
                : hour >= 7 && hour < 22 ? 1.15 : 1.0;
        int inTraffic = (int) Math.round(duration * factor);

        double bearing = Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng)));
        // The summary is a compass word for the initial bearing rather than road names: a bearing
        // of -90 gives (-90 + 360) / 45 = 6, which picks oeste.
        String summary = "dirección " + DIRECTIONS[(int) Math.round((bearing + 360) / 45) % 8];
        // Only one route with one leg comes back, and it carries just the two durations, without
        // the distance or step fields a real directions response has.
        return "{\"status\":\"OK\",\"routes\":[{\"summary\":\"" + summary + "\",\"legs\":[{"
                + "\"duration\":" + time(duration) + ",\"duration_in_traffic\":" + time(inTraffic) + "}]}]}";
    }

    private static double[] latLng(String text) {
        String[] parts = text == null ? new String[0] : text.split(",");
        try {
            double lat = Double.parseDouble(parts[0].trim()), lng = Double.parseDouble(parts[1].trim());
            return parts.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String time(int seconds) {
        int minutes = Math.max(1, Math.round(seconds / 60f));
        String text = minutes < 60 ? minutes + " min"
                : minutes / 60 + " h" + (minutes % 60 > 0 ? " " + minutes % 60 + " min" : "");
        return "{\"text\":\"" + text + "\",\"value\":" + seconds + "}";
    }
}
