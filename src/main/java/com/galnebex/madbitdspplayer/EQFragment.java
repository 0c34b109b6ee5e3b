/*
 * Shows and edits the eight-band parametric equalizer of the channel selected in the shared
 * Global.madbit_io state. A handler loop calls RefreshScreen every 30 ms. It copies changed band
 * values into the edit fields and redraws a GraphView plot of the summed band curve, with a marker
 * for each band. Input comes from Enter in an edit field, the plus and minus buttons, or the
 * enable checkbox. Each input is clamped and rounded, written straight into the channel arrays,
 * copied to the odd partner channel when pairing is on, and sent with send_preset. The next tick
 * then shows the change.
 */
package com.galnebex.madbitdspplayer;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.helper.StaticLabelsFormatter;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.PointsGraphSeries;
import com.jjoe64.graphview.series.Series;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Acts as its own listener for keys, clicks, checkbox changes and graph taps. It tells sources
 * apart by comparing the incoming view with the stored widget fields.
 */
public class EQFragment extends Fragment implements
        View.OnKeyListener,
        OnDataPointTapListener,
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Bands per channel. Every loop over the CH.eq_* arrays runs to this count, and band indices
     * are clamped or checked against 0..EQ_COUNT-1.
     */
    private final int EQ_COUNT = 8;

    private Handler myHandler= new Handler();
    /**
     * Re-posts itself every 30 ms, so the screen follows changes made to the shared state from
     * anywhere. The lifecycle methods below remove it.
     */
    private Runnable timeUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
            RefreshScreen();
            myHandler.postDelayed(this, 30);
        }
    };

    EditText ed_EQ_freq;
    EditText ed_EQ_gain;
    EditText ed_EQ_Q;

    CheckBox ch_EQ_enable;

    GraphView graphic;
    /**
     * One point per plot x from 0 to 99, filled by RefreshScreen before each new line series.
     */
    private DataPoint[] GraphPoints=new DataPoint [100];
    /**
     * GraphView series need points in ascending x, so band markers are sorted with this first.
     */
    static final Comparator<DataPoint> BY_X = (a, b) -> Double.compare(a.getX(), b.getX());
    /**
     * Set whenever something shown on the plot may have changed. Cleared at the start of the
     * rebuild in RefreshScreen.
     */
    private boolean data_points_changed = true;

    /**
     * Last values written into the edit fields. The starting values lie outside the ranges input
     * is clamped to, so the first refresh always fills the fields.
     */
    private int old_freq = 0;
    /**
     * -1 never equals a valid channel, so the first refresh redraws. onCheckedChanged resets it to
     * force a redraw after pairing is toggled.
     */
    private  int old_channel = -1;
    private  float old_gain = -100.0f;
    private  float old_Q = -100.0F;

    Button btn_EQ_nump;
    Button btn_EQ_numm;
    TextView tw_EQ_num;

    Button btn_EQ_freqp;
    Button btn_EQ_freqm;

    Button btn_EQ_gainm;
    Button btn_EQ_gainp;

    Button btn_EQ_Qm;
    Button btn_EQ_Qp;

    CheckBox ch_eq_pair;
    TextView txt_blocked;
    LinearLayout lay_eq_params;

    public EQFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_eq, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Swapped between visible and hidden by update_pair_visible.
        txt_blocked        = view.findViewById(R.id.txt_eq_blocked);
        lay_eq_params      = view.findViewById(R.id.lay_eq_params);

        // Each control is looked up and null-checked before a listener is attached. RefreshScreen
        // checks the fields again before writing to them.
        btn_EQ_nump        = view.findViewById(R.id.btn_EQ_nump);
        if(btn_EQ_nump != null){
            btn_EQ_nump.setOnClickListener(this);
        }

        btn_EQ_numm        = view.findViewById(R.id.btn_EQ_numm);
        if(btn_EQ_numm != null){
            btn_EQ_numm.setOnClickListener(this);
        }

        btn_EQ_freqp        = view.findViewById(R.id.btn_EQ_freqp);
        if(btn_EQ_freqp != null){
            btn_EQ_freqp.setOnClickListener(this);
        }

        btn_EQ_freqm        = view.findViewById(R.id.btn_EQ_freqm);
        if(btn_EQ_freqm != null){
            btn_EQ_freqm.setOnClickListener(this);
        }

        btn_EQ_gainm        = view.findViewById(R.id.btn_EQ_gainm);
        if(btn_EQ_gainm != null){
            btn_EQ_gainm.setOnClickListener(this);
        }

        btn_EQ_gainp        = view.findViewById(R.id.btn_EQ_gainp);
        if(btn_EQ_gainp != null){
            btn_EQ_gainp.setOnClickListener(this);
        }

        btn_EQ_Qp        = view.findViewById(R.id.btn_EQ_Qp);
        if(btn_EQ_Qp != null){
            btn_EQ_Qp.setOnClickListener(this);
        }

        btn_EQ_Qm        = view.findViewById(R.id.btn_EQ_Qm);
        if(btn_EQ_Qm != null){
            btn_EQ_Qm.setOnClickListener(this);
        }


        tw_EQ_num  = view.findViewById(R.id.tw_EQ_num);

        ed_EQ_freq        = view.findViewById(R.id.ed_EQ_freq);
        if(ed_EQ_freq != null){
            ed_EQ_freq.setOnKeyListener(this);
        }

        ed_EQ_gain        = view.findViewById(R.id.ed_EQ_gain);
        if(ed_EQ_gain != null){
            ed_EQ_gain.setOnKeyListener(this);
        }

        ed_EQ_Q        = view.findViewById(R.id.ed_EQ_Q);
        if(ed_EQ_Q != null){
            ed_EQ_Q.setOnKeyListener(this);
        }

        ch_EQ_enable        = view.findViewById(R.id.ch_EQ_enable);
        if(ch_EQ_enable != null){
            ch_EQ_enable.setOnCheckedChangeListener(this);
        }

        ch_eq_pair        = view.findViewById(R.id.ch_eq_pair);
        if(ch_eq_pair != null){
            // Set from the shared flag before the listener is attached, so restoring the state
            // does not run onCheckedChanged.
            ch_eq_pair.setChecked(Global.madbit_io.channel_eq_pair);
            ch_eq_pair.setOnCheckedChangeListener(this);
        }

        // graphic_create reads getView(), which only returns the layout after onCreateView has
        // returned, so it must run here.
        graphic_create();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Removing before posting keeps exactly one pending loop when onStart is followed by
        // onResume. The first tick comes after 100 ms.
        myHandler.removeCallbacks(timeUpdaterRunnable);
        myHandler.postDelayed(timeUpdaterRunnable, 100);
    }

    @Override
    public void onResume(){
        super.onResume();
        myHandler.removeCallbacks(timeUpdaterRunnable);
        myHandler.postDelayed(timeUpdaterRunnable, 100);
    }

    @Override
    public void onPause(){
        super.onPause();
        // The later lifecycle methods repeat the removal. Removing a runnable that is not queued
        // does nothing.
        myHandler.removeCallbacks(timeUpdaterRunnable);
    }

    @Override
    public void onStop(){
        super.onStop();
        myHandler.removeCallbacks(timeUpdaterRunnable);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        myHandler.removeCallbacks(timeUpdaterRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        myHandler.removeCallbacks(timeUpdaterRunnable);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        myHandler.removeCallbacks(timeUpdaterRunnable);
    }

    /**
     * One decimal, rounded: 3.4 gives "3.4", -2.6 gives "-2.6" and -0.4 gives "-0.4".
     */
    private String myformat01(double value){
        // The int cast truncates toward zero, so for -0.4 the integer part is 0 and its sign would
        // be lost. The conditional prefix restores it, and abs keeps the fraction digit unsigned.
        int i = (int)value;
        double d = value - (float)i;
        int iv = Math.abs((int)Math.round(d * 10));
        return String.format("%s%d.%d", (value < 0 && i == 0) ? "-" : "", i, iv);
    }

    /**
     * Each tick checks the shared state in order: IO object, channel range, channel object, then
     * band range. Any failure skips the tick silently, and the loop still re-posts.
     */
    private void RefreshScreen(){
        if(Global.madbit_io == null){
            return;
        }

        if(Global.madbit_io.current_channel < 0){
            return;
        }

        if(Global.madbit_io.current_channel >= MadbitIO.channels_count){
            return;
        }

        DSPChannel CH = Global.madbit_io.channels[Global.madbit_io.current_channel];
        if(CH == null){
            return;
        }

        // Runs before the band checks, so pair-mode visibility follows the channel even when
        // current_eq is out of range.
        update_pair_visible();

        int current_eq = Global.madbit_io.current_eq;
        if(current_eq < 0){
            return ;
        }
        if(current_eq >= EQ_COUNT){
            return ;
        }
        // This sets the dirty flag whenever the label exists, so the plot is rebuilt on every
        // tick, not only when a value changes.
        if(tw_EQ_num != null) {
            tw_EQ_num.setText("" + (current_eq + 1));
            data_points_changed = true;
        }

        // Compared with the cached value rather than the field text. Text the user is typing stays
        // until the model value itself changes.
        if(old_freq != CH.eq_freq[current_eq]){
            old_freq = CH.eq_freq[current_eq];
            if(ed_EQ_freq != null) {
                ed_EQ_freq.setText(Integer.toString(old_freq));
            }
            data_points_changed = true;
        }

        if(old_gain != CH.eq_gain[current_eq]){
            old_gain = CH.eq_gain[current_eq];
            if(ed_EQ_gain != null) {
                ed_EQ_gain.setText(String.format(Float.toString(old_gain), "%1f"));
            }
            data_points_changed = true;
        }

        if(old_Q != CH.eq_Q[current_eq]){
            old_Q = CH.eq_Q[current_eq];
            if(ed_EQ_Q != null) {
                ed_EQ_Q.setText(Float.toString(old_Q));
            }
            data_points_changed = true;
        }

        if(ch_EQ_enable != null) {
            // setChecked notifies onCheckedChanged. That writes the same value back, copies to the
            // pair and sends the preset.
            if (ch_EQ_enable.isChecked() != CH.eq_enable[current_eq]) {
                ch_EQ_enable.setChecked(CH.eq_enable[current_eq]);
                data_points_changed = true;
            }
        }

        if(old_channel != Global.madbit_io.current_channel){
            old_channel = Global.madbit_io.current_channel;
            data_points_changed = true;
        }

        if(data_points_changed) {
            data_points_changed = false;

            // The plot is rebuilt from scratch: filled response line, white current-band marker,
            // gray markers for all bands, blue markers for enabled bands.
            graphic.removeAllSeries();

            // Only indices 0..99 are used, one per plot x. The array starts at zero, so disabled
            // bands add nothing.
            float [] data = new float[20000];

            for(int eq = 0; eq < EQ_COUNT; ++eq){
                if(CH.eq_enable[eq] == true){
                    int freq = CH.eq_freq[eq];
                    float gain = CH.eq_gain[eq];
                    float bw = CH.eq_Q[eq];
                    // Each enabled band adds a Gaussian bump of height gain centred at its plot x.
                    // The bump's width shrinks as Q grows.
                    int center_x = scale_hz_to_graphic_x(freq);
                    for(int x = 0;x < 100; ++x){
                        if(x == center_x){
                            data[x] +=  gain;
                        }else{
                            // For Q = 1, sigma = 10 / 1.5 ≈ 6.67. Seven columns away, the bump is
                            // about gain × exp(-0.55) ≈ 0.58 × gain. Q = 10 gives sigma ≈ 0.95,
                            // and Q = 0.1 gives ≈ 16.7.
                            float sigma = 10.0F / (0.5F + bw);

                            float a = (float)(gain * Math.exp(-(Math.pow((x - center_x), 2)) / (2.0F * sigma * sigma)));

                            data[x] += a;
                        }
                    }
                }
            }

            // Bumps from several bands simply add, so overlapping boosts and cuts combine in the
            // plotted curve.
            for(int x = 0;x < 100; ++x){
                float y = data[x];
                GraphPoints[x] = new DataPoint(x, y);
            }

            LineGraphSeries series = new LineGraphSeries(GraphPoints);

            series.setThickness(8);

            // Fills the area under the curve.
            series.setDrawBackground(true);
            series.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

            graphic.addSeries(series);

            //если номер текущей полосы больше максимального или меньше минимального, то пропускаем этот шаг
            if(Global.madbit_io.current_eq >= 0 && Global.madbit_io.current_eq < EQ_COUNT) {
                // This marker is larger and added before the gray and blue markers. It shows as a
                // white ring behind the current band's dot.
                PointsGraphSeries<DataPoint> series0 = new PointsGraphSeries<>(new DataPoint[]{
                        new DataPoint(scale_hz_to_graphic_x(CH.eq_freq[current_eq]), CH.eq_gain[current_eq])
                });
                series0.setSize(30);
                series0.setColor(Color.WHITE);

                graphic.addSeries(series0);
            }

            // Band x positions come from the same scale as the curve, so markers sit on the bumps'
            // centres.
            DataPoint [] points = new DataPoint[EQ_COUNT];

            for(int i = 0;i < EQ_COUNT; ++i){
                points[i] = new DataPoint(scale_hz_to_graphic_x(CH.eq_freq[i]), CH.eq_gain[i]);
            }

            // Gray points cover every band, enabled or not. The blue enabled points are added
            // later and so drawn on top.
            // GraphView takes points only in ascending x, and bands need not be in frequency order.
            Arrays.sort(points, BY_X);
            PointsGraphSeries<DataPoint> series1 = new PointsGraphSeries<>(points);

            series1.setOnDataPointTapListener(this);

            series1.setSize(20);
            series1.setOnDataPointTapListener(this);
            series1.setColor(Color.GRAY);
            series1.setSize(10);

            graphic.addSeries(series1);
            /////////////// включенные полосы эквалайзера//////////////
            int count = 0;
            for(int i = 0;i < EQ_COUNT; ++i){
                if(CH.eq_enable[i]){
                    count++;
                }
            }
            if(count > 0) {
                points = new DataPoint[count];
                for(int i = 0, j = 0;i < EQ_COUNT && j < count; ++i){
                    if(CH.eq_enable[i]){
                        points[j] = new DataPoint(scale_hz_to_graphic_x(CH.eq_freq[i]), CH.eq_gain[i]);
                        j++;
                    }
                }

                Arrays.sort(points, BY_X);
                PointsGraphSeries<DataPoint> series2 = new PointsGraphSeries<>(points);

                series2.setSize(20);
                series2.setColor(Color.BLUE);

                graphic.addSeries(series2);
            }
        }
    }

    /**
     * Piecewise linear scale. Each of 10-100, 101-1000, 1001-10000 and 10001-20100 Hz maps onto 25
     * x units. Multiplication comes before integer division. Examples: 20 Hz gives 250/90 = 2,
     * 1000 Hz gives 25 + 899·25/899 = 50, 5000 Hz gives 50 + 99975/8999 = 61, and 20000 Hz gives
     * 100.
     */
    private int scale_hz_to_graphic_x(int f){
        if(f < 10){
            f = 10;
        }
        if(f > 20100){
            f = 20100;
        }
        if(f <= 100){
            return (f - 10) * 25/90;
        }else if(f >= 101 && f <= 1000){
            return 25 + (f - 101) * 25/899;
        }else if(f >= 1001 && f <= 10000){
            return 50 + (f - 1001) * 25/8999;
        }else if(f >= 10001){
            return 75 + (f - 10001) * 25/9999;
        }
        return 0;
    }
    /**
     * Approximate inverse of scale_hz_to_graphic_x on the same four 25-unit segments. For example,
     * x = 50 gives 101 + 25·899/25 = 1000 Hz.
     */
    private int scale_graphic_x_to_hz(int x){
        if(x < 0){
            x = 10;
        }
        if(x > 100){
            x = 100;
        }

        if(x <= 25){
            return 10 + x * 90/25;
        }else if(x >= 26 && x <= 50){
            return 101 + (x - 25) * 899/25;
        }else if(x >= 51 && x <= 75){
            return 1001 + (x - 50) * 8999/25;
        }else if(x >= 76){
            return 10001 + (x - 75) * 9999/25;
        }
        return 0;
    }

    /**
     * Third-octave centre frequencies, ascending. The stepping below depends on that order.
     */
    private final int [] EQ_FREQS = {20, 25, 31, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400,
                    500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000,
                    12500, 16000, 20000};

    /**
     * Returns the largest table entry not above freq, so 1100 gives 1000. Anything below 20,
     * including 0 or negatives, gives 20.
     */
    private int third_octave_freq(int freq){
        int result = 20;
        for(int i = 0;i < EQ_FREQS.length;++i){
            if(freq >= EQ_FREQS[i]){
                result = EQ_FREQS[i];
            }
        }
        return result;
    }

    /**
     * Snaps to the table first, then moves one entry up. 1100 snaps to 1000 and returns 1250.
     * 20000 stays 20000.
     */
    private int next_third_octave_freq(int freq){
        freq = third_octave_freq(freq);

        for(int i = 0;i < EQ_FREQS.length;++i){
            if(freq == EQ_FREQS[i]) {
                if (i + 1 < EQ_FREQS.length) {
                    freq = EQ_FREQS[i + 1];
                }
                break;
            }
        }
        return freq;
    }

    /**
     * Snaps to the table first, then moves one entry down. 1100 snaps to 1000 and returns 800.
     * Anything at or below 20 returns 20.
     */
    private int prev_third_octave_freq(int freq){
        freq = third_octave_freq(freq);

        for(int i = 0;i < EQ_FREQS.length;++i){
            if(freq == EQ_FREQS[i]) {
                if (i - 1 >= 0) {
                    freq = EQ_FREQS[i - 1];
                }
                break;
            }
        }
        return freq;
    }

    /**
     * Sets up the plot once per view. The fixed 0..100 x range matches scale_hz_to_graphic_x, and
     * y runs from -12 to +6.
     */
    private void graphic_create(){
        // Zero-gain points at the decade boundaries fill the first slots of GraphPoints. Each
        // refresh then rewrites all 100 slots.
        GraphPoints[0] = new DataPoint(scale_hz_to_graphic_x(20), 0);
        GraphPoints[1] = new DataPoint(scale_hz_to_graphic_x(100), 0);
        GraphPoints[2] = new DataPoint(scale_hz_to_graphic_x(1000), 0);
        GraphPoints[3] = new DataPoint(scale_hz_to_graphic_x(10000), 0);
        GraphPoints[4] = new DataPoint(scale_hz_to_graphic_x(20000), 0);

        graphic = getView().findViewById(R.id.EQgraph);
        if(graphic != null) {
            graphic.getViewport().setXAxisBoundsManual(true);
            graphic.getViewport().setYAxisBoundsManual(true);
            graphic.getViewport().setMinX(0);
            graphic.getViewport().setMaxX(100);
            graphic.getViewport().setMinY(-12);
            graphic.getViewport().setMaxY(6);
            /*************** СОЗДАНИЕ ГОРИЗОНТОАЛЬНОЙ СЕТКИ И ПОДПИСЕЙ К НЕЙ *******************/
            graphic.getGridLabelRenderer().setNumHorizontalLabels(5);
            /*************** СОЗДАНИЕ ВЕРТИКАЛЬНОЙ СЕТКИ И ПОДПИСЕЙ К НЕЙ *******************/
            graphic.getGridLabelRenderer().setNumVerticalLabels(4);
            graphic.getGridLabelRenderer().setHumanRounding(false);
            StaticLabelsFormatter staticLabelsFormatter = new StaticLabelsFormatter(graphic);
            staticLabelsFormatter.setHorizontalLabels(new String[] {"10\u0413\u0446", "100\u0413\u0446", "1\u043a\u0413\u0446", "10k\u0413\u0446", "20k\u0413\u0446"});
            staticLabelsFormatter.setVerticalLabels(new String[] {"-12\u0434\u0411", "-6\u0434\u0411", "0\u0434\u0411", "+6\u0434\u0411"});
            graphic.getGridLabelRenderer().setLabelFormatter(staticLabelsFormatter);
            if(graphic != null){
                // A click on the plot goes to onClick.
                graphic.setOnClickListener(this);
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if(Global.madbit_io == null){
            return false;
        }

        if(Global.madbit_io.current_channel < 0){
            return false;
        }

        if(Global.madbit_io.current_channel >= MadbitIO.channels_count){
            return false;
        }

        DSPChannel CH = Global.madbit_io.channels[Global.madbit_io.current_channel];
        if(CH == null){
            return false;
        }
        // Other keys fall through to the final false, so ordinary typing is left to the EditText.
        if(keyCode == KeyEvent.KEYCODE_ENTER) {
            if(v == ed_EQ_freq){
                int value = 0;
                try {
                    // Returning true on unparsable text consumes Enter and leaves both the model
                    // and the field unchanged.
                    value = Integer.valueOf(((EditText) v).getText().toString());
                }catch (NumberFormatException e){
                    return true;
                }

                if(value > 20000){
                    value = 20000;
                }
                if(value < 20){
                    value = 20;
                }
                // The clamped value is shown before the band index is checked. If the band is out
                // of range, the field changes but the model does not, and nothing is sent.
                ed_EQ_freq.setText(Integer.toString(value));
                int current_eq = Global.madbit_io.current_eq;
                if(current_eq < 0){
                    return false;
                }
                if(current_eq >= EQ_COUNT){
                    return false;
                }
                CH.eq_freq[current_eq] = value;
            }
            if(v == ed_EQ_gain){
                double value = 0;
                try {
                    value = Double.valueOf(((EditText) v).getText().toString());
                }catch (NumberFormatException e){
                    return true;
                }

                if(value > 12){
                    value = 12;
                }
                if(value < -12){
                    value = -12;
                }
                // Snaps to 0.2 dB steps. For example, 3.33 becomes round(16.65) / 5 = 17 / 5 =
                // 3.4, shown as "3.4".
                value = round02(value);
                ed_EQ_gain.setText(myformat01(value));
                int current_eq = Global.madbit_io.current_eq;
                if(current_eq < 0){
                    return false;
                }
                if(current_eq >= EQ_COUNT){
                    return false;
                }
                CH.eq_gain[current_eq] = (float)value;
            }
            if(v == ed_EQ_Q){
                double value = 0;
                try {
                    value = Double.valueOf(((EditText) v).getText().toString());
                }catch (NumberFormatException e){
                    return true;
                }

                if(value > 10){
                    value = 10;
                }
                if(value < 0.1){
                    value = 0.1;
                }
                // Snaps to 0.1 steps within the 0.1..10 range just enforced.
                value = round01(value);
                ed_EQ_Q.setText(myformat01(value));
                int current_eq = Global.madbit_io.current_eq;
                if(current_eq < 0){
                    return false;
                }
                if(current_eq >= EQ_COUNT){
                    return false;
                }
                CH.eq_Q[current_eq] = (float)value;
                // Only the Q field drops focus and hides the keyboard after Enter.
                delete_edits_focus();
            }
            // Runs after any of the three fields is accepted. When pairing applies, the odd
            // partner gets the new band values before the preset is sent.
            copy_pair_parameters();
            Global.madbit_io.send_preset();
            Log.i("send_preset", "EQ1");
        }
        // False lets the EditText also handle Enter after the model is updated.
        return false;
    }

    @Override
    public void onTap(Series series, DataPointInterface dataPoint) {
    }

    /**
     * Rounds to the nearest 0.5. For example, 1.7 gives round(3.4) / 2 = 1.5.
     */
    private double round05(double value){
        return (int)Math.round(value * 2) / 2.0;
    }

    /**
     * Rounds to the nearest 0.2. This removes float drift from repeated 0.2 steps, so 0.6000001 +
     * 0.2 settles at 0.8.
     */
    private double round02(double value){
        return (int)Math.round(value * 5) / 5.0;
    }

    /**
     * Rounds to the nearest 0.1.
     */
    private double round01(double value){
        return (int) Math.round(value * 10) / 10.0;
    }

    /**
     * Turning focusability off removes focus from whichever edit field holds it. Turning it back
     * on lets the fields be tapped again. The keyboard is then hidden through the shared IO
     * object.
     */
    private void delete_edits_focus(){
        ed_EQ_freq.setFocusable(false);
        ed_EQ_Q.setFocusable(false);
        ed_EQ_gain.setFocusable(false);

        ed_EQ_freq.setFocusableInTouchMode(false);
        ed_EQ_Q.setFocusableInTouchMode(false);
        ed_EQ_gain.setFocusableInTouchMode(false);

        ed_EQ_freq.setFocusable(true);
        ed_EQ_Q.setFocusable(true);
        ed_EQ_gain.setFocusable(true);

        ed_EQ_freq.setFocusableInTouchMode(true);
        ed_EQ_Q.setFocusableInTouchMode(true);
        ed_EQ_gain.setFocusableInTouchMode(true);

        Global.madbit_io.hide_keyboard(Global.madbit_io.DSPActivity);
    }

    @Override
    public void onClick(View v) {
        if(Global.madbit_io == null){
            return;
        }

        if(Global.madbit_io.current_channel < 0){
            return;
        }

        if(Global.madbit_io.current_channel >= MadbitIO.channels_count){
            return;
        }

        DSPChannel CH = Global.madbit_io.channels[Global.madbit_io.current_channel];
        if(CH == null){
            return;
        }
        // A bad band index is clamped into range, so a click always edits an existing band.
        int eq = Global.madbit_io.current_eq;
        if(eq < 0) eq = 0;
        if(eq >= EQ_COUNT) eq = 7;

        delete_edits_focus();

        // Selects the band with the smallest frequency strictly above the current one. If none
        // exists, it wraps to the lowest-frequency band. With frequencies 100, 1000 and 50 and the
        // current at 1000, it wraps to the 50 Hz band. Bands with equal frequency are skipped. The
        // 1000000 starting values mark "not found", since any index found is below EQ_COUNT.
        if(v == btn_EQ_nump) {
            int freq = CH.eq_freq[eq];
            int next = 1000000;
            int min  = 1000000;
            int j = 1000000;
            int imin = 1000000;
            for(int i = 0;i < EQ_COUNT; ++i){
                int f = CH.eq_freq[i];
                if(f > freq && f < next){
                    j = i;
                    next = f;
                }
            }
            if(j < EQ_COUNT){
                Global.madbit_io.current_eq = j;
            }else{
                for(int i = 0;i < EQ_COUNT; ++i){
                    int f = CH.eq_freq[i];
                    if(f < min){
                        imin = i;
                        min = f;
                    }
                }
                if(imin < EQ_COUNT){
                    Global.madbit_io.current_eq = imin;
                }
            }
        }

        // Mirror of the step above. Selects the band with the largest frequency below the current
        // one, or wraps to the highest-frequency band. -1 marks "not found".
        if(v == btn_EQ_numm) {
            int freq = CH.eq_freq[eq];
            int prev = -1;
            int min = -1;
            int j = -1;
            int imin = -1;
            for(int i = 0;i < EQ_COUNT; ++i){
                int f = CH.eq_freq[i];
                if(f < freq && f > prev){
                    j = i;
                    prev = f;
                }
            }
            if(j >= 0){
                Global.madbit_io.current_eq = j;
            }else{
                for(int i = 0;i < EQ_COUNT; ++i){
                    int f = CH.eq_freq[i];
                    if(f > min){
                        imin = i;
                        min = f;
                    }
                }
                if(imin >= 0){
                    Global.madbit_io.current_eq = imin;
                }
            }
        }

        // Moves the band one third-octave step. An off-table value snaps first, so 1100 Hz becomes
        // 1250 Hz.
        if(v == btn_EQ_freqp){
            CH.eq_freq[eq] = next_third_octave_freq(CH.eq_freq[eq]);
        }

        if(v == btn_EQ_freqm){
            CH.eq_freq[eq] = prev_third_octave_freq(CH.eq_freq[eq]);
        }

        // Steps by 0.2 dB, clamps to ±12, then snaps to the 0.2 grid. For example, 11.9 + 0.2 =
        // 12.1, which clamps to 12.
        if(v == btn_EQ_gainp){
            float gain = (float)(CH.eq_gain[eq] + 0.2);
            gain = (float)round02(gain > 12 ? 12 : gain);
            CH.eq_gain[eq] = gain;
        }

        if(v == btn_EQ_gainm){
            float gain = (float)(CH.eq_gain[eq] - 0.2);
            gain = (float)round02(gain < -12 ? -12 : gain);
            CH.eq_gain[eq] = gain;
        }

        // Below 1, Q steps by 0.1. From 1 up, it steps by 0.5 and snaps to the 0.5 grid, so 1.2
        // gives 1.7, which rounds to 1.5. The result is capped at 10.
        if(v == btn_EQ_Qp){
            float q = CH.eq_Q[eq];
            if(q < 1.0f) {
                q = (float) (q + 0.1);
            }else{
                q = (float) round05(q + 0.5f);
            }
            q = (float)round01(q > 10 ? 10 : q);
            CH.eq_Q[eq] = q;
        }

        // Q = 1.0 drops to 0.5 through the 0.5 branch. Results below 0.1 clamp to 0.1, so 0.1
        // minus 0.1 stays 0.1.
        if(v == btn_EQ_Qm){
            float q = CH.eq_Q[eq];
            if(q < 1.0f) {
                q = (float) (q - 0.1);
            }else{
                q = (float) round05((float) (q - 0.5));
            }
            q = (float)round01(q < 0.1 ? 0.1f : q);
            CH.eq_Q[eq] = q;
        }

        // Every click reaches this point. A click on the plot matches no branch but still drops
        // edit focus and resends the preset.
        data_points_changed = true;
        copy_pair_parameters();
        Global.madbit_io.send_preset();
        Log.i("send_preset", "EQ2");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView == ch_EQ_enable) {
            // Focus is dropped before the state checks, so it happens even when the state is
            // unusable.
            delete_edits_focus();
            if (Global.madbit_io == null) {
                return;
            }

            if (Global.madbit_io.current_channel < 0) {
                return;
            }

            if (Global.madbit_io.current_channel >= MadbitIO.channels_count) {
                return;
            }

            DSPChannel CH = Global.madbit_io.channels[Global.madbit_io.current_channel];
            if (CH == null) {
                return;
            }

            int eq = Global.madbit_io.current_eq;
            if (eq < 0) eq = 0;
            if (eq >= EQ_COUNT) eq = 7;

            CH.eq_enable[eq] = isChecked;
            copy_pair_parameters();
		    Global.madbit_io.send_preset();
            Log.i("send_preset", "EQ3");
        }

        if(buttonView == ch_eq_pair){
            Global.madbit_io.channel_eq_pair = isChecked;
            // Nothing is copied when pairing is switched on. Copying happens on the next edit of
            // an even channel.
            old_channel = -1; //для принудительной перерисовки
        }
    }

    /**
     * With pairing on, the frequency, gain, Q and enable values of all bands are copied from an
     * even channel to the next channel. Edits made on an odd channel are never copied.
     */
    private void copy_pair_parameters(){
        if(Global.madbit_io.channel_eq_pair) {
            if (Global.madbit_io.current_channel % 2 == 0) {
                DSPChannel from = Global.madbit_io.channels[Global.madbit_io.current_channel];
                DSPChannel to = Global.madbit_io.channels[Global.madbit_io.current_channel + 1];

                if (from == null) {
                return;
            }

                if (to == null) {
                return;
            }

                for (int eq = 0; eq < EQ_COUNT; ++eq) {
                    to.eq_freq[eq] = from.eq_freq[eq];
                    to.eq_gain[eq] = from.eq_gain[eq];
                    to.eq_Q[eq] = from.eq_Q[eq];
                    to.eq_enable[eq] = from.eq_enable[eq];
                }
            }
        }
    }

    /**
     * In pair mode, an odd channel hides its parameter block and shows the blocked message with
     * the current channel index instead. INVISIBLE keeps the block's space, so the layout does not
     * jump. Even channels, and all channels with pairing off, show the parameters.
     */
    private void update_pair_visible() {
        if(Global.madbit_io.channel_eq_pair){
            if(Global.madbit_io.current_channel % 2 == 0){
                if(txt_blocked != null){
                    txt_blocked.setVisibility(View.GONE);
                }
                if(lay_eq_params != null){
                    lay_eq_params.setVisibility(View.VISIBLE);
                }
            }else{
                if(txt_blocked != null){
                    txt_blocked.setVisibility(View.VISIBLE);
                    txt_blocked.setText("\u0411\u0443\u0434\u0435\u0442 \u0441\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d \u0441 \u041a\u0430\u043d\u0430\u043b\u0430 "+Global.madbit_io.current_channel);
                }
                if(lay_eq_params != null){
                    lay_eq_params.setVisibility(View.INVISIBLE);
                }
            }
        }else{
            if(txt_blocked != null){
                txt_blocked.setVisibility(View.GONE);
            }
            if(lay_eq_params != null){
                lay_eq_params.setVisibility(View.VISIBLE);
            }
        }
    }
}
