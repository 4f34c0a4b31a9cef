package org.pjsip.pjsua2;

import java.util.ArrayList;

// Stand-in for pjsua2's AuthCredInfoVector (pjsip's native SIP/media library; no Java artifact is served).
public class AuthCredInfoVector extends ArrayList<AuthCredInfo> {
}
