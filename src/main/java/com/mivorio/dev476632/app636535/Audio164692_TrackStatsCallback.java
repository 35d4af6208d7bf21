/*
 * Passes a fetched TrackStats result for the item to the activity's showTrackInfo. On error codes
 * -1 and -3 it keeps the raw response in lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev476632.app636535;

final class Audio164692_TrackStatsCallback implements TrackInfoFetcher.ResultCallback {
   final Audio164692 activity;
   final AudioItem item;

   Audio164692_TrackStatsCallback(Audio164692 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(TrackStats result) {
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String response, int errorCode) {
      if(errorCode == -3 || errorCode == -1) {
         this.activity.lastBadHtml = response;
      }

   }
}
