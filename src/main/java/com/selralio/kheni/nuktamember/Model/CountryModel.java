/*
 * Holds a country name and an id; only the id can be read back.
 */
package com.selralio.kheni.nuktamember.Model;

public class CountryModel {
    private String country, id;

    public void setCountry(String country) {
        this.country = country;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
