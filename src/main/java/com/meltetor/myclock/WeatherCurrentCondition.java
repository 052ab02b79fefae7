/*
 * A plain holder for one current-weather reading, filled through setters; the icon URL, the
 * condition and both temperatures can be read back.
 */
package com.meltetor.myclock;

/**
 * The current weather. Text fields start as "", since the callers compare them with "".
 */
public class WeatherCurrentCondition {
    private String dayofWeek = "";
    private String iconURL = "";
    private String condition = "";
    private String humidity = "";
    private String windCondition = "";
    /**
     * Temperatures are 0 until set, so an unset value cannot be told apart from a real reading of
     * zero degrees.
     */
    private int tempFahrenheit;
    /**
     * Set apart from tempFahrenheit, with no conversion linking the two, so each holds whatever
     * its own setter last received.
     */
    private int tempCelcius;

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

    public int getTempFahrenheit() {
        return tempFahrenheit;
    }

    public void setTempFahrenheit(int tempFahrenheit) {
        this.tempFahrenheit = tempFahrenheit;
    }

    public int getTempCelcius() {
        return tempCelcius;
    }

    public void setTempCelcius(int tempCelcius) {
        this.tempCelcius = tempCelcius;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public void setWindCondition(String windCondition) {
        this.windCondition = windCondition;
    }
}
