package com.mivorio.dev476632.app636535;

import android.widget.Toast;

final class Audio164692$19 implements Runnable {
   final Audio164692 this$0;

   Audio164692$19(Audio164692 activity) {
      this.this$0 = activity;
   }

   /**
    * Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
