package com.ixlerel.dev257677.app807177;

import android.widget.Toast;

final class Audioplayer15935254141418547782Closure19 implements Runnable
{
   final Audioplayer_1593525414_1418547782 activity;

   Audioplayer15935254141418547782Closure19(Audioplayer_1593525414_1418547782 activity)
   {
      this.activity = activity;
   }

   @Override
   final public void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }

}
