/*
 * Hosts a two-page ViewPager whose adapter supplies a PlayerFragment at position 0 and a
 * RUXFragment at position 1, and registers itself in the shared MadbitIO as mainActivity. Volume
 * and media keys become MadbitIO volume changes and player commands, the same mapping DSPActivity
 * uses.
 */
package com.galnebex.madbitdspplayer;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

public class MainActivity extends AppCompatActivity {
    private static String CHANNEL_ID = "Cat channel";
    private static final int NOTIFY_ID = 101;

    static PlayerFragment player_frag;
    static RUXFragment rux_frag;

    FragmentTransaction fTrans;

    static MadbitIO madbit_interface = Global.madbit_io;

    Fragment frag1;

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The pager's fragments live in the support fragment manager, separate from the framework
        // manager that DSPActivity uses.
        MyAdapter adapterViewPager = new MyAdapter(getSupportFragmentManager());
        ViewPager vpPager = findViewById(R.id.viewpager);
        vpPager.setAdapter(adapterViewPager);
        vpPager.setCurrentItem(0);

        Global.madbit_io.mainActivity = this;
    }

    /**
     * Returning true consumes the key, so the system's own volume and media handling never sees
     * these keys while this activity has focus; both PLAY_PAUSE and PAUSE send PLAYER_PLAY_PAUSE.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                Global.madbit_io.inc_volume();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Global.madbit_io.dec_volume();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                Global.madbit_io.sendCMD(Global.madbit_io.PROTOCOL_CMD_PLAYER_PLAY_PAUSE);
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                Global.madbit_io.sendCMD(Global.madbit_io.PROTOCOL_CMD_PLAYER_NEXT);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                Global.madbit_io.sendCMD(Global.madbit_io.PROTOCOL_CMD_PLAYER_PREV);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                Global.madbit_io.sendCMD(Global.madbit_io.PROTOCOL_CMD_PLAYER_PLAY);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                Global.madbit_io.sendCMD(Global.madbit_io.PROTOCOL_CMD_PLAYER_PLAY_PAUSE);
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment for a position is already in the
     * manager, so a new instance is built only the first time its page is needed.
     */
    public static class MyAdapter extends FragmentPagerAdapter {

        MyAdapter(@NonNull FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return 2;
        }

        // Returns the fragment to display for that page
        @Override
        @NonNull
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new PlayerFragment();
                case 1:
                    return new RUXFragment();
                default:
                    // Positions outside 0 and 1 are not requested while getCount returns 2; this
                    // branch keeps every path returning a fragment.
                    return new PlayerFragment();
            }
        }
    }
}
