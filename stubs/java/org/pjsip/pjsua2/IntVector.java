package org.pjsip.pjsua2;

import java.util.ArrayList;

// Stand-in for pjsua2's IntVector (pjsip's native SIP/media library; no Java artifact is served).
public class IntVector extends ArrayList<Integer> {
}
