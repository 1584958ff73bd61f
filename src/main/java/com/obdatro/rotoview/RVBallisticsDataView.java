/*
 * Shows the recorded ticks as a full-screen dialog table. show builds a new AlertDialog around a
 * ListView. Its adapter reads each row live from the RVBallistics singleton, one row per recorded
 * tick, in nine columns. The display rotation and the tablet flag, both set from outside, decide
 * whether the last three columns are filled or left blank. Dismissing the dialog, by any means,
 * calls the close listener if one is set.
 */
package com.obdatro.rotoview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdatro.rotoviewphoto.AbstractGalleryActivity;
import com.obdatro.rotoviewphoto.R;

public class RVBallisticsDataView implements RVBallisticsViewer.RVBallisticsContainer {
    
    private static final String TAG = "RVBalDataView";
    private static boolean debugBallistics = false;
    private final AbstractGalleryActivity mActivity;
    private AlertDialog mDialog;
    private RVBallisticsViewer.RVCloseBalListener mListener;
    private ListView mListView;
    private boolean isTablet;
    
    /**
     * Rotation in degrees. Only 90 and 270 count as the wide layout in getView.
     */
    private int mDisplayRotation = 0;
    /**
     * Kept only for the debug log messages.
     */
    private int mPortWidth;
    
public RVBallisticsDataView(AbstractGalleryActivity activity, int port_width) {
    mActivity = activity;
    mPortWidth = port_width;
    if(debugBallistics)Log.d(TAG,String.format("Normalized PortWidth = %d",mPortWidth));
}

public void updateDisplayRotation(int rotation) {
    mDisplayRotation = rotation;
    if(debugBallistics)Log.d(TAG,String.format("New rotation = %d, PortWidth = %d",mDisplayRotation,mPortWidth));
}

public void setTablet(boolean flag) {
    isTablet = flag;
}

/**
 * Builds a new dialog, list and adapter on each call. hide depends on this having run first, since
 * mDialog is only assigned here.
 */
public void show() {
    mDialog = new AlertDialog.Builder(mActivity).create();

    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Runs on every kind of dismissal, so the owner learns of a close however the dialog
            // ended.
            if (mListener != null) mListener.onClose();
        }
    });

    mListView = new ListView(mActivity);
    mListView.setAdapter(new BallisticsDataAdapter(mActivity));
    mDialog.setView(mListView);
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View titlev = inflater.inflate(R.layout.ballistics_full_title, null);

    mDialog.setCustomTitle(titlev);
    // Copies the dialog's current window attributes so that only the width and height below differ
    // from them.
    lp.copyFrom(mDialog.getWindow().getAttributes());
    lp.width = WindowManager.LayoutParams.FILL_PARENT ;
    lp.height = WindowManager.LayoutParams.FILL_PARENT ;

    mDialog.show();
    // The size is applied after show(), once the dialog window is up, so that it replaces the
    // default dialog size.
    mDialog.getWindow().setAttributes(lp);

}

public void hide() {
    mDialog.hide();
}
public void setCloseListener(RVBallisticsViewer.RVCloseBalListener listener) {
    mListener = listener;
}

/**
 * Caches the nine column TextViews of a row, so a recycled row needs no findViewById lookups.
 */
static class ViewHolder {
    TextView col1;
    TextView col2;
    TextView col3;
    TextView col4;
    TextView col5;
    TextView col6;
    TextView col7;
    TextView col8;
    TextView col9;
}

private class BallisticsDataAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private final AbstractGalleryActivity mActivity;

    public BallisticsDataAdapter(AbstractGalleryActivity activity) {
        mActivity = activity;
        mInflater = (LayoutInflater) mActivity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Read live from the singleton, so the list length follows the recording.
        // RVBallistics.initInstance must have run first.
        return RVBallistics.getInstance().getCount();
    }

    @Override
    public Object getItem(int position) {
        // The position itself serves as the item, because getView reads the data straight from the
        // singleton by index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its holder stored as the tag. A recycled row gets its holder
        // back from that tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.bal_full_list_item, parent, false);
            holder = new ViewHolder();
            holder.col1 = (TextView) convertView.findViewById(R.id.col1);
            holder.col1.setPadding(5, 10, 10, 10);
            holder.col2 = (TextView) convertView.findViewById(R.id.col2);
            holder.col2.setPadding(5, 10, 10, 10);
            holder.col3 = (TextView) convertView.findViewById(R.id.col3);
            holder.col3.setPadding(5, 10, 10, 10);
            holder.col4 = (TextView) convertView.findViewById(R.id.col4);
            holder.col4.setPadding(5, 10, 10, 10);
            holder.col5 = (TextView) convertView.findViewById(R.id.col5);
            holder.col5.setPadding(5, 10, 10, 10);
            holder.col6 = (TextView) convertView.findViewById(R.id.col6);
            holder.col6.setPadding(5, 10, 10, 10);
            holder.col7 = (TextView) convertView.findViewById(R.id.col7);
            holder.col7.setPadding(5, 10, 10, 10);
            holder.col8 = (TextView) convertView.findViewById(R.id.col8);
            holder.col8.setPadding(5, 10, 10, 10);
            holder.col9 = (TextView) convertView.findViewById(R.id.col9);
            holder.col9.setPadding(5, 10, 10, 10);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.col1.setText(RVBallistics.getInstance().getNavTime(position));
        holder.col2.setText(RVBallistics.getInstance().getDelRoll(position));
        holder.col3.setText(RVBallistics.getInstance().getDelPitch(position));
        // Movement columns show the negated deltas, as formatted by getMovX and getMovY.
        holder.col4.setText(RVBallistics.getInstance().getMovX(position));
        holder.col5.setText(RVBallistics.getInstance().getMovY(position));
        holder.col6.setText(RVBallistics.getInstance().getMode(position));
        // Scale and screen position appear in landscape (90 or 270) or on a tablet. For example, a
        // phone at rotation 0 takes the else branch.
        if ((mDisplayRotation == 90 || mDisplayRotation == 270)||isTablet) {
        holder.col7.setText(RVBallistics.getInstance().getScale(position));
        holder.col8.setText(RVBallistics.getInstance().getScrnX(position));
        holder.col9.setText(RVBallistics.getInstance().getScrnY(position));
        } else {
        // Blanks the columns explicitly, because a recycled row would otherwise still show values
        // from an earlier position.
        if (holder.col7 != null)holder.col7.setText(" ");
        if (holder.col8 != null)holder.col8.setText(" ");
        if (holder.col9 != null)holder.col9.setText(" ");
        }
        return convertView;
    }
}

}
