/*
 * Describes a service provider as an item for alphabetical lists, with its type given by enum
 * name. Only the ECHO_TEST_VOIP type receives a value, ServerInfo's echo test number; other types
 * keep a null value.
 */
package rs.tp.msharpchat.model;

import android.net.Uri;

import com.tp.msharp.client.contact.IMSharpContact;

import rs.tp.msharpchat.helper.ServerInfo;

public class ServiceProvider implements Comparable<ServiceProvider>, IAlphabeticalListItem
{
	private int id;
	private String name;
	private String value;
	private ServiceProviderType serviceProviderType;
	private Uri imageUri;

	public ServiceProvider(int inId, String inName, String inServiceProviderType)
	{
		this.id = inId;
		this.name = inName;
		// valueOf needs an exact ServiceProviderType name and throws IllegalArgumentException
		// otherwise, before the switch runs.
		this.serviceProviderType = ServiceProviderType.valueOf(inServiceProviderType);
		switch(serviceProviderType)
		{
			case ECHO_TEST_VOIP:
				this.value = ServerInfo.ECHO_TEST_NUMBER;
				break;
		}
	}

	public int getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public Uri getImageUri(){return this.imageUri;}

	@Override
	public DataType getDataType()
	{
		// Always reports SERVICE_PROVIDER, whatever the provider type.
		return DataType.SERVICE_PROVIDER;
	}

	@Override
	public String getValue()
	{
		return value;
	}

	@Override
	public ServiceProviderType getServiceProviderType()
	{
		return serviceProviderType;
	}

	@Override
	public int compareTo(ServiceProvider o)
	{
		return 0;
	}

	@Override
	public String getEncodedImage() {
		return null;
	}

	@Override
	public String getImageLink() {
		return null;
	}

	@Override
	public IMSharpContact.PresenceStatus getPresenceStatus() {
		return null;
	}
}
