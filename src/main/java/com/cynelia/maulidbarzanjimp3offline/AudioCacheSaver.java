package com.cynelia.maulidbarzanjimp3offline;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (issue 7)
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
