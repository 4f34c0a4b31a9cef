package rs.tp.msharpchat.model;

import android.net.Uri;

import com.tp.msharp.client.contact.IMSharpContact;

/*
 * Implemented by any type of objects that can show up in chose new contact list.
 */
public interface IAlphabeticalListItem {
	public String getName();
	
	public Uri getImageUri();
	
	public DataType getDataType();
	
	/**
	 * Contact returns null for image link, encoded image, value and provider type, so callers must
	 * accept null here.
	 */
	public String getEncodedImage();
	
	public String getValue();
	
	public IMSharpContact.PresenceStatus getPresenceStatus();

	public ServiceProviderType getServiceProviderType();
	
	public String getImageLink();
}
