/*
 * Keeps only the city of the lookup result; the constructor needs a non-null address.
 */
package cn.elvalia.weiboc.data;

/**
 * App-side address built from the API's geo lookup.
 */
public class Address {

    private String city;

    public Address(bravelio.Address address) {
        this.city = address.getCity();
    }

    public String getCity() {
        return city;
    }
}
