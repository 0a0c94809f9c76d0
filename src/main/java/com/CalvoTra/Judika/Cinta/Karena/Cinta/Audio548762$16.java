package com.CalvoTra.Judika.Cinta.Karena.Cinta;

final class Audio548762$16 implements MetadataFetchTask.ResultListener {
    final Audio548762 this$0;
    final AudioItem val$item;

    Audio548762$16(Audio548762 audio_this, AudioItem audioitem) {
        super();
        this$0 = audio_this;
        val$item = audioitem;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastinfo) {
        Audio548762.access$3300(this$0, val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other errors are ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
