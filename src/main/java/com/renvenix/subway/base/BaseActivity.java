/*
 * Base activity that styles the support action bar, shows and hides a blocking progress dialog,
 * and tears down a shared ad view. Call initProgressBar before the first startProgress, because
 * the bar it inflates becomes the dialog's content. startProgress and stopProgress post their work
 * to the UI thread, so any thread can call them. The ad view and request are static, so every
 * activity built on this class shares one instance, and both onPause and onDestroy destroy it.
 */
package com.renvenix.subway.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.renvenix.subway.R;

public class BaseActivity extends ActionBarActivity {

    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    /**
     * Static, so a view set by one subclass is destroyed by whichever BaseActivity instance pauses
     * next.
     */
    protected static AdView mAdView;
    protected static AdRequest adRequest;

    protected void configureActionBar() {
        /* configurare Action Bar */
        ActionBar actionBar = getSupportActionBar();

        // setare culoare de fundal pentru Action Bar
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_android_icon_selected)));

        // afisam layout-ul custom definit pT activitate.
        actionBar.setDisplayShowCustomEnabled(true);
    }

    protected void setActionBarTitle(String title) {
        /* Personalizare ACtion Bar */
        ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle(title);
    }

    public void initProgressBar(Integer progressLayoutResource, Integer progressColorResource) {
        // Null arguments fall back to the default spinner layout and blue color, so
        // initProgressBar(null, null) gives the stock look.
        if(progressLayoutResource == null) progressLayoutResource = R.layout.spinner;

        if(progressColorResource == null) progressColorResource = R.color.progress_bar_blue;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        progressBar = (ProgressBar)inflater.inflate(progressLayoutResource, null);
        // MULTIPLY tints the indeterminate drawable by the chosen color rather than replacing its
        // pixels.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(progressColorResource), PorterDuff.Mode.MULTIPLY);
    }

    public void startProgress() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is built once and reused; later calls only show it again, keeping
                    // the bar set at creation.
                    if(progressDialog == null) {
                        progressDialog = new ProgressDialog(BaseActivity.this);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                        // This runs after show because the dialog fills in its own layout when
                        // first shown, which would overwrite content set earlier.
                        progressDialog.setContentView(progressBar);

                        progressDialog.getWindow().setGravity(Gravity.CENTER);
                        // Dimming is cleared so the screen behind the spinner stays at full
                        // brightness.
                        progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }else {
                        progressDialog.show();
                    }
                }
            });
        }catch(Exception e) {
            Log.getStackTraceString(e);
        }
    }

    public void stopProgress() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A stop before any start finds no dialog and does nothing.
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
        }catch(Exception e) {
            Log.getStackTraceString(e);
        }
    }

    @Override
    protected void onPause() {
        destroyAdView();
        super.onPause();
    }

    private void destroyAdView() {
        if(mAdView != null){
            mAdView.destroy();
        }
    }

    @Override
    public void onDestroy() {
        destroyAdView();
        // A dialog still showing would outlive its window's activity.
        stopProgress();
        super.onDestroy();
    }
}
