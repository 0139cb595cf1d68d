/*
 * Keeps a long-lived started service that watches the device image store and triggers backups. On
 * creation it registers a content observer on a background handler thread; each change looks up
 * the image by URI and inserts a backup item, and a successful insert schedules an extra backup
 * five seconds later if the last pass finished. When started through startSelf, it also checks
 * once whether unsynced items or newer device images exist and starts an extra or common backup.
 * The static timers, started from BackupService.onDestroy, either count down fifteen seconds while
 * posting progress on the event bus and then restart a common backup, or wait twenty seconds and
 * probe the configured host with a socket, repeating until it answers.
 */
package com.selrenix.valocloud.backupnew.services;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.selrenix.valocloud.backupnew.controllers.BackupController;
import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.backupnew.model.BackupItem;
import com.selrenix.valocloud.backupnew.model.BackupItemsList;
import com.selrenix.valocloud.backupnew.utils.Util;
import com.selrenix.valocloud.debug.MyLog;
import com.selrenix.valocloud.eventbus.message.backupnew.BackupRedrawRestartTimerMessage;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.backup.GetBackItemLastModifyDate;
import com.selrenix.valocloud.greendao.requests.backup.GetItemsForUpload;
import com.selrenix.valocloud.greendao.requests.common.GetImageLastModifyDate;
import com.selrenix.valocloud.model.Image;
import com.selrenix.valocloud.utils.Settings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.greenrobot.eventbus.EventBus;

public class EternalService extends Service {
  public EternalService(){}

  private static final String TAG = "EternalService";
  /**
   * Set by the start methods just before startService and read in onCreate; both methods return
   * early when the service is already running, so they only set it when a new instance is about to
   * be created.
   */
  private static boolean flagStartWithCheck;

  private ServiceHandler  mServiceHandler;
  /**
   * Created at field initialisation on the thread that constructs the service, so the delayed run
   * in restartBackup executes there.
   */
  private android.os.Handler handler = new android.os.Handler();

  private ContentObserver listenerImages;
  /**
   * One static timer is shared by both timer methods; starting either cancels whichever is
   * pending.
   */
  public static CountDownTimer cdt;

  private Context context;

  // -------------------------------------------------------------------------

  public static void startSelf( Context context ){
    MyLog.d( TAG, "startSelf(Context context)");

    // The observer and the checks read the external image store, so nothing starts without this
    // permission.
    if( !checkExternalStoragePermission(context) ){
      MyLog.d( TAG, "  -- no External storage permission");
      return;
    }

    // Skipping an already running service also keeps flagStartWithCheck from changing under a live
    // instance.
    boolean isRunning = isServiceRunning( context, EternalService.class );
    if( isRunning ){
      MyLog.d( TAG, "  -- Already running");
      return;
    }

    flagStartWithCheck = true;
    context.startService( new Intent(context, EternalService.class) );
  }

  /**
   * Same guards as startSelf, but onCreate will skip the initial extra-upload check.
   */
  public static void startSelfNoCheck( Context context ){
    if( !checkExternalStoragePermission(context) ){
      return;
    }

    boolean isRunning = isServiceRunning( context, EternalService.class );
    if( isRunning ){
      return;
    }

    flagStartWithCheck = false;
    context.startService( new Intent(context, EternalService.class) );
  }

  public static void stopSelf( Context context ){
    context.stopService( new Intent(context, EternalService.class) );
  }

