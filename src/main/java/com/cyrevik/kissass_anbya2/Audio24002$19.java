package com.cyrevik.kissass_anbya2;

import android.widget.Toast;

final class Audio24002$19 implements Runnable {
  final Audio24002 this$0;
  
  Audio24002$19(Audio24002 audio) {
    this$0 = audio;
  }
  
  @Override
  public final void run() {
    // This removes dialog 3 and shows a toast; no track info fields change.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
