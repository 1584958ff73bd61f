/*
 * Receives a call when loading starts and one when it finishes, with a flag telling whether it
 * failed.
 */
package com.obdatro.rotoviewphoto;

public interface LoadingListener
{
    void onLoadingFinished(boolean loadingFailed);
    void onLoadingStarted();
}
