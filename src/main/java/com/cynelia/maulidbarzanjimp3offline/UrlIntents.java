package com.cynelia.maulidbarzanjimp3offline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for the links of Html147575's pages.
 */
final class UrlIntents {

    private UrlIntents() {
    }

    /**
     * Opens the screen of this app that an andromo: link names (andromo:Audio547055); false when
     * there is no such screen.
     */
    static boolean openExternal(Context context, Uri uri) {
        String screen = uri.getSchemeSpecificPart();
        if (screen == null || screen.length() == 0) {
            return false;
        }
        Intent intent = new Intent();
        intent.setClassName(context, context.getPackageName() + "." + screen);
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * The intent that sends a message to an sms: or smsto: link's number.
     */
    static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    static void openInBrowser(Context context, String url) throws ActivityNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
