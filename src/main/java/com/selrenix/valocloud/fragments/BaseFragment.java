/*
 * Shared base for the app's screens: it inflates the subclass layout, wires common views and
 * keyboard dismissal, shows progress indicators and snackbars, and replaces content with an
 * empty-state layout. While the fragment is started it is registered on the default EventBus, so
 * text messages become long snackbars and an unauthorized-status message logs the user out. Photo
 * capture runs as a chain: permission check, camera launch into a file in the public Pictures
 * folder, a media scan, then a background poll until the file has data, and finally
 * startFileUpload. Runtime permission results are routed through handlePermissionRequestResult so
 * subclasses can react to the request codes declared here.
 */
package com.selrenix.valocloud.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.application.AppState;
import com.selrenix.valocloud.application.Constants;
import com.selrenix.valocloud.application.Logout;
import com.selrenix.valocloud.eventbus.message.MessageEvent;
import com.selrenix.valocloud.eventbus.message.MsgShowText;
import com.selrenix.valocloud.eventbus.message.system.SystemUnauthorizedStatusMessage;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.Settings;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Базовый фрагмент для других фрагментов которые понадобяться.
 */
public abstract class BaseFragment extends Fragment implements Constants, RequestService.BaseListener {

    public static final String PARAM_SHOW_MESSAGE_ON_START = "param.show.message.on.start";
    public static final String PARAM_SHOW_MESSAGE_DELAY = "param.show.message.delay";
    /**
     * Set in onAttach only when the host activity implements FragmentTransaction; otherwise it
     * stays null.
     */
    protected FragmentTransaction fragmentTransaction;

    /** заглушка для пустого списка **/
    protected abstract int getEmptyDummyLayoutId();
    protected abstract boolean isSectionEmpty();
    @LayoutRes
    protected abstract int getLayoutId();
    protected abstract void setErrorState(String errorMessage, int statusCode);

    /**
     * Заголовок для текущего фрагмента. Можно отображать его в тулбаре
     */
    private String fragmentTitle;

    /**
     * Taken from the inflater in onCreateView and later used to build the progress dialog, so
     * showProgress needs onCreateView to have run first.
     */
    protected Context context;
    protected FrameLayout contentContainer;
    private DownloadManager dm;
    private long downloadUID;

    /**
     * Request codes are distinct so each result can be matched to the call that started it; 201
     * comes back after tryTakePhoto asks for camera and storage access.
     */
    protected final int REQUEST_CODE_TAKE_PICTURE = 102;
    /**
     * Reset to null at the start of takePhoto and set only once a target file exists, so code
     * handling REQUEST_CODE_TAKE_PICTURE can find where the camera wrote the image.
     */
    protected String photoFullName;
    protected final int PERMISSIONS_REQUEST_CAMERA = 201;
    protected final int PERMISSIONS_REQUEST_FOR_DOWNLOAD_FILE = 202;
    protected final int PERMISSIONS_REQUEST_FOR_DOWNLOAD_FILE_FOR_VIEW = 203;
    protected final int PERMISSIONS_REQUEST_FOR_UPLOAD_FROM_DEVICE = 204;
    protected final int PERMISSIONS_REQUEST_FOR_UPLOAD_FROM_GALLERY = 205;
    protected final int PERMISSIONS_REQUEST_FOR_GET_FILE_FROM_OUTSIDE = 206;


    protected ProgressBar progressBar;
    protected CoordinatorLayout coordinatorLayout;
    protected ProgressDialog dialog;
    protected BottomSheetLayout bottomSheetMenu;

    /** если true, вместо обычной заглушки показывается заглушка пустого результата поиска
     */
    protected boolean drawingForFilter = false;

    public void setTitle(String title) {
        this.fragmentTitle = title;
    }

