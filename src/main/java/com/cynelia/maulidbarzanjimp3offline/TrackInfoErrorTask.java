package com.cynelia.maulidbarzanjimp3offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. The track info fields keep their previous values.
 */
final class TrackInfoErrorTask implements Runnable {

   final Audio547055 audio;

   TrackInfoErrorTask(Audio547055 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
   }
}
