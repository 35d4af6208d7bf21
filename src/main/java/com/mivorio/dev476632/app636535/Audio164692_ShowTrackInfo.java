/*
 * Shows the track-info dialog for an item using only its own title and description. It empties the
 * artist, album, year and shoutcast fields, so no values from an earlier track remain, and first
 * removes dialog 3 and clears the pending task and track item.
 */
package com.mivorio.dev476632.app636535;

final class Audio164692_ShowTrackInfo implements Runnable {
   final Audio164692 activity;
   final AudioItem item;

   Audio164692_ShowTrackInfo(Audio164692 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.pendingTask = null;
      this.activity.pendingTrackItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
