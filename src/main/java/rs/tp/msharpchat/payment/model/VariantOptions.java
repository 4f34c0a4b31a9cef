package rs.tp.msharpchat.payment.model;

import java.io.Serializable;
import java.util.List;

/**
 * The option list of the variants. The parsers share one flat list across all variants of a
 * product, so variant i's options start at i times the number of attributes.
 */
public class VariantOptions implements Serializable {

    private List<VariantOption> variantOption;

    public VariantOptions(List<VariantOption> variantOption) {
        this.variantOption = variantOption;
    }

    public List<VariantOption> getVariantOption() {
        return variantOption;
    }
}
