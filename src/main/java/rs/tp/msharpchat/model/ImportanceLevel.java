package rs.tp.msharpchat.model;

/*
 * Enum that holds data for conversation importance levels.
 */
public enum ImportanceLevel {
	/**
	 * A lower id means more importance, so MOST_IMPORTANT is 0.
	 */
	MOST_IMPORTANT(0), IMPORTANT(1), NOT_IMPORTANT(2);

    private int importanceLevelId;

    private ImportanceLevel(int typeId) {
        this.importanceLevelId = typeId;
    }

    public int getTypeId() {
        return importanceLevelId;
    }

}
