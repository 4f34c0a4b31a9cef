/*
 * Forwards the reply to a VoIP registration request to the call screen. A received message reports
 * that a request came in, and a send failure reports that the request failed. The message contents
 * are not read.
 */
package rs.tp.msharpchat.util.listener;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.ICallActivity;

public class VoipRegistrationRequestListener implements IMSharpSystemMessageListener {

    private ICallActivity mActivity;

    public VoipRegistrationRequestListener(ICallActivity inActivity) {
        this.mActivity = inActivity;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage inMessage) {
        // The message itself is not inspected; any system message routed here counts as a received
        // request.
        this.mActivity.voipRegistrationRequestReceived();
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage inMessage) {
        this.mActivity.voipRegistrationRequestFailed();
    }
}
