package rs.tp.msharpchat.model;

/*
 * Enum that holds all data types used in chat.
 */
public enum DataType {
    /**
     * Ids are explicit, so reordering constants does not change the getTypeId values.
     */
    CONTACT(0), CONVERSATION(1), PROVIDER(2), CONTENT_ELEMENT(3), SERVICE_PROVIDER(4);

    private int typeId;

    private DataType(int typeId) {
        this.typeId = typeId;
    }

    public int getTypeId() {
        return typeId;
    }

}
