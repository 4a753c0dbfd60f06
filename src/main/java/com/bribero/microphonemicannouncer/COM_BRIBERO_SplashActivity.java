/*
 * onCreate sizes the logo and calls onSuccess, which starts the frame animation and getOnlineIds.
 * getOnlineIds fills the public static ad ids, which other screens such as
 * COM_BRIBERO_MyRecordings read. It reads them from the bdcPref cache, refreshes them from a
 * remote text file when online, and writes them back. The failure, success, exception and offline
 * paths each end in next() on the UI thread. next() builds the consent helper with the loaded
 * pubid, so it has to follow the id load. goToMain then starts an app-open ad load and the
 * countdown that decides when COM_BRIBERO_StartActivity opens.
 */
package com.bribero.microphonemicannouncer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ayoubfletcher.consentsdk.ConsentSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shows an animated logo and loads the ad unit ids, first from the cache and then from remote
 * config. It then handles consent and waits up to 9 s for an app-open ad before opening
 * COM_BRIBERO_StartActivity.
 */
public class COM_BRIBERO_SplashActivity extends AppCompatActivity {
    public static int checkAds;
    public static boolean isFromPlayStore=false;

    /**
     * Ad ids and the publisher id shared across the app. They keep these defaults until
     * getOnlineIds replaces them from the cache or the remote file.
     */
    public static String nativeid_start="11";
    public static String fullscreen_splash="11";
    public static String fullscreen_start="11";
    public static String appopen="11";
    public static String banner_recording="11";
    public static String pubid="11";

