/*
 * Pairs a provider with one category and puts that category in front of the displayed name.
 */
package rs.tp.msharpchat.model;

public class CMSProviderWithCategory extends CMSProvider {
    public ProviderCategory mCategory;

    /**
     * Leaves mCategory null, so setCategory must run before getName.
     */
    public CMSProviderWithCategory() {
    }

    public CMSProviderWithCategory(CMSProvider inProvider, ProviderCategory inCategory) {
        super(inProvider);
        this.mCategory = inCategory;
    }

    public void setCategory(ProviderCategory inCategory){
        mCategory = inCategory;
    }

    @Override
    public ProviderCategory getCategory(){return mCategory;}

    /**
     * Example: category "Sport" and provider name "News" give "Sport@News", so sorting by name
     * groups providers by category first.
     */
    @Override
    public String getName() {
        return this.mCategory.getCategoryName() + "@" + super.getName();
    }
}
