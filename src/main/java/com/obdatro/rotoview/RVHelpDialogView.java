/*
 * Shows help in a dialog that switches between two pages, intro and about, inside one ScrollView.
 * Each show builds new page views and a new dialog. After showing, it replaces the negative
 * button's click handling, so that button switches pages instead of closing. Dismissing the dialog
 * calls the close listener if one is set.
 */
package com.obdatro.rotoview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obdatro.rotoviewphoto.AbstractGalleryActivity;
import com.obdatro.rotoviewphoto.R;

public class RVHelpDialogView implements RVHelpViewer1ver.RVHelpViewContainer {

    private static final String TAG = "RVHelpDialogView";
    private final AbstractGalleryActivity mActivity;
    private AlertDialog mDialog;
    private HelpView hv_intro,hv_about;
    private ScrollView mScroller;
    /**
     * True while the intro page is in the scroller. The negative button's text always names the
     * other page.
     */
    private boolean showIntro = true;

    private RVHelpViewer1ver.RVCloseListener mListener;

    public RVHelpDialogView(AbstractGalleryActivity activity) {
        mActivity = activity;
    }

    public void show() {

        // Makes a new scroller and pages on each show, so no page view is added to a second parent
        // from an earlier show.
        setHelpView();
        mScroller.addView(hv_intro);
        showIntro = true;
        mDialog = new  AlertDialog.Builder(mActivity)
        	.create();
        mDialog.setTitle(R.string.intro_title);
        mDialog.setView(mScroller);
        mDialog.setButton(Dialog.BUTTON_POSITIVE, mActivity.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                mDialog.dismiss();
            }
        });
        // This handler takes effect only until the code after show() replaces the button's click
        // listener with CustomListener.
        mDialog.setButton(Dialog.BUTTON_NEGATIVE, mActivity.getResources().getString(R.string.about_rotoview), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                mDialog.dismiss();
            }
        });
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
               if (mListener != null ) mListener.onClose();
            }
        });

        mDialog.show();
        // getButton returns the button only once the dialog has been shown, so this has to come
        // after show().
        Button theButton = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        theButton.setOnClickListener(new CustomListener(mDialog));
    }

    public void hide() {
        mDialog.hide();
    }

    private class CustomListener implements View.OnClickListener {
        public CustomListener(Dialog dialog) {
        }
        @Override
        public void onClick(View v) {
            Button theButton = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            // The ScrollView holds one child at a time, so the current page is removed before the
            // other one is added.
            mScroller.removeAllViews();
            if (showIntro) {
                showIntro = false;
                mDialog.setTitle(R.string.about_rotoview);
                theButton.setText(R.string.intro_title_short);
                mScroller.addView(hv_about);
            }
            else {
                showIntro = true;
                mDialog.setTitle(R.string.intro_title);
                theButton.setText(R.string.about_rotoview);
                mScroller.addView(hv_intro);   
            }
            // Switching pages always starts the new page at the top, not at the previous scroll
            // offset.
            mScroller.scrollTo(0, 0);
        }
    }
    
    public void setCloseListener(RVHelpViewer1ver.RVCloseListener listener) {
        mListener = listener;
    }
    private void setHelpView() {
        mScroller = new ScrollView(mActivity);
        hv_intro = new HelpView(mActivity,R.layout.help_intro_page);
        hv_about = new HelpView(mActivity,R.layout.help_about_page);
        // Converts 4dp to pixels for the current display density, for example 8 px at a density of
        // 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                mActivity.getResources().getDisplayMetrics());
        hv_intro.setPadding(padding, padding, padding, padding);
        hv_about.setPadding(padding, padding, padding, padding);
    }

    private class HelpView extends LinearLayout {
        private View mDetailView;
        private Context hvContext;

        public HelpView(Context context,int help_layout) {
            super(context);
            hvContext = context;
            setOrientation(VERTICAL);
            // Placeholder only: setDetailView replaces it with the inflated layout before addView
            // runs, so the inflated page is the child that gets added.
            mDetailView = new View(context);
            setDetailView(help_layout);
            addView(mDetailView, new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }
        public void setDetailView(int layout) {
            LayoutInflater inflater = (LayoutInflater)hvContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so its layout parameters come from the addView call in the
            // constructor.
            mDetailView = inflater.inflate(layout,null);  
        }
    }
}
