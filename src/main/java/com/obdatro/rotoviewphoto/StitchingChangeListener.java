/*
 * Callbacks, each keyed by image URI, for a stitching job being queued, reporting progress and
 * producing its result.
 */
package com.obdatro.rotoviewphoto;

import android.net.Uri;

public interface StitchingChangeListener 
{
    void onStitchingQueued(Uri uri);
        
    void onStitchingProgress(Uri uri, int progress);
        
    void onStitchingResult(Uri uri);
}
