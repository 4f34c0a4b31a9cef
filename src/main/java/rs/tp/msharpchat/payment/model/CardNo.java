/*
 * Mutable pair of strings that holds a card number split into a local part and a remote part. The
 * constructor sets both, and each can later be replaced on its own through its setter.
 */
package rs.tp.msharpchat.payment.model;

public class CardNo {

    private String localCardPart;
    private String remoteCardPart;

    public CardNo(String inLocalCardPart, String inRemoteCardPart) {
        localCardPart = inLocalCardPart;
        remoteCardPart = inRemoteCardPart;
    }

    public String getLocalCardPart() {
        return localCardPart;
    }

    public void setLocalCardPart(String localCardPart) {
        this.localCardPart = localCardPart;
    }

    public String getRemoteCardPart() {
        return remoteCardPart;
    }

    public void setRemoteCardPart(String remoteCardPart) {
        this.remoteCardPart = remoteCardPart;
    }
}
