package org.pjsip.pjsua2;

import java.util.ArrayList;

// Stand-in for pjsua2's CodecInfoVector (pjsip's native SIP/media library; no Java artifact is served).
public class CodecInfoVector extends ArrayList<CodecInfo> {
}
