/*
 * Implements the system-message callbacks with empty bodies, so received and failed messages lead
 * to no action. The service given at construction is kept only as a context.
 */
package rs.tp.msharpchat.util.listener;

import android.app.Service;
import android.content.Context;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

public class VoIPRegistrationAcqRequestListener implements IMSharpSystemMessageListener {

    private Context mContext;

    /**
     * A Service is a Context, so it is stored under that type.
     */
    public VoIPRegistrationAcqRequestListener(Service inActivity) {
        this.mContext = inActivity;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage inMessage) {

    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage inMessage) {

    }
}
