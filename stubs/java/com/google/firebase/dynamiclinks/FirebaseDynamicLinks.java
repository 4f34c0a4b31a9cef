/*
 * Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links), which no Maven
 * repository serves and whose service is shut down. Nothing is resolved over the network: a
 * dynamic link such as https://example.page.link/?link=<deep link>&apn=... carries its deep link
 * in the "link" query parameter, and that is what getLink() returns. A link without that
 * parameter, or no link at all, gives a successful Task with null data, as Firebase does for
 * links that are not dynamic links.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    /** Reads the dynamic link the intent was opened with (its data URI). */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        return getDynamicLink(intent == null ? null : intent.getData());
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Uri dynamicLink) {
        String deepLink = null;
        if (dynamicLink != null && dynamicLink.isHierarchical()) {
            deepLink = dynamicLink.getQueryParameter("link");
        }
        return Tasks.forResult(deepLink == null ? null : new PendingDynamicLinkData(Uri.parse(deepLink)));
    }
}
