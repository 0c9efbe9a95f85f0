package com.SelvoVan;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info of a bundled file. A file carries none of the stream data that TrackInfo holds, so
 * the result is TrackInfo.empty() and the dialog shows the item's own title and description. The
 * descriptor opened by the caller is closed here.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        for (AssetFileDescriptor descriptor : descriptors) {
            if (descriptor != null) {
                try {
                    descriptor.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return TrackInfo.empty();
    }
}
