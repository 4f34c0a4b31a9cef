package rs.tp.msharpchat.model;

import android.net.Uri;

/**
 * Name and image Uri pair with no setters, so values are fixed once built. Either may be null.
 */
public class OwnerEntry
{
	//OwnerEntry Fields
	private String name;
	private Uri image;

	/* Constructor. Creates a new OwnerEntry object using input OwnerEntry parameters */
	public OwnerEntry(String inName, Uri inImage)
	{
		this.name = inName;
		this.image = inImage;
	}

	/* Getters */
	public String getName()
	{
		return name;
	}
	public Uri getImage()
	{
		return image;
	}
}
