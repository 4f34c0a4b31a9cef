package org.pjsip.pjsua2;

// Stand-in for pjsua2's CallSetting (pjsip's native SIP/media library; no Java artifact is served).
public class CallSetting {
    long audioCount = 1, videoCount, flag;

    public void setAudioCount(long audioCount) {
        this.audioCount = audioCount;
    }

    public void setVideoCount(long videoCount) {
        this.videoCount = videoCount;
    }

    public void setFlag(long flag) {
        this.flag = flag;
    }
}
