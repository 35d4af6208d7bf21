package com.mivorio.dev476632.app636535;

/**
 * Passes a track info lookup result for one item on to the activity.
 */
final class Audio164692$16 implements TrackInfoFetcher.ResultCallback {
   final Audio164692 this$0;
   final AudioItem val$item;

   Audio164692$16(Audio164692 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onResult(TrackStats result) {
      Audio164692.access$3100(this.this$0, this.val$item, result);
   }

   @Override
   public final void onError(String response, int errorCode) {
      // Only error codes -3 and -1 keep the response in lastBadHtml. Other errors are dropped.
      if(errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadHtml = response;
      }

   }
}
