/*
 * Metadata listener for one item. On load it passes the item and metadata to showTrackInfo. On
 * error codes -3 and -1 it stores the bad HTML in lastBadHtml, and it ignores other codes.
 */
package com.cynelia.maulidbarzanjimp3offline;

final class TrackLoadCallback implements StreamMetadataTask.MetadataListener {

   final Audio547055 audio;
   final AudioItem item;

   TrackLoadCallback(Audio547055 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onLoaded(StreamMetadata metadata) {
      audio.showTrackInfo(item, metadata);
   }

   @Override
   public final void onError(String badHtml, int error) {
      switch (error) {
         case -3:
         case -1:
            audio.lastBadHtml = badHtml;
            break;
         default:
            break;
      }
   }
}
