package stubs.weather;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * Stand-in for the weather forecast API that service/WeatherService asks (Dark Sky's, at
 * https://api.darksky.net/forecast/, which can't be had here):
 * GET {weather_server}{key}/{lat},{lon}[,{unix time}]?exclude=block,block answers the currently,
 * hourly (48 hours) and daily (8 days) blocks and flags, less the excluded ones, in degrees F, for
 * the place's local solar time. The forecast is computed, not stored: the climate normals of the
 * place's latitude band (stubs/weather-data/normals.json) read for the day of the year, a swing of
 * up to 6 degrees and the chance of rain or snow drawn from the place and date, and a daily cycle
 * by hour (lowest at 3 am, highest at 3 pm). A wrong key answers 403, a bad location 400.
 */
public class WeatherServer {
    /** The key the CMS stand-in's config hands the app (barzapp_weather_api_key). */
    public static final String KEY = "stand-in-weather-key";
    private static final String[][] ICONS = {{"clear-day", "Clear throughout the day.", "Clear"},
            {"partly-cloudy-day", "Partly cloudy throughout the day.", "Partly Cloudy"},
            {"rain", "Rain throughout the day.", "Rain"}, {"snow", "Snow throughout the day.", "Snow"}};
    private final HttpServer server;
    private final JsonArray bands;
    private final String key;

    /** Starts the server on the port (0 = any free port), with the normals in dataFile. */
    public WeatherServer(int port, File dataFile, String key) throws IOException {
        this.key = key;
        String data = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        bands = JsonParser.parseString(data).getAsJsonObject().getAsJsonArray("bands");
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/forecast/", this::handle);
        server.start();
    }

    public WeatherServer(int port) throws IOException {
        this(port, new File(System.getProperty("weather.data", "stubs/weather-data/normals.json")), KEY);
    }

    /** The address the app's weather_server setting takes. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/forecast/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        JsonObject answer = new JsonObject();
        int status = 200;
        if (path.length < 3 || !key.equals(path[2])) {
            status = 403;
            answer.addProperty("error", "permission denied");
        } else {
            try {
                String[] place = path[3].split(",");  // none: out of bounds, a bad location
                double lat = Double.parseDouble(place[0]), lon = Double.parseDouble(place[1]);
                if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                    throw new NumberFormatException();
                }
                // A time given still yields 48 hours and 8 days from it; Dark Sky answers such a
                // request with that day only.
                answer = forecast(lat, lon, place.length > 2 ? Long.parseLong(place[2]) : System.currentTimeMillis() / 1000);
                String query = ex.getRequestURI().getQuery();
                for (String block : (query != null && query.startsWith("exclude=") ? query.substring(8) : "").split(",")) {
                    answer.remove(block);
                }
            } catch (RuntimeException e) {
                status = 400;
                answer.addProperty("error", "The given location is invalid.");
            }
        }
        if (status != 200) {
            answer.addProperty("code", status);
        }
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The forecast for the place (degrees) at the time (unix seconds), every block included. */
    public JsonObject forecast(double lat, double lon, long time) {
        ZoneOffset zone = ZoneOffset.ofHours((int) Math.round(lon / 15));
        LocalDateTime local = LocalDateTime.ofEpochSecond(time, 0, zone);
        JsonObject answer = new JsonObject();
        answer.addProperty("latitude", lat);
        answer.addProperty("longitude", lon);
        // Dark Sky names the place's IANA zone with its real offset; here the zone is whole hours
        // from longitude, e.g. lon 77.2 gives +5, named Etc/GMT-5.
        answer.addProperty("timezone", "Etc/GMT" + (zone.getTotalSeconds() == 0 ? "" : String.format(Locale.US, "%+d", -zone.getTotalSeconds() / 3600)));
        answer.addProperty("offset", zone.getTotalSeconds() / 3600);
        // Points carry only time, summary, icon and temperatures (daily also the chance), and
        // there are no minutely or alerts blocks; Dark Sky sends many more fields and both blocks.
        answer.add("currently", hour(lat, lon, local, zone));

        JsonArray hours = new JsonArray();
        for (int h = 0; h < 48; h++) {
            hours.add(hour(lat, lon, local.withMinute(0).withSecond(0).plusHours(h), zone));
        }
        String[] today = ICONS[(int) day(lat, lon, local.toLocalDate())[2]];
        answer.add("hourly", block(today[1], today[0], hours));

        JsonArray days = new JsonArray();
        List<String> wetDays = new ArrayList<>();
        Map<String, Integer> iconCount = new HashMap<>();
        double highest = -999, lowest = 999;
        for (int d = 0; d < 8; d++) {
            LocalDate date = local.toLocalDate().plusDays(d);
            double[] w = day(lat, lon, date);
            String[] icon = ICONS[(int) w[2]];
            JsonObject day = new JsonObject();
            day.addProperty("time", date.atStartOfDay().toEpochSecond(zone));
            day.addProperty("summary", icon[1]);
            day.addProperty("icon", icon[0]);
            day.addProperty("precipProbability", round(w[3]));
            day.addProperty("temperatureHigh", round(w[0]));
            day.addProperty("temperatureLow", round(w[1]));
            days.add(day);
            if (w[2] >= 2) {
                wetDays.add(date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US));
            }
            iconCount.merge(icon[0], 1, Integer::sum);
            highest = Math.max(highest, w[0]);
            lowest = Math.min(lowest, w[0]);
        }
        String weekSummary = (wetDays.isEmpty() ? "No precipitation throughout the week" : "Rain or snow on " + String.join(", ", wetDays))
                + String.format(Locale.US, ", with highs from %.0f°F to %.0f°F.", lowest, highest);
        String weekIcon = iconCount.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
        answer.add("daily", block(weekSummary, weekIcon, days));

        JsonObject flags = new JsonObject();
        flags.addProperty("units", "us");
        answer.add("flags", flags);
        return answer;
    }

    /**
     * {high, low, weather (index in ICONS), chance of rain or snow} of the place on the date: the
     * band's normals between the two nearest mid-months (six months on south of the equator), a
     * swing drawn from place and date, and rain (snow under 35°F) on that chance.
     */
    private double[] day(double lat, double lon, LocalDate date) {
        JsonObject band = bands.get(bands.size() - 1).getAsJsonObject();
        for (JsonElement b : bands) {
            if (Math.abs(lat) <= b.getAsJsonObject().get("maxLat").getAsDouble()) {
                band = b.getAsJsonObject();
                break;
            }
        }
        double month = (date.getDayOfYear() - 15.2) / 30.44 + (lat < 0 ? 6 : 0);
        int m0 = Math.floorMod((int) Math.floor(month), 12);
        double f = month - Math.floor(month);
        double[] normal = new double[3];
        String[] names = {"high", "low", "precip"};
        for (int i = 0; i < 3; i++) {
            JsonArray values = band.getAsJsonArray(names[i]);
            normal[i] = values.get(m0).getAsDouble() * (1 - f) + values.get((m0 + 1) % 12).getAsDouble() * f;
        }
        Random random = new Random(Objects.hash(Math.round(lat * 100), Math.round(lon * 100), date.toEpochDay()) * 0x9E3779B97F4A7C15L);
        double swing = (random.nextDouble() * 2 - 1) * 6;
        double high = normal[0] + swing, low = normal[1] + swing;
        double chance = normal[2] / 100;
        boolean wet = random.nextDouble() < chance;
        int weather = wet ? (high < 35 ? 3 : 2) : (random.nextDouble() < 0.4 ? 1 : 0);
        return new double[]{wet ? high - 3 : high, low, weather, chance};
    }

    /** The weather at a local time: the day's swing between low (3 am) and high (3 pm). */
    private JsonObject hour(double lat, double lon, LocalDateTime t, ZoneOffset zone) {
        double[] w = day(lat, lon, t.toLocalDate());
        double hourOfDay = t.getHour() + t.getMinute() / 60.0;
        double temperature = (w[0] + w[1]) / 2 - (w[0] - w[1]) / 2 * Math.cos(2 * Math.PI * (hourOfDay - 3) / 24);
        String[] icon = ICONS[(int) w[2]];
        boolean night = t.getHour() < 6 || t.getHour() >= 20;
        JsonObject hour = new JsonObject();
        hour.addProperty("time", t.toEpochSecond(zone));
        hour.addProperty("summary", icon[2]);
        hour.addProperty("icon", night ? icon[0].replace("-day", "-night") : icon[0]);
        hour.addProperty("temperature", round(temperature));
        return hour;
    }

    private static JsonObject block(String summary, String icon, JsonArray data) {
        JsonObject block = new JsonObject();
        block.addProperty("summary", summary);
        block.addProperty("icon", icon);
        block.add("data", data);
        return block;
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** Runs the stand-in on the port given (default 8081), the one the app's weather_server names. */
    public static void main(String[] args) throws IOException {
        WeatherServer weather = new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("Weather stand-in at " + weather.getUrl());
    }
}
