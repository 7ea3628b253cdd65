package com.cynelia.maulidbarzanjimp3offline;

import android.net.Uri;

/**
 * Tests and texts for the links that Html147575's pages follow.
 */
final class UriChecks {

    private UriChecks() {
    }

    /**
     * The app's own links, andromo:ScreenName, open a screen of this app.
     */
    static boolean isExternal(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /**
     * A page shipped in the app's assets.
     */
    static boolean isInternal(Uri uri) {
        return uri.toString().startsWith("file:///android_asset/");
    }

    /**
     * The text a toast shows for a URI: the part after the scheme where there is one.
     */
    static String describe(Uri uri) {
        String part = uri.getSchemeSpecificPart();
        return part != null && part.length() > 0 ? part : uri.toString();
    }

    static String toDisplayText(String text) {
        return text != null ? text.trim() : "";
    }

    /**
     * tel:+1 (555) 010-9999 gives tel:+15550109999.
     */
    static Uri normalizeTel(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number == null) {
            return uri;
        }
        return Uri.fromParts("tel", number.replaceAll("[^0-9+*#,;]", ""), null);
    }
}
