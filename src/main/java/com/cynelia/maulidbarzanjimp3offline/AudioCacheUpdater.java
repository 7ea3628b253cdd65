package com.cynelia.maulidbarzanjimp3offline;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (issue 7)
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
