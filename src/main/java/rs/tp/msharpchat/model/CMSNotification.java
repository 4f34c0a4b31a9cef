/*
 * Carries the provider and page fields of one content notification and builds a summary title for
 * a group of notifications. getTitle reports the provider id with a count when all notifications
 * share one provider id, and a generic text otherwise.
 */
package rs.tp.msharpchat.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CMSNotification
{
    /**
     * Returned by getTitle for a null or empty list.
     */
    public static String EmptyNotificationText = "Unknown";
    /**
     * Returned by getTitle when the list mixes provider ids.
     */
    public static String MultipleNotificationTitle = "Multiple content notification";
    private String providerName, providerId, pageName, pageId, pageCategory, providerCategory;

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPageCategory() {
        return pageCategory;
    }

    public void setPageCategory(String inCategory) {
        pageCategory = inCategory;
    }

    public String getProviderCategory() {
        return providerCategory;
    }

    public void setProviderCategory(String inCategory) {
        providerCategory = inCategory;
    }

    /**
     * Ukoliko sve obavestenosti dolaze od istog providera, naslov je providerId sa brojem obavestenosti,
     * u suprotnom vraca se naziv koji ukazuje da postoji vise notifikacija sa razlicitih strana
     */

    public static String getTitle(List<CMSNotification> allNotifications)
    {
        // Null and empty lists are handled before element 0 is read.
        if(allNotifications == null || allNotifications.size()==0)
            return EmptyNotificationText;

        // The first provider id is the reference for the others. Every later notification must
        // have a non-null provider id, because equals is called on it.
        String title = allNotifications.get(0).getProviderId();
        boolean differentProviderNotification = false;

        // Starts at 1 because element 0 is the reference, and stops at the first mismatch.
        for (int i = 1; i < allNotifications.size(); i++)
        {
            if(!allNotifications.get(i).getProviderId().equals(title)) {
                differentProviderNotification = true;
                break;
            }

        }
        if(differentProviderNotification)
            return MultipleNotificationTitle;
        // Example: three notifications all from provider id "p1" give "p1 (3)", and a single
        // notification gives "p1 (1)".
        return title + " (" + allNotifications.size() + ")";
    }

    public static void GetText(List<CMSNotification> allNotifications, String title, String text, String providerID)
    {
        if(allNotifications != null && allNotifications.size()!= 0)
        {
            Map<String, String> map = new HashMap<String, String>();
            for(int i=0;i<allNotifications.size();i++)
            {
                String pName = allNotifications.get(i).getProviderName();

                if(map.containsKey(pName))
                {
                   String s = map.get(pName);
                }
            }
            
        }
    }

}
