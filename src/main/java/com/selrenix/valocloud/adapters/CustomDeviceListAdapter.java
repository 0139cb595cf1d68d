/*
 * Renders a DeviceList in which the row whose serial number matches the stored current-device
 * serial gets a live backup view, and every other row shows an icon and its last update text. The
 * current row's position is recorded while binding, so redrawBackupProgress, redrawBackupStatus
 * and setMilliSecondsLeft can refresh only that row through notifyItemChanged. For that row,
 * drawCurrentDevice uses the status read from BackupStatusController and sets, in order, the icon,
 * the progress bar or status text, the percent block, the play/pause/replay button and the
 * settings button. Taps on play, settings or the row itself are reported with one of three
 * click-type constants.
 */
package com.selrenix.valocloud.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.backup.ButtonPlay;
import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.enums.DeviceType;
import com.selrenix.valocloud.model.Device;
import com.selrenix.valocloud.model.DeviceList;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Адаптер для списка устройств Device List
 */


public class CustomDeviceListAdapter extends RecyclerView.Adapter<CustomDeviceListAdapter.ViewHolder> {

    /**
     * These values are passed as the third argument of onItemClick; ViewHolder.onClick picks one
     * by the id of the clicked view.
     */
    public static final int ITEM_CLICKED = 1;
    public static final int PLAY_CLICKED = 2;
    public static final int SETTINGS_CLICKED = 3;
    public static final String TAG = "ADAPTER";

    /**
     * Loaded by initBackupSettings and compared with each device's serial number to find the
     * current row.
     */
    private String currentDeviceIMEI;  //Идентификатор текущего устройства
    private boolean optionNeedBackup;  //Настройка needBackUp
    /**
     * Copied from BackupStatusController each time the current row is bound, and read by all the
     * draw helpers in that same pass.
     */
    private int backupStatus;            //Текущий статус бекапа
    private String deviceType;
    private int resPlayButton;
    private int resPauseButton;
    /**
     * -1 means no progress has been received yet. redrawBackupProgress only stores values from 0
     * to 100.
     */
    private int progress = -1;         //данные о прогрессе бекапа
    /**
     * The restart countdown in seconds, shown after the server-error label.
     */
    private int restartTimerSecLeft = 15;//таймер рестарта

