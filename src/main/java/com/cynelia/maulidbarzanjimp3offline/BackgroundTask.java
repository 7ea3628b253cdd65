package com.cynelia.maulidbarzanjimp3offline;

import android.os.AsyncTask;

/**
 * Base of the screen's track-info tasks: work off the main thread, its result on it.
 */
abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
