package org.pjsip.pjsua2;

// Stand-in for pjsua2's Media (pjsip's native SIP/media library; no Java artifact is served).
public class Media {
}