    private Context ctx;
    private DeviceList deviceList;
    /**
     * Stays -1 until the current device's row has been bound once.
     */
    private int currentDevicePosition = -1;     //позиция текущего устройства
    CustomDeviceListAdapter.OnItemClickListener mItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position, int clickType);
    }

    public int getProgress() {
        // For example, -1 becomes 0 and 42 stays 42.
        return (progress==-1) ? 0 : progress;
    }

    public void setMilliSecondsLeft(long milliSecondsLeft) {
        // Integer division truncates, so 14999 ms gives 14 s. The current row is then redrawn so
        // that the countdown text updates.
        this.restartTimerSecLeft = (int) (milliSecondsLeft / 1000);
        updateCurrentDevice();
    }

    /** Функция возвращает кол-во часов, минут и секунд у обратном таймере. **/
    private String getMinSecStr(int secondsLeft) {
        // Splits the seconds into hours, minutes and seconds. For example, 3725 gives sec 5, min
        // (3720 % 3600) / 60 = 2 and hour (3725 - 5 - 120) / 3600 = 1, so all three two-digit
        // fields are shown. 65 gives only minutes and seconds, and 9 gives only seconds, as "09".
        int curSeconds = secondsLeft;
        int sec = curSeconds % 60;
        int min = ((curSeconds - sec)%3600) / 60;
        int hour = (curSeconds - sec - (min * 60)) / 3600;
        if (hour > 0) {
            return String.format("%02d \u0447\u0441 %02d \u043c\u0438\u043d %02d \u0441\u0435\u043a", hour, min, sec);
        } else if (min > 0) {
            return String.format("%02d \u043c\u0438\u043d %02d \u0441\u0435\u043a", min, sec);
        } else {
            return String.format("%02d \u0441\u0435\u043a", sec);
        }
    }

    public CustomDeviceListAdapter(Context ctx, DeviceList list) {
        this.ctx = ctx;
        this.deviceList = list;
        // Taken from the controller so that a freshly built adapter already shows a running
        // backup's percentage.
        this.progress = BackupStatusController.getBackupProgress();
        // Runs before any bind so that the current row can be recognized by serial number.
        initBackupSettings();
        resPlayButton = R.drawable.icon_button_play;
        resPauseButton = R.drawable.icon_button_pause;
    }

    /* Функция возвращает дату-время в нужном формате */
    private String getDate (long ms) {
        // 0 and any formatting exception both give an empty string. Otherwise the pattern gives a
        // padded day, month, a four-digit year and an unpadded 24-hour hour.
        if (ms == 0) {
            return "";
        }
        String s;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:mm");
            Date netDate = (new Date(ms));
            s = sdf.format(netDate);
            return s;
        } catch(Exception e) {
            return "";
        }
    }

    /** Функция загружает серийный номер текущего устройства и настройку needBackup. **/
    public void initBackupSettings() {
        this.currentDeviceIMEI = Settings.getCurDeviceSerialNumber();
        // The option is true only when the switch value is exactly 1.
        this.optionNeedBackup = (BackupStatusController.getSwitchImages() == 1) ? true : false;
    }

    /** Обновление данных об устройстве **/
    public void updateCurrentDevice() {
        // Nothing is redrawn until the current row has been bound at least once.
        if (currentDevicePosition >= 0) {
            notifyItemChanged(currentDevicePosition);
        }
    }

    public void setOnItemClickListener(CustomDeviceListAdapter.OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    @Override
    public CustomDeviceListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_list, parent, false);
        CustomDeviceListAdapter.ViewHolder vh = new CustomDeviceListAdapter.ViewHolder(v);
        return vh;
    }

    private void drawCommonDevice(ViewHolder holder, Device device) {
        int iconRes = DeviceType.getIconByDeviceType(device.getDeviceType(), false, false);
        holder.deviceImageView.setImageResource(iconRes);
        // Common rows show the text Util.getTimeZone builds from the device's update time.
        String strDate = Util.getTimeZone(device.getUpdatedAt());
        holder.backupTimeTextView.setText(strDate);
        holder.backupTimeTextView.setVisibility(View.VISIBLE);

        // Every backup control is reset because holders are recycled: a holder that last showed
        // the current device may be rebound here. INVISIBLE keeps the buttons' space in the
        // layout.
        holder.progressBar.setVisibility(View.GONE);
        holder.progressBlockLayout.setVisibility(View.GONE);
        holder.buttonPlayLayout.setVisibility(View.INVISIBLE);
        holder.buttonSettingsLayout.setVisibility(View.INVISIBLE);
    }

    /** Если backup находится в процессе выполнения и пришли данные о прогрессе
     * @param newProgress - новый прогресс */
    public void redrawBackupProgress(int newProgress) {
        // Values outside 0 to 100 are ignored, and a value equal to the stored one skips the
        // redraw, so repeated identical updates cost nothing.
        if (newProgress < 0 || newProgress > 100) {
            return;
        }
        if (newProgress != progress) {
            progress = newProgress;
        } else {
            return;
        }
        notifyItemChanged(currentDevicePosition);
    }

    /** Если статус backup изменился обновим адаптер
     * - если рестарт, то пока что только таймер поменяем */
    public void redrawBackupStatus() {
        // On a server error the countdown restarts at 15 s. setMilliSecondsLeft already notifies
        // the current row, so that row is notified twice in this case.
        if (BackupStatusController.getStatus() == BackupStatusController.STATUS_SERVER_ERROR) {
            setMilliSecondsLeft(15000);
        }
        notifyItemChanged(currentDevicePosition);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Device d = deviceList.get(position);
        holder.deviceNameTextView.setText(d.getName());
        // getSerialNumber must be non-null. If several devices match, the last one bound becomes
        // the current position.
        if (d.getSerialNumber().equals(currentDeviceIMEI)) {
            currentDevicePosition = position;
            // A status snapshot taken here drives every draw helper for this bind.
            backupStatus = BackupStatusController.getStatus();
            drawCurrentDevice(holder, d);
        } else {
            drawCommonDevice(holder, d);
        }
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    /* Функция рисует устройство в устройствах. Выполняет 5 функций: icon, progress bar, status text, button play, button settings */
    private void drawCurrentDevice(CustomDeviceListAdapter.ViewHolder holder, Device device) {
        deviceType = device.getDeviceType();

        // Блок 1. Картинка устройства  ===================================================================================

        drawDeviceIcon(holder);

        // Блок 2. Время backup/ процентаж ===============================================================================

        drawProgressBar(holder);

        // Блок 3. Надпись backup has been finished ===================================================================================

        drawStatusText(holder);

        // Блок 4. Кнопка плей ===================================================================================
        drawPlayButton(holder);

        // Блок 5. Кнопка settings ===================================================================================

        drawSettingsButton(holder);

    }

    private void drawDeviceIcon(CustomDeviceListAdapter.ViewHolder holder) {
        int iconRes = defineDeviceIcon();
        holder.deviceImageView.setImageResource(iconRes);
    }

    /**
     * Отрисовка счетчика (или строки информации о статусе бекапа) на строке устройства из расчета текущего состояния бекапа
     * @param holder
     */
    private void drawProgressBar(CustomDeviceListAdapter.ViewHolder holder) {
        // статусы 3 и 4 - backup выполняется
        if (backupStatus == BackupStatusController.STATUS_RUNNING || backupStatus == BackupStatusController.STATUS_ON_PAUSE) {
            // While the backup runs or is paused, the bar replaces the time text.
            holder.backupTimeTextView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(getProgress());
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.backupTimeTextView.setVisibility(View.VISIBLE);
            // Any status not listed below, including unknown values, clears the text.
            // STATUS_USE_INTERNET_FORBIDDEN reuses the connection-error label.
            switch (backupStatus) {
                case BackupStatusController.STATUS_FINISHED:
                    holder.backupTimeTextView.setText(R.string.label_backup_has_finished);
                    break;
                case BackupStatusController.STATUS_FINISHED_WITH_ERRORS:
                    holder.backupTimeTextView.setText(R.string.label_backup_has_finished_with_error);
                    break;
                case BackupStatusController.STATUS_SERVER_ERROR:
                    // The label is followed by the countdown. For example, restartTimerSecLeft 15
                    // appends the seconds-only form "15" with its unit.
                    String str = ctx.getString(R.string.label_backup_server_error) + " "+ getMinSecStr(restartTimerSecLeft);
                    holder.backupTimeTextView.setText(str);
                    break;
                case BackupStatusController.STATUS_CANCELED_BY_USER:
                    holder.backupTimeTextView.setText(R.string.label_backup_canceled_by_user);
                    break;
                case BackupStatusController.STATUS_OUT_OF_DISK_QUOTA:
                    holder.backupTimeTextView.setText(R.string.label_backup_out_of_disk_quota);
                    break;
                case BackupStatusController.STATUS_CONNECTION_ERROR:
                    holder.backupTimeTextView.setText(R.string.label_backup_connection_error);
                    break;
                case BackupStatusController.STATUS_FORBIDDEN_BY_ADMIN: //Удаленный бекап заблокирован
                    holder.backupTimeTextView.setText(R.string.label_backup_forbidden);
                    break;
                case BackupStatusController.STATUS_USE_INTERNET_FORBIDDEN:
                    holder.backupTimeTextView.setText(R.string.label_backup_connection_error);
                    break;
                case BackupStatusController.STATUS_NOT_STARTED:
                    holder.backupTimeTextView.setText(R.string.label_backup_not_started);
                    break;
                case BackupStatusController.STATUS_PREPARING:
                    holder.backupTimeTextView.setText(R.string.label_backup_prepare);
                    break;
                default:
                    holder.backupTimeTextView.setText("");

            }
        }
    }

    /**
     *  Блок 3. Надпись с процентом выполнения ===================================================================================
     * @param holder
     */
    private void drawStatusText(CustomDeviceListAdapter.ViewHolder holder) {
        // если backup выполняется
        if (backupStatus == BackupStatusController.STATUS_RUNNING || backupStatus == BackupStatusController.STATUS_ON_PAUSE) {
            holder.progressBlockLayout.setVisibility(View.VISIBLE);
            // For example, progress -1 shows "0%" and 57 shows "57%".
            String str = String.valueOf(getProgress());
            str = str+"%";
            holder.progressPercentTextView.setText(str);
        } else {
            holder.progressBlockLayout.setVisibility(View.GONE);
        }

    }

    /**
     *  Блок 4. Кнопка плей/пауза/replay===================================================================================
     * @param holder
     */
    private void drawPlayButton(CustomDeviceListAdapter.ViewHolder holder) {
        // если запущен backup и идет процесс
        if (backupStatus == BackupStatusController.STATUS_RUNNING || backupStatus == BackupStatusController.STATUS_ON_PAUSE) {
            showButtonPlay(holder,true);
            // A ButtonPlay status of PAUSE shows the play icon; any other status shows the pause
            // icon.
            if (ButtonPlay.getStatus() == ButtonPlay.PAUSE) {
                holder.buttonPlayImageView.setImageResource(R.drawable.icon_button_play_blue);
            } else {
                holder.buttonPlayImageView.setImageResource(R.drawable.icon_button_pause_blue);
            }
        }
        else {
            // при ошибке сервера показываем кнопку повтора
            if (backupStatus == BackupStatusController.STATUS_SERVER_ERROR) {
                // The replay icon is set before the button is made visible.
                holder.buttonPlayImageView.setImageResource(R.drawable.icon_button_replay_blue);
                showButtonPlay(holder, true);
            } else {
                showButtonPlay(holder, false);
            }
        }

    }

    /**
     *  Блок 5. Кнопка settings ===================================================================================
     * @param holder
     */

    private void drawSettingsButton(CustomDeviceListAdapter.ViewHolder holder) {
        // The settings button is visible on the current row whatever the status.
        holder.buttonSettingsLayout.setVisibility(View.VISIBLE);
    }

    //показывает или скрывает кнопку плей
    private void showButtonPlay(CustomDeviceListAdapter.ViewHolder holder, boolean showButton) {
        // When hiding, the layout keeps its visibility; only the image is hidden, and the layout
        // is disabled so that its click listener does not fire.
        if (showButton) {
            holder.buttonPlayLayout.setVisibility(View.VISIBLE);
            holder.buttonPlayImageView.setVisibility(View.VISIBLE);
            holder.buttonPlayLayout.setEnabled(true);
        } else {
            holder.buttonPlayImageView.setVisibility(View.INVISIBLE);
            holder.buttonPlayLayout.setEnabled(false);
        }
    }

    private int defineDeviceIcon() {
        // The current device always gets the same drawable, whatever its device type.
        return R.drawable.image_device_mobile_current;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView deviceNameTextView;    //текст с именем
        public TextView backupTimeTextView;   //текст с датой и временем
        public TextView progressPercentTextView;
        public ImageView deviceImageView;    //фото
        public ImageView buttonPlayImageView; //кнопка плей/пауза
        public ImageView buttonSettingImageView;
        public ProgressBar progressBar;
        private LinearLayout buttonPlayLayout;
        private LinearLayout buttonSettingsLayout;
        private LinearLayout progressBlockLayout;


        public ViewHolder(View v) {
            super(v);
            deviceNameTextView = v.findViewById(R.id.deviceName);
            backupTimeTextView = v.findViewById(R.id.backupTime);
            progressPercentTextView = v.findViewById(R.id.progressPercentTextView);
            deviceImageView = v.findViewById(R.id.imageDevice);
            buttonPlayImageView = v.findViewById(R.id.imageButtonPlay);
            buttonSettingImageView = v.findViewById(R.id.imageButtonSettings);
            progressBar = v.findViewById(R.id.progressBar);
            buttonPlayLayout = v.findViewById(R.id.buttonPlayLayout);
            buttonSettingsLayout = v.findViewById(R.id.buttonSettingsLayout);
            progressBlockLayout = v.findViewById(R.id.progressBlockText);
            // The play layout, the settings layout and the row root all share this one onClick.
            buttonPlayLayout.setOnClickListener(this);
            buttonSettingsLayout.setOnClickListener(this);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Dispatches on the view id: the two button layouts map to their constants, and any
            // other view, which is the row root, maps to ITEM_CLICKED. There is no null check on
            // the listener.
            switch(view.getId()) {
                case R.id.buttonPlayLayout:
                    mItemClickListener.onItemClick(view, getAdapterPosition(), PLAY_CLICKED);
                    break;
                case R.id.buttonSettingsLayout:
                    mItemClickListener.onItemClick(view, getAdapterPosition(), SETTINGS_CLICKED);
                    break;
                default:
                    mItemClickListener.onItemClick(view, getAdapterPosition(), ITEM_CLICKED);
                    break;
            }
        }
    }
}
