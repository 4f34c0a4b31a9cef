package rs.tp.msharpchat.payment.model;

/**
 * A payment card of the user, as stored by DatabaseManager. cardNo is the encrypted local part of
 * the card number; the other part is kept by the server. cardType is the brand name ("Visa",
 * "Master Card", ...).
 */
public class PaymentCard {

    private String cardName;
    private String cardNo;
    private String cardType;
    private String createDate;

    public PaymentCard(String cardName, String cardNo, String cardType, String createDate) {
        this.cardName = cardName;
        this.cardNo = cardNo;
        this.cardType = cardType;
        this.createDate = createDate;
    }

    public String getCardName() { return cardName; }

    public String getCardNo() { return cardNo; }

    public String getCardType() { return cardType; }

    public String getCreateDate() { return createDate; }
}
