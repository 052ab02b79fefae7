/*
 * Converts whole-degree temperatures between Fahrenheit and Celsius, truncating toward zero.
 */
package com.meltetor.myclock;

public class WeatherUtils {
    public static int fahrenheitToCelsius(int tFahrenheit) {
        // For example, 100 gives 37.
        return (int) (5.0f / 9.0f * (tFahrenheit - 32));
    }

    public static int celsiusToFahrenheit(int tCelsius) {
        return (int) (9.0f / 5.0f * tCelsius + 32);
    }
}
