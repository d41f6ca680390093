/*
 * Holds the raw reply of the weather request: a status string plus the weather subtree kept as an
 * untyped JsonNode, which Weather.fromForecast later binds into a Weather. Unknown top-level keys
 * are skipped.
 */
package com.teldaza.android.data.weather;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Forecast {
    String status;
    JsonNode weather;

    public String getStatus() {
        return status;
    }

    public JsonNode getWeather() {
        return weather;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setWeather(JsonNode weather) {
        this.weather = weather;
    }

    @Override
    public String toString() {
        return "Forecast{" +
                "status='" + status + '\'' +
                ", weather=" + weather +
                '}';
    }
}
