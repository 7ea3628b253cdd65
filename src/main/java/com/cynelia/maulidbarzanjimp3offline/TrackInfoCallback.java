package com.cynelia.maulidbarzanjimp3offline;

final class TrackInfoCallback implements TrackInfoListener {

   final Audio547055 audio;
   final AudioItem item;

   TrackInfoCallback(Audio547055 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Closes the getting-track-info dialog and opens the track info dialog only after every track
    * info field is assigned. Title and description always come from the item, and the shoutcast
    * field is always cleared.
    */
   @Override
   public final void onTrackInfo(TrackInfo info) {
      audio.removeDialog(Audio547055.DIALOG_GETTING_TRACK_INFO);
      audio.stopBlinking();
      audio.trackInfoTitle = item.title;
      // A null info blanks artist, album and year instead of keeping earlier values.
      if (info != null) {
         audio.trackInfoArtist = info.artist;
         audio.trackInfoAlbum = info.album;
         audio.trackInfoYear = info.year;
      } else {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.updateRecyclerView();
      audio.showingTrackInfo = true;
      audio.startRefreshProgress();
      audio.showDialog(Audio547055.DIALOG_TRACK_INFO);
   }
}
