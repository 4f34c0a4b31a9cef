/*
 * Immutable description of one app permission for display: an optional icon, a title, the
 * permission string, whether it is granted and whether the choice should be remembered.
 */
package rs.tp.msharpchat.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class AppPermissionInfo implements Serializable
{
    private Drawable image;
    private String title;
    private String permission;
    private boolean allowed;
    /**
     * Package-private, unlike the other fields, so classes in this package can read it directly.
     */
    boolean rememberChoice;

    public AppPermissionInfo(Drawable inImage, String inTitle, String inPermission, boolean inAllowed, boolean inRememberChoise)
    {
        this.image = inImage;
        this.title = inTitle;
        this.permission = inPermission;
        this.allowed = inAllowed;
        this.rememberChoice = inRememberChoise;
    }

    /**
     * Passes a null image, so getImage returns null for items built this way.
     */
    public AppPermissionInfo(String inTitle, String inPermission, boolean inAllowed, boolean inRememberChoise) {
        this(null, inTitle, inPermission, inAllowed, inRememberChoise);
    }

    public Drawable getImage()
    {
        return image;
    }

    public String getPermission() {return permission;}

    public String getTitle()
    {
        return title;
    }

    public boolean isAllowed()
    {
        return allowed;
    }

    public boolean getRememberChoise(){return rememberChoice;}
}
