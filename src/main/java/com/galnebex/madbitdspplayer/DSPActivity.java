/*
 * Hosts the DSP settings screen: five fragments share one container, and only one is shown at a
 * time while its tab button is highlighted. The shared MadbitIO object holds the page number, the
 * current channel index and the channel array. A 100 ms handler loop reads them, redraws the
 * channel label and switches pages whenever DSP_screen_page changes. Clicks either change the page
 * through ShowPage or edit the current channel index and channel type; a type change pushes the
 * settings with send_preset. Volume and media keys are forwarded as MadbitIO commands.
 */
package com.galnebex.madbitdspplayer;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class DSPActivity extends AppCompatActivity implements View.OnClickListener {
    private Button btn_sources, btn_eq, btn_xover, btn_outputs, btn_system;

    /**
     * The no-argument Handler is bound to the thread that builds the activity, so the runnable and
     * its view updates run on the UI thread.
     */
    private Handler myHandler = new Handler();

    /**
     * Polls the shared state every 100 ms by posting itself again after each RefreshScreen; the
     * lifecycle methods below start and remove this chain.
     */
    private Runnable timeUpdaterRunnable = new Runnable() {
        public void run() {
            if (Global.madbit_io == null) return;

            RefreshScreen();

            myHandler.postDelayed(this, 100);
        }
    };

    /**
     * Read once when the activity is built; it is the same object as Global.madbit_io, which is a
     * single constant.
     */
    private MadbitIO madbit_interface = Global.madbit_io;
    /**
     * All five fragments are created with the activity and added to the container only in
     * ShowStartPage; later page changes only hide and show them.
     */
    private SourceFragment source_frag = new SourceFragment();
    private EQFragment eq_frag = new EQFragment();
    private XoverFragment xover_frag = new XoverFragment();
    private OutputsFragment outputs_frag = new OutputsFragment();
    private SystemFragment system_frag = new SystemFragment();

    /**
     * Builds the initial fragment layout: adds all five fragments to R.id.dsp_layout, hides them,
     * then shows the one for the saved DSP_screen_page and highlights its button.
     */
    private void ShowStartPage() {
        FragmentTransaction fTrans = getFragmentManager().beginTransaction();
        if (fTrans == null) return;

        // A freshly begun transaction holds no operations, so this branch runs on each call.
        if (fTrans.isEmpty()) {
            fTrans.add(R.id.dsp_layout, source_frag);
            fTrans.add(R.id.dsp_layout, eq_frag);
            fTrans.add(R.id.dsp_layout, xover_frag);
            fTrans.add(R.id.dsp_layout, outputs_frag);
            fTrans.add(R.id.dsp_layout, system_frag);

            fTrans.hide(source_frag);
            fTrans.hide(eq_frag);
            fTrans.hide(xover_frag);
            fTrans.hide(outputs_frag);
            fTrans.hide(system_frag);

            // Page numbers 0 to 4 match the order used by ShowPage and onClick; any other value
            // leaves every fragment hidden and no button highlighted.
            switch (Global.madbit_io.DSP_screen_page) {
                case 0:
                    fTrans.show(source_frag);
                    if (btn_sources != null) {
                        btn_sources.setBackgroundColor(0xFF303F9F);
                    }
                    break;
                case 1:
                    fTrans.show(eq_frag);
                    if (btn_eq != null) {
                        btn_eq.setBackgroundColor(0xFF303F9F);
                    }
                    break;
                case 2:
                    fTrans.show(xover_frag);
                    if (btn_xover != null) {
                        btn_xover.setBackgroundColor(0xFF303F9F);
                    }
                    break;
                case 3:
                    fTrans.show(outputs_frag);
                    if (btn_outputs != null) {
                        btn_outputs.setBackgroundColor(0xFF303F9F);
                    }
                    break;
                case 4:
                    fTrans.show(system_frag);
                    if (btn_system != null) {
                        btn_system.setBackgroundColor(0xFF303F9F);
                    }
                    // Only the system page collapses the top panel to zero height here; the other
                    // pages keep the layout's own maximum height until ShowPage sets 500.
                    set_panel_height(0);
                    break;
            }
        }

        // Unlike ShowPage this uses commit, which throws if the activity state has already been
        // saved; it is reached only from onCreate.
        fTrans.commit();
    }

    /**
     * Wires every button and the channel label to this activity's onClick and registers this
     * instance in MadbitIO; ShowStartPage must come last because it colours buttons through the
     * fields set here.
     */
    private void onCreateView() {
        Global.madbit_io.DSPActivity = this;

        btn_sources = findViewById(R.id.btn_sources);
        if (btn_sources != null) {
            btn_sources.setOnClickListener(this);
        }

        btn_eq = findViewById(R.id.btn_eq);
        if (btn_eq != null) {
            btn_eq.setOnClickListener(this);
        }

        btn_xover = findViewById(R.id.btn_xover);
        if (btn_xover != null) {
            btn_xover.setOnClickListener(this);
        }

        btn_outputs = findViewById(R.id.btn_outputs);
        if (btn_outputs != null) {
            btn_outputs.setOnClickListener(this);
        }

        btn_system = findViewById(R.id.btn_system);
        if (btn_system != null) {
            btn_system.setOnClickListener(this);
        }

        ImageButton btn_ch_minus = findViewById(R.id.btn_ch_minus);
        if (btn_ch_minus != null) {
            btn_ch_minus.setOnClickListener(this);
        }

        ImageButton btn_ch_plus = findViewById(R.id.btn_ch_plus);
        if (btn_ch_plus != null) {
            btn_ch_plus.setOnClickListener(this);
        }

        channel_name = findViewById(R.id.channel_name);
        if (channel_name != null) {
            channel_name.setOnClickListener(this);
        }

        ShowStartPage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not handed on: it would restore the last instance's five fragments
        // beside the five that ShowStartPage adds, and those would never be hidden. The page to
        // show survives in DSP_screen_page.
        super.onCreate(null);

        setContentView(R.layout.activity_dsp);

        onCreateView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removing first keeps a single polling chain, since onStart and onResume both run when
        // the activity becomes visible and each would otherwise post its own copy.
        myHandler.removeCallbacks(timeUpdaterRunnable);
        myHandler.postDelayed(timeUpdaterRunnable, 100);
    }

    @Override
    public void onResume() {
        super.onResume();
        myHandler.removeCallbacks(timeUpdaterRunnable);
        myHandler.postDelayed(timeUpdaterRunnable, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the chain removed, RefreshScreen and its fragment transactions do not run while the
        // activity is paused.
        myHandler.removeCallbacks(timeUpdaterRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        myHandler.removeCallbacks(timeUpdaterRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        myHandler.removeCallbacks(timeUpdaterRunnable);
        // Clears the back-reference only if it still points here, so a newer instance that has
        // already registered itself is not unregistered.
        if (Global.madbit_io.DSPActivity == this) Global.madbit_io.DSPActivity = null;
    }

    /**
     * Number of ordinary channel types, one per entry of ch_type_names; onClick steps past the
     * last one into CH_TYPE_SUB.
     */
    private final int CH_TYPE_COUNT = 11;

    /**
     * Subwoofer type code, kept outside 0 to CH_TYPE_COUNT - 1 and labelled separately in
     * RefreshScreen.
     */
    private final int CH_TYPE_SUB = 100;

    /**
     * Labels indexed by channel_type 0 to 10.
     */
    private final String[] ch_type_names =
            {"Канал", "ВЧ левый", "ВЧ правый", "C\u0427 левый", "СЧ правый", "НЧ левый", "НЧ правый",
                    "Тыл левый", "Тыл правый", "Центральный", "Широкополосный"};

    TextView channel_name;

    /**
     * Runs every 100 ms: writes the current channel's type label plus its 1-based number, then
     * applies any page change recorded in DSP_screen_page.
     */
    private void RefreshScreen() {
        if (channel_name != null) {
            int current_channel = madbit_interface.current_channel;
            int channel_type = madbit_interface.channels[current_channel].channel_type;
            // Example: current_channel 2 with type 100 shows the subwoofer label followed by "
            // [3]".
            if (channel_type == CH_TYPE_SUB) {
                channel_name.setText("Сабвуфер [" + (current_channel + 1) + "]");
            } else if ((channel_type < ch_type_names.length) && (channel_type >= 0)) {
                channel_name.setText(ch_type_names[channel_type] + " [" + (current_channel + 1) + "]");
            } else {
                Log.i("Недопустимый тип канала", "" + channel_type);
                // An out-of-range type is logged and reset to 0 without a redraw, so the label
                // shows the first name on the next tick.
                madbit_interface.channels[current_channel].channel_type = 0;
            }
        }

        // The page is read from shared state on each tick, so code elsewhere can switch this
        // screen by writing DSP_screen_page.
        ShowPage(Global.madbit_io.DSP_screen_page);
    }

    /**
     * -1 matches no page, so the first refresh always runs a full transaction even though
     * ShowStartPage already showed the same fragment.
     */
    private int current_page = -1;

    /**
     * Switches to page 0 to 4 by clearing every button colour, setting the panel's maximum height
     * to 500, hiding all five fragments and showing the chosen one; the early return on an
     * unchanged page keeps the 100 ms loop from committing a transaction each tick.
     */
    private void ShowPage(int page) {
        if (current_page == page) return;

        // Recorded before the null checks, so if the manager or transaction is missing the page
        // still counts as shown and is not retried until it changes.
        current_page = page;

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) return;

        FragmentTransaction fTrans = fragmentManager.beginTransaction();
        if (fTrans == null) return;

        if (btn_sources != null) btn_sources.setBackgroundColor(0);
        if (btn_eq != null) btn_eq.setBackgroundColor(0);
        if (btn_xover != null) btn_xover.setBackgroundColor(0);
        if (btn_outputs != null) btn_outputs.setBackgroundColor(0);
        if (btn_system != null) btn_system.setBackgroundColor(0);

        set_panel_height(500);

        fTrans.hide(source_frag);
        fTrans.hide(eq_frag);
        fTrans.hide(xover_frag);
        fTrans.hide(outputs_frag);
        fTrans.hide(system_frag);
        switch (page) {
            case 0:
                fTrans.show(source_frag);
                if (btn_sources != null) {
                    btn_sources.setBackgroundColor(0xFF303F9F);
                }
                break;
            case 1:
                fTrans.show(eq_frag);
                if (btn_eq != null) {
                    btn_eq.setBackgroundColor(0xFF303F9F);
                }
                break;
            case 2:
                fTrans.show(xover_frag);
                if (btn_xover != null) {
                    btn_xover.setBackgroundColor(0xFF303F9F);
                }
                break;
            case 3:
                fTrans.show(outputs_frag);
                if (btn_outputs != null) {
                    btn_outputs.setBackgroundColor(0xFF303F9F);
                }
                break;
            case 4:
                fTrans.show(system_frag);
                if (btn_system != null) {
                    btn_system.setBackgroundColor(0xFF303F9F);
                }
                set_panel_height(0);
                break;
        }

        // commitAllowingStateLoss does not throw when called after the activity state has been
        // saved.
        fTrans.commitAllowingStateLoss();

        // Written back so the next RefreshScreen sees the same page and returns at the guard; for
        // a click this is what makes the choice stick.
        Global.madbit_io.DSP_screen_page = page;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume and media keys are consumed here and do not reach the system. The PLAY_PAUSE and
        // PAUSE keys both send PLAYER_PLAY_PAUSE. MainActivity has the same mapping, so change both
        // together.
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
     * Limits the top panel's maximum height; 0 collapses it, and 500 is the value ShowPage uses
     * for every page but the system page.
     */
    private void set_panel_height(int height) {
        ConstraintLayout top_panel = findViewById(R.id.top_panel);
        if (top_panel != null) {
            top_panel.setMaxHeight(height);
        }
    }

    @Override
    public void onClick(View v) {
        // Page buttons go through ShowPage; the channel buttons only edit shared state, and the
        // label change they cause appears on the next refresh.
        switch (v.getId()) {
            case R.id.btn_sources:
                ShowPage(0);
                break;
            case R.id.btn_eq:
                ShowPage(1);
                break;
            case R.id.btn_xover:
                ShowPage(2);
                break;
            case R.id.btn_outputs:
                ShowPage(3);
                break;
            case R.id.btn_system:
                ShowPage(4);
                break;
            case R.id.btn_ch_minus:
                if (madbit_interface != null) {
                    if (madbit_interface.current_channel > 0) {
                        madbit_interface.current_channel--;
                    } else {
                        madbit_interface.current_channel = 9;
                    }
                }
                break;
            case R.id.btn_ch_plus:
                if (madbit_interface != null) {
                    // Steps forward and wraps: index channels_count - 1 goes to 0.
                    if (madbit_interface.current_channel + 1 < MadbitIO.channels_count) {
                        madbit_interface.current_channel++;
                    } else {
                        madbit_interface.current_channel = 0;
                    }
                }
                break;
            case R.id.channel_name:
                // Cycles the current channel's type 0, 1, … 10, then CH_TYPE_SUB, then back to 0,
                // and sends the whole preset after each step; e.g. type 10 becomes 11, which
                // reaches CH_TYPE_COUNT and is replaced by 100.
                if (madbit_interface.channels[madbit_interface.current_channel].channel_type == CH_TYPE_SUB) {
                    madbit_interface.channels[madbit_interface.current_channel].channel_type = 0;
                    Global.madbit_io.send_preset();
                } else {
                    madbit_interface.channels[madbit_interface.current_channel].channel_type++;
                    if (madbit_interface.channels[madbit_interface.current_channel].channel_type >= CH_TYPE_COUNT) {
                        madbit_interface.channels[madbit_interface.current_channel].channel_type = CH_TYPE_SUB;
                    }
                    Global.madbit_io.send_preset();
                }
                break;
        }
    }
}
