/*
 * Listener that, once tags load, swaps dialog 3 for dialog 2. It fills title and description from
 * the item and artist, album and year from the tags, with shoutcast left blank.
 */
package com.SelvoVan;

final class TrackTagsDialogListener implements TrackTagsListener {
    final AudioItem audioItem;
    final Audio71720 audio;

    @Override
    public final void onLoaded(TrackTags trackTags)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = audioItem.title;
        // A null tags result still opens the dialog, with artist, album and year left empty.
        if (trackTags != null)
        {
            audio.trackInfoArtist = trackTags.artist;
            audio.trackInfoAlbum = trackTags.album;
            audio.trackInfoYear = trackTags.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoViews();
        audio.showDialog(2);
    }

    TrackTagsDialogListener(Audio71720 audio, AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }
}
