/*
 * Mutable merchant record made of a numeric id, client id, name, pib, address, key store string
 * and terms-of-purchase URL. Every field has a getter and a setter. The constructors either fill
 * all fields or leave them at Java defaults, and the six-argument form funnels into the
 * seven-argument one.
 */
package rs.tp.msharpchat.payment.model;

public class Merchant {

    private long id;
    private String clientId;
    private String name;
    private long pib;
    private String address;
    private String keyStore;
    private String generalTermsOfPurchaseUrl;

    /**
     * Leaves id and pib at 0 and every String field null, so callers must populate it through the
     * setters before use.
     */
    public Merchant() {

    }

    /**
     * Delegates with id 0, the same id an instance from the no-arg constructor has; setId can
     * assign the real value later.
     */
    public Merchant(String clientId, String name, long pib, String address, String keyStore, String generalTermsOfPurchaseUrl){
        this(0, clientId, name, pib, address, keyStore, generalTermsOfPurchaseUrl);
    }

    public Merchant(long id, String clientId, String name, long pib, String address, String keyStore, String generalTermsOfPurchaseUrl) {
        this.id = id;
        this.clientId = clientId;
        this.name = name;
        this.pib = pib;
        this.address = address;
        this.keyStore = keyStore;
        this.generalTermsOfPurchaseUrl = generalTermsOfPurchaseUrl;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPib(long pib) {
        this.pib = pib;
    }

    public long getPib() {
        return pib;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }

    public String getGeneralTermsOfPurchaseUrl() {
        return generalTermsOfPurchaseUrl;
    }

    public void setGeneralTermsOfPurchaseUrl(String generalTermsOfPurchaseUrl) {
        this.generalTermsOfPurchaseUrl = generalTermsOfPurchaseUrl;
    }
}
