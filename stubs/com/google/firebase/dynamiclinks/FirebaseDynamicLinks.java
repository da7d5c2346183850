// Stand-in for Firebase Dynamic Links. Firebase's SDKs are served, but the app holds no Firebase
// project settings, without which they refuse to start or stay disabled; messaging and dynamic
// links also need Google Play services. Resolves a long dynamic link locally: the deep link is the
// intent data's "link" query parameter, else the intent data itself; an intent without data gives
// null, as with no link.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static final String TAG = "FirebaseDynamicLinks";
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) {
            return Tasks.forResult(null);
        }
        String link = data.isHierarchical() ? data.getQueryParameter("link") : null;
        Uri deepLink = link != null ? Uri.parse(link) : data;
        Log.d(TAG, "getDynamicLink " + data + " -> " + deepLink);
        return Tasks.forResult(new PendingDynamicLinkData(deepLink));
    }
}
