package com.cynelia.maulidbarzanjimp3offline;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (issue 7)
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
