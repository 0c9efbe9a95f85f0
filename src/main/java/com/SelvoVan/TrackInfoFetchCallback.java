/*
 * Callback that passes fetched info and its item to showTrackInfo; on error codes -1 or -3 it
 * keeps the error text in lastBadHtml and ignores other codes.
 */
package com.SelvoVan;

final class TrackInfoFetchCallback implements TrackInfoFetcher.Callback {
    final AudioItem audioItem;
    final Audio71720 audio;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        audio.showTrackInfo(audioItem, trackInfo);
    }

    @Override
    public final void onError(String text, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            audio.lastBadHtml = text;
        }
    }

    TrackInfoFetchCallback(Audio71720 audio, AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }
}
