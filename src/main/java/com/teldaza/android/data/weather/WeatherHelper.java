/*
 * Stores the device location in shared preferences and uses it to build weather requests.
 * saveLocation writes the coordinates and getSavedCoordinate reads them back. getWeatherUrl and
 * requestWeather fill the coordinates into a URL only when both are present. The reply to
 * requestWeather is handed to DataStore as a Forecast and nothing is returned to the caller, so a
 * saved location must be in place before updateWeather or requestWeather can send anything.
 */
package com.teldaza.android.data.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.c.a.a_2;
import com.c.a.c;
import com.c.a.d;
import com.taltero.wordpress.fetcher.util.Preferences;
import com.taltero.wordpress.fetcher.fetch.ContentLoader;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.SimpleType;
import com.teldaza.android.data.DataStore;
import com.teldaza.android.materialnews.R;

public class WeatherHelper {

    public static void updateWeather(Context context) {
        // A null app id makes requestWeather use the one stored under app_id.
        requestWeather(null, context);
    }

    public static void saveLocation(Location location, Context context) {
        if (location != null) {
            // SharedPreferences has no double type, so coordinates are kept as raw long bits
            SharedPreferences.Editor editor = Preferences.getPrefs(context).edit();
            editor.putLong("latitude", Double.doubleToRawLongBits(location.getLatitude()));
            editor.putLong("longitude", Double.doubleToRawLongBits(location.getLongitude()));
            // commit writes synchronously, so a getSavedCoordinate right after it sees the new
            // values.
            editor.commit();
        }
    }

    public static String getWeatherUrl(Context context) {
        String baseUrl = context.getString(R.string.weather_url);
        Double latitude = getSavedCoordinate("latitude", context);
        Double longitude = getSavedCoordinate("longitude", context);
        if (latitude != null && longitude != null) {
            // Latitude fills the first format slot of weather_url and longitude the second;
            // without both, the resource text comes back unformatted.
            return String.format(baseUrl, latitude, longitude);
        }
        return baseUrl;
    }

    public static void requestWeather(String appId, Context context) {
        RequestQueue queue = a_2.a(context);
        Double latitude = getSavedCoordinate("latitude", context);
        Double longitude = getSavedCoordinate("longitude", context);
        if (latitude != null && longitude != null) {
            // Each %s uses Double.toString, so a latitude of 45.5 appears as 45.5 in the query.
            String url = String.format("%s/weather?app_id=%s&json=get_current&lat=%s&lon=%s", ContentLoader.getInstance(context).getBaseUrl(), resolveAppId(appId, context), latitude, longitude);
            Log.d("IVTAG", "Requesting: " + url);
            c request = new c(Request.Method.GET, url, new d<Forecast>() {

                @Override
                public JavaType a() {
                    return SimpleType.construct(Forecast.class);
                }

                @Override
                public void a(Forecast data, int requestedPage, VolleyError error) {
                    if (data != null) {
                        Log.d("IVTAG", "Received Forecast: " + data);
                        DataStore.getInstance().setForecast(data);
                    } else {
                        Log.e("IVTAG", "An error occurred while parsing the data! Stack trace follows: " + error.getMessage());
                        error.printStackTrace();
                    }
                }
            });
            queue.add(request);
        } else {
            // Without a saved pair no request is sent, and DataStore keeps whatever forecast it
            // already had.
            Log.d("IVTAG", "Longitude or Latitude is null!");
        }
    }

    private static String resolveAppId(String appId, Context context) {
        return appId == null ? Preferences.getString("app_id", context) : appId;
    }

    public static Double getSavedCoordinate(String key, Context context) {
        SharedPreferences savedLocation = Preferences.getPrefs(context.getApplicationContext());
        Double result = null;
        // The contains check returns null for a missing key instead of turning the default 0 into
        // 0.0. Stored bits come back as exactly the double that was saved.
        if (savedLocation.contains(key)) {
            long rawBits = savedLocation.getLong(key, 0);
            result = Double.longBitsToDouble(rawBits);
        }
        return result;
    }
}
