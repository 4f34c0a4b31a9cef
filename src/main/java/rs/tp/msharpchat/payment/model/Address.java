package rs.tp.msharpchat.payment.model;

/**
 * A saved delivery address of the user, as stored by DatabaseManager.
 */
public class Address {

    private int id;
    private String name;
    private String address;
    private String city;
    private String region;
    private String country;
    private String postcode;
    private String company;

    public Address(int id, String name, String address, String city, String region, String country, String postcode, String company) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.city = city;
        this.region = region;
        this.country = country;
        this.postcode = postcode;
        this.company = company;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getAddress() { return address; }

    public void setAddress(String address) { this.address = address; }

    public String getCity() { return city; }

    public void setCity(String city) { this.city = city; }

    public String getRegion() { return region; }

    public void setRegion(String region) { this.region = region; }

    public String getCountry() { return country; }

    public void setCountry(String country) { this.country = country; }

    public String getPostcode() { return postcode; }

    public void setPostcode(String postcode) { this.postcode = postcode; }

    public String getCompany() { return company; }

    public void setCompany(String company) { this.company = company; }
}
