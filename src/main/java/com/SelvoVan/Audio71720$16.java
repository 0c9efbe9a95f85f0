package com.SelvoVan;

/**
 * Receives the result of fetching track info for one audio item.
 */
final class Audio71720$16 implements TrackInfoFetcher.Callback {
    final AudioItem audioItem;
    final Audio71720 audio;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        audio.showTrackInfo(audioItem, trackInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
        // dropped.
        if (i == -3 || i == -1)
        {
            audio.lastBadHtml = s;
            return;
        } else
        {
            return;
        }
    }

    Audio71720$16(Audio71720 audio1, AudioItem audioitem)
    {
        audio = audio1;
        audioItem = audioitem;
    }
}