    private ConsentSDK consentSDK;
    /**
     * Seconds left on the countdown. It is reset to 0 when the timer starts and when it finishes,
     * and onTick compares it against 7.
     */
    private long secondsRemaining;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor myEdit;
    ImageView proimg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_bribero_activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        checkAds=1;
        proimg = findViewById(R.id.txtlogo);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // The logo size is scaled from a 170×30 box on a 1080×1920 reference screen. On 720×1280
        // the width is 720*170/1080 = 113 px and the height is 1280*30/1920 = 20 px, with integer
        // division dropping fractions.
        int h=30, w=170;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width*w/1080, height*h /1920);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        proimg.setLayoutParams(layoutParams);

        onSuccess();

    }

    public void onSuccess() {
        isFromPlayStore = isStoreVersion(this);
        isFromPlayStore=true;

        // The no-argument Handler binds to the calling thread's looper, here the main thread, so
        // the runnable may set the ImageView.
        final Handler handler = new Handler();
        // Cycles the four logo frames once per second, wrapping back to the first frame after the
        // last, until the splash is destroyed.
        handler.postDelayed(new Runnable() {
            int i = 0;

            public void run() {
                proimg.setImageResource(imageArray[i]);
                i++;
                if (i > imageArray.length - 1) {
                    i = 0;
                }
                if (!isDestroyed()) {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);

        getOnlineIds();
    }



    public static boolean isStoreVersion(Context context) {
        // Returns true only when the installer package is one of these two. A null or empty
        // installer, or any exception from the package manager, gives false.
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        try {
            final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return !TextUtils.isEmpty(installer) && validInstallers.contains(installer);
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Initialised with the instance, so it is ready before onSuccess posts the first frame.
     */
    int imageArray[] = {R.drawable.p1,R.drawable.p2,R.drawable.p3,R.drawable.p4};



    private void getOnlineIds(){
        sharedPreferences=getSharedPreferences("bdcPref", Context.MODE_PRIVATE);
        myEdit = sharedPreferences.edit();

        // Cached values are loaded first so they stay in effect when the device is offline or the
        // request fails. Without a cache, the defaults remain.
        nativeid_start = sharedPreferences.getString("nativeid_start", "11");
        banner_recording = sharedPreferences.getString("banner_recording", "11");
        fullscreen_splash = sharedPreferences.getString("fullscreen_splash", "11");
        fullscreen_start = sharedPreferences.getString("fullscreen_start", "11");
        appopen = sharedPreferences.getString("appopen", "11");
        pubid = sharedPreferences.getString("pubid", "11");

        if (isNetworkAvailable()) {
            try {
                OkHttpClient client = new OkHttpClient();
                // The base comes from the config.url system property, with a fixed fallback. The
                // package name and new.txt are appended with no separator between them.
                String url = System.getProperty("config.url", "https://config-host.example/") +getPackageName()+  "new.txt";
                Request request = new Request.Builder().url(url).build();

                // enqueue runs the request off the main thread and calls back on an OkHttp worker
                // thread, hence runOnUiThread before next().
                client.newCall(request).enqueue(new Callback() {
                    @Override public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                next();
                            }
                        });
                    }
                    @Override public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx response is closed and sent down the failure path, so it also
                        // ends in next() with the cached ids.
                        if (!response.isSuccessful()) {
                            response.close();
                            onFailure(call, new IOException("Unexpected code " + response));
                            return;
                        }
                        Headers responseHeaders = response.headers();

                        for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                            System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                        }
                        // string() reads the whole body into memory and closes it.
                        String responseData = response.body().string();

                        // Entries are "key$value", separated by "#"
                        String[] strings = responseData.trim().split("#");
                        for(int i=0;i<strings.length;i++){
                            // "$" is a regex anchor and must be escaped. "pubid$abc#appopen$xyz"
                            // sets pubid to abc and appopen to xyz. Unknown keys, and entries
                            // without a value after "$", are ignored.
                            String key=strings[i].split("\\$")[0].trim();
                            if (strings[i].split("\\$").length < 2) {
                                continue;
                            }
                            // Keys match case-sensitively after trimming. A later entry with the
                            // same key wins, so appopen$a#appopen$b leaves b. Extra parts are
                            // dropped, so pubid$x$y gives x.
                            switch (key){
                                case "nativeid_start":
                                    nativeid_start= strings[i].split("\\$")[1].trim();
                                    break;
                                case "banner_recording":
                                    banner_recording= strings[i].split("\\$")[1].trim();
                                    break;
                                case "fullscreen_splash":
                                    fullscreen_splash= strings[i].split("\\$")[1].trim();
                                    break;
                                case "fullscreen_start":
                                    fullscreen_start= strings[i].split("\\$")[1].trim();
                                    break;
                                case "appopen":
                                    appopen= strings[i].split("\\$")[1].trim();
                                    break;
                                case "pubid":
                                    pubid= strings[i].split("\\$")[1].trim();
                                    break;

                            }
                        }

                        // All six values are written back, including ones the response did not
                        // mention, so the cache mirrors the current static values. commit() writes
                        // synchronously, which blocks only this worker thread.
                        myEdit.putString("fullscreen_splash", fullscreen_splash);
                        myEdit.putString("fullscreen_start", fullscreen_start);
                        myEdit.putString("banner_recording", banner_recording);
                        myEdit.putString("nativeid_start", nativeid_start);
                        myEdit.putString("appopen", appopen);
                        myEdit.putString("pubid", pubid);
                        myEdit.commit();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                next();
                            }
                        });
                    }
                });

            } catch (Exception e) {
                // Errors while building the client or request, such as a malformed URL, skip the
                // network and proceed with the cached ids.
                next();
            }
        }else{
            next();
        }




    }




    void next(){
        // Built here, after the ids are loaded, so the consent helper gets the current pubid.
        initConsentSDK(getApplicationContext());
        // The consent form is checked only when no earlier consent is recorded, a network is up
        // and the user is located in the EEA. Otherwise navigation continues directly.
        if (!isConsentDone() && isNetworkAvailable() && ConsentSDK.isUserLocationWithinEea(getApplicationContext())) {
            consentSDK.checkConsent(new ConsentSDK.ConsentCallback() {
                @Override
                public void onResult(boolean isConsentDone) {
                    // Any result marks consent as done, so the check is skipped on later launches.
                    setPref();
                    ConsentSDK.Builder.dialog.dismiss();
                    goToMain();
                }
            });
        }else {
            goToMain();
        }
    }

    public void goToMain(){
        // An app-open ad load starts only if none is ready. The countdown then polls for the
        // outcome.
        secondsRemaining = 0;
        MyApplication application = (MyApplication) getApplication();
        if(!application.appOpenAdManager.isAdAvailable()){
            application.appOpenAdManager.loadAd(COM_BRIBERO_SplashActivity.this);
        }

        createTimer(9);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts as online only when an active network exists and reports itself connected; with
        // no active network the result is false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void initConsentSDK(Context context) {
        consentSDK = new ConsentSDK.Builder(this)
                .addCustomLogTag("CUSTOM_TAG")
                .addPrivacyPolicy(getString(R.string.privacy_link))
                .addPublisherId(pubid)
                .build();
    }

    /**
     * setPref and isConsentDone share the consentpreff file and its isDone key. apply() saves in
     * the background.
     */
    void setPref(){
        SharedPreferences prefs = getSharedPreferences("consentpreff", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isDone", true);
        editor.apply();
    }

    boolean isConsentDone(){
        SharedPreferences prefs = getSharedPreferences("consentpreff", Context.MODE_PRIVATE);
        return prefs.getBoolean("isDone", false);
    }

    /**
     * Ticks every 1000 ms over seconds*1000 ms. Each tick branch that moves on cancels the timer,
     * so onFinish cannot open the start screen a second time.
     */
    private void createTimer(long seconds) {
        CountDownTimer countDownTimer =
                new CountDownTimer(seconds * 1000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Rounds up to whole seconds: 5400 ms left gives 5 + 1 = 6. The value
                        // drops below 7 only once fewer than 6000 ms remain, so on the 9-second
                        // timer no branch acts during roughly the first 3 seconds.
                        secondsRemaining = ((millisUntilFinished / 1000) +1);

                        // Branch order sets priority: no network first, then a failed ad load,
                        // then a ready ad. If none holds, the timer keeps waiting for the next
                        // tick.
                        if(secondsRemaining < 7 && !isNetworkAvailable()){
                            MyApplication.needToShow=false;
                            Intent intent = new Intent(COM_BRIBERO_SplashActivity.this, COM_BRIBERO_StartActivity.class);
                            startActivity(intent);
                            finish();
                            this.cancel();
                            return;
                        }else if(secondsRemaining < 7 && ((MyApplication) getApplication()).appOpenAdManager.isFaildLoadingAd()){
                            MyApplication.needToShow=false;
                            ((MyApplication) getApplication()).appOpenAdManager.isFaildLoadingAd=false;
                            Intent intent = new Intent(COM_BRIBERO_SplashActivity.this,COM_BRIBERO_StartActivity.class);
                            startActivity(intent);
                            finish();
                            this.cancel();
                            return;
                        }else  if(secondsRemaining < 7 && ((MyApplication) getApplication()).appOpenAdManager.isAdAvailable()){
                            Application application = getApplication();
                            if (!(application instanceof MyApplication)) {
                                MyApplication.needToShow=false;
                                Intent intent = new Intent(COM_BRIBERO_SplashActivity.this,COM_BRIBERO_StartActivity.class);
                                startActivity(intent);
                                finish();
                                this.cancel();
                                return;
                            }

                            ((MyApplication) application)
                                    .showAdIfAvailable(
                                            COM_BRIBERO_SplashActivity.this,
                                            new MyApplication.OnShowAdCompleteListener() {
                                                @Override
                                                public void onShowAdComplete() {
                                                    MyApplication.needToShow=false;
                                                    Intent intent = new Intent(COM_BRIBERO_SplashActivity.this,COM_BRIBERO_StartActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            });

                            this.cancel();
                            return;

                        }

                    }

                    @Override
                    public void onFinish() {
                        secondsRemaining = 0;
                        Application application = getApplication();

                        // Without MyApplication no ad can be offered, so the start screen opens
                        // directly.
                        if (!(application instanceof MyApplication)) {
                            MyApplication.needToShow=false;
                            Intent intent = new Intent(COM_BRIBERO_SplashActivity.this, COM_BRIBERO_StartActivity.class);
                            startActivity(intent);
                            finish();
                            return;
                        }

                        ((MyApplication) application)
                                .showAdIfAvailable(
                                        COM_BRIBERO_SplashActivity.this,
                                        new MyApplication.OnShowAdCompleteListener() {
                                            @Override
                                            public void onShowAdComplete() {
                                                MyApplication.needToShow=false;
                                                Intent intent = new Intent(COM_BRIBERO_SplashActivity.this,COM_BRIBERO_StartActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });


                    }
                };
        countDownTimer.start();
    }
}
