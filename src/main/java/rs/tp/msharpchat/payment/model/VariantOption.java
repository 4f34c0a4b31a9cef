package rs.tp.msharpchat.payment.model;

import java.io.Serializable;

/**
 * One option of a product variant, e.g. name "Color" with value "Blue".
 */
public class VariantOption implements Serializable {

    private String id;
    private String name;
    private String value;

    public VariantOption(String id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
