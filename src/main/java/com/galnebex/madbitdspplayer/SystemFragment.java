/*
 * A settings screen that mirrors the shared MadbitIO object (Global.madbit_io) onto checkboxes,
 * seek bars, source buttons and two code lists, one for the IR remote and one for the steering
 * wheel, and writes user edits back into its fields. While the fragment is started, a Handler loop
 * runs every 100 ms: it calls RefreshScreen and counts down three write timers, and when a timer
 * reaches zero it calls send_sys_params, send_ir_params or send_wheel_params. Most UI handlers do
 * not send anything themselves; they re-arm a timer, so a burst of changes produces one write
 * about five seconds after the last change. The Bluetooth PIN, the preset reset, the preset save
 * and the type-protect box send at once instead. The inner adapter changes ir_edit_field and
 * wheel_edit_field in MadbitIO, and the list refresh notices when editing ends and schedules the
 * matching write.
 */
package com.galnebex.madbitdspplayer;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Implements all three listener interfaces, so every widget reports to one onClick,
 * onCheckedChanged or onProgressChanged, and each of these dispatches by comparing the source view
 * with the fields below.
 */
public class SystemFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener { // Фрагмент системных настроек

    /* Константы */
    public final byte SOURCE_OLD = 10;
    /* Переменные Context */
    private MadbitIO madbit_interface = Global.madbit_io;
    /**
     * Runs timeUpdaterRunnable. The lifecycle methods below start it and remove it.
     */
    private Handler myHandler = new Handler();

    /* UI переменные */
    Button btn_preset_save;
    Button btn_source_default;
    /**
     * Each shows the source at one index of sys_params.source_priority, and a click moves that
     * slot to the next source.
     */
    Button btn_source1,btn_source2,btn_source3,btn_source4;

    CheckBox ch_analog_digital_mix;
    CheckBox ch_source_activate_REM_by_signal;
    CheckBox ch_type_protect;

    SeekBar seek_threshold;
    TextView tw_threshold;
    SeekBar seek_mix_dig_reduce;
    TextView tw_mix_dig_reduce;
    SeekBar seek_rem_delay;
    TextView tw_rem_delay;

    Button btn_bt_pass_save;
    TextView ed_bt_pass1,ed_bt_pass2;

    CheckBox ch_preset_reset_protect1;
    CheckBox ch_preset_reset_protect2;
    Button btn_preset_preset_reset;

    SeekBar seek_noise_thresh;
    TextView tw_noise_thresh;

    SeekBar seek_analog_preamp;
    TextView tw_analog_preamp;


    /**
     * One adapter per list. Both are the myAdapter class, and getView and onClick check which
     * instance is running by comparing with these fields.
     */
    myAdapter adapter_IR;
    myAdapter adapter_wheel;

    /* Имена команд ИК-пульта и руля */
    private final int COUNT_IR_CODES = 14;
    /**
     * Sizes the cache arrays below. Each must match the length of its name array, because the
     * refresh loops index the arrays side by side.
     */
    private final int COUNT_WH_CODES = 12;
    private final String[] IR_cmd_names = {"Громкость+", "Громкость-", "Сабвуфер+", "Сабвуфер-", "Play/Pause/Mute",
            "Трек+", "Трек-", "Папка+", "Папка-", "Источник", "Пресет", "Вкл./выкл. усилителей","Mix", "Удалить"};
    private final String[] WH_cmd_names = {"Громкость+", "Громкость-", "Сабвуфер+", "Сабвуфер-", "Play/Pause/Mute",
            "Трек+", "Трек-", "Папка+", "Папка-", "Источник", "Пресет", "Вкл./выкл. усилителей"};
    /**
     * Copies of the last codes shown. RefreshIRlist and RefreshWHlist compare them with MadbitIO
     * so the lists are rebuilt only on a change, not on every 100 ms tick.
     */
    private long[] old_ir_codes = new long[COUNT_IR_CODES];
    private int[] old_wheel_codes = new int[COUNT_WH_CODES];
    /**
     * -1 means no row. The same convention is used in MadbitIO, where an edit field below 0 means
     * that no row is being programmed.
     */
    private int old_ir_current_field = -1;  // Текущее распознанное поле ИК
    private int old_ir_edit_field = -1;     // Текущее поле для редактирования ИК
    private int old_wheel_current_field = -1;  // Текущее распознанное поле руля
    private int old_wheel_edit_field = -1;     // Текущее поле для редактирования руля

