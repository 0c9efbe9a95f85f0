package com.SelvoVan;

/**
 * Track info of a remote file. A file carries none of the stream data that TrackInfo holds, so
 * the result is TrackInfo.empty() and the dialog shows the item's own title and description.
 */
final class RemoteInfoTask extends TrackInfoTask<String> {

    RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return TrackInfo.empty();
    }
}
