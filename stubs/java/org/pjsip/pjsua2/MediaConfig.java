package org.pjsip.pjsua2;

// Stand-in for pjsua2's MediaConfig (pjsip's native SIP/media library; no Java artifact is served).
public class MediaConfig {
    /**
     * Settings are stored but never read, so clock rate, echo cancelling, threads and the rest
     * change nothing, unlike pjsua2.
     */
    private long channelCount, clockRate, ecOptions, ecTailLen, audioFramePtime, quality, threadCnt;
    private boolean hasIoqueue, noVad;

    public void setChannelCount(long channelCount) {
        this.channelCount = channelCount;
    }

    public void setClockRate(long clockRate) {
        this.clockRate = clockRate;
    }

    public void setEcOptions(long ecOptions) {
        this.ecOptions = ecOptions;
    }

    public void setEcTailLen(long ecTailLen) {
        this.ecTailLen = ecTailLen;
    }

    public void setAudioFramePtime(long audioFramePtime) {
        this.audioFramePtime = audioFramePtime;
    }

    public void setQuality(long quality) {
        this.quality = quality;
    }

    public void setThreadCnt(long threadCnt) {
        this.threadCnt = threadCnt;
    }

    public void setHasIoqueue(boolean hasIoqueue) {
        this.hasIoqueue = hasIoqueue;
    }

    public void setNoVad(boolean noVad) {
        this.noVad = noVad;
    }
}
