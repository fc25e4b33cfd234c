package app.analytics.model;

/**
 * Address parts. Only extra is left out of the constructor, and it stays null until setExtra is
 * called.
 */
public class Location {
    String district;
    String street;
    String floor;
    String building;
    String extra;
    String postcode;

    /**
     * In the parameters, building comes before floor, which differs from the field order.
     */
    public Location(String district, String street, String building, String floor, String postcode) {
        this.district = district;
        this.street = street;
        this.building = building;
        this.floor = floor;
        this.postcode = postcode;
    }

    public String getDistrict() {
        return district;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getStreet() {
        return street;
    }

    public String getFloor() {
        return floor;
    }

    public String getBuilding() {
        return building;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
