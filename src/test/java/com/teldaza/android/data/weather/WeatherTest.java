package com.teldaza.android.data.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teldaza.android.ServerTestBase;
import com.teldaza.android.data.DataStore;

import org.junit.Test;

public class WeatherTest extends ServerTestBase {

    @Test
    public void forecastIsFetchedOnlyWithASavedLocationAndTheProviderLinkGetsItsCoordinates() throws Exception {
        saveAppId("app-1");
        WeatherHelper.updateWeather(app);

        Location location = new Location("network");
        location.setLatitude(43.5);
        location.setLongitude(16.4);
        WeatherHelper.saveLocation(location, app);
        WeatherHelper.updateWeather(app);
        waitUntil(() -> DataStore.getInstance().getForecast() != null);

        assertEquals("Split, Croatia", Weather.fromForecast(DataStore.getInstance().getForecast()).getLocation());
        long calls = server.requests().stream().filter(r -> r.contains("json=get_current")).count();
        assertEquals(1, calls);
        assertTrue(requested("weather?app_id=app-1&json=get_current&lat=43.5&lon=16.4"));
        assertEquals("http://www.weather-provider.example/forecast?lat=43.5&lon=16.4", WeatherHelper.getWeatherUrl(app));

        Forecast error = new ObjectMapper().readValue("{\"status\":\"error\"}", Forecast.class);
        assertThrows(JsonProcessingException.class, () -> Weather.fromForecast(error));
    }
}
