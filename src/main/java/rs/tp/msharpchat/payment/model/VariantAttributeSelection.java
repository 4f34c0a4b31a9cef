/*
 * One attribute name and value pair of a product variant, plus a flag saying whether it is
 * selected. All three values can be changed after construction through setters.
 */
package rs.tp.msharpchat.payment.model;

public class VariantAttributeSelection {
    private String variantAttributeName;
    private String variantAttributeValue;
    /**
     * Exposed through isSelected() and setSelected(), so under JavaBeans naming the property is
     * "selected", not "isSelected".
     */
    private boolean isSelected;

    /**
     * Stores the three arguments as given; nothing checks for null or empty names or values.
     */
    public VariantAttributeSelection(String variantAttributeName, String variantAttributeValue, boolean isSelected) {
        this.variantAttributeName = variantAttributeName;
        this.variantAttributeValue = variantAttributeValue;
        this.isSelected = isSelected;
    }

    public String getVariantAttributeName() {
        return variantAttributeName;
    }

    public void setVariantAttributeName(String variantAttributeName) {
        this.variantAttributeName = variantAttributeName;
    }

    public String getVariantAttributeValue() {
        return variantAttributeValue;
    }

    public void setVariantAttributeValue(String variantAttributeValue) {
        this.variantAttributeValue = variantAttributeValue;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
