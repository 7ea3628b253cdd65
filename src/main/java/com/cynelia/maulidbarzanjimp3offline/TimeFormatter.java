/*
 * Formats play positions as clock text. Negative input counts as 0 and partial seconds are
 * dropped, so 1999 gives "0:01".
 */
package com.cynelia.maulidbarzanjimp3offline;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on: 61000 gives "1:01", 3723000 "1:02:03".
     */
    static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        // From 3600000 on, the hours form is used: "1:00:00".
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
