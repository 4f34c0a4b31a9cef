/*
 * Keeps one shared IMSharpClient per process, built the first time getClient finds none.
 */
package com.tp.msharp.client;

import android.util.Log;

import com.tp.msharp.client.impl.MSharpClient;

public class MSharpClientFactory {
	private static IMSharpClient client;

    public static void createClient(String inApplicationName,
                                    String inServiceName, String inConference, String inSearch) {
        // A direct call replaces the shared instance, so code still holding the previous client
        // keeps using a separate object.
        client = new MSharpClient(inApplicationName, inServiceName, inConference);
        Log.i("MSharpClientFactory", "------------------ Created new client.");
    }

    public static IMSharpClient getClient(String inApplicationId, String inServiceName, String inConference, String inSearch)
	{
		// Once a client exists, the arguments of later calls are ignored and the existing instance
		// is returned.
		if (client == null)
			createClient(inApplicationId, inServiceName, inConference, inSearch);
		
		return client;
	}
}
