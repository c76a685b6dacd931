package syvito.somaligabay;

final class Audio54041$18
implements Runnable {
    final Audio54041 outer;
    final AudioItem audioItem;

    Audio54041$18(Audio54041 outer, AudioItem audioitem) {
        this.outer = outer;
        this.audioItem = audioitem;
    }

    /**
     * Shows only what the item itself holds. All fetched fields are set to blank strings.
     */
    @Override
    public final void run() {
        String empty = "";
        this.outer.removeDialog(3);
        Audio54041.access$4600(this.outer);
        Audio54041.access$4800(this.outer);
        this.outer.trackInfoTitle = this.audioItem.title;
        this.outer.trackInfoArtist = empty;
        this.outer.trackInfoAlbum = empty;
        this.outer.trackInfoYear = empty;
        this.outer.trackInfoShoutcast = empty;
        this.outer.trackInfoDescription = this.audioItem.description;
        Audio54041.access$4300(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
