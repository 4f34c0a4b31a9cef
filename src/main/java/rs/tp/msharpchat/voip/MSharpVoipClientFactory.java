package rs.tp.msharpchat.voip;

import rs.tp.msharpchat.voip.impl.MSharpVoipClientAndroidSip;

/**
 * This class immediately to offer implementation for VoIP provider (Implementation for AndroidSip) by the interface
 * IMSharpVoipClient
 */

public class MSharpVoipClientFactory {

	private static IMSharpVoipClient voipClient;
	
	private MSharpVoipClientFactory(){}
	
	public static IMSharpVoipClient getVoipClient(){
		if (null == voipClient){
			// Built on the first request and then reused, so every caller gets the same client
			// instance.
			voipClient = new MSharpVoipClientAndroidSip();
		}
		
		return voipClient;
	}
}