  // -------------------------------------------------------------------------
  private static boolean checkExternalStoragePermission(Context context){
    final int permission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
    );
    return permission == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Matches by fully qualified class name against the services the ActivityManager reports as
   * running.
   */
  private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }
  // -------------------------------------------------------------------------

  @Override
  public void onCreate(){
    super.onCreate();
    MyLog.d( TAG, " +++ onCreate()");
    putToForeground();
    context = this;

    // The observer gets its own looper so that onChange runs off the main thread; onDestroy quits
    // this looper.
    HandlerThread handlerThread = new HandlerThread( "IQR service", Process.THREAD_PRIORITY_FOREGROUND );
    handlerThread.start();

    mServiceHandler = new ServiceHandler( handlerThread.getLooper() );

    // Ловринесение слушателя на спобытие изменения хранилища изображений
    listenerImages = new ImageObserver( mServiceHandler );
    // Descendant notifications are enabled, so changes to single image URIs under the collection
    // are also reported.
    getContentResolver().registerContentObserver( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, listenerImages );

    MyLog.d( TAG, "flagStartWithCheck = "+flagStartWithCheck);
    if( flagStartWithCheck ){
      new CheckIfNeedExtraUpload( this ).execute();
    }
  }

  @Override
  public void onDestroy() {
    MyLog.d( TAG, " --- onDestroy()" );
    // The observer is unregistered before its looper is stopped.
    getContentResolver().unregisterContentObserver( listenerImages );
    mServiceHandler.getLooper().quit();
    super.onDestroy();
  }

  @Override
  public int onStartCommand( Intent intent, int flags, int startId ){
    // The intent is not used; the service does its work from onCreate and the observer.
    return START_STICKY;
  }

  /**
   * <b>restartBackup()</b> launches the extra backup after a delay
   * when the backup status is 16 or 15.
   */
  private void restartBackup(){
    int backupStatus = BackupStatusController.getStatus();

    // Перезапускаем процесс автобэка с задержкой, если статус бекапа 16 или 15
    if( backupStatus == BackupStatusController.STATUS_FINISHED
            || backupStatus == BackupStatusController.STATUS_FINISHED_WITH_ERRORS ){

      // Dropping pending callbacks makes a burst of inserts produce one backup: inserts at 0 s and
      // 3 s lead to a single run at 8 s.
      handler.removeCallbacksAndMessages(null);
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          BackupController.startExBackup(context);
          MyLog.d( TAG, "BackupController.startExBackup()");
        }
      }, 5000);
    }
  }

  public static void startRestartBackupTimer( final Context ctx ){
    if( cdt != null ){
      cdt.cancel();
      cdt = null;
    }

    // 15000 ms with 1000 ms ticks gives about fifteen messages carrying the remaining
    // milliseconds.
    cdt = new CountDownTimer(15000, 1000) {
      @Override
      public void onTick( long millisUntilFinished ) {
        EventBus.getDefault().post( new BackupRedrawRestartTimerMessage( millisUntilFinished ));
      }

      @Override
      public void onFinish() {
        // Posting 0 lets subscribers show the countdown as done; the backup starts 750 ms later.
        EventBus.getDefault().post( new BackupRedrawRestartTimerMessage( 0 ));
        new android.os.Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            BackupService.startSelf( ctx, BackupService.START_FOR_COMMON_BACKUP);
          }
        }, 750);
      }
    };
    cdt.start();
  }

  public static void startBackgroundTimer(){
    if( cdt != null ){
      cdt.cancel();
      cdt = null;
    }

    // Ticks are ignored; only the end of the 20-second wait matters.
    cdt = new CountDownTimer(20000, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {

      }

      @Override
      public void onFinish() {
        String ip = null;
        int port = 0;
        String fullUrl = Settings.getFormattedHostUrl();
        if( fullUrl != null ){
          if( fullUrl.contains("http://")) {
            port = 80;
            ip = fullUrl.replace("http://","");
          }else if( fullUrl.contains("https://")){
            port = 443;
            ip = fullUrl.replace("https://","");
          }
        }

        new CheckInternetPresentTask(ip, port).execute();
      }
    };
    cdt.start();
  }

  private void putToForeground(){
  }

  @Nullable
  @Override
  public IBinder onBind( Intent intent ){
    return null;
  }

  // ---------- Check if network exists ------------------------------------------------
  public static class CheckInternetPresentTask extends AsyncTask<Void, Void, Boolean> {
    private String ip;
    private int port;

    public CheckInternetPresentTask(String ip, int port) {
      this.ip = ip;
      this.port = port;
    }

    /**
     * Checks for Internet Connection
     */
    public boolean isOnline() {
      // True only when a TCP connect finishes within 3000 ms; a null ip or port 0 returns false
      // without connecting.
      boolean result = false;

      if (ip != null) {

        try {
          if( port != 0 ) {
            Socket socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(ip, port);
            socket.connect(socketAddress, 3000);
            socket.close();

            result = true;
          }
        } catch (IOException exc) {
          // Host unreachable: treated as offline
        }
      }

      return result;

    }

    @Override
    protected Boolean doInBackground(Void... voids) {
      return isOnline();
    }

    @Override
    protected void onPostExecute(Boolean online) {
      // Offline restarts the 20-second wait, so the host is probed about every twenty seconds
      // until it answers.
      if (online) {
        // The static task has no service context, so it uses the one held by Settings.
        BackupService.startSelf(Settings.getContext(), BackupService.START_FOR_COMMON_BACKUP);
      }else{
        startBackgroundTimer();
      }
    }
  }
  // -----------------------------------------------------------------------------------

  public class ServiceHandler extends Handler {
    public ServiceHandler(Looper looper) {
      super( looper );
    }

    @Override
    public void handleMessage( Message msg ){
    }
  }

  // ===============================================================================

  class ImageObserver extends ContentObserver{
    public ImageObserver( Handler looperThread){
      super( looperThread );
    }

    @Override
    public boolean deliverSelfNotifications(){
      return true;
    }

    @Override
    public void onChange( boolean selfChange, Uri uri ){
      MyLog.d( TAG, "ImageObserver.onChange() uri = "+(uri != null? uri.toString() : " null ") );
      // Each change starts its own task, so several quick changes can run several lookups and
      // inserts.
      new StoreImageForUpload( context ).execute( uri );
    }
  }

  // глобальная проверка каталогов
  public class CheckIfNeedExtraUpload extends AsyncTask<Void, Void, Integer>{
    /**
     * Codes passed from doInBackground to onPostExecute; unsynced items take priority over the
     * date comparison.
     */
    private final int RESULT_BACKUP_NO_NEED     = 0;
    private final int RESULT_NEED_COMMON_BACKUP = 1;
    private final int RESULT_NEED_EXTRA_BACKUP     = 2;

    private Context context;

    public CheckIfNeedExtraUpload( Context context ){
      this.context = context;
    }

    @Override
    protected Integer doInBackground( Void... voids ){
      BackupItemsList listLocalSyncronizeItems = new GetItemsForUpload().syncExecute();
      if( listLocalSyncronizeItems != null && listLocalSyncronizeItems.size() > 0 ){
        return RESULT_NEED_EXTRA_BACKUP; // Так как обнаружены несинхронизированные с сервером файлы
      }

      // For example, a device date of 200 and a database date of 150 ask for a common backup;
      // equal dates mean no backup is needed.
      long deviceLastModDate = new GetImageLastModifyDate( context ).syncExecute();
      long localDbLastModDate = new GetBackItemLastModifyDate().syncExecute();

      // Если последняя дата модификации контента устройства больше, чем дата модификации бдешечки
      // Тогда необходимо запустить общий бекап
      if( deviceLastModDate > localDbLastModDate ){
        MyLog.d( TAG, " **Need start common backup because deviceLastModDate > localDbLastModDate" );
        return RESULT_NEED_COMMON_BACKUP;
      }

      // Если оба условия не сработали, значит бекап не нужен
      MyLog.d( TAG, " ** No Need start common backup" );
      return RESULT_BACKUP_NO_NEED;
    }

    @Override
    protected void onPostExecute( Integer resultCode ){
      // doInBackground always returns one of the three constants, so unboxing here never meets
      // null.
      switch( resultCode ){
        case RESULT_NEED_EXTRA_BACKUP:
          BackupController.startExBackup( context.getApplicationContext() );
          break;

        case RESULT_NEED_COMMON_BACKUP:
          BackupController.restartBackup(context.getApplicationContext());
          break;

        case RESULT_BACKUP_NO_NEED:
          break;
      }
    }
  }

  public class StoreImageForUpload extends AsyncTask<Uri, Void, Boolean>{
    private Context context;

    public StoreImageForUpload( Context context ){
      this.context = context;
    }

    @Override
    protected Boolean doInBackground( Uri... uris ){
      // Only the first URI is used; StoreImageForUpload is executed with a single one.
      Uri uri = uris[0];
      boolean forInsertionCompleted = false;

      Image image = Util.getImageByUri( context, uri );
      if( image != null ){
        BackupItem backupItem = BackupItem.createInstance( null, 3, 0, image );
        // The DAO insert returns the new row id, and a value above zero is taken as success.
        forInsertionCompleted = GreenDaoController.getInstance().getDaoSession().getBackupItemDao().insert( backupItem ) > 0;
      }

      return forInsertionCompleted;
    }

    @Override
    protected void onPostExecute( Boolean forInsertionCompleted ){
      if( forInsertionCompleted ){
        // restartBackup schedules an extra backup only if the current status is finished or
        // finished with errors.
        restartBackup();
      }
    }
  }
}
