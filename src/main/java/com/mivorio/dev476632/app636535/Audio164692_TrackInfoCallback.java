package com.mivorio.dev476632.app636535;

final class Audio164692$17 implements TrackInfoCallback {
   final Audio164692 this$0;
   final AudioItem val$item;

   Audio164692$17(Audio164692 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   /**
    * Replaces dialog 3 with dialog 2, holding the fetched track info. Every field is overwritten,
    * so nothing from an earlier track remains.
    */
   @Override
   public final void onTrackInfo(AudioItem metadata) {
      this.this$0.removeDialog(3);
      Audio164692.access$4900(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      if(metadata != null) {
         this.this$0.trackInfoArtist = metadata.artist;
         this.this$0.trackInfoAlbum = metadata.album;
         this.this$0.trackInfoYear = metadata.year;
      } else {
         Audio164692 activity = this.this$0;
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }

      // The shoutcast field is always cleared on this path.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio164692.access$4700(this.this$0);
      // The flag is set before showDialog(2) is called.
      this.this$0.showingTrackInfo = true;
      Audio164692.access$5100(this.this$0);
      this.this$0.showDialog(2);
   }
}
