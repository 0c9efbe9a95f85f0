/*
 * Runnable that swaps dialog 3 for dialog 2, filling the track info with the item's title and
 * description and blanking the artist, album, year and shoutcast fields.
 */
package com.SelvoVan;

final class ShowBasicTrackInfo implements Runnable {
    final AudioItem audioItem;
    final Audio71720 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.updateTrackInfoViews();
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    ShowBasicTrackInfo(Audio71720 audio, AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }
}
