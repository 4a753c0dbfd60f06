/*
 * Lists the names of files found under an external-storage folder named after the app and shows
 * them through COM_BRIBERO_ExtraAdapter, with an adaptive banner ad below. onCreate fills the
 * filename list by recursive search before building the adapter, so the adapter receives the
 * finished list. The banner is sized from the screen width in dp, and its container's height is
 * set to match.
 */
package com.bribero.microphonemicannouncer;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class COM_BRIBERO_MyRecordings extends AppCompatActivity {
    ListView listView ;
    ImageView back;
    ArrayList<String> filename=new ArrayList<>();
    AdView adView;
    private FrameLayout adContainerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.com_bribero_activity_my_recordings);
        listView=findViewById(R.id.recycleriew);
        back=findViewById(R.id.back);
        loadBanner();

        // Must run before the adapter is built. The list is a field that nothing here clears, so a
        // second call would append the same names again.
        getFiles();
        back.setOnClickListener(view -> onBackPressed());
        Log.e("ttt", "File size set to Adater "+filename.size());
        COM_BRIBERO_ExtraAdapter ap = new COM_BRIBERO_ExtraAdapter(COM_BRIBERO_MyRecordings.this,filename);
        listView.setAdapter(ap);
    }

    public void getFiles(){
        // Collects the names of all files in the app's folder on external storage
        File directory =new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name));
        collectFiles(directory);
        Log.e("ttt", "File size " + filename.size());
    }

    private void collectFiles(File directory){
        // listFiles returns null for a folder that does not exist or cannot be read, which adds
        // nothing. Subfolders are searched depth-first and only bare names are kept, so a name
        // present in two folders appears twice.
        File[] files = directory.listFiles();
        if(files!=null){
            for(int i=0;i<files.length;i++){
                if (files[i].isDirectory()) {
                    collectFiles(files[i]);
                } else {
                    filename.add(files[i].getName());
                }
            }
        }
    }

    private void loadBanner() {
        adContainerView = findViewById(R.id.ad_view_container);
        adView = new AdView(this);
        adView.setAdUnitId(COM_BRIBERO_SplashActivity.banner_recording);
        adContainerView.addView(adView);

        AdSize adSize = getAdSize();

        // The ad size must be set before loadAd. The same height, converted to pixels, is applied
        // to layADs so its space matches the banner.
        adView.setAdSize(adSize);
        View layADs=findViewById(R.id.layADs);
        ViewGroup.LayoutParams layoutParams = layADs.getLayoutParams();
        int height = (int) convertDpToPixel(adSize.getHeight(), this);
        layoutParams.height = height;
        AdRequest adRequest = ConsentSDK.getAdRequest(this);
        adView.loadAd(adRequest);

    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        // Converts the screen width to dp; for example, 1080 px at density 2.625 gives 411 dp.
        int adWidth = (int) (outMetrics.widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public static float convertDpToPixel(float dp, Context context) {
        // densityDpi / 160 is the number of pixels per dp; for example, 50 dp at 320 dpi gives 100
        // px.
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }
}
