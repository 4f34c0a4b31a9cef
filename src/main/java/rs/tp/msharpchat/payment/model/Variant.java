package rs.tp.msharpchat.payment.model;

/**
 * Product variant. All values, including stock, prices and flags such as inventoryEnabled and
 * inStock, are kept as Strings.
 */
public class Variant {
    private String id;
    private String sku;
    private String stock;
    private String inventoryEnabled;
    private String priceNet;
    private String priceGross;
    private VariantOptions variantOptions;
    private String visibility;
    private String inStock;

    /**
     * Argument order is id, sku, stock, inventoryEnabled, priceNet, priceGross, variantOptions,
     * visibility, inStock. Eight of these are Strings, so a misordered call still compiles.
     */
    public Variant(String id, String sku, String stock, String inventoryEnabled, String priceNet, String priceGross, VariantOptions variantOptions, String visibility, String inStock) {
        this.id = id;
        this.sku = sku;
        this.stock = stock;
        this.inventoryEnabled = inventoryEnabled;
        this.priceNet = priceNet;
        this.priceGross = priceGross;
        this.variantOptions = variantOptions;
        this.visibility = visibility;
        this.inStock = inStock;
    }

    /**
     * @return The ID
     */
    public String getID() {
        return id;
    }

    /**
     * @param value The ID
     */
    public void setID(String value) {
        this.id = value;
    }

    /**
     * @return The Sku
     */
    public String getSku() {
        return sku;
    }

    /**
     * @param value The Sku
     */
    public void setSku(String value) {
        this.sku = value;
    }

    /**
     * @return The Stock
     */
    public String getStock() {
        return stock;
    }

    /**
     * @param value The Stock
     */
    public void setStock(String value) {
        this.stock = value;
    }

    /**
     * @return The InventoryEnabled
     */
    public String getInventoryEnabled() {
        return inventoryEnabled;
    }

    /**
     * @param value The InventoryEnabled
     */
    public void setInventoryEnabled(String value) {
        this.inventoryEnabled = value;
    }

    /**
     * @return The PriceNet
     */
    public String getPriceNet() {
        return priceNet;
    }

    /**
     * @param value The PriceNet
     */
    public void setPriceNet(String value) {
        this.priceNet = value;
    }

    /**
     * @return The PriceGross
     */
    public String getPriceGross() {
        return priceGross;
    }

    /**
     * @param value The PriceGross
     */
    public void setPriceGross(String value) {
        this.priceGross = value;
    }

    /**
     * @return The VariantOptions
     */
    public VariantOptions getVariantOptions() {
        return variantOptions;
    }

    /**
     * @param value The VariantOptions
     */
    public void setVariantOptions(VariantOptions value) {
        this.variantOptions = value;
    }

    /**
     * @return The Visibility
     */
    public String getVisibility() {
        return visibility;
    }

    /**
     * @param value The Visibility
     */
    public void setVisibility(String value) {
        this.visibility = value;
    }

    /**
     * @return The InStock
     */
    public String getInStock() {
        return inStock;
    }

    /**
     * @param value The InStock
     */
    public void setInStock(String value) {
        this.inStock = value;
    }
}
