/*
 * Shows track info for an item with no fetched metadata. It closes the getting-info dialog, stops
 * blinking and resumes progress refresh, takes title and description from the item, clears the
 * other fields, then opens the track info dialog.
 */
package com.cynelia.maulidbarzanjimp3offline;

final class EmptyTrackInfoTask implements Runnable {

   final Audio547055 audio;
   final AudioItem item;

   EmptyTrackInfoTask(Audio547055 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      audio.removeDialog(Audio547055.DIALOG_GETTING_TRACK_INFO);
      audio.stopBlinking();
      audio.startRefreshProgress();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.updateRecyclerView();
      audio.showingTrackInfo = true;
      audio.showDialog(Audio547055.DIALOG_TRACK_INFO);
   }
}
