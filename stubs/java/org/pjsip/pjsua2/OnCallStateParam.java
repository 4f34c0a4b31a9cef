package org.pjsip.pjsua2;

// Stand-in for pjsua2's OnCallStateParam (pjsip's native SIP/media library; no Java artifact is served).
public class OnCallStateParam {
}
