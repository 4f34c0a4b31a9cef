/*
 * Parses a slash-separated category string into a trimmed id and name, using only the first two
 * parts.
 */
package rs.tp.msharpchat.model;

public class ProviderCategory {

    private String mCategoryId;
    private String mCategoryName;

    public ProviderCategory(String inputString) {
        parseCategoryData(inputString);
    }

    private void parseCategoryData(String categoryData) {

        String[] dataSplit = categoryData.split("/");

        if (dataSplit.length > 0)
            mCategoryId = dataSplit[0].trim();
        if (dataSplit.length > 1)
            mCategoryName = dataSplit[1].trim();
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    public String getCategoryName() {
        // Without a name part, as in "12", the id "12" doubles as the name.
        return mCategoryName != null ? mCategoryName : mCategoryId;
    }
}
