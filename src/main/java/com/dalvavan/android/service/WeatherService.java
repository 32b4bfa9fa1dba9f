package com.dalvavan.android.service;

import android.content.Context;
import android.content.Intent;

import com.dalvavan.android.R;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Calls out to a 3rd party site to get weather info for
 * specific nodes.
 */
public class WeatherService extends BaseService {


    public static final String WEATHER_REFRESH_INTENT = "REFRESH_WEATHER_INTENT";

    // Current conditions
    public static final String WEATHER_NOW_ICON = "WEATHER_NOW_ICON";
    public static final String WEATHER_NOW_SUMMARY = "WEATHER_NOW_SUMMARY";
    public static final String WEATHER_NOW_HIGH = "WEATHER_NOW_HIGH";
    public static final String WEATHER_NOW_LOW = "WEATHER_NOW_LOW";

    // Week data
    public static final String WEATHER_WEEK_SUMMARY = "WEATHER_WEEK_SUMMARY";
    public static final String WEATHER_WEEK_DATA = "WEATHER_WEEK_DATA";

    // Hour data
    public static final String WEATHER_HOUR_DATA = "WEATHER_HOUR_DATA";

    /**
     * Repeated keys we should know about
     */
    public static final String WEATHER_KEY_DATA = "data";
    public static final String WEATHER_KEY_ICON = "icon";
    public static final String WEATHER_KEY_SUMMARY = "summary";
    public static final String WEATHER_KEY_TEMP_HIGH = "temperatureHigh";
    public static final String WEATHER_KEY_TEMP_LOW = "temperatureLow";
    public static final String WEATHER_KEY_TEMP = "temperature";

    private interface WeatherInterface {

        /**
         * Only the daily and hourly blocks are requested; onHandleIntent reads exactly those.
         */
        @GET("{key}/{latlon}?exclude=flags,alerts,minutely,currently")
        Call<HashMap<String, Object>> getWeather(@Path("key") String key, @Path("latlon") String latlon);
    }

    /**
     * This is just a holder object to encapsulate the last time we fetched weather
     * and to hold the weather data as well. {@see WeatherService#getWeatherData}
     */
    public static class WeatherFetchData {
        /**
         * Wall-clock time of the last successful fetch, in milliseconds.
         */
        long lastFetch = 0;

        /**
         * Parsed weather values, keyed by the WEATHER_* constants.
         */
        public final HashMap<String, Object> weatherData = new HashMap<>();
    }

    /**
     * Unique objects using lat,lon as a key.
     */
    private static final ConcurrentHashMap<String, WeatherFetchData> allWeatherData = new ConcurrentHashMap<>();

    /**
     * Minimum time between two weather requests for the same location, in milliseconds
     */
    private final long UPDATE_FREQUENCY_MS = 1000 * 60 * 5;

    /**
     * Get the most recent weather data.  Since this is shared data,
     * you must be particularly careful not to modify the data object.
     *
     * @param node
     * @return The stored object for the node's lat,lon, or null if there is none
     */
    public static WeatherFetchData getWeatherData(Node node) {
        // Must be built the same way as in start(), or the lookup misses. A node without
        // coordinates maps to ",".
        String latlon = node.getValue(NodeKeys.NODE_KEY.LATITUDE, "") + "," + node.getValue(NodeKeys.NODE_KEY.LONGITUDE, "");
        return allWeatherData.get(latlon);
    }

