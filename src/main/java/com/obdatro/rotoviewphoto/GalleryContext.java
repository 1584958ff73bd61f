/*
 * Gives code one object from which to reach the data manager, the thread pool, the Android
 * context, the main looper and resources.
 */
package com.obdatro.rotoviewphoto;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import com.obdatro.rotoviewphoto.data.DataManager;
import com.obdatro.rotoviewphoto.util.ThreadPool;

public interface GalleryContext
{
    DataManager getDataManager();
    ThreadPool getThreadPool();
    Context getAndroidContext();
    Looper getMainLooper();
    Resources getResources();
}
