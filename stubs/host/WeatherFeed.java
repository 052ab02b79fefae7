/*
 * Stand-in for the weather feed's server (GET /ig/api?weather=CITY), which no longer exists. It
 * answers with the XML that GoogleWeatherHandler reads, built from a data file of cities, one a
 * line: name, unit system (US or SI), condition, temperature in Fahrenheit, humidity, icon, wind,
 * then forecast days as day:low:high:icon:condition, tab-separated. An unknown city gets a reply
 * with no city. The app reaches it unchanged through the JVM's http.proxyHost/http.proxyPort.
 *
 * Run: java stubs/host/WeatherFeed.java stubs/cities.tsv 8099
 */
package host;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class WeatherFeed {

    private WeatherFeed() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("weather feed on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves the cities of the file on 127.0.0.1 at the port; 0 takes a free one. */
    public static HttpServer start(File cities, int port) throws IOException {
        final Map<String, String[]> table = new HashMap<>();
        for (String line : Files.readAllLines(cities.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] fields = line.split("\t");
            table.put(fields[0].toLowerCase(), fields);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ig/api", exchange -> {
            String city = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                // Only the weather parameter is read, and a repeated one keeps its last value;
                // other parameters the real feed took, such as the language hl, change nothing
                // here.
                if (pair.startsWith("weather=")) city = URLDecoder.decode(pair.substring(8), "UTF-8");
            }
            byte[] body = reply(table.get(city.trim().toLowerCase())).getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String reply(String[] c) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather>");
        if (c == null) {
            return xml.append(tag("problem_cause", "")).append("</weather></xml_api_reply>").toString();
        }
        int fahrenheit = Integer.parseInt(c[3]);
        xml.append("<forecast_information>").append(tag("city", c[0])).append(tag("unit_system", c[1]))
                .append("</forecast_information><current_conditions>")
                .append(tag("condition", c[2])).append(tag("temp_f", c[3]))
                .append(tag("temp_c", String.valueOf(Math.round((fahrenheit - 32) * 5 / 9.0))))
                .append(tag("humidity", c[4])).append(tag("icon", icon(c[5])))
                .append(tag("wind_condition", c[6])).append("</current_conditions>");
        for (int i = 7; i < c.length; i++) {
            String[] day = c[i].split(":");
            xml.append("<forecast_conditions>").append(tag("day_of_week", day[0]))
                    .append(tag("low", day[1])).append(tag("high", day[2]))
                    .append(tag("icon", icon(day[3]))).append(tag("condition", day[4]))
                    .append("</forecast_conditions>");
        }
        return xml.append("</weather></xml_api_reply>").toString();
    }

    private static String icon(String name) {
        return "/ig/images/weather/" + name + ".gif";
    }

    private static String tag(String name, String data) {
        String escaped = data.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        return "<" + name + " data=\"" + escaped + "\"/>";
    }
}
