/*
 * Binds the weather subtree of a Forecast into a city, a country and an array of JsonNodes, and
 * offers static helpers that turn nodes and weather codes into display text. Several helpers read
 * the device clock on each call, so the same input gives a different string at a different hour:
 * the clear-sky text switches between night and day, and the temperature picks its morning, day,
 * evening or night value. Temperatures are rounded to whole degrees with a Celsius suffix.
 */
package com.teldaza.android.data.weather;

import android.content.Context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teldaza.android.materialnews.R;

import java.util.Calendar;
import java.util.Date;

public class Weather {

    /**
     * One static mapper serves every fromForecast call. Weather carries no ignoreUnknown, so under
     * the mapper's default settings an unexpected key in the subtree makes the binding fail.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    private Forecast forecast;

    String city;

    String country;

    /**
     * Kept as raw JsonNode elements, so no structure inside them is checked at binding time.
     */
    JsonNode[] list;

    /**
     * Binds the weather subtree to a Weather and keeps the Forecast for getForecast. It throws
     * JsonProcessingException when the subtree does not fit or is missing.
     */
    public static Weather fromForecast(Forecast forecast) throws JsonProcessingException {
        Weather weather = mapper.treeToValue(forecast.getWeather(), Weather.class);
        if (weather == null) {
            throw new JsonMappingException(null, "No weather in " + forecast);
        }
        weather.setForecast(forecast);
        return weather;
    }

    /**
     * Moves today's date by addDays (1 gives tomorrow, negative goes back) and maps the weekday to
     * a three-letter label. All seven days have a case, so the empty default is never returned.
     */
    public static String getDayName(int addDays) {
        String calendarHr = "";
        Date now = new Date();

        Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.add(Calendar.DATE, addDays);

        switch (c.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                calendarHr = "PON";
                break;
            case Calendar.TUESDAY:
                calendarHr = "UTO";
                break;
            case Calendar.WEDNESDAY:
                calendarHr = "SRE";
                break;
            case Calendar.THURSDAY:
                calendarHr = "\u010CET";
                break;
            case Calendar.FRIDAY:
                calendarHr = "PET";
                break;
            case Calendar.SATURDAY:
                calendarHr = "SUB";
                break;
            case Calendar.SUNDAY:
                calendarHr = "NED";
                break;
        }
        return calendarHr;
    }

    public static String getWeatherDescription(int statusCode, Context context) {
        // 800 is handled on its own; other codes are grouped by their hundreds
        int weatherCode = statusCode / 100;
        String description = "";
        int specific = statusCode;

        // For code 800 the hour decides: 18:00 to 06:59 gives the night text, and 07:00 to 17:59
        // the sunny one.
        if (specific == 800) {
            Calendar now = Calendar.getInstance();
            now.setTime(new Date());
            int nowH = now.get(Calendar.HOUR_OF_DAY);
            if (nowH >= 18 || nowH < 7) {
                description = context.getString(R.string.weather_clear_night);
            } else {
                description = context.getString(R.string.weather_sunny);
            }
        } else {
            // Examples: 211 gives 2 for thunder, 501 gives 5 for rain, 741 gives 7 for fog and 803
            // gives 8 for cloudy. A hundreds digit with no case, such as 4 or 9, leaves the empty
            // string.
            switch (weatherCode) {
                case 2:
                    description = context.getString(R.string.weather_thunder);
                    break;
                case 3:
                    description = context.getString(R.string.weather_drizzle);
                    break;
                case 5:
                    description = context.getString(R.string.weather_rainy);
                    break;
                case 6:
                    description = context.getString(R.string.weather_snowy);
                    break;
                case 7:
                    description = context.getString(R.string.weather_foggy);
                    break;
                case 8:
                    description = context.getString(R.string.weather_cloudy);
            }
        }


        return description;
    }

    /**
     * Hours 5 to 11 read morn, 12 to 16 day, 17 to 20 eve, and the rest night. The chosen field
     * must exist, since a missing one makes get return null and asDouble throw. At 14:00 with a
     * day value of 21.5 the result is 22 °C.
     */
    public static String getTemperatureForTimeOfDay(JsonNode dayNode) {
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        int nowH = now.get(Calendar.HOUR_OF_DAY);
        if (nowH >= 5 && nowH < 12) {
            return Math.round(dayNode.get("morn").asDouble()) + " \u00b0C";
        } else if (nowH >= 12 && nowH < 17) {
            return Math.round(dayNode.get("day").asDouble()) + " \u00b0C";
        } else if (nowH >= 17 && nowH < 21) {
            return Math.round(dayNode.get("eve").asDouble()) + " \u00b0C";
        } else {
            return Math.round(dayNode.get("night").asDouble()) + " \u00b0C";
        }
    }

    /**
     * Math.round rounds half up, so 20.5 gives 21 and -0.5 gives 0; a null degrees throws on
     * unboxing.
     */
    public static String formatTemperature(Double degrees) {
        return Math.round(degrees) + " \u00b0C";
    }

    /**
     * With a null or empty city only country is returned, and country may itself be null.
     */
    public String getLocation() {
        if (city != null && city.length() > 0) {
            return city + ", " + country;
        }
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public Forecast getForecast() {
        return forecast;
    }

    public JsonNode[] getList() {
        return list;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setForecast(Forecast forecast) {
        this.forecast = forecast;
    }

    public void setList(JsonNode[] list) {
        this.list = list;
    }

    @Override
    public String toString() {
        return "Weather{" +
                "city='" + city + '\'' +
                ", country='" + country + '\'' +
                ", list=" + list +
                '}';
    }
}
