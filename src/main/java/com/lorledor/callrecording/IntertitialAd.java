/*
 * Shows an interstitial ad on every sixth call to loadIntertitial, with a non-cancelable progress
 * dialog over the screen while the ad loads. The instance comes from getInstance. count is static
 * and keeps counting across calls and contexts. showDialog and cancelDialog share the
 * progressDialog field, so at most one dialog is held at a time.
 */
package com.lorledor.callrecording;

import android.app.ProgressDialog;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class IntertitialAd {
    private static int count = 0;
    private InterstitialAd interstitialAd;
    private static IntertitialAd instance;
    private ProgressDialog progressDialog;

    public static IntertitialAd getInstance() {
        if (instance == null)
            instance = new IntertitialAd();
        return instance;
    }

    /**
     * Example: calls one to five only raise count. The sixth call resets it to 0, shows the dialog
     * and requests an ad. Every listener callback closes the dialog, so it goes away whether the
     * ad loads, fails, opens, leaves the app or closes.
     */
    public void loadIntertitial(final Context context) {
        count++;
        if (count == 6) {
            count = 0;
            showDialog(context);
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_id));
            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    cancelDialog();
                    if (interstitialAd.isLoaded())
                        interstitialAd.show();


                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    cancelDialog();

                }

                @Override
                public void onAdOpened() {

                    cancelDialog();
                }

                @Override
                public void onAdLeftApplication() {

                    cancelDialog();
                }

                @Override
                public void onAdClosed() {

                    cancelDialog();
                }

            });
        }
    }

    private void showDialog(Context context) {
        // A dialog that is already showing is kept, so repeated requests do not stack dialogs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context, R.style.StyledDialog);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void cancelDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
            // Clearing the field lets the next showDialog create a fresh dialog.
            progressDialog = null;
        }
    }
}
