/*
 * Pairs one current condition with a growing list of forecast days. Both start non-null, so a
 * fresh set can be filled without null checks.
 */
package com.meltetor.myclock;

import java.util.ArrayList;

/**
 * The weather of one city as the feed gives it: the current condition and the forecast days in
 * feed order.
 */
public class WeatherSet {
    private WeatherCurrentCondition weatherCurrentCondition = new WeatherCurrentCondition();
    private ArrayList<WeatherForecastCondition> weatherForecastConditions = new ArrayList<WeatherForecastCondition>();

    public WeatherCurrentCondition getWeatherCurrentCondition() {
        return weatherCurrentCondition;
    }

    public void setWeatherCurrentCondition(WeatherCurrentCondition weatherCurrentCondition) {
        this.weatherCurrentCondition = weatherCurrentCondition;
    }

    /**
     * Returns the list itself, not a copy, so callers add forecast days through it.
     */
    public ArrayList<WeatherForecastCondition> getWeatherForecastConditions() {
        return weatherForecastConditions;
    }

    public WeatherForecastCondition getLastWeatherForecastCondition() {
        // Reads the day added last; on an empty list, get(-1) throws IndexOutOfBoundsException.
        return weatherForecastConditions.get(weatherForecastConditions.size() - 1);
    }
}
