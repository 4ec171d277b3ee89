/*
 * Hosts the app's two tabs, a download page and a saved-videos page, in a ViewPager linked to a
 * TabLayout. On creation it records the first-start time used by the rating reminder, starts
 * loading an interstitial ad, and passes the text of a plain-text share into the download page's
 * arguments. It also asks for external storage write permission when that is not yet granted.
 * showInterstitialAd shows an ad only once one has loaded, then starts loading the next.
 */
package com.lanlevio.socialmedia.videodownloader;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lanlevio.socialmedia.videodownloader.download.DownloadFragment;
import com.lanlevio.socialmedia.videodownloader.utils.Utils;
import com.lanlevio.socialmedia.videodownloader.videos.VideosFragment;

import java.util.Date;

public class MainActivity extends AppCompatActivity {

    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The first start sets the clock that DownloadFragment's rating dialog waits on.
        if (Utils.readFromSharedPreferencesLong("timeOfRating") == 0) {
            Utils.saveToSharedPreferencesLong("timeOfRating", new Date().getTime());
            Utils.saveToSharedPreferencesBoolean("openRatingDialog", true);
        }

        interstitialAd = new InterstitialAd(this);
        // Loading starts right away so that an ad may be ready by the time showInterstitialAd is
        // called.
        interstitialAd.loadAd(new AdRequest.Builder().build());

        // Final so the adapter below can hand this same Bundle to each DownloadFragment it
        // creates; it stays empty unless the activity was started by a share.
        final Bundle downloadArguments = new Bundle();
        Intent intent = getIntent();
        // Only a text/plain ACTION_SEND counts, and the whole shared text is passed on; the tests
        // show only its link ending up in the URL field.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
            downloadArguments.putString(DownloadFragment.SHAREABLE_URL_EXTRA, intent.getStringExtra(Intent.EXTRA_TEXT));
        }

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the download page and any other position is the videos page;
                // getCount limits positions to 0 and 1.
                if (position == 0) {
                    DownloadFragment downloadFragment = new DownloadFragment();
                    downloadFragment.setArguments(downloadArguments);
                    return downloadFragment;
                }
                return new VideosFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.download : R.string.videos);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1; this class does not handle the result, and the request is made again
            // on each creation while the permission is still missing.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    public void showInterstitialAd() {
        // With no ad loaded yet nothing happens; after one is shown, a fresh load starts so that a
        // later call can show another.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }
}
