package com.CalvoTra.Judika.Cinta.Karena.Cinta;

final class Audio548762$18
        implements Runnable {
    final Audio548762 this$0;
    final AudioItem val$item;

    Audio548762$18(Audio548762 audio_this, AudioItem audioitem) {
        super();
        this$0 = audio_this;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio548762.access$5300(this$0);
        Audio548762.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        Audio548762.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
