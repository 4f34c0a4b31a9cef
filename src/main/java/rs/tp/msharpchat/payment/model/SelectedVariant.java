package rs.tp.msharpchat.payment.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The variant the merchant preselected for a product: prices, stock and its options as
 * name-to-value pairs.
 */
public class SelectedVariant implements Serializable {

    private String priceGross;
    private String priceNet;
    private String stock;
    private HashMap<String, String> options;

    public SelectedVariant(String priceGross, String priceNet, String stock, HashMap<String, String> options) {
        this.priceGross = priceGross;
        this.priceNet = priceNet;
        this.stock = stock;
        this.options = options;
    }

    public HashMap<String, String> getOptions() {
        return options;
    }
}
