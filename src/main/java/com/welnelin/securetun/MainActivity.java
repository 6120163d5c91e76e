package com.welnelin.securetun;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;

public class MainActivity extends android.support.v7.app.c implements Notifier {
    static String fragmentTag = "MAINFRAGMENT";

    MainFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        com.google.android.gms.ads.i.a(this, "ca-app-pub-0000000000000000~0000000000");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);

        if (findViewById(R.id.fragment_container) != null) {
            // On recreation the framework restores the fragment itself; adding another would
            // duplicate it.
            if (savedInstanceState != null) {
                return;
            }
            fragment = new MainFragment();
            f().a().a(R.id.fragment_container, fragment,fragmentTag).b();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // Back moves the task to the background instead of finishing the activity. Key repeats
            // go to the default handling.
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
                MainFragment shown = (MainFragment) getFragmentManager().findFragmentByTag(fragmentTag);
                if (shown != null) shown.serviceStopped();
            }
        });
    }

}
