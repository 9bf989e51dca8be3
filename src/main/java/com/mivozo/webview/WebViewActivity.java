/*
 * Hosts one WebView that loads StaticData.WebUrl, with a banner ad, interstitial ads, and buttons
 * for rating, going back and opening more apps. HelloWebViewClient decides what happens to each
 * link. Market links open an external app, image links open a confirmation dialog that starts
 * DownloadImage, and other links load in place. After each page finishes, URLs on the listed hosts
 * are passed through the same decision again, using the text after their last '#'. DownloadImage
 * saves the undecoded URL to the Download folder on a background thread, and shares
 * isDownloadRunning with the client so no dialog opens while a copy runs. Back and home presses
 * step through WebView history and pace ads with counters and one-shot flags.
 */
package com.mivozo.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.appnext.appnextinterstitial.InterstitialManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.karamla.omhsha.R;
import com.revmob.RevMob;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class WebViewActivity extends Activity implements View.OnClickListener {

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * moreAppsImageButton is bound to the view with id refreshImageButton, and that id's click
     * opens StaticData.moreApps.
     */
    private ImageButton rateImageButton, homeImageButton, moreAppsImageButton;
    private InterstitialAd interstitial;
    private RevMob revmob;
    /**
     * Counts home presses that had history to go back through. It cycles 0..4 in onClick.
     */
    private int homeCount = 0;
    /**
     * Counts back presses that had history. onBackPressed resets it to 0 when it reaches 4.
     */
    private int backCount = 0;
    /**
     * Decoded form of the last URL given to shouldOverrideUrlLoading. It is used for the
     * image-extension test.
     */
    public String downloadme;
    /**
     * Undecoded form of that same URL. The dialog's positive button reads it when tapped and hands
     * it to DownloadImage.
     */
    public String downloadmeorginal;
    /**
     * Static, so the count of finished page loads is shared by every instance of this activity in
     * the process.
     */
    private static int HitKeys = 0;
    /**
     * Set at the start of DownloadImage.doInBackground and cleared in onPostExecute. While it is
     * true, image links open no dialog.
     */
    private boolean isDownloadRunning = false;
    /**
     * isAppBrainShowed and isAdmobShowed limit those interstitials to the first back press with
     * history. isAppnextShowed only limits the extra Appnext show when backCount is 2.
     */
    private boolean isAppBrainShowed;
    private boolean isAdmobShowed = false;
    private boolean isAppnextShowed=false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        revmob = RevMob.start(this);
        revmob.showPopup(this);
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progressBar);
        rateImageButton = findViewById(R.id.rateImageButton);
        homeImageButton = findViewById(R.id.homeImageButton);
        moreAppsImageButton = findViewById(R.id.refreshImageButton);
        rateImageButton.setOnClickListener(this);
        homeImageButton.setOnClickListener(this);
        moreAppsImageButton.setOnClickListener(this);
        AdView adView = findViewById(R.id.ad);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The WebView is configured and loaded only when a network is active. Otherwise a dialog
        // is shown and the WebView stays empty, while both ad requests still run.
        if (isNetworkConnected()) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.loadUrl(StaticData.WebUrl);
            webView.setWebViewClient(new HelloWebViewClient());
        } else {
            new AlertDialog.Builder(this).setMessage("No Internet connection")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
        // The interstitial is loaded once here. Loading is asynchronous, so the back handler
        // checks isLoaded before calling show.
        interstitial = new InterstitialAd(WebViewActivity.this);
        interstitial.setAdUnitId(getString(R.string.INTERSTITIAL_ID));
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        interstitial.loadAd(interstitialRequest);
    }

    /**
     * Returns false only when getActiveNetworkInfo reports no active network, and true otherwise.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        }
        return true;
    }

    /**
     * Both ads depend on the AdMob interstitial being loaded; if it is not, AppBrain is not asked
     * either.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
            AppBrain.getAds().maybeShowInterstitial(this);
        }
    }

    @Override
    public void onBackPressed() {
        // With history, this steps back one page and paces ads. Without history, it gives AppBrain
        // a chance to show and closes the activity.
        if (webView.canGoBack() == true) {
            webView.goBack();
            if(!isAppBrainShowed){
            AppBrain.getAds().maybeShowInterstitial(this);
            isAppBrainShowed = true;
            }
            if (interstitial.isLoaded()) {
                if(!isAdmobShowed){
                    interstitial.show();
                    isAdmobShowed = true;
                }
            }
            // Trace from 0: press 2 shows Appnext once (the flag blocks later count-2 shows), and
            // press 4 shows it and resets to 0. From then on, every fourth press with history
            // shows it.
            backCount++;
            if (backCount == 4) {
                backCount = 0;
                InterstitialManager.showInterstitial(WebViewActivity.this, getString(R.string.App_next_intersitial), 0);

            }
            if(backCount==2 && isAppnextShowed==false){
                isAppnextShowed= true;
                InterstitialManager.showInterstitial(WebViewActivity.this, getString(R.string.App_next_intersitial), 0);
            }
        } else {
            AppBrain.getAds().maybeShowInterstitial(this);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rateImageButton:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StaticData.rate_url + getPackageName())));
                break;

            case R.id.homeImageButton:
                // With no history the press does nothing and is not counted.
                if (webView.canGoBack() == true) {
                    webView.goBack();
                    // Trace: presses one to four raise homeCount to 4, and the fifth sees 4,
                    // resets it and shows the RevMob popup, so it appears on every fifth counted
                    // press.
                    if (homeCount == 4) {
                        homeCount = 0;
                        revmob.showPopup(this);
                    } else {
                        homeCount++;
                    }
                }
                break;

            case R.id.refreshImageButton:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StaticData.moreApps)));
                break;

        }

    }

    /**
     * Returning true tells the WebView the app handled the URL and it must not load it. Returning
     * false lets the WebView load it.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Starts true, so both the market branch and the image branch keep the WebView from
            // loading. Only the final else sets it to false.
            boolean isImage = true;
            try {
                downloadmeorginal = url;
                // Decoding lets escaped names pass the extension test: "pic%2Ejpg" becomes
                // "pic.jpg". A malformed escape throws, and then both fields keep the raw URL.
                url = URLDecoder.decode(url, "UTF-8");
                downloadme = url;
            } catch (UnsupportedEncodingException | IllegalArgumentException e1) {
                downloadme = url;
                downloadmeorginal = url;
            }
            if (url != null && url.startsWith("market://")) {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if (downloadme.trim().endsWith(".jpg") || downloadme.trim().endsWith(".png")
                    || downloadme.trim().endsWith(".gif") || downloadme.trim().endsWith(".jpeg")) {
                // The extension test is case-sensitive and looks at the end of the whole decoded
                // URL. So "x.JPG" or "x.jpg?s=1" fall through and load normally.
                try {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WebViewActivity.this);
                    alertDialogBuilder.setTitle("تحميل الصور");
                    alertDialogBuilder
                            .setMessage("هل تريد تحميل هذة الصورة؟").setCancelable(true)
                            .setPositiveButton("نعم", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    DownloadImage downloadImage = new DownloadImage();
                                    downloadImage.execute(
                                            downloadmeorginal);

                                }
                            }).setNegativeButton("لا", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // A freshly created dialog is never showing, so the effective gate is
                    // isDownloadRunning. During a download the link is swallowed, with no dialog
                    // and no page load.
                    if (!alertDialog.isShowing() && !isDownloadRunning) {
                        alertDialog.show();

                    }
                }catch (Exception e){
                    // Any exception while building or showing the dialog becomes a toast with its
                    // message, and the method still returns true.
                    Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_LONG).show();
                }
            } else {
                isImage = false;
            }
            return isImage;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // On these hosts the target address follows the last '#'; handle it like a link click.
            if (url.contains("site01.example")) {
                String Newurl = url.substring(url.lastIndexOf('#') + 1, url.length());
                shouldOverrideUrlLoading(webView, "http://www.site01.example/" + Newurl.replace("#", "").trim());
            }
            if (url.contains("site02.example")) {
                String Newurl = url.substring(url.lastIndexOf('#') + 1, url.length());
                shouldOverrideUrlLoading(webView, "" + Newurl.replace("#", "").trim());
            }
            if (url.contains("site03.example")) {
                String Newurl = url.substring(url.lastIndexOf('#') + 1, url.length());
                shouldOverrideUrlLoading(webView, "" + Newurl.replace("#", "").trim());
            }
            if (url.contains("site04.example")) {
                String Newurl = url.substring(url.lastIndexOf('#') + 1, url.length());
                shouldOverrideUrlLoading(webView, "" + Newurl.replace("#", "").trim());
            }
            if (url.contains("site05.example")) {
                String Newurl = url.substring(url.lastIndexOf('#') + 1, url.length());
                shouldOverrideUrlLoading(webView, "" + Newurl.replace("#", "").trim());
            }
            if (url.contains("site06.example")) {
                String Newurl = url.substring(url.lastIndexOf('#') + 1, url.length());
                shouldOverrideUrlLoading(webView, "" + Newurl.replace("#", "").trim());
            }
            if (url.contains("site07.example")) {
                String Newurl = url.substring(url.lastIndexOf('#') + 1, url.length());
                shouldOverrideUrlLoading(webView, "" + Newurl.replace("#", "").trim());
            }
            if (url.contains("site08.example")) {
                String Newurl = url.substring(url.lastIndexOf('#') + 1, url.length());
                shouldOverrideUrlLoading(webView, "" + Newurl.replace("#", "").trim());
            }
            if (url.contains("site09.example")) {
                String Newurl = url.substring(url.lastIndexOf('#') + 1, url.length());
                shouldOverrideUrlLoading(webView, "" + Newurl.replace("#", "").trim());
            }
            if (url.contains("site10.example")) {
                String Newurl = url.substring(url.lastIndexOf('#') + 1, url.length());
                shouldOverrideUrlLoading(webView, "" + Newurl.replace("#", "").trim());
            }
            if (url.contains("site11.example")) {
                String Newurl = url.substring(url.lastIndexOf('#') + 1, url.length());
                shouldOverrideUrlLoading(webView, "" + Newurl.replace("#", "").trim());
            }
            if (url.contains("site12.example")) {
                String Newurl = url.substring(url.lastIndexOf('#') + 1, url.length());
                shouldOverrideUrlLoading(webView, "" + Newurl.replace("#", "").trim());
            }
            if (url.contains("site13.example")) {
                String Newurl = url.substring(url.lastIndexOf('#') + 1, url.length());
                shouldOverrideUrlLoading(webView, "" + Newurl.replace("#", "").trim());
            }
            if (url.contains("site14.example")) {
                String Newurl = url.substring(url.lastIndexOf('#') + 1, url.length());
                shouldOverrideUrlLoading(webView, "" + Newurl.replace("#", "").trim());
            }
            HitKeys = HitKeys + 1;
            super.onPageFinished(view, url);

            // Runs after every finished load, including the error page.
            progressBar.setVisibility(View.GONE);
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any reported error replaces the view with the bundled error page. The description
            // and failingUrl are not used.
            webView.loadUrl("file:///android_asset/myerrorpage.html");
        }
    }

    /**
     * Takes one URL parameter. The field saved and the outer isDownloadRunning are written in
     * doInBackground and read in onPostExecute on the UI thread.
     */
    class DownloadImage extends AsyncTask<String, Void, Void> {
        /**
         * Becomes false when a fetch is attempted, and true again only once the whole body is
         * written.
         */
        private boolean saved = true;

        @Override
        protected void onPreExecute() {
            Toast.makeText(getApplicationContext(), "جاري الان تحميل الصورة", Toast.LENGTH_LONG).show();
        }

        @Override
        protected Void doInBackground(String... params) {
            isDownloadRunning = true;
            String imageurl = params[0];
            // The name is the text after the last '/'. For example, ".../img/cat%20one.jpg" gives
            // "cat%20one.jpg", which is decoded to "cat one.jpg" inside Download on external
            // storage.
            String fileName = imageurl.substring(imageurl.lastIndexOf('/') + 1, imageurl.length());
            File SDCardRoot = Environment.getExternalStorageDirectory();
            File file;
            try {
                String myfoldername = "Download";
                String foldername = SDCardRoot + "/" + myfoldername;
                String finalimagename = URLDecoder.decode(fileName, "UTF-8");
                file = new File(foldername, finalimagename);
            } catch (UnsupportedEncodingException | IllegalArgumentException e1) {
                String myfoldername = "Download";
                String foldername = SDCardRoot + "/" + myfoldername;

                file = new File(foldername, fileName);
                e1.printStackTrace();
            }

            // A decoded name may contain "../", so its canonical path must stay under Download.
            // Otherwise the task ends without fetching anything.
            if (!isInsideFolder(new File(SDCardRoot + "/" + "Download"), file)) {
                return null;
            }

            // A file that already exists under that name is kept and not fetched again.
            if (!file.exists()) {
                saved = false;
                try {
                    URL url = new URL(params[0]);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Both the connect step and each read have a 30-second limit.
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setInstanceFollowRedirects(true);
                    InputStream inStream = conn.getInputStream();
                    try {
                        file.createNewFile();
                        OutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            byte[] buffer = new byte[2048];
                            int bufferLength = 0;
                            // read returns -1 at end of stream. A read of 0 bytes writes nothing
                            // and the loop continues.
                            while ((bufferLength = inStream.read(buffer, 0, buffer.length)) >= 0) {
                                fileOutputStream.write(buffer, 0, bufferLength);
                            }
                        } finally {
                            fileOutputStream.close();
                        }
                        // Reached only after the whole body has been copied and the output stream
                        // closed.
                        saved = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A partial file would be skipped as existing by every later download.
                        file.delete();
                    } finally {
                        try {
                            inStream.close();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        private boolean isInsideFolder(File folder, File file) {
            try {
                // Adding the separator stops a sibling folder such as "Download2/x" from matching
                // "Download" as a prefix.
                String base = folder.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared on the UI thread, so the next image link can open the dialog again.
            isDownloadRunning = false;
            // Success is also shown when the file already existed or was skipped.
            Toast.makeText(getApplicationContext(), saved ? "تم تحميل الصورة بنجاح" : "فشل تحميل الصورة",
                    Toast.LENGTH_LONG).show();
        }
    }
}
