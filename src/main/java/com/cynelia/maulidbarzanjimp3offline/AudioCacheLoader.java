package com.cynelia.maulidbarzanjimp3offline;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (issue 7)
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
