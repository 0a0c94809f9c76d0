package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.widget.Toast;

final class Audio548762$19 implements Runnable {
    final Audio548762 this$0;

    Audio548762$19(Audio548762 audio_this) {
        super();
        this$0 = audio_this;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Removes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
