package rs.tp.msharpchat.payment.model;

import java.io.Serializable;

/**
 * The item and amount a dynamic QR code asks to be paid. The no-argument constructor leaves both
 * null until the parser fills them.
 */
public class PaymentInfoItem implements Serializable {

    private String item;
    private String amount;

    public PaymentInfoItem() {
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
