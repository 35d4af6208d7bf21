/*
 * Runs when a track info lookup on Audio164692 fails; the held activity is both the dialog's owner
 * and the toast's Context.
 */
package com.mivorio.dev476632.app636535;

import android.widget.Toast;

final class Audio164692_TrackInfoError implements Runnable {
   final Audio164692 activity;

   Audio164692_TrackInfoError(Audio164692 activity) {
      this.activity = activity;
   }

   /**
    * Closes dialog 3 and shows a long toast.
    */
   @Override
   public final void run() {
      // removeDialog discards dialog 3, so showing it again builds it anew.
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