    public String getTitle() {
        return this.fragmentTitle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // FragmentTransaction here is the type from this package, not the platform one.
        if(activity instanceof FragmentTransaction)
            fragmentTransaction = (FragmentTransaction) activity;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Any of the three views looked up below may be null when the layout lacks that id;
        // openProgress and closeProgress check progressBar, but drawEmptyDummy expects
        // contentContainer to exist.
        View root = inflater.inflate(getLayoutId(), null);
        this.context = inflater.getContext();

        this.contentContainer = root.findViewById(R.id.contentContainer);
        this.progressBar = root.findViewById(R.id.progress);
        this.bottomSheetMenu = root.findViewById(R.id.bottomsheet);
        // Runs over the whole inflated tree so a tap outside a text field closes the keyboard.
        setupUI(root);

        return  root;
    }

    public void setupUI(View view) {
        // A View holds a single OnTouchListener, so this replaces any set earlier; subclasses that
        // need their own touch handling must attach it after setupUI.
        if (!(view instanceof TextInputEditText) && !(view instanceof TextInputLayout)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    // Returning false leaves the touch unconsumed, so clicks and scrolling still
                    // work after the keyboard is hidden.
                    return false;
                }
            });
        }
        // Recurses depth first; children of a text input layout are still visited, but input views
        // themselves never get the listener, so tapping a field does not hide the keyboard.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every other fragment must be hosted by a MainActivity with a support action bar or the
        // casts fail; the two excluded fragments get no options menu, title or coordinatorLayout
        // from here.
        if (!(this instanceof LoginFragment) && !(this instanceof UserProfileFragment)) {
            setHasOptionsMenu(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(fragmentTitle);
            coordinatorLayout = ((MainActivity) getActivity()).getCoordinatorLayout();
        }
    }

    /***********************************
     * утилитные методы
     ***********************************/
    protected void hideKeyboard() {
        Activity activity = getActivity();
        // Returns quietly when the fragment is detached, since no window is available.
        if (activity == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView != null) {
            // HIDE_NOT_ALWAYS leaves the keyboard open if it was forced open rather than shown
            // implicitly.
            inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    protected void drawEmptyDummy() {
        // Skipped when detached because inflating needs the activity.
        if (getActivity() != null) {
            int resourceId = getEmptyDummyLayoutId();
            // drawingForFilter overrides the subclass layout so an empty search result gets its
            // own layout instead of the normal empty-list layout.
            if (drawingForFilter) {
                resourceId = R.layout.inc_empty_find_result;
            }
            // Removes everything first, so the empty layout fully replaces the current content
            // instead of stacking on top.
            contentContainer.removeAllViews();
            contentContainer.addView(View.inflate(getActivity(), resourceId, null));
        }

    }

    /**
     * Попытка запустить камеру. Тут завязка на разрешения
     */
    protected void tryTakePhoto() {

        // разрешение на использование камеры
        boolean cameraAllowed = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        // разрешение на запись на внешнее хранилище
        boolean externalFilesAllowed = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // проверка: разрешения получены?
        if (cameraAllowed && externalFilesAllowed) {
            // разрешения получены. Запускаем камеру
            takePhoto();
        } else {
            // сначала получаем разрешения
            String[] requestAllowances = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            // Both permissions are requested even if one is already granted; the answer arrives in
            // handlePermissionRequestResult with code 201, and the base version only forwards it,
            // so a subclass must call takePhoto there.
            requestPermissions(requestAllowances, PERMISSIONS_REQUEST_CAMERA);
        }
    }

    /**
     * Запуск камеры
     */
    protected void takePhoto() {
        // Cleared first so a failed launch never leaves the path of an earlier photo behind.
        photoFullName = null;
        // запуск стандартной активити для фото
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // No camera app is launched when none can handle the capture intent, and none when the
        // file cannot be made; in both cases photoFullName stays null.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // что делать, если не получается получить файл?
            }
            if (photoFile != null) {
                photoFullName = photoFile.getAbsolutePath();
                // EXTRA_OUTPUT makes the camera write the full image to this file; the
                // FileProvider authority used is the application's package name.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(
                                getActivity().getApplicationContext(),
                                getActivity().getApplication().getPackageName(), photoFile));
                startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PICTURE);
            }
        }
    }

    protected File createImageFile() throws IOException {
        // Only a path is built: the file itself is not created, so its length stays 0 until the
        // camera writes it, which the polling task relies on.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = null;

        if (!dir.exists()) {
            // The result of mkdirs is not checked; a failure shows up later as a file that never
            // gets data.
            dir.mkdirs();
        }

        image = new File(dir, generatePhotoName());

        return image;
    }

    protected void processStoreNewPhoto(String filePhotoName) {
        // The media scan is sent before waiting, so the scan may run before the camera has
        // finished writing.
        addPictureToGallery(filePhotoName);
        // ожидаем, пока фото будет сохранено
        WaitingForStoreNewPhoto wt = new WaitingForStoreNewPhoto();
        wt.execute(filePhotoName);

    }



    /**
     * Polls on a background thread until the photo file has data, then starts the upload on the
     * main thread.
     */
    private class WaitingForStoreNewPhoto extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            // Uses the dialog from showProgress, which needs the context set in onCreateView.
            showProgress(getString(R.string.msg_wait_processing_photo));
        }
        private String fileName;

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            fileName = params[0];
            // максимальное время ожидания - 5 секунд
            final long sleepTime = 100;
            // 50 checks 100 ms apart give up after about 5 seconds: a file still empty after the
            // 50th check yields false.
            final int maxIterations = 50;
            for (int i = 0; i < maxIterations; i++) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                File workFile = new File(fileName);
                // File.length returns 0 for a missing file as well as an empty one, so both cases
                // keep the loop waiting.
                if(workFile.length() > 0) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            hideProgress();
            // The success path calls startFileUpload without checking isAdded; the failure
            // snackbar is shown only while attached.
            if(result) {
                startFileUpload(fileName);
            } else if (isAdded()) {
                showSnackMessageShort(getString(R.string.error_msg_failed_to_store_photo));
            }
        }
    }
    /**
     * Does nothing here; subclasses override it to receive the path of a photo that has been
     * written.
     */
    protected void startFileUpload(String fileName) {
    }

    /**
     * Генерация имени файла для сохранения фотки
     */
    protected String generatePhotoName() {
        // Names are unique only to the second, so two photos taken in the same second map to the
        // same file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String currentDateandTime = sdf.format(new Date());
        return getString(R.string.image_prefix) + currentDateandTime + ".jpg";
    }

    /**
     * Проверка разрешения на использование мобильного трафика в данном случае
     */
    protected boolean checkIfCanUpload() {
        // Two cases: with no connection at all the user sees the no-internet error; with a
        // connection that sync may not use, such as mobile data, they see the mobile-internet
        // warning instead.
        if (!AppState.isAccessToInternetForSync()) {
            int cantSendingMessageId = R.string.error_no_internet;
            if (AppState.isAccessToInternet()) {
                // проблема в том, что нельзя использовать мобильный интернет
                cantSendingMessageId = R.string.msg_warning_not_allow_to_use_mobile_internet;
            }
            // The message goes through EventBus and comes back to onEventBusMessage of any
            // registered fragment, which shows it as a long snackbar.
            EventBus.getDefault().post(new MsgShowText(cantSendingMessageId));
            return false;
        }
        return true;
    }

    /**
     * Показать фотографию в галлерее
     * @param filePath путь с файлу фотографии
     */
    protected void addPictureToGallery(String filePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(filePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        // The scan broadcast goes through the application-wide context from Settings rather than
        // through the fragment.
        Settings.getContext().sendBroadcast(mediaScanIntent);
    }

    /** самое нехитрое применение - просто нужно сообщить пользователю */
    protected void inDevelopingMessage() {
        // Shows a fixed short notice for options that are not yet available.
        showSnackMessageShort("Опция в разработке...");
    }

    /**
     * закрытие всех задействованных прогрессбаров. Эдакая универсальная функция зачистки
     */
    protected void closeProgressBars() {
        // Checked here so neither closing step touches views once the fragment has left its
        // activity.
        if (!this.isAdded()) {
            return;
        }
        closeProgress();
        closePoolToRefreshProgress();
    }

    protected void closeProgress() {
        if (progressBar == null) {
            return;
        }
        if (!this.isAdded()) {
            return;
        }
        progressBar.setVisibility(View.GONE);
    }

    protected void closePoolToRefreshProgress() {
        this.isAdded();
    }

    /**
     * Показ общего прогрессбара - кружка, из layout фрагмента. Предполагается, что он там инициализирован
     */
    protected void openProgress() {
        if (progressBar == null) {
            return;
        }
        if (!this.isAdded()) {
            return;
        }
        // Does nothing when the layout has no view with the progress id or the fragment is
        // detached.
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void showSnackMessageShort(String msg) {
        if(isAdded()) {
            // -1 is the support Snackbar's short duration, the same value as LENGTH_SHORT.
            Snackbar.make(coordinatorLayout, msg, -1).show();
        }
    }

    protected void showSnackMessageLong(String msg) {
        if(isAdded()) {
            Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration runs only between onStart and onStop, so event messages posted while
        // stopped do not reach this fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The base version shows only the message; statusCode and responseCode are left for overriding
     * subclasses.
     */
    protected void handleNetworkError(int statusCode, String message, int responseCode) {
        showSnackMessageShort(message);
    }

    @Override
    public void onRequestSuccess(Object result) {

    }



    /**
     * Общая реализация по обработке ошибок: только пишет в лог.
     */
    @Override
    public void onRequestFailure(SpiceException exception) {
        // Subclasses that need user-facing error handling must override this; the base only logs
        // under the TEST tag.
        Log.d("TEST", "Handle error in BaseFragment");
    }

    protected void showProgress(String text) {
        // When a dialog is already showing, the call is ignored and the new text is not applied.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new ProgressDialog(context);
        dialog.setMessage(text);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back on key down dismisses the dialog but is not consumed; the matching key
                    // up returns true so it does not also close the screen.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        dialog.dismiss();
                        return false;
                    }
                    return true;
                }
                return false;
            }
        });
        // Only the back key closes the dialog; touches outside it are ignored.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    protected void hideProgress() {
        // Does nothing when no dialog has been created yet or it is already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Subscribe
    public void onEventBusMessage(MessageEvent event) {
        if (event instanceof MsgShowText) {
            handleMsgShowText(((MsgShowText) event).getText());
            // Marked handled so the sender can tell a started fragment showed the text.
            event.setWasHandled(true);
            return;
        }
        if (event instanceof SystemUnauthorizedStatusMessage) {
            // Logout happens only from a fragment that is not the login screen and is still
            // attached.
            if (!(this instanceof LoginFragment)) {
                if (isAdded()) {
                    // не тот фрагмент, поэтому надо разлогиниться
                    Logout.logout();
                }
            }
            return;
        }
    }

    private void handleMsgShowText(String text) {
        showSnackMessageLong(text);
    }

    /*****************************************************************
     * настройки для фрагментов и разрешения
     *****************************************************************/
    protected boolean checkForPermission(String permissionCode) {
        // Uses getActivity, so it must be called while the fragment is attached.
        return ContextCompat.checkSelfPermission(getActivity(), permissionCode)
                == PackageManager.PERMISSION_GRANTED;
    }

    protected void requestForPermission(String permissionId, int callerId) {
        // The answer arrives in onRequestPermissionsResult with callerId as the request code.
        requestPermissions(new String[]{permissionId}, callerId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Routed through one overridable method so subclasses can branch on the request codes
        // declared above.
        handlePermissionRequestResult(requestCode, permissions, grantResults);

    }

    /**
     * обработка изменений списка разрешений на использование устройства
     * @param requestCode ключ, который используется при запросе разрешений
     * @param permissions разрешения, на которые пришел ответ
     * @param grantResults полученные разрешения
     */
    protected void handlePermissionRequestResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The base version has no behaviour of its own and only passes the result to the support
        // Fragment.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
