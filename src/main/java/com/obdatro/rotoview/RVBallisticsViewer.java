/*
 * Front for the ballistics table. It creates an RVBallisticsDataView, passes it the rotation and
 * the tablet flag, and then forwards show, hide, rotation updates and the close listener to it
 * through the RVBallisticsContainer interface. It also declares the callback interfaces the
 * container uses.
 */
package com.obdatro.rotoview;

import android.view.View;

import com.obdatro.rotoviewphoto.AbstractGalleryActivity;
import com.obdatro.rotoviewphoto.R;
import com.obdatro.rotoviewphoto.ui.GLView;

public class RVBallisticsViewer {

    private RVBallisticsContainer mContainer;
    private boolean isTablet;
    public RVBallisticsViewer(AbstractGalleryActivity activity,GLView rootPane,int rotation,int port_width) {
        mContainer = new RVBallisticsDataView(activity, port_width);
        mContainer.updateDisplayRotation(rotation);
        // Read from the resource boolean isTablet, whose value can depend on the device
        // configuration.
        isTablet = (activity.getResources().getBoolean(R.bool.isTablet));
        mContainer.setTablet(isTablet);
    }
    
    public void layout(int left, int top, int right, int bottom) {
        // Only a container that is also a GLView is laid out. Its height is capped at bottom-top,
        // and it is placed at x 0 from top, using its measured size.
        if (mContainer instanceof GLView) {
            GLView h = (GLView) mContainer;
            h.measure(0, View.MeasureSpec.makeMeasureSpec(bottom - top,
                    View.MeasureSpec.AT_MOST));
            h.layout(0, top, h.getMeasuredWidth(), top + h.getMeasuredHeight());
        }
    }

    public void updateDisplayRotation(int rotation) {
        mContainer.updateDisplayRotation(rotation);
    }

    public static void pause() {
       
    }

    public void show() {
        mContainer.show();
    }

    public void hide() {
        mContainer.hide();
    }

    public void setCloseListener(RVCloseBalListener listener) {
        mContainer.setCloseListener(listener);
    }

    /**
     * Called by the container when its dialog is dismissed.
     */
    public interface RVCloseBalListener {
        public void onClose();
    }

    public interface ResolutionResolvingListener {
         public void onResolutionAvailable(int width, int height);
    }

    /**
     * Operations that the viewer forwards. setTablet must be called before show so that the first
     * rows pick the right column set.
     */
    public interface RVBallisticsContainer {
        public void updateDisplayRotation(int rotation);
        public void show();
        public void hide();
        public void setCloseListener(RVCloseBalListener listener);
        public void setTablet(boolean flag);
        
    }
}
