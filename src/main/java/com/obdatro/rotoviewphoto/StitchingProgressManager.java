/*
 * Every method body is empty: listeners are neither stored nor notified, and no progress is ever
 * tracked.
 */
package com.obdatro.rotoviewphoto;

import android.net.Uri;

public class StitchingProgressManager
{
    public StitchingProgressManager(GalleryApp application)
    {
    }

    public void addChangeListener(StitchingChangeListener listener)
    {
    }

    public void removeChangeListener(StitchingChangeListener listener)
    {
    }

    /**
     * Returns null for any URI, so callers must handle a missing progress value.
     */
    public Integer getProgress(Uri uri)
    {
        return null;
    }
}
