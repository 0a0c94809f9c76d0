package com.CalvoTra.Judika.Cinta.Karena.Cinta;

final class Audio548762$17 implements TrackInfoListener {
    final Audio548762 this$0;
    final AudioItem val$item;

    Audio548762$17(Audio548762 audio_this, AudioItem audioitem) {
        super();
        this$0 = audio_this;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        // Dialog 3 is removed first. A null trackInfo still opens dialog 2, with artist, album and
        // year set to "" so earlier values are not shown.
        this$0.removeDialog(3);
        Audio548762.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        Audio548762.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio548762.access$5500(this$0);
        this$0.showDialog(2);
    }
}
