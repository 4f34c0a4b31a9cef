/*
 * Wraps a pjsua2 call so that SIP signalling and media events reach an IPjsipCallListener, and
 * routes call audio between the call's stream and the device's capture and playback media.
 * onCallState maps the invite state and last status code to ended, busy, ringback or error
 * callbacks, and deletes the native call on disconnect. onCallMediaState connects or disconnects
 * audio for active or held media, and records a video window and preview when incoming video is
 * active. mute and unmute work on the audioMedia and capturingMedia fields that onCallMediaState
 * fills.
 */
package rs.tp.msharpchat.pjsip;

import android.content.Context;
import android.util.Log;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua2;
import org.pjsip.pjsua2.pjsua_call_media_status;

//PJSIP call
public class PjsipCall extends Call
{
    private static final String TAG = PjsipCall.class.getCanonicalName();
    /**
     * Set true once active audio is connected and passed to onCallEnded, so the listener can tell
     * an answered call from one that never connected.
     */
    private boolean callIsEstablished;
    private IPjsipCallListener callListener;
    public VideoWindow vidWin;
    public VideoPreview vidPrev;
    private AudioMedia audioMedia;
    private AudioMedia capturingMedia;
    private AudioMedia playbackMedia;
    /**
     * Starts as UNKNOWN and changes only through setType; nothing in this class reads it.
     */
    private PjsipAccount.CallType type;
    private String username;
    private Context context;

    /**
     * Wraps a call the library already knows by id; username is not set here, so onCallEnded
     * receives null for it.
     */
    public PjsipCall(Account acc, int call_id, IPjsipCallListener listener, Context context) {
        super(acc, call_id);
        callIsEstablished = false;
        callListener = listener;
        vidWin = null;
        type = PjsipAccount.CallType.UNKNOWN;
        this.context=context;
    }

    /**
     * Creates a new call object and keeps the target username so it can be reported back in
     * onCallEnded.
     */
    public PjsipCall(Account acc, IPjsipCallListener listener, String usernameToCall, Context context) {
        super(acc);
        callIsEstablished = false;
        callListener = listener;
        vidWin = null;
        type = PjsipAccount.CallType.UNKNOWN;

        username = usernameToCall;
        this.context=context;
    }

