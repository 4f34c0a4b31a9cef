package org.pjsip.pjsua2;

// Stand-in for pjsua2's pjsua2 (pjsip's native SIP/media library; no Java artifact is served): its constants.
public class pjsua2 {
    public static final int INVALID_ID = -1;
}
