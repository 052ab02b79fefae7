/*
 * A plain holder for one forecast day, filled through setters and read back through matching
 * getters.
 */
package com.meltetor.myclock;

/**
 * One forecast day, its limits in Celsius. Text fields start as "", since the callers compare
 * them with "".
 */
public class WeatherForecastCondition {
    /**
     * The day name is kept as the string it was given; nothing parses it into a weekday.
     */
    private String dayofWeek = "";
    private String iconURL = "";
    private String condition = "";
    /**
     * Whole degrees. Both limits are 0 until set, and nothing checks that the minimum stays at or
     * below the maximum.
     */
    private int tempMinCelsius;
    private int tempMaxCelsius;

    public String getDayofWeek() {
        return dayofWeek;
    }

    public void setDayofWeek(String dayofWeek) {
        this.dayofWeek = dayofWeek;
    }

    public String getIconURL() {
        return iconURL;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public int getTempMinCelsius() {
        return tempMinCelsius;
    }

    public void setTempMinCelsius(int tempMinCelsius) {
        this.tempMinCelsius = tempMinCelsius;
    }

    public int getTempMaxCelsius() {
        return tempMaxCelsius;
    }

    public void setTempMaxCelsius(int tempMaxCelsius) {
        this.tempMaxCelsius = tempMaxCelsius;
    }
}