    @Override
    public void onCallState(OnCallStateParam prm)
    {
        try
        {
            CallInfo ci = getInfo();
            pjsip_inv_state state = ci.getState();
            pjsip_status_code statusCode = ci.getLastStatusCode();
            String uri = ci.getRemoteUri();
            // UAC role means this side sent the INVITE, that is, it placed the call.
            boolean isCaller = (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC);

            // Disconnected is checked first, so a busy or failure code that comes with the end
            // still yields only onCallEnded.
            if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
            {
                callListener.onCallEnded(isCaller, callIsEstablished, uri, username);
                // Releases the native call after the listener has been told.
                delete();
            }
            else if (statusCode == pjsip_status_code.PJSIP_SC_BUSY_HERE)
            {
                // Outgoing call got busy signal.
                callListener.onCallBusy();
            }
            else if (statusCode == pjsip_status_code.PJSIP_SC_RINGING)
            {
                // Outgoing call got "Ringing". Invoke the listener.
                callListener.onRingBack();
            }
            else
            {
                // Provisional responses, accepted and OK are normal progress and need no callback;
                // any other code not handled above is reported as an error.
                if (statusCode == pjsip_status_code.PJSIP_SC_TRYING
                        || (statusCode.swigValue() >= 100 && statusCode.swigValue() < 200)
                        || statusCode == pjsip_status_code.PJSIP_SC_ACCEPTED
                        || statusCode == pjsip_status_code.PJSIP_SC_OK) { }
                else
                {
                    // Codes 180 and 486 are taken above and 100–199, 200 and 202 are ignored, so
                    // this branch gets 300 or higher except 486, and any 2xx other than 200 and
                    // 202.
                    callListener.onError();
                }
            }
        }
        catch(Exception ex)
        {
            // Failures from getInfo or the listener are only logged, so an exception never leaves
            // this library callback.
            Log.e(TAG, "onCallState - " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm)
    {
        try
        {
            CallInfo ci = getInfo();
            CallMediaInfoVector cmiv = ci.getMedia();

            // The index is a long because getMedia takes one, while the vector's get needs an int
            // cast.
            for (long i = 0; i < cmiv.size(); i++)
            {
                CallMediaInfo cmi = cmiv.get((int) i);
                if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO)
                {
                    // Taken for every audio entry whatever its status, so the hold branch can stop
                    // the same stream the active branch started.
                    audioMedia = AudioMedia.typecastFromMedia(getMedia(i));
                    if (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE)
                    {
                        if (audioMedia != null)
                        {
                            AudDevManager audDevManager = Endpoint.instance().audDevManager();

                            // nivo zvuka
                            try{
                                // Boosts received and sent levels by a factor of 2.5; a failure is
                                // only logged, so audio is still connected.
                                audioMedia.adjustRxLevel(2.5f);
                                audioMedia.adjustTxLevel(2.5f);
                            }
                            catch(Exception ex)
                            {
                                Log.e(TAG, "Error while adjusting levels - " + ex.toString(), ex);
                            }

                            capturingMedia = audDevManager.getCaptureDevMedia();
                            playbackMedia = audDevManager.getPlaybackDevMedia();

                            // Microphone into the call and call into the speaker; the two links
                            // together give two-way audio.
                            capturingMedia.startTransmit(audioMedia);
                            audioMedia.startTransmit(playbackMedia);

                            // If the invite is already CONFIRMED when media turns active, the
                            // listener gets onCallUnhold; in any other state it gets
                            // onCallEstablished.
                            if(ci.getState().swigValue()==pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()){
                                callListener.onCallUnhold();

                            }else{
                                callListener.onCallEstablished();
                            }
                            callIsEstablished = true;
                        }
                    }
                    else if (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD
                            || cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD)
                    {
                        // Undoes both links made in the active branch; onCallHold fires even when
                        // no audio stream was obtained.
                        if (audioMedia != null)
                        {
                            AudDevManager audDevManager = Endpoint.instance().audDevManager();
                            capturingMedia = audDevManager.getCaptureDevMedia();
                            playbackMedia = audDevManager.getPlaybackDevMedia();
                            capturingMedia.stopTransmit(audioMedia);
                            audioMedia.stopTransmit(playbackMedia);
                        }
                        callListener.onCallHold();
                    }
                }
                else if( cmi.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO && cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE && cmi.getVideoIncomingWindowId() != pjsua2.INVALID_ID)
                {
                    // Uses the library's window object when it has one, otherwise builds one from
                    // the incoming window id.
                    if(cmi.getVideoWindow()!=null)
                    {
                        vidWin=cmi.getVideoWindow();
                    }else{
                        vidWin = new VideoWindow(cmi.getVideoIncomingWindowId());
                    }
                    // The preview is bound to the capture device reported for this video media.
                    vidPrev = new VideoPreview(cmi.getVideoCapDev());
                }
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "onCallMediaState - " + ex.getMessage(), ex);
        }
    }

    @Override
    public void delete()
    {
        super.delete();
    }

    @Override
    protected void finalize() {
        PjsipManager.checkThread();
        super.finalize();
    }

    /**
     * Stops only microphone-to-call audio, so received audio keeps playing; returns true without
     * doing anything when no audio stream exists yet.
     */
    public boolean mute()
    {
        try
        {
            if (audioMedia != null) {
                capturingMedia.stopTransmit(audioMedia);
            }

            return true;
        }
        catch(Exception ex)
        {
            Log.e(TAG, "mute - " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Reverses mute by relinking the microphone to the call stream; it likewise returns true when
     * there is no audio stream.
     */
    public boolean unmute()
    {
        try
        {
            if (audioMedia != null) {
                capturingMedia.startTransmit(audioMedia);
            }

            return true;
        }
        catch(Exception ex)
        {
            Log.e(TAG, "unmute - " + ex.getMessage(), ex);
            return false;
        }
    }

    public void setType(PjsipAccount.CallType inType)
    {
        type = inType;
    }

    public PjsipAccount.CallType getType()
    {
        return type;
    }
}
