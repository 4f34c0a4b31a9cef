package rs.tp.msharpchat.util;

import android.util.Log;
import android.view.SurfaceHolder;

import org.pjsip.pjsua2.VideoPreviewOpParam;
import org.pjsip.pjsua2.VideoWindowHandle;

import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.pjsip.PjsipCall;
import rs.tp.msharpchat.pjsip.PjsipManager;

/**
 * Shows the current call's camera preview on the preview surface while that surface exists, and
 * stops it when the surface goes away.
 */
public class VideoPreviewHandler implements SurfaceHolder.Callback {

    private static final String TAG = "VideoPreviewHandler";
    private boolean videoPreviewActive = false;

    /**
     * Starts the preview on the holder's surface, or stops it when the surface is gone. Nothing
     * happens unless the call has both an incoming video window and a preview.
     */
    public void updateVideoPreview(SurfaceHolder holder) {
        PjsipManager pjsipManager = SessionData.getPjsipManager();
        PjsipCall call = pjsipManager != null ? pjsipManager.getCall() : null;

        if (call != null && call.vidWin != null && call.vidPrev != null) {
            try {
                if (videoPreviewActive) {
                    VideoWindowHandle vidWH = new VideoWindowHandle();
                    vidWH.getHandle().setWindow(holder.getSurface());
                    VideoPreviewOpParam vidPrevParam = new VideoPreviewOpParam();
                    vidPrevParam.setWindow(vidWH);
                    call.vidPrev.start(vidPrevParam);
                } else {
                    call.vidPrev.stop();
                }
            } catch (Exception e) {
                Log.e(TAG, "updateVideoPreview - " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        videoPreviewActive = true;
        updateVideoPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        videoPreviewActive = false;
        updateVideoPreview(holder);
    }
}
