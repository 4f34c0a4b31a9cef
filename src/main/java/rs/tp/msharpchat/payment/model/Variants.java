package rs.tp.msharpchat.payment.model;

import java.io.Serializable;
import java.util.List;

/**
 * All variants of a product, in the order the server listed them.
 */
public class Variants implements Serializable {

    private List<Variant> variant;

    public Variants(List<Variant> variant) {
        this.variant = variant;
    }

    public List<Variant> getVariant() {
        return variant;
    }
}