    final String names[] = {"Трек+", "Трек-", "Папка+", "Папка-", "Play", "Стоп",
            "Громкость+", "Громкость-", "Сабвуфер+", "Сабвуфер-", "Предустановка+"};

    /**
     * Backing lists, held by reference by the adapters. The refresh methods clear and refill these
     * same objects and then call notifyDataSetChanged.
     */
    ArrayList<String> UIList = new ArrayList<>(), WheelList = new ArrayList<>();

    /**
     * Indexed by the source number stored in sys_params. The source buttons cycle only through
     * 0..SRC_COUNT-1, so index 4 can be displayed only if that value comes from elsewhere.
     */
    private String[] source_names = {"Аналог", "Плеер", "USB audio", "Цифра", "Bluetooth"};   // Обрезанный список имен источников
    private final int SRC_COUNT = 4;   // Количество источников (кроме обходного)

    // Таймеры задержки записи
    private final int WRITE_TIMEOUT = 50; // Пятисекундная пауза после изменения любого значения перед записью
    /**
     * Countdown timers. 0 means no pending write, and each tick of timeUpdaterRunnable lowers a
     * positive value by one.
     */
    private int sys_write_time = 0;
    private int ir_write_time = 0;
    private int wheel_write_time = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_system, container, false);
    }

    /**
     * Binds each widget and registers this fragment as its listener, then creates both list
     * adapters. Each null check lets the layout leave out a widget without a crash.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        /* Инициализация переменных UI */
        btn_preset_save = view.findViewById(R.id.btn_preset_save);
        if(btn_preset_save!=null) btn_preset_save.setOnClickListener(this);

        btn_source1 = view.findViewById(R.id.btn_source1);
        if(btn_source1!=null) btn_source1.setOnClickListener(this);

        btn_source2 = view.findViewById(R.id.btn_source2);
        if(btn_source2!=null) btn_source2.setOnClickListener(this);

        btn_source3 = view.findViewById(R.id.btn_source3);
        if(btn_source3!=null) btn_source3.setOnClickListener(this);

        btn_source4 = view.findViewById(R.id.btn_source4);
        if(btn_source4!=null) btn_source4.setOnClickListener(this);

        btn_source_default = view.findViewById(R.id.btn_source_default);
        if(btn_source_default!=null) btn_source_default.setOnClickListener(this);

        ch_analog_digital_mix = view.findViewById(R.id.ch_analog_digital_mix);
        if(ch_analog_digital_mix!=null) ch_analog_digital_mix.setOnCheckedChangeListener(this);

        ch_source_activate_REM_by_signal = view.findViewById(R.id.ch_source_activate_REM_by_signal);
        if(ch_source_activate_REM_by_signal!=null) ch_source_activate_REM_by_signal.setOnCheckedChangeListener(this);

        seek_threshold = view.findViewById(R.id.seek_threshold);
        if(seek_threshold!=null) seek_threshold.setOnSeekBarChangeListener(this);

        tw_threshold = view.findViewById(R.id.tw_threshold);

        seek_mix_dig_reduce = view.findViewById(R.id.seek_mix_dig_reduce);
        if(seek_mix_dig_reduce!=null) seek_mix_dig_reduce.setOnSeekBarChangeListener(this);

        tw_mix_dig_reduce = view.findViewById(R.id.tw_mix_dig_reduce);

        seek_rem_delay = view.findViewById(R.id.seek_rem_delay);
        if(seek_rem_delay!=null) seek_rem_delay.setOnSeekBarChangeListener(this);

        tw_rem_delay = view.findViewById(R.id.tw_rem_delay);

        btn_bt_pass_save = view.findViewById(R.id.btn_bt_pass_save);
        if(btn_bt_pass_save!=null) btn_bt_pass_save.setOnClickListener(this);

        ed_bt_pass1 = view.findViewById(R.id.ed_bt_pass1);

        ed_bt_pass2 = view.findViewById(R.id.ed_bt_pass2);

        seek_noise_thresh = view.findViewById(R.id.seek_noise_thresh);
        if(seek_noise_thresh!=null) seek_noise_thresh.setOnSeekBarChangeListener(this);

        tw_noise_thresh = view.findViewById(R.id.tw_noise_thresh);

        seek_analog_preamp = view.findViewById(R.id.seek_analog_preamp);
        if(seek_analog_preamp!=null) seek_analog_preamp.setOnSeekBarChangeListener(this);

        tw_analog_preamp = view.findViewById(R.id.tw_analog_preamp);

        btn_preset_preset_reset = view.findViewById(R.id.btn_preset_preset_reset);
        // The reset button starts unclickable. onCheckedChanged enables it only while both
        // protection boxes are checked.
        if(btn_preset_preset_reset!=null) {btn_preset_preset_reset.setOnClickListener(this); btn_preset_preset_reset.setClickable(false);}

        ch_preset_reset_protect1 = view.findViewById(R.id.ch_preset_reset_protect1);
        if(ch_preset_reset_protect1!=null) ch_preset_reset_protect1.setOnCheckedChangeListener(this);

        ch_preset_reset_protect2 = view.findViewById(R.id.ch_preset_reset_protect2);
        if(ch_preset_reset_protect2!=null) ch_preset_reset_protect2.setOnCheckedChangeListener(this);

        ListView lst;

        // Список ИК-кодов
        lst = getView().findViewById(R.id.list_files);
        // At this point getView() returns the same view that was passed in, because the framework
        // stores the created view before it calls onViewCreated.
        adapter_IR = new myAdapter(getView().getContext(), android.R.layout.simple_list_item_1, UIList);
        lst.setAdapter(adapter_IR);

        UIList.clear();
        // The rows start as bare names, and codes are appended on the first refresh. The cache is
        // reset to -1, so any stored code other than -1 counts as a change.
        for (int j = 0; j < IR_cmd_names.length; j++) { UIList.add(IR_cmd_names[j]); old_ir_codes[j] = -1;}

        // UI для работы с типом пульта
        ch_type_protect = getView().findViewById(R.id.ch_type_protect);
        if(ch_type_protect != null) ch_type_protect.setOnCheckedChangeListener(this);

        // Список кодов управления с руля
        lst = getView().findViewById(R.id.list_wheel);
        adapter_wheel = new myAdapter(getView().getContext(), android.R.layout.simple_list_item_1, WheelList);
        lst.setAdapter(adapter_wheel);

        WheelList.clear();
        // Same setup for the wheel list: names only, with the cache reset to -1.
        for (int j = 0; j < WH_cmd_names.length; j++) { WheelList.add(WH_cmd_names[j]); old_wheel_codes[j] = -1;}
    }


    @Override
    public void onStart() {
        super.onStart();
        // Removing first keeps a single pending runnable, so onStart followed by onResume does not
        // start two refresh loops.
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
        // Stops the loop. The write timers keep their values, so a pending write resumes its
        // countdown on the next onResume.
        myHandler.removeCallbacks(timeUpdaterRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        myHandler.removeCallbacks(timeUpdaterRunnable);
    }

    @Override
    public void onDestroyView() {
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

    /* Процедуры для таймера записи системных настроек */
    private void sys_write_later(){sys_write_time = WRITE_TIMEOUT;} // Запись по системным параметрам
    /**
     * Each call restarts the full countdown. For example, a change at tick 30 of a running timer
     * pushes the write back to 50 ticks from now.
     */
    private void IR_write_later(){ir_write_time = WRITE_TIMEOUT;}

    private void wheel_write_later(){wheel_write_time = WRITE_TIMEOUT;}

    /**
     * Called when editing of a row starts, so a pending IR write does not fire in the middle of
     * programming.
     */
    private void IR_write_cancel(){ir_write_time = 0;}

    private void wheel_write_cancel(){wheel_write_time = 0;}

    /* Процедуры заполнения листов кодов ИК */
    private void RefreshIRlist(){

        int j;
        // Becomes true when any code, the recognised row or the edited row differs from the cache.
        // Only then is the whole list rebuilt.
        boolean update = false;

        // Проверяем на обновление кода
        for(j=0;j<old_ir_codes.length;j++)
        {
            // The loop bound is the cache length (14), so madbit_interface.ir_codes must hold at
            // least that many entries.
            if(old_ir_codes[j] != madbit_interface.ir_codes[j]){
                old_ir_codes[j] = madbit_interface.ir_codes[j];
                update = true;
            }
        }

        // Проверяем на обновление декодера с ИК-пульта
        if(old_ir_current_field != madbit_interface.ir_current_field){
            old_ir_current_field = madbit_interface.ir_current_field;
            update = true;
        }

        // Проверяем на обновление поля для программирования ИК-пульта
        if(old_ir_edit_field != madbit_interface.ir_edit_field)
        {
            // Если редактирование завершено (поле -1), то записать параметры после паузы, иначе отменить запись
            if(madbit_interface.ir_edit_field < 0) IR_write_later();
            else IR_write_cancel();
            old_ir_edit_field = madbit_interface.ir_edit_field;
            update = true;
        }

        // Если надо, то полностью обновляем весь лист кодов ИК и поле для их программирования
        if(update) {
            UIList.clear();

            for(j=0;j<IR_cmd_names.length;j++) {
                // Each row shows its command name and raw code, for example "Трек+ [12345]". A
                // deleted code shows as 0.
                UIList.add(IR_cmd_names[j] + " [" + madbit_interface.ir_codes[j] + "]");
            }
            // Triggers getView for the visible rows, which also repaints the highlights for the
            // recognised row and the edited row.
            adapter_IR.notifyDataSetChanged();
        }
    }

    private void RefreshWHlist(){

        int j;
        boolean update = false;

        // Проверяем на обновление кода
        for(j=0;j<old_wheel_codes.length;j++)
        {
            if(old_wheel_codes[j] != madbit_interface.wheel_codes[j]){
                // Same change detection as for the IR list, applied to the wheel arrays (12
                // entries).
                old_wheel_codes[j] = madbit_interface.wheel_codes[j];
                update = true;
            }
        }

        // Проверяем на обновление декодера с руля
        if(old_wheel_current_field != madbit_interface.wheel_current_field){
            old_wheel_current_field = madbit_interface.wheel_current_field;
            update = true;
        }

        // Проверяем на обновление поля для программирования руля
        if(old_wheel_edit_field != madbit_interface.wheel_edit_field)
        {
            // Если редактирование завершено (поле -1), то записать параметры после паузы, иначе отменить запись
            if(madbit_interface.wheel_edit_field < 0) wheel_write_later();
            else wheel_write_cancel();
            old_wheel_edit_field = madbit_interface.wheel_edit_field;
            update = true;
        }

        // Если надо, то полностью обновляем весь лист кодов руля и поле для их программирования
        if(update) {
            WheelList.clear();

            for(j=0;j<WH_cmd_names.length;j++) {
                WheelList.add(WH_cmd_names[j] + " [" + madbit_interface.wheel_codes[j] + "]");
            }
            adapter_wheel.notifyDataSetChanged();
        }
    }

    /* Отрисовка содержимого любого поля на экране */
    public void RefreshScreen()
    {
        // RefreshScreen pushes every sys_params value into its widget on each tick. The setChecked
        // and setProgress calls here fire this fragment's listeners with fromUser false or an
        // unpressed view, so they store values but do not schedule a write.
        if (madbit_interface == null) return;


        // UI для работы с типом пульта
        if(ch_type_protect != null) ch_type_protect.setChecked(Global.madbit_io.can_change_type_1_4_channel);

        int pri;

        if(btn_source1 != null) {
            pri = madbit_interface.sys_params.source_priority[0];
            // A value outside source_names leaves the button's previous text in place.
            if(pri >=0 && pri < source_names.length)btn_source1.setText(source_names[pri]);
        }

        if(btn_source2 != null) {
            pri = madbit_interface.sys_params.source_priority[1];
            if(pri >=0 && pri < source_names.length)btn_source2.setText(source_names[pri]);
        }

        if(btn_source3 != null) {
            pri = madbit_interface.sys_params.source_priority[2];
            if(pri >=0 && pri < source_names.length)btn_source3.setText(source_names[pri]);
        }

        if(btn_source4 != null) {
            pri = madbit_interface.sys_params.source_priority[3];
            if(pri >=0 && pri < source_names.length)btn_source4.setText(source_names[pri]);
        }

        if(btn_source_default != null){
            pri = madbit_interface.sys_params.source_default;
            if(pri >=0 && pri < source_names.length)btn_source_default.setText(source_names[pri]);
            // SOURCE_OLD (10) fails the range check above, so only this label is applied.
            if(pri == SOURCE_OLD) btn_source_default.setText("Последний активный");
        }

        // The slider is inverted. With a max of 20 and a reduction of 6, progress is 14, and
        // onProgressChanged turns progress back into max minus progress.
        if(seek_mix_dig_reduce != null) seek_mix_dig_reduce.setProgress(seek_mix_dig_reduce.getMax() - madbit_interface.sys_params.mix_dig_reduce);
        if(tw_mix_dig_reduce != null) tw_mix_dig_reduce.setText(madbit_interface.sys_params.mix_dig_reduce + "дБ");

        if(ch_analog_digital_mix != null) ch_analog_digital_mix.setChecked(madbit_interface.sys_params.analog_digital_mix);
        if(ch_source_activate_REM_by_signal != null) ch_source_activate_REM_by_signal.setChecked(madbit_interface.sys_params.source_activate_REM_by_signal);

        // The slider is offset by 100. A threshold of -40 dB gives progress 60.
        if(seek_threshold != null) seek_threshold.setProgress(madbit_interface.sys_params.source_analog_threshold_db + 100);
        if(seek_rem_delay != null) seek_rem_delay.setProgress(madbit_interface.sys_params.rem_on_delay_sec);
        if(tw_rem_delay != null) tw_rem_delay.setText(madbit_interface.sys_params.rem_on_delay_sec + "сек.");
        if(tw_threshold != null) tw_threshold.setText(madbit_interface.sys_params.source_analog_threshold_db + "дБ");

        // The slider works in steps of 10 and the integer division truncates. A value of 235 gives
        // progress 23, while the text shows the stored value.
        if(seek_noise_thresh != null) seek_noise_thresh.setProgress(madbit_interface.sys_params.noise_thresh/10);
        if(tw_noise_thresh != null) tw_noise_thresh.setText(Integer.toString(madbit_interface.sys_params.noise_thresh));

        if(seek_analog_preamp != null) seek_analog_preamp.setProgress(madbit_interface.sys_params.analog_preamp);
        if(tw_analog_preamp != null) tw_analog_preamp.setText(Integer.toString(madbit_interface.sys_params.analog_preamp) + "дБ");


        // Обработка списка ИК-кодов
        RefreshIRlist();
        // Обработка списка кодов управления с руля
        RefreshWHlist();
    }

    // ДЕЙСТВИЯ НА НАЖАТИЕ НА VIEW
    @Override
    public void onClick(View v){ // РУЛИТ ВСЕ КНОПКИ
        // The PIN is sent only when both fields match, as the bytes of the string in the platform
        // default charset.
        if(v == btn_bt_pass_save){
            if(ed_bt_pass1 == null) return;
            if(ed_bt_pass2 == null) return;

            String pass1 = ed_bt_pass1.getText().toString();
            if(!pass1.equals(ed_bt_pass2.getText().toString())){

                Global.madbit_io.Toast("Пароли не совпадают!");
                return;
            }

            Global.madbit_io.sendData(Global.madbit_io.PROTOCOL_CMD_BT_PIN, pass1.getBytes()); // Запись пароля Bluetooth
            return;
        }

        if(v == btn_preset_preset_reset){
            // The command is sent only if both protection boxes are checked. In every case both
            // boxes are then cleared and the button is disabled again.
            if(ch_preset_reset_protect1.isChecked() && ch_preset_reset_protect2.isChecked()){
                Global.madbit_io.sendCMD(Global.madbit_io.PROTOCOL_CMD_RESET_PRESET);
            }

            ch_preset_reset_protect1.setChecked(false);
            ch_preset_reset_protect2.setChecked(false);
            btn_preset_preset_reset.setClickable(false);
            return;
        }

        // КНОПКА СОХРАНЕНИЯ ПРЕСЕТА
        if(v == btn_preset_save){
           // Sent at once. This and the two branches above return early, so they never start the
           // system write timer.
           madbit_interface.sendCMD(madbit_interface.PROTOCOL_CMD_PRESET_WRITE_EEPROM); // Сохранить текущий пресет во флеш
            return;
        }


        // КНОПКА ИСТОЧНИКА
        if(v == btn_source1) { // Если нажата первая кнопка
            // Cycles 0 to 3. For example, 3 + 1 = 4 is not below SRC_COUNT, so the slot wraps to
            // 0.
            int source_number = madbit_interface.sys_params.source_priority[0] + 1;   // Следующий источник
            if(source_number >= SRC_COUNT) source_number = 0;
            madbit_interface.sys_params.source_priority[0] = source_number;
        }

        // КНОПКА ИСТОЧНИКА
        if(v == btn_source2) { // Если нажата вторая кнопка
            int source_number = madbit_interface.sys_params.source_priority[1] + 1;   // Следующий источник
            if(source_number >= SRC_COUNT) source_number = 0;
            madbit_interface.sys_params.source_priority[1] = source_number;

        }

        // КНОПКА ИСТОЧНИКА
        if(v == btn_source3) { // Если нажата третья кнопка
            int source_number = madbit_interface.sys_params.source_priority[2] + 1;   // Следующий источник
            if(source_number >= SRC_COUNT) source_number = 0;
            madbit_interface.sys_params.source_priority[2] = source_number;

        }

        // КНОПКА ИСТОЧНИКА
        if(v == btn_source4) { // Если нажата четвертая кнопка
            int source_number = madbit_interface.sys_params.source_priority[3] + 1;   // Следующий источник
            if(source_number >= SRC_COUNT) source_number = 0;
            madbit_interface.sys_params.source_priority[3] = source_number;

        }

        // КНОПКА ИСТОЧНИКА
        if(v == btn_source_default) { // Если нажата кнопка источника по умолчанию
            // Sequence 0, 1, 2, 3, then 4 becomes SOURCE_OLD, and SOURCE_OLD + 1 = 11 is greater
            // than SRC_COUNT, which wraps to 0.
            int source_number = madbit_interface.sys_params.source_default + 1;   // Следующий источник
            if(source_number > SRC_COUNT) source_number = 0;
            if(source_number == SRC_COUNT)source_number = SOURCE_OLD;
            madbit_interface.sys_params.source_default = source_number;
        }

        // Reached by every click that did not return above, which covers the five source buttons
        // and any other view routed here.
        sys_write_later();
    }

    // Тут всё, что относится к любым check button
    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        // Keeps the reset button clickable only while both boxes are checked. Clearing them in
        // onClick comes back through here and disables it.
        if(v == ch_preset_reset_protect1 || v == ch_preset_reset_protect2) // Кнопки защиты
        {
            btn_preset_preset_reset.setClickable(ch_preset_reset_protect1.isChecked() && ch_preset_reset_protect2.isChecked());
        }

        // The value is stored at once, even on the programmatic setChecked from RefreshScreen.
        // Only a pressed view leads to a write.
        if(v == ch_analog_digital_mix) madbit_interface.sys_params.analog_digital_mix = isChecked;
        if(v == ch_source_activate_REM_by_signal) madbit_interface.sys_params.source_activate_REM_by_signal = isChecked;

        if(v == ch_type_protect) {
            Global.madbit_io.can_change_type_1_4_channel = ch_type_protect.isChecked();
            // Sends the preset immediately on a user tap. The return skips the system write timer
            // for this box.
            if(v.isPressed()) Global.madbit_io.send_preset();
            return;
        } // Кнопка разрешения

        // setChecked calls from RefreshScreen happen without the view pressed, so they do not
        // re-arm the timer.
        if(v.isPressed()) sys_write_later();
    }


    // ТРЕКБАРЫ ИЗМЕНЕНИЯ ЗНАЧЕНИЯ
    @Override
    public void onProgressChanged(final SeekBar s, final int progress, final boolean fromUser) {

        // Undoes the +100 offset: progress 60 gives -40 dB.
        if(s == seek_threshold) madbit_interface.sys_params.source_analog_threshold_db = -100 + seek_threshold.getProgress();
        if(s == seek_mix_dig_reduce) madbit_interface.sys_params.mix_dig_reduce = seek_mix_dig_reduce.getMax() - progress;

        if(s == seek_rem_delay){
            madbit_interface.sys_params.rem_on_delay_sec = seek_rem_delay.getProgress();
            // A delay of 0 is stored as 1 second. The slider itself stays at 0 until the next
            // RefreshScreen sets it to 1.
            if(madbit_interface.sys_params.rem_on_delay_sec == 0) madbit_interface.sys_params.rem_on_delay_sec = 1;
        }

        // The slider step is multiplied by 10, so progress 23 gives 230.
        if(s == seek_noise_thresh) madbit_interface.sys_params.noise_thresh = seek_noise_thresh.getProgress()*10;
        if(s == seek_analog_preamp) madbit_interface.sys_params.analog_preamp = seek_analog_preamp.getProgress();

        // setProgress from RefreshScreen arrives with fromUser false, so only drags by the user
        // schedule a write.
        if(fromUser) sys_write_later(); // Если трекбар изменился пользователем, то запись
    }

    @Override
    public void onStartTrackingTouch(SeekBar s) {}

    @Override
    public void onStopTrackingTouch(SeekBar s) { }

    /* Код адаптера, который обрабатывает действия с нажатиями любой кнопки в списке */
    private class myAdapter extends ArrayAdapter<String> implements View.OnClickListener{

        /**
         * Arrays of 14 entries, enough for the wheel list's 12 rows too. Each entry holds the
         * buttons of the most recently built row at that position, and onClick finds the row by
         * reference equality against them.
         */
        ImageButton[] btn_ir_delete = new ImageButton[COUNT_IR_CODES];
        ImageButton[] btn_ir_edit = new ImageButton[COUNT_IR_CODES];

        myAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A new row is inflated on every call instead of reusing convertView, so the stored
            // buttons always belong to the row currently built.
            LayoutInflater ltInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = ltInflater.inflate(R.layout.ir_item, parent, false);

            // ЗАПОЛНЕНИЕ ИК-ЛИСТА
            TextView tvName = view.findViewById(R.id.tw_ir_name_code);

            // Positions beyond the button arrays return an empty row with no listeners.
            if(position < 0 || position >= COUNT_IR_CODES) return view;

            btn_ir_delete[position] = view.findViewById(R.id.btn_ir_delete);
            if(btn_ir_delete[position] != null) btn_ir_delete[position].setOnClickListener(this);

            btn_ir_edit[position] = view.findViewById(R.id.btn_ir_edit);
            if(btn_ir_edit[position] != null) btn_ir_edit[position].setOnClickListener(this);

            // ЗАЛИВКА ЦВЕТА ПО НОМЕРУ КНОПКИ ДЛЯ ПРОГРАММИРОВАНИЯ И ПО РАСПОЗНАВАНИЮ
            LinearLayout layout = view.findViewById(R.id.llColors);

            if (position < getCount()) {
                String item = getItem(position);
                if (item != null) {

                    tvName.setText(item);

                    // ЗАЛИВКА ПОЛЯ С КОДАМИ ИК
                    if(this == adapter_IR)
                    {
                        // The recognised row is painted blue and the edited row red. The edit
                        // check comes second, so red wins when both fields point at the same row.
                        if (position == madbit_interface.ir_current_field) {
                            layout.setBackgroundColor(0xFF303F9F);
                        }
                        if (position == madbit_interface.ir_edit_field) {
                            layout.setBackgroundColor(0xFF701E1F);
                        }
                    }

                    // ЗАЛИВКА ПОЛЯ С КОДАМИ РУЛЯ
                    if(this == adapter_wheel) {
                        if (position == madbit_interface.wheel_current_field) {
                            layout.setBackgroundColor(0xFF303F9F);
                        }
                        if (position == madbit_interface.wheel_edit_field) {
                            layout.setBackgroundColor(0xFF701E1F);
                        }
                    }
                }
            }

            return view;
        }

        @Override
        public void onClick(View view) { // Если нажата любая кнопка в списке
            // Searches every position for the tapped button, because the view itself carries no
            // row index.
            if(this == adapter_IR) {
                for (int i = 0; i < COUNT_IR_CODES; i++) {
                    if(view == btn_ir_delete[i]) { // Если нажата кнопка "удалить"
                        madbit_interface.ir_codes[i] = 0;
                        // Deleting a code while a row is being edited schedules nothing. The write
                        // follows when editing ends and RefreshIRlist sees the edit field return
                        // to -1.
                        if(madbit_interface.ir_edit_field < 0 ) IR_write_later();
                    }
                    if(view == btn_ir_edit[i]) { // Если нажата кнопка "редактировать"
                        // Toggles editing. Tapping edit on row 2 while row 5 is edited moves
                        // editing to row 2 and clears the recognised row. Tapping row 2 again sets
                        // -1, and the next refresh then schedules the IR write.
                        if(madbit_interface.ir_edit_field != i) {
                            madbit_interface.ir_edit_field = i; // Включить программирование кнопки
                            madbit_interface.ir_current_field = -1;
                            notifyDataSetChanged();
                        }
                        else {
                            madbit_interface.ir_edit_field = -1; // Выключить программирование кнопки
                            notifyDataSetChanged();
                        }
                    }
                }
            }

            if(this == adapter_wheel) {
                for (int i = 0; i < COUNT_WH_CODES; i++) {
                    // This adapter instance has its own button arrays, so these comparisons match
                    // only the wheel list's rows.
                    if(view == btn_ir_delete[i]) { // Если нажата кнопка "удалить"
                        madbit_interface.wheel_codes[i] = 0;
                        if(madbit_interface.wheel_edit_field < 0 ) wheel_write_later();
                    }
                    if(view == btn_ir_edit[i]) { // Если нажата кнопка "редактировать"
                        if(madbit_interface.wheel_edit_field != i) {
                            madbit_interface.wheel_edit_field = i; // Включить программирование кнопки
                            madbit_interface.wheel_current_field = -1;
                            notifyDataSetChanged();
                        }
                        else {
                            madbit_interface.wheel_edit_field = -1; // Выключить программирование кнопки
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /* ТАЙМЕР ОБНОВЛЕНИЯ ЭКРАНА*/
    private Runnable timeUpdaterRunnable = new Runnable() {
        // Each tick refreshes the screen and then advances the three write timers. A write happens
        // on the tick where a timer goes from 1 to 0.
        @Override
        public void run() {
            RefreshScreen();

            // после таймаута записи системных настроек
            if(sys_write_time > 0)
            {
                sys_write_time --;
                if(sys_write_time == 0){
                    // The toast appears only when send_sys_params reports success. On failure the
                    // timer stays at 0 and nothing is retried.
                    if(madbit_interface.send_sys_params()) // Запись параметров системных настроек
                        madbit_interface.Toast("Запись системных настроек");
                }
            }

            // после таймаута записи настроек ИК
            if(ir_write_time > 0)
            {
                ir_write_time --;
                if(ir_write_time == 0){
                    if(madbit_interface.send_ir_params()) // Запись параметров ИК
                        madbit_interface.Toast("Запись настроек ИК пульта");
                }
            }

            // после таймаута записи рулевого управления
            if(wheel_write_time > 0)
            {
                wheel_write_time --;
                if(wheel_write_time == 0){
                    if(madbit_interface.send_wheel_params()) // Запись параметров руля
                        madbit_interface.Toast("Запись настроек руля");
                }
            }

            // Reposts itself, so the loop runs until one of the lifecycle methods removes the
            // callback.
            myHandler.postDelayed(this, 100);// Тут таймаут в миллисекундах
        }
    };
}
