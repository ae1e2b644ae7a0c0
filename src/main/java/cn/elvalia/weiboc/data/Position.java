/*
 * Coordinates are kept as text exactly as passed to the constructor. The city starts null and
 * changes only through setCity.
 */
package cn.elvalia.weiboc.data;

/**
 * A place: longitude and latitude as text, plus its city when known.
 */
public class Position {

    private String longitude;
    private String latitude;
    private String city;

    public Position(String longitude, String latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
