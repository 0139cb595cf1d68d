/*
 * Runs one backup pass as a foreground started service that moves forward through chained
 * controller callbacks. A start command, when no controller exists yet, saves the previous status
 * and prepare-error flag, marks the status as preparing and creates the init controller. Its
 * success callback builds a queue generator and picks a queue strategy from the start flag and the
 * saved values. The generator's completion hands the list to the backup controller. Each refusal,
 * error or finish path in these callbacks ends in stopService, and onDestroy then picks a retry
 * timer in EternalService from the final status and fires a one-shot stop listener.
 */
package com.selrenix.valocloud.backupnew.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.backup.ButtonPlay;
import com.selrenix.valocloud.backupnew.controllers.BackupController;
import com.selrenix.valocloud.backupnew.controllers.BackupInitControllerEx;
import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.backupnew.controllers.HandleErrorsController;
import com.selrenix.valocloud.backupnew.controllers.QueueGeneratorController;
import com.selrenix.valocloud.backupnew.controllers.QueueGeneratorControllerEx;
import com.selrenix.valocloud.backupnew.model.BackupItemsList;
import com.selrenix.valocloud.debug.MyLog;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class BackupService extends Service {

  private static final String TAG               = "BackupService";
  /**
   * Key under which startSelf stores the start reason; onStartCommand reads it back and falls back
   * to START_FOR_EX_BACKUP when the extra is absent.
   */
  private static final String EXTRA_FLAG        = "flag";
  public static final int START_FOR_COMMON_BACKUP     = 1;
  public static final int START_FOR_EX_BACKUP     = 2;

  /**
   * Volatile, so a write from one thread is seen by readers on other threads; onCreate resets it
   * to false for every new service instance.
   */
  private static volatile boolean flagNeedAbort;
  /**
   * Set only through runRestartTimerAfterFinish (handled error code 3) and cleared at every start
   * command that begins a pass.
   */
  private static boolean needActivateRestartTimer;

  /**
   * These three values are captured in onStartCommand before the status is overwritten, and
   * startBackupEx reads them to choose which queue to build.
   */
  private int startedFlag = 0;
  private int inputBackupStatus = 0;
  private boolean wasErrorWhilePrepare = false;

  private BackupInitControllerEx backupInitController;

  /**
   * Static, so it outlives any single service instance; onDestroy invokes it once and then clears
   * it.
   */
  private static IServiceStop onServiceStopListener;

  // Controllers --------------------------------------------------------------------------
  private QueueGeneratorControllerEx mQueueGeneratorEx;
  /**
   * These controllers are assigned during a pass but never set back to null in this instance, so
   * later start commands to the same running instance are ignored until it is destroyed.
   */
  private QueueGeneratorController mQueueGenerator;
  private BackupController backupController;

  // functions -----------------------------------------------------------------------------

  public static void setNeedAbort( boolean yesNo ){
    flagNeedAbort = yesNo;
  }

  public static boolean needAbort(){
    return flagNeedAbort;
  }

  /**
   * If the service is already running, Android delivers this intent to the existing instance's
   * onStartCommand, where an active pass ignores it.
   */
  public static void startSelf( Context context, int flagStartFor ){
    Intent intent = new Intent( context, BackupService.class );
    intent.putExtra( BackupService.EXTRA_FLAG, flagStartFor );
    context.startService( intent );
  }

  public static void stopSelf(Context context){
    context.stopService( new Intent(context, BackupService.class) );
  }

  public static void setOnStopListener(IServiceStop listener){
    onServiceStopListener = listener;
  }

  /**
   * The no-argument stopSelf stops the service whatever start commands are pending, which leads to
   * onDestroy and its retry logic.
   */
  public void stopService(){
    MyLog.d( TAG, "  ####### stopService()");
    stopSelf();
  }

  private void putToForeground() {
    Notification notification;
    // From Android O a notification must name a channel, so the channel is created first; creating
    // one that already exists leaves it unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String CHANNEL_ID = "com.selrenix.valocloud.backupservice";
      String CHANNEL_NAME = "Channel One";
      NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
              CHANNEL_NAME,
              NotificationManager.IMPORTANCE_HIGH);

      notificationChannel.enableLights(true);
      notificationChannel.setLightColor(Color.RED);
      notificationChannel.setShowBadge(true);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(notificationChannel);
      notification = new Notification.Builder(this)
              .setSmallIcon(R.drawable.icon_backup_progress)
              .setContentTitle(getString(R.string.app_name))
              .setContentText(getString(R.string.backup_service_notification))
              .setChannelId(CHANNEL_ID).build();
    } else {
      notification = new Notification.Builder(this)
              .setSmallIcon(R.drawable.icon_backup_progress)
              .setContentTitle(getString(R.string.app_name))
              .setPriority(Notification.PRIORITY_MAX)
              .setDefaults(Notification.DEFAULT_LIGHTS)
              .setContentText(getString(R.string.backup_service_notification)).build();
    }

    // Called from onCreate so the service is in the foreground before any backup work starts.
    startForeground(1024, notification);
  }

  @Override
  public void onCreate(){
    super.onCreate();
    MyLog.d( TAG, "onCreate()" );
    // Cleared here so an abort request from an earlier run cannot cancel the new pass.
    BackupService.setNeedAbort( false );
    putToForeground();
  }

  public static void runRestartTimerAfterFinish(){
    needActivateRestartTimer = true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId){
    MyLog.d(TAG, "onStartCommand()");

    // На новый запрос не реагируем, если процес уже запущен
    if( mQueueGenerator == null && backupController == null && backupInitController == null){
      // Must run before the status is set to preparing below, otherwise the previous status would
      // be lost and the local-sync branch in startBackupEx could never be chosen.
      inputBackupStatus        = BackupStatusController.getStatus();
      wasErrorWhilePrepare     = BackupStatusController.isErrorWhilePrepare();
      MyLog.d( TAG, "#wasErrorWhilePrepare = " + wasErrorWhilePrepare );

      // Reset after being read; a failure in this pass sets it again for the next start.
      BackupStatusController.setErrorWhilePrepare( false );
      needActivateRestartTimer = false;

      // A null intent is what Android passes when it restarts a START_STICKY service after killing
      // it, and that case is treated as a common backup.
      if( intent == null){
        startedFlag = START_FOR_COMMON_BACKUP;
      }else{
        // For example, startSelf(ctx, START_FOR_COMMON_BACKUP) gives 1, while an intent without
        // the extra gives 2, the extra backup.
        startedFlag = intent.getIntExtra( EXTRA_FLAG, START_FOR_EX_BACKUP );
      }

      ButtonPlay.play();
      BackupStatusController.setStatus(BackupStatusController.STATUS_PREPARING);

      initBackup();
    }
    // Returned even when the request was ignored, so the system may recreate the service with a
    // null intent after it is killed.
    return START_STICKY;
  }

  // Загрузочная функция
  private void initBackup(){
    MyLog.d( TAG, "initBackup()");

    BackupStatusController.setErrorWhilePrepare( false );
    // The listener's callbacks decide the next step: success leads to startBackupEx, error stops
    // the service.
    backupInitController = new BackupInitControllerEx( onInitBackupListener );

    backupInitController.startPrepare();
  }

  // Запускается после того, как произведена проверка Активации локальных бекапов
  // ------------------------------------------------------------------------------
  private void startBackupEx(){
    // Queue choice, traced: START_FOR_EX_BACKUP wins first; otherwise a prepare error in the
    // previous run forces a full sync; otherwise a saved status such as STATUS_ON_PAUSE gives a
    // local sync of unsynced items; any other saved status, e.g. a finished pass, gives a full
    // sync.
    mQueueGenerator = new QueueGeneratorController( generateQueueListener );

    // Если настройки разрешают запускать загрузку, то продолжаем
    if( mQueueGenerator.checkCanStart() ){
      // Инициализируем Backup контроллер
      backupController = new BackupController( getApplicationContext() );

      // Запуск функции Бэкапа без участия пользователя
      if( startedFlag == START_FOR_EX_BACKUP ){
        ButtonPlay.play();
        // Создает очередь из последнего добавленного контента
        mQueueGenerator.generateFromLastAddedFiles();

      }else if( wasErrorWhilePrepare ){
        // Создает очередь из всего контента
        mQueueGenerator.generateFullSyncQueue();

      }else if( inputBackupStatus == BackupStatusController.STATUS_ON_PAUSE ||
              inputBackupStatus == BackupStatusController.STATUS_CONNECTION_ERROR ||
              inputBackupStatus == BackupStatusController.STATUS_USE_INTERNET_FORBIDDEN ||
              inputBackupStatus == BackupStatusController.STATUS_SERVER_ERROR ) {
          // Создает очередь из не синхронизированного контента
          mQueueGenerator.generateLocalSyncQueue();

      }else{
        // Создает очередь из всего контента
        mQueueGenerator.generateFullSyncQueue();
      }

      // onGenerateQueueCompleted uploads only while the status is still preparing, so if the
      // status changes before the queue arrives, the pass stops instead of uploading.
      BackupStatusController.setStatus(BackupStatusController.STATUS_PREPARING);

    }else{
      // Если настройки не позволяют проводить загрузку контента, тогда выходим из сервиса
      stopService();
    }
  }

  // Вызывается после того, как сформирована очередь загрузки
  // ------------------------------------------------------------------------------------
  private void onGenerateQueueCompleted( BackupItemsList list ){
    MyLog.d( TAG, "onGenerateQueueCompleted(QueueItemList list) size = "
            +( (list != null)? list.size() : " list is NULL") );

    // Если статус всё ещё "подготовка", тогда запускаем контроллер загрузки
    if( BackupStatusController.getStatus() == BackupStatusController.STATUS_PREPARING ){
      // The total passed on is the generator's device item count, not the size of the queued list.
      backupController.setTotalItems( mQueueGenerator.getDeviceItemsCount() );
       // The backup controller reports back through onBackupActionListener, and both of its
       // callbacks stop the service.
       backupController.start(list, onBackupActionListener);

    }else {
      MyLog.d( TAG, "Backup status != <STATUS_PREPARING>" );
      stopService();
    }
  }

  private void processingError( int handledCode ){
    // Only a handled code of 3 is acted on; every other code from HandleErrorsController is
    // ignored here.
    if( handledCode == 3 ){
      runRestartTimerAfterFinish();
    }
  }

  // ------------------------------------------------------------------------------------
  // -- Service lifecycle methods
  @Override
  public void onDestroy(){
    MyLog.d( TAG, "onDestroy()" );

    // A server error starts the 15-second restart countdown, and a connection error starts the
    // 20-second host probe; any other final status leaves no retry scheduled. Both timers share
    // one static field, so the later call replaces the earlier one.
    if( BackupStatusController.getStatus() == BackupStatusController.STATUS_SERVER_ERROR ){
      EternalService.startRestartBackupTimer( getApplicationContext() );

    } else if( BackupStatusController.getStatus() == BackupStatusController.STATUS_CONNECTION_ERROR ){
      EternalService.startBackgroundTimer();
    }

    // Cleared after the call, so a caller must register again to hear about the next stop.
    if( onServiceStopListener != null ){
      onServiceStopListener.onStop();
      onServiceStopListener = null;
    }

    super.onDestroy();
  }

  @Nullable
  @Override
  public IBinder onBind( Intent intent ){
    // Binding is not supported; the service is only started and stopped.
    return null;
  }
  // ------------------------------------------------------------------------------------

  // -------------- LISTENERS -------------------------------------------------------------
  BackupInitControllerEx.IBackupInitController onInitBackupListener = new BackupInitControllerEx.IBackupInitController() {
    @Override
    public void onCheckedSuccess(BackupInitControllerEx controller) {
      MyLog.d( TAG, "onCheckedSuccess(BackupInitControllerEx controller)" );
      // If anything changed the status while preparation ran, the pass ends without building a
      // queue.
      if( BackupStatusController.getStatus() == BackupStatusController.STATUS_PREPARING ){
        startBackupEx();
      }else{
        stopService();
      }
    }

    @Override
    public void onCheckedError(BackupInitControllerEx controller) {
      MyLog.d( TAG, "onCheckedError(BackupInitControllerEx controller)" );

      // A null controller skips error classification, but the pass is still flagged as failed and
      // stopped.
      if(controller != null){
        processingError( HandleErrorsController.handleError( controller.getException(), TAG) );
      }
      // The next start command reads this flag and then builds a full sync queue.
      BackupStatusController.setErrorWhilePrepare( true );
      stopService();
    }
  };

  QueueGeneratorControllerEx.IQueueGeneratorController mGeneratorControllerListenerEx = new QueueGeneratorControllerEx.IQueueGeneratorController() {
    @Override
    public void onGenerateCompleted(BackupItemsList list) {}

    @Override
    public void onGenerateError(SpiceException exception) {}
  };

  // --------------- Queue generator controller listeners --------------------------------------
  QueueGeneratorController.IQueueGeneratorController generateQueueListener = new QueueGeneratorController.IQueueGeneratorController() {
    @Override
    public void onGenerateCompleted(BackupItemsList list) {
      // A null list ends the pass without uploading; an empty but non-null list still goes on to
      // the status check.
      if( list != null ){
        onGenerateQueueCompleted( list );
      }else
        stopService();
    }

    @Override
    public void onGenerateError(SpiceException exception) {
      processingError( HandleErrorsController.handleError( exception, TAG) );

      // Same flag as in onCheckedError, so the next run rebuilds the full queue.
      BackupStatusController.setErrorWhilePrepare( true );
      stopService();
    }
  };
  // -----------------------------------------------------------------------------------------

  // -- IBackupController  --------------------------------------------------------------
  BackupController.IBackupController onBackupActionListener = new BackupController.IBackupController() {
    @Override
    public void onBackupFinished() {
      MyLog.d( TAG, "onBackupFinished()");
      // Any retry after a finished or interrupted pass is decided in onDestroy from the status the
      // backup controller left.
      stopService();
    }

    @Override
    public void onBackupInterrupted() {
      MyLog.d( TAG, "onBackupInterrupted()");
      stopService();
    }
  };

  /**
   * Callback run from onDestroy once the service is being torn down.
   */
  public interface IServiceStop{
    void onStop();
  }
}
