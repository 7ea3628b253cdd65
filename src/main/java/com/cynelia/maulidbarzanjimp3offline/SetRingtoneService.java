package com.cynelia.maulidbarzanjimp3offline;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (issue 6)
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
