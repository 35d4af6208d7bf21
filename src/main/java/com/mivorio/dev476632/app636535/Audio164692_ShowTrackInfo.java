package com.mivorio.dev476632.app636535;

final class Audio164692$18 implements Runnable {
   final Audio164692 this$0;
   final AudioItem val$item;

   Audio164692$18(Audio164692 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   /**
    * Shows dialog 2 for an item without metadata. Only title and description are kept, and every
    * other field is blanked.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio164692.access$4900(this.this$0);
      Audio164692.access$5100(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      Audio164692 activity = this.this$0;
      String empty = "";
      activity.trackInfoArtist = empty;
      this.this$0.trackInfoAlbum = empty;
      this.this$0.trackInfoYear = empty;
      // All four fields share the same empty string instance.
      this.this$0.trackInfoShoutcast = empty;
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio164692.access$4700(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
