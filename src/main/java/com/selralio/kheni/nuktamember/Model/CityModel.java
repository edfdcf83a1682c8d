/*
 * Holds a city name and a message, set only through its two setters.
 */
package com.selralio.kheni.nuktamember.Model;

public class CityModel {
    private String cityName, message;

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
