package com.cynelia.maulidbarzanjimp3offline;

import android.widget.Toast;

/**
 * Closes the getting-track-info dialog and shows a long toast. The track info fields keep their
 * previous values.
 */
final class TrackInfoErrorTask implements Runnable {

   final Audio547055 audio;

   TrackInfoErrorTask(Audio547055 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      audio.removeDialog(Audio547055.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
   }
}
