/*
 * Hosts the main screen: it sets up the toolbar, initializes the Mobile Ads SDK and adds
 * MainFragment under a fixed tag. As the service's Notifier, it forwards a stop notice to that
 * fragment on the UI thread, and the back key moves the task to the background instead of closing.
 */
package com.welnelin.securetun;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;

import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity implements Notifier {
    static String fragmentTag = "MAINFRAGMENT";

    MainFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // On recreation the fragment manager restores the fragment under fragmentTag, so adding it
        // again would duplicate it. The field stays null then, which is why notifyChanged finds
        // the fragment by tag.
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) {
                return;
            }
            fragment = new MainFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment,fragmentTag).commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            this.moveTaskToBack(true);
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public void notifyChanged() {
        // The service may call from a binder thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainFragment shown = (MainFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
                if (shown != null) shown.serviceStopped();
            }
        });
    }

}