    /**
     * Fetches the weather for every tracked lat,lon whose data is older than
     * UPDATE_FREQUENCY_MS and stores it in the shared data structure.
     *
     * @see WeatherService#UPDATE_FREQUENCY_MS
     *
     * @param intent Not used.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        final String apiKey = Prefs.getString(ConfigDumpService.CMS_CONFIG.WEATHER_API_KEY);
        if (Strings.isEmpty(apiKey)) {
            L.p("Weather API key not available!");
            stopSelf();
            return;
        }

        for (Map.Entry<String, WeatherFetchData> data : allWeatherData.entrySet()) {
            final String key = data.getKey();
            WeatherFetchData dataValue = data.getValue();
            long now = System.currentTimeMillis();

            // A new entry has lastFetch 0, so it is always fetched on its first pass.
            if (dataValue.lastFetch + UPDATE_FREQUENCY_MS > now) {
                L.p("Weather too soon to fetch again for this lat/lon!");
                continue;
            }

            // Without a connection the entry is skipped and its lastFetch is unchanged, so the
            // next run tries it again.
            if (Api.hasInternetConnection(this)) {
                Retrofit retrofit = new Retrofit.Builder()
                        // The API key and "lat,lon" are appended as path segments; see WeatherInterface.
                        .baseUrl(Prefs.getString(ConfigDumpService.CMS_CONFIG.WEATHER_SERVER, getString(R.string.weather_server)))
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                WeatherInterface service = retrofit.create(WeatherInterface.class);
                Call<HashMap<String, Object>> call = service.getWeather(apiKey, key);

                try {
                    HashMap<String, Object> weatherData = call.execute().body();
                    L.p("WeatherService lat,lon:" + key);
                    L.p("Got the following in the WeatherService data " + weatherData);

                    // Any missing block or key throws here. The catch below then drops the whole
                    // entry.
                    LinkedTreeMap daily = (LinkedTreeMap) weatherData.get("daily");
                    LinkedTreeMap hourly = (LinkedTreeMap) weatherData.get("hourly");

                    ArrayList dailyData = (ArrayList) daily.get(WEATHER_KEY_DATA);
                    // The first element of daily.data is treated as today.
                    LinkedTreeMap todaysWeatherMap = (LinkedTreeMap) dailyData.get(0);

                    // Written in place in the shared map, which readers from getWeatherData may be
                    // holding.
                    HashMap<String, Object> latlonWeatherData = dataValue.weatherData;
                    latlonWeatherData.put(WEATHER_NOW_ICON, todaysWeatherMap.get(WEATHER_KEY_ICON).toString());
                    latlonWeatherData.put(WEATHER_NOW_SUMMARY, todaysWeatherMap.get(WEATHER_KEY_SUMMARY).toString());
                    latlonWeatherData.put(WEATHER_NOW_HIGH, todaysWeatherMap.get(WEATHER_KEY_TEMP_HIGH).toString());
                    latlonWeatherData.put(WEATHER_NOW_LOW, todaysWeatherMap.get(WEATHER_KEY_TEMP_LOW).toString());

                    latlonWeatherData.put(WEATHER_WEEK_SUMMARY, daily.get(WEATHER_KEY_SUMMARY));
                    latlonWeatherData.put(WEATHER_WEEK_DATA, daily.get(WEATHER_KEY_DATA));
                    latlonWeatherData.put(WEATHER_HOUR_DATA, hourly.get(WEATHER_KEY_DATA));

                    dataValue.lastFetch = System.currentTimeMillis();
                    allWeatherData.put(key, dataValue);
                    sendBroadcast(new Intent(WEATHER_REFRESH_INTENT));

                } catch (Exception e) {
                    L.p("Could not get weather data!");
                    allWeatherData.remove(key);
                }
            }
        }

        stopSelf();
    }

    /**
     * Registers the node's location, if new, before starting the service. The service fetches
     * every stale registered location, not just this one.
     */
    public static void start(Context context, Node node) {
        final Intent serviceIntent = new Intent(context, WeatherService.class);
        final String latlon = node.getValue(NodeKeys.NODE_KEY.LATITUDE, "") + "," + node.getValue(NodeKeys.NODE_KEY.LONGITUDE, "");
        if (!allWeatherData.containsKey(latlon)) {
            allWeatherData.put(latlon, new WeatherFetchData());
        }

        context.startService(serviceIntent);
    }



}
