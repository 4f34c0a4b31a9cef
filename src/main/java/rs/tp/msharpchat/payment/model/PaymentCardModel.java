package rs.tp.msharpchat.payment.model;

import android.graphics.drawable.Drawable;

/**
 * One card as the card lists draw it: background, brand logo, name, number, brand and the date it
 * was added.
 */
public class PaymentCardModel {

    private Drawable gradient;
    private int logo;
    private String name;
    private String number;
    private String cardType;
    private String dateCreated;
    private boolean active;

    /**
     * Argument order is gradient, logo (drawable resource), name, number, cardType, dateCreated,
     * active.
     */
    public PaymentCardModel(Drawable gradient, int logo, String name, String number, String cardType, String dateCreated, boolean active) {
        this.gradient = gradient;
        this.logo = logo;
        this.name = name;
        this.number = number;
        this.cardType = cardType;
        this.dateCreated = dateCreated;
        this.active = active;
    }

    public Drawable getGradient() {
        return gradient;
    }

    public int getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public boolean isActive() {
        return active;
    }
}
