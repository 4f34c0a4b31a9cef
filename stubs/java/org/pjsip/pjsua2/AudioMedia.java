package org.pjsip.pjsua2;

// Stand-in for pjsua2's AudioMedia (pjsip's native SIP/media library; no Java artifact is served):
// there is no sound, so levels and links between ports are accepted and not carried out.
public class AudioMedia extends Media {

    public static AudioMedia typecastFromMedia(Media media) {
        return media instanceof AudioMedia ? (AudioMedia) media : null;
    }

    public void adjustRxLevel(float level) {
    }

    public void adjustTxLevel(float level) {
    }

    public void startTransmit(AudioMedia sink) {
    }

    public void stopTransmit(AudioMedia sink) {
    }
}
