/*
 * Shows the child nodes of one folder (rootNode) in a RecyclerView, with search filtering,
 * pull-to-refresh, live server updates and file uploads into that folder; subclasses supply the
 * actual loading and navigation. onCreate resolves rootNode from the arguments or the local
 * database and falls back to defineRootNode, and initNodeList then asks the subclass for the local
 * list and the folder. Bus events are dispatched in onEventBusMessage and act only when their
 * parent id equals rootNode's id: a MsgLocalNodeListLoaded replaces originalList and redraws, and
 * MsgRedrawNodeList reloads the local list. Server change notifications fetch the node, store or
 * delete it in the local database, then post MsgRedrawNodeList so the list reloads from that
 * database. Upload results arrive as bus events and either trigger a delayed server reload or show
 * an error or a rename/new-version dialog.
 */
package com.selrenix.valocloud.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.adapters.CustomFileListAdapter;
import com.selrenix.valocloud.application.AppState;
import com.selrenix.valocloud.application.NexeticApplication;
import com.selrenix.valocloud.backupnew.utils.FileUploader;
import com.selrenix.valocloud.debug.MyLog;
import com.selrenix.valocloud.download.AsyncJobService;
import com.selrenix.valocloud.eventbus.message.MessageEvent;
import com.selrenix.valocloud.eventbus.message.MsgShowText;
import com.selrenix.valocloud.eventbus.message.actions.MsgUploadFileCompleted;
import com.selrenix.valocloud.eventbus.message.actions.MsgUploadFileError;
import com.selrenix.valocloud.eventbus.message.actions.nodes.MsgLocalNodeListLoaded;
import com.selrenix.valocloud.eventbus.message.actions.nodes.MsgNeedLoadServerNodeList;
import com.selrenix.valocloud.eventbus.message.actions.ui.MsgRedrawNodeList;
import com.selrenix.valocloud.eventbus.message.errors.MessageEventError;
import com.selrenix.valocloud.eventbus.message.errors.MsgNoNetworkException;
import com.selrenix.valocloud.eventbus.message.phoenix.MessageNodeChanged;
import com.selrenix.valocloud.fragments.warnings.WarningActionCreateNewVersion;
import com.selrenix.valocloud.fragments.warnings.WarningOnMoveToOfflineMode;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.model.UserProfileList;
import com.selrenix.valocloud.phoenix.WebSocketController;
import com.selrenix.valocloud.requests.NetworkErrorsHandler;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.upload.FileUploaderEx;
import com.selrenix.valocloud.utils.FilesUtils;
import com.selrenix.valocloud.utils.RegExp;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.selrenix.valocloud.utils.Util;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.File;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Базовый класс для поддержки списков Node
 */
public abstract class BaseNodeListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    public final static String TAG = "BaseNodeListFragment";

    /**
     * onCreate uses this id as the fallback key for its database lookup, so it needs a value
     * before onCreate runs for that lookup to find the section's folder.
     */
    protected String sectionRootNodeId;
    /**
     * Most handlers below call rootNode.getId() without a null check, so they rely on onCreate or
     * defineRootNode having set it; its id also names the websocket channel and is the parent id
     * for every upload started here.
     */
    protected Node rootNode;
    private Bundle mFragmentArgs;

    protected final int REQUEST_CODE_UPLOAD_FILE = 101;

    //загруженный с сервера список нод
    protected NodeList serverNodeList;
    //список нод из локальной базы данных
    protected NodeList localDbNodeList;
    //список нод, отображаемый на экране
    protected NodeList currentNodeList = new NodeList();

    //список пользователей, передаваемый в адаптер
    protected UserProfileList originalUserList;

    //для фильтрации списка при поиске
    protected NodeList filteredList = new NodeList();
    //основной (нефильтрованный) список
    protected NodeList originalList = null;

    //адаптер для массива для отображения на экране
    protected CustomFileListAdapter recyclerViewAdapter;

    /**
     * Both are created anew each time setupListView runs, replacing any earlier instances.
     */
    protected RecyclerView.LayoutManager mLayoutManager;
    protected RecyclerView recyclerViewList;

    //для списка
    protected boolean forceListRedraw = false;
    /**
     * Applied only when setupListView builds a fresh adapter; the swapList path in
     * redrawScreenList leaves the scroll position alone, and 0 means no scroll is made.
     */
    protected int scrollToPosition = 0;

    // для поиска
    protected SearchView searchMenuItem;
    /**
     * A non-empty value switches redrawScreenList to showing filteredList instead of the list it
     * is given; it is emptied when the search view closes and rebuilt on every text change.
     */
    protected StringBuilder searchFilterText = new StringBuilder();
    public final static int SECTION_BACKUP = 1001;
    public final static int SECTION_MY_FILES = 1002;
    //связанные с разными секциями поля
    protected String myFilesRootNodeId;
    protected String shareRootNodeId;
    protected String sharedByMeRootNodeId;
    protected String binRootNodeId;

    protected String uploadFileName;

    // SwipeRefreshLayout
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Handed to the adapter only inside setupListView, so changing them later has no effect until
     * the list view is rebuilt.
     */
    protected boolean flagNoShowSharingIcon = false;
    protected boolean flagNoShowLinksIcon = false;
    // при необходимости сброса локальной БД
    protected boolean needCleanLocalDataBase = false;

    //меню
    protected Menu mMenu;

    public BaseNodeListFragment() {
        super();
    }

    public String getSectionRootNodeId() {
        return sectionRootNodeId;
    }

    public Node getRootNode() {
        return rootNode;
    }

    /**
     * Resolves rootNode in order: the "parent.nodeId.extra" argument, else sectionRootNodeId, each
     * through a direct session load; SQLiteException is swallowed so a failing database simply
     * leaves rootNode null and falls through to defineRootNode.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        /*если параметры были переданы, то исходя из них, переопределяем rootNode,
        иначе вычисляем ноду для загрузки, как обычно*/
        Bundle arguments = getArguments();
        if (arguments != null) {
            // When arguments exist but lack this key, the value is null and the lookup below uses
            // sectionRootNodeId instead.
            String parentNodeId = arguments.getString("parent.nodeId.extra");
            try {
                rootNode = GreenDaoController.getInstance().getDaoSession().getNodeDao().getSession().load(Node.class,
                        (parentNodeId == null) ? sectionRootNodeId : parentNodeId);
            } catch (SQLiteException ignored) {
            }
        } else {
            /*пробуем взять rootNode из БД*/
            try {
                rootNode = GreenDaoController.getInstance().getDaoSession().getNodeDao().getSession().load(Node.class, sectionRootNodeId);
            } catch (SQLiteException ignored) {
            }
        }

        /*иначе идем на сервер*/
        if (rootNode == null) {
            // The title block below sees rootNode only if defineRootNode assigns it before
            // returning; if it resolves the folder later, no title is set here.
            defineRootNode();
        }
        if (rootNode != null) {
            String title = rootNode.getName();

            MyLog.d(TAG, "title = " + title);

            // Example: if rootNode's id equals binRootNodeId the title becomes label_bin; a folder
            // matching none of the four ids keeps its own name from getName.
            if (rootNode.getId().equals(myFilesRootNodeId)) {
                title = getString(R.string.label_my_files);
            } else if (rootNode.getId().equals(shareRootNodeId)) {
                title = getString(R.string.label_shared);
            } else if (rootNode.getId().equals(sharedByMeRootNodeId)) {
                title = getString(R.string.label_shared_by_me);
            } else if (rootNode.getId().equals(binRootNodeId)) {
                title = getString(R.string.label_bin);
            }
            setTitle(title);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base view must contain R.id.swipeRefreshLayout, otherwise findViewById returns null
        // and the next line throws.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        return view;
    }

    /*когда начали показывать фрагмент, подключаемся к каналу для получения сообщений о
     * состоянии нод*/
    @Override
    public void onStart() {
        super.onStart();
        // The channel name is "nodes:" plus the folder id; onStop leaves the same name, so the
        // join and leave pair up only while rootNode stays the same object between the two calls.
        if (rootNode != null) {
            WebSocketController.getInstance().joinChannel("nodes:" +
                    rootNode.getId());
        }
    }

    /*когда фрагмент прячется, то выходим из канала*/
    @Override
    public void onStop() {
        super.onStop();
        if (rootNode != null) {
            WebSocketController.getInstance().leaveChannel("nodes:" +
                    rootNode.getId());
        }
    }

    /**
     * Если находимся на поиске и начали уходить с данного фрагмента.
     */
    @Override
    public void onPause() {
        // Collapses an open search view so the query does not stay open while the fragment is
        // paused.
        closeSearchWidget();
        super.onPause();
    }

    /**
     * Закрывет строку поиска. Если ее не было открыто, то функция ничего не делает.
     *
     * @return true если строка поиска была закрыта, иначе false
     */
    public boolean closeSearchWidget() {
        // An iconified SearchView is already collapsed, so the false result lets a caller tell
        // whether anything was actually closed.
        if (searchMenuItem != null && !searchMenuItem.isIconified()) {
            searchMenuItem.onActionViewCollapsed();
            return true;
        }
        return false;
    }

    /**
     * Закрываем нижние меню. Предполагается, что в фрагменте есть меню bottomSheetMenu
     *
     * @return true если закрыли меню, иначе false
     */
    public boolean closeMenus() {
        // bottomSheetMenu comes from the base class; a missing or hidden sheet gives false.
        if (bottomSheetMenu != null && bottomSheetMenu.isSheetShowing()) {
            bottomSheetMenu.dismissSheet();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mMenu = menu;
        // прячем пункт настроек
        mMenu.findItem(R.id.action_settings).setVisible(false);

        // конфигурируем SearchView
        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        // The cast assumes the action_search item's action view is an android.widget.SearchView;
        // another widget type would throw ClassCastException.
        searchMenuItem = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchMenuItem.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // для закрытия виджета
        searchMenuItem.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false keeps SearchView's default close behaviour of clearing and
                // collapsing the field, while the stored filter text is reset here.
                searchFilterText.setLength(0);
                return false;
            }
        });

        // 获得焦点时的回调
        searchMenuItem.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean queryTextFocused) {
                // Focusing the query field dismisses an open bottom sheet so the two do not
                // overlap.
                if (queryTextFocused)
                    closeMenus();
            }
        });

        // 当文本发生变化时的回调
        searchMenuItem.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Filtering already happens on each text change, so submit does nothing extra and
                // returns false to leave the default handling to SearchView.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke rebuilds the filtered list and redraws the screen.
                changeSearchViewText(newText);
                return false;
            }
        });
    }

    /**
     * drawingForFilter is a base-class flag set from whether the query is empty. With an empty
     * query the filter "" matches every node, so filteredList becomes a copy of originalList in
     * the same order and that copy is what gets shown.
     */
    private void changeSearchViewText(String newText) {
        searchFilterText.setLength(0);
        searchFilterText.append(newText);
        if (searchFilterText.length() == 0)
            drawingForFilter = false;
        else
            drawingForFilter = true;

        //формируем отфильтрованный список и перерисовываем его
        generateFilteredList(searchFilterText.toString());
        redrawScreenList(filteredList, true);
    }

    /**
     * Формирует отфильтрованный список на основе исходного originalList и переданного фильтра.
     *
     * @param filter
     */
    protected void generateFilteredList(String filter) {
        // currentNodeList may hold this same instance, so clearing and refilling it changes what
        // currentNodeList sees in place.
        if (filteredList == null)
            filteredList = new NodeList();
        filteredList.clear();
        // исходный список может быть еще не загружен
        if (originalList == null)
            return;

        Node node;
        for (int index = 0; index < originalList.size(); index++) {
            node = originalList.get(index);
            // Case-insensitive substring match: a node named "Report.PDF" matches the filter
            // "pdf", and an empty filter matches all nodes.
            if (node.getName().toLowerCase().contains(filter.toLowerCase())) {
                filteredList.add(node);
            }
        }
    }

    /**
     * Перерисовывает список, который отображается. Есть режим работы с фильтром и без.
     */
    public void redrawScreenList(NodeList newList, boolean showEmptyDummyIfNeed) {
        //если с фильтром
        if (searchFilterText.length() > 0) {
            // With an active query the newList argument is ignored and the list is refiltered from
            // originalList, so callers must keep originalList current before calling, as
            // handleMsgLocalNodeListLoaded does.
            generateFilteredList(searchFilterText.toString());
            currentNodeList = filteredList;
        } else {
            //если без фильтра
            currentNodeList = newList;
        }

        // The empty placeholder appears only for a non-null empty list when the caller asks for
        // it; a null list goes to the adapter branch instead.
        if ((currentNodeList != null) && (currentNodeList.size() == 0) && (showEmptyDummyIfNeed)) {
            drawEmptyDummy();
            // Nulling the adapter forces the next non-empty redraw through setupListView, which
            // rebuilds the content container that the placeholder replaced.
            recyclerViewAdapter = null;
        } else {
            if (recyclerViewAdapter == null) {
                setupListView(currentNodeList);
            } else {
                //если на экране уже есть список, то просто подменяем массив внутри адаптера
                recyclerViewAdapter.swapList(currentNodeList);
            }
        }
    }

    protected void setupListView(NodeList listNode) {
        // When detached, nothing is built and recyclerViewAdapter stays null, so the next redraw
        // tries setupListView again.
        if (getActivity() == null)
            return;

        // Removes whatever the container held, such as the empty placeholder, before inflating the
        // list layout.
        contentContainer.removeAllViews();
        View contentView = View.inflate(getActivity(), R.layout.inc_recycler_view, null);
        contentContainer.addView(contentView);

        recyclerViewList = contentContainer.findViewById(R.id.list);

        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewList.setLayoutManager(mLayoutManager);

        recyclerViewAdapter = new CustomFileListAdapter(listNode);
        if (originalUserList != null) {
            recyclerViewAdapter.setUserList(originalUserList);
        }
        recyclerViewAdapter.setShowSharingFlag(flagNoShowSharingIcon);
        recyclerViewAdapter.setShowLinksFlag(flagNoShowLinksIcon);
        recyclerViewAdapter.setOnItemClickListener(new CustomFileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, int id) {
                // The adapter reports both the item id and its position; the subclass decides what
                // a click does.
                handleListItemClick(id, position);
            }
        });
        recyclerViewList.setAdapter(recyclerViewAdapter);
        RecyclerView.ItemAnimator animator = recyclerViewList.getItemAnimator();
        // Turning off change animations makes notifyItemChanged, as used by updateNode and
        // download progress, rebind the row in place instead of cross-fading it.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        if (scrollToPosition != 0) {
            recyclerViewList.getLayoutManager().scrollToPosition(scrollToPosition);
        }
    }

    /*обработчик pull-to-refresh*/
    @Override
    public void onRefresh() {
        /* помечаем, что список должен быть обновлен*/
        forceListRedraw = true;
        // A 200 ms delay before the server load; no progress dialog is opened here because the
        // swipe indicator is already showing.
        int DELAY = 200;
        fullListRefresh(DELAY);
    }

    /**
     * Перегружает содержимое ноды для текущей секции с заданной задержкой.
     */
    public void fullListRefresh(int delay) {
        if (!isAdded()) {
            return;
        }
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, normally the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadNodeListFromServer();
            }
        }, delay);
    }

    /**
     * Получает список объектов ноды для текущей секции с сервера.
     */
    public void fullListRefresh() {
        if (!isAdded()) {
            return;
        }
        // Unlike the delayed variant, this one opens the progress indicator first and always waits
        // 200 ms.
        openProgress();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadNodeListFromServer();
            }
        }, 200);
    }

    /**
     * Called from both fullListRefresh variants when their delay ends.
     */
    protected abstract void loadNodeListFromServer();

    /**
     * Called from onCreate only when neither database lookup produced rootNode.
     */
    protected abstract void defineRootNode();

    /**
     * Called from initNodeList after loadLocalNodeList.
     */
    protected abstract void loadRootNode();

    /**
     * Получить список нод из локальной базы данных
     */
    protected abstract void loadLocalNodeList();

    /**
     * Receives the id and position reported by the adapter's click listener.
     */
    protected abstract void handleListItemClick(int id, int position);

    @Override
    protected void setErrorState(String msg, int errorType) {
    }

    @Override
    protected void closePoolToRefreshProgress() {
        // Only a running swipe indicator is stopped; calling this when none is active does
        // nothing.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Обработка сетевых ошибок; при необходимости метод переопределяется.
     *
     * @param ex
     */
    protected void handleNetworkException(SpiceException ex) {
        // Only NoNetworkException is handled, and its message is posted only while a
        // pull-to-refresh is running, so loads not started by a swipe stay silent; other exception
        // types are ignored unless a subclass overrides this.
        if (ex instanceof NoNetworkException) {
            if (mSwipeRefreshLayout.isRefreshing()) {
                EventBus.getDefault().post(new MsgShowText(R.string.error_no_internet));
            }
            return;
        }
    }

    @Override
    protected boolean checkForPermission(String permission) {
        return super.checkForPermission(permission);
    }

    private void updateNodeDownloadProgress(String nodeId, int progress) {
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.setNodeDownloadProgress(nodeId, progress);
        }
    }


    /**
     * Does nothing when the user has turned the warning off; the dialog gets the current version's
     * size, or 0 when the node has no current version.
     */
    protected void showWarningDialogMoveToOfflineMode(final Node node) {
        /* если пользователь не отключил это окно*/
        if (Settings.isNoShowWarningOnOfflineMode()) {
            return;
        }
        /*показываем окно*/
        WarningOnMoveToOfflineMode.newInstance(1, node.getCurrentVersion() == null ? 0 : node.getCurrentVersion().getSize(),
                new BaseDialogFragment.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        // Confirming starts the offline transfer through moveNodeToOffline;
                        // cancelling only closes the dialog.
                        dialog.dismiss();
                        moveNodeToOffline(node);
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        dialog.dismiss();
                    }
                }).show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * A node already in MODE_OFFLINE is switched back online with no network check; any other mode
     * takes the offline path, which needs a connection and may ask for confirmation first.
     */
    protected void moveToOfflineMode(final Node node) {
        // нода уже в офлайн-режиме - возвращаем ее в онлайн
        if (node.isOffline() == Node.MODE_OFFLINE) {
            AsyncJobService.getInstance().setNodeToOnlineMode(Settings.getContext(),
                    node.getCopy(), new AsyncJobService.BaseListener<Node>() {
                        @Override
                        public void onRequestSuccess(Node currentNode) {
                            if (currentNode != null) {
                                updateNode(currentNode.getId(), currentNode);
                            }

                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {

                        }
                    });
        } else {
            if (Util.isOnline(Settings.getContext())) {
                if (Settings.isNoShowWarningOnOfflineMode()) {
                    moveNodeToOffline(node);
                } else {
                    showWarningDialogMoveToOfflineMode(node);
                }
            } else {
                showSnackMessageLong(getString(R.string.error_no_internet));
            }
        }
    }

    /**
     * The node is marked MODE_DOWNLOADING before the job starts; updateNode notifies the adapter
     * only after the service reports success with a non-null node.
     */
    private void moveNodeToOffline(Node node) {
        // помечаем ноду как ожидающую перехода в офлайн
        node.setOffline(Node.MODE_DOWNLOADING);
        AsyncJobService.getInstance().setNodeToOfflineMode(Settings.getContext(), node.getCopy(),
                new AsyncJobService.BaseListener<Node>() {
                    @Override
                    public void onRequestSuccess(Node updatedNode) {
                        if (updatedNode != null) {
                            updateNode(updatedNode.getId(), updatedNode);
                        }
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                    }
                });
    }

    /**
     * Обработчик шины событий.
     *
     * @param event Событие  шины.
     */
    @Subscribe
    @Override
    public void onEventBusMessage(MessageEvent event) {
        // Dispatch is an instanceof chain, so the first matching type wins and events matching
        // none are ignored. @Subscribe without a thread mode runs on the posting thread, so
        // handlers that touch views rely on the event being posted from the main thread.
        super.onEventBusMessage(event);
        /*событие было уже обработано, или за его обработку отвечает другой фрагмент*/
        if (event.isWasHandled()) {
            return;
        }
        if (event instanceof MessageEventError) {
            handleErrorsMessage((MessageEventError) event);
        } else if (event instanceof MsgShowText) {
            MsgShowText message = (MsgShowText) event;
            handleMsgShowText(message.getText());
        } else if (event instanceof MessageNodeChanged) {
            MessageNodeChanged message = (MessageNodeChanged) event;
            handleServerNodeChanged(message);
        } else if (event instanceof MsgRedrawNodeList) {
            MsgRedrawNodeList message = (MsgRedrawNodeList) event;
            handleMsgRedrawNodeList(message.getParentId());
        } else if (event instanceof MsgNeedLoadServerNodeList) {
            MsgNeedLoadServerNodeList message = (MsgNeedLoadServerNodeList) event;
            handleMsgNeedLoadServerNodeList(message.getParentId());
        } else if (event instanceof MsgLocalNodeListLoaded) {
            MsgLocalNodeListLoaded message = (MsgLocalNodeListLoaded) event;
            handleMsgLocalNodeListLoaded(message.getParentId(), message.getList());
        } else if (event instanceof MsgUploadFileCompleted) {
            MsgUploadFileCompleted message = (MsgUploadFileCompleted) event;
            // Upload messages carry one of two uploader types, each routed to its own overload; if
            // both are null the message is dropped.
            if (message.getUploader() != null) {
                /*старый FileUploaderEx*/
                handleMsgUploadFileCompleted(message.getUploader());
            } else if (message.getNewUploader() != null) {
                /*новый FileUploader*/
                handleMsgUploadFileCompleted(message.getNewUploader());
            }
        } else if (event instanceof MsgUploadFileError) {
            MsgUploadFileError message = (MsgUploadFileError) event;
            if (message.getUploader() != null) {
                /*старый FileUploaderEx*/
                handleMsgUploadFileError(message.getUploader());
            } else if (message.getNewUploader() != null) {
                /*новый FileUploader*/
                handleMsgUploadFileError(message.getNewUploader());
            }
        }

    }

    private void handleServerNodeChanged(MessageNodeChanged message) {
        // Action codes other than the four listed fall through and are ignored.
        switch (message.getAction()) {
            case 301:
                onServerNodeCreate(message);
                break;
            case 302:
                onServerNodeDelete(message);
                break;
            case 303:
                onServerNodeUpdate(message);
                break;
            // изменился состав нод в общей рутовой папке
            case 304:
                // An overridable hook; the base implementation does nothing.
                onSharedRootNodeChanged(message);
                break;
        }
    }

    /**
     * Вызывается когда обновилась нода о которой пришло сообщение.
     *
     * @param message
     */
    private void onServerNodeUpdate(MessageNodeChanged message) {
        // Only the id from the message is used; the full node is fetched from the server before it
        // is stored, and a failed fetch leaves the local database unchanged.
        String nodeId = message.getNodeId();
        // берем обновленные данные с сервера
        RequestService.getInstance().getNodeById(Settings.getContext(), nodeId, new RequestService.BaseListener<Node>() {
            @Override
            public void onRequestSuccess(Node result) {
                handleOnServerNodeUpdate(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {

            }
        });
    }

    /**
     * Записывает ноду в БД и инициирует перерисовку списка.
     *
     * @param updatedNode
     */
    private void handleOnServerNodeUpdate(Node updatedNode) {
        if (updatedNode != null) {
            // After the store succeeds, posting MsgRedrawNodeList with the current folder id makes
            // handleMsgRedrawNodeList reload the local list; this path does not check the node's
            // parent before storing it.
            GreenDaoController.getInstance().storeNode(updatedNode, new GreenDaoController.BaseListener() {
                @Override
                public void onRequestSuccess(Object result) {
                    EventBus.getDefault().post(new MsgRedrawNodeList(rootNode.getId()));
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {

                }
            });
        }
    }

    /**
     * Subclasses override this to react to changes in their shared root folder.
     */
    protected void onSharedRootNodeChanged(MessageNodeChanged message) {
        // Do Nothing
    }

    /**
     * Пришло сообщение, что появилась нода с соответсвующим айдишником.
     * Запрашиваем на основе пришедшего айдишника соответсвующую ноду, проверяем, что она лежит
     * в текущей папке, пишем ее в БД и перерисовываем список.
     *
     * @param message
     */
    private void onServerNodeCreate(MessageNodeChanged message) {
        String nodeId = message.getNodeId();
        // берем обновленные данные с сервера
        RequestService.getInstance().getNodeById(Settings.getContext(), nodeId, new RequestService.BaseListener<Node>() {
            @Override
            public void onRequestSuccess(Node result) {
                handleOnServerNodeCreate(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }
        });
    }

    private void handleOnServerNodeCreate(Node updatedNode) {
        // Only nodes whose parent is the current folder are stored; for example, a node created in
        // some other folder is dropped here.
        if ((updatedNode != null) && (updatedNode.getParentId().equals(rootNode.getId()))) {
            GreenDaoController.getInstance().storeNode(updatedNode, new GreenDaoController.BaseListener() {
                @Override
                public void onRequestSuccess(Object result) {
                    EventBus.getDefault().post(new MsgRedrawNodeList(rootNode.getId()));
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                }
            });
        }
    }

    /**
     * Вызывается когда удалилась нода о которой пришло сообщение.
     * Если сервер вернул статус 404, значит нода удалена.
     *
     * @param message
     */
    private void onServerNodeDelete(MessageNodeChanged message) {
        String nodeId = message.getNodeId();
        // пробуем взять ноду с сервера, чтобы проверить, что она удалена
        RequestService.getInstance().getNodeById(Settings.getContext(), nodeId, new RequestService.BaseListener<Node>() {
            @Override
            public void onRequestSuccess(Node result) {

            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // handleError turns the failure into an HTTP status; only 404 (Not Found) confirms
                // the deletion, and any other failure, such as a lost connection, keeps the local
                // copy.
                int statusCode = NetworkErrorsHandler.handleError(spiceException);
                if (statusCode == 404) {
                    deleteNodeFromLocalDb(nodeId);
                }
            }
        });
    }

    /**
     * Удаляет ноду с переданным айди из локальной БД.
     * После чего инициирует перерисовку списка.
     *
     * @param nodeId Айди ноды, которую надо удалить.
     */
    private void deleteNodeFromLocalDb(String nodeId) {
        GreenDaoController.getInstance().deleteNodeById(nodeId, new GreenDaoController.BaseListener() {
            @Override
            public void onRequestSuccess(Object result) {
                // Deleting then redrawing keeps the screen in step with the database, since the
                // redraw reloads the local list.
                EventBus.getDefault().post(new MsgRedrawNodeList(rootNode.getId()));
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }
        });
    }

    /**
     * Обновление конкретной ноды в списке
     *
     * @param id      ID обновляемой ноды
     * @param newNode обновленная нода
     */
    protected void updateNode(String id, Node newNode) {
        // Linear search by id: only the first matching entry of currentNodeList is replaced and
        // only that row is notified; if no entry matches, nothing changes.
        for (int i = 0; i < currentNodeList.size(); i++) {
            if (currentNodeList.get(i).getId().equals(id)) {
                currentNodeList.set(i, newNode);
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyItemChanged(i);
                }
                return;
            }
        }
    }

    /**
     * Loads the local list first so something can be drawn before loadRootNode does its work.
     */
    public void initNodeList() {
        /** Вычисляем, какая сейчас секция и загружаем данные с локально базы. */
        loadLocalNodeList();

        /* получаем текущую папку:
         * если в локальной БД нет папки, то эта функция сделает все что надо, в противном случае
         * она ничего не сделает */
        loadRootNode();
    }

    private void handleErrorsMessage(MessageEventError message) {
        if (message instanceof MsgNoNetworkException) {
            if (!isAdded())
                return;
        }
    }

    private void handleMsgShowText(String text) {
        showSnackMessageLong(text);
    }

    /**
     * Обработка сообщения о том, что нужно перерисовать список нод.
     *
     * @param parentId
     */
    private void handleMsgRedrawNodeList(String parentId) {
        // Events can arrive while the fragment is detached; they are dropped then.
        if (!isAdded()) {
            return;
        }
        /**
         * проверяем, что если сообщение относится к рутовой папке секции, то перерисовываем список
         * (для текущего блока данных)
         */
        String rootNodeId = rootNode.getId();
        // Example: a redraw event for another folder's id is ignored, while one for this folder
        // reloads the local list.
        if (rootNodeId != null && rootNodeId.equals(parentId)) {
            loadLocalNodeList();
        }
    }

    /**
     * Matches on the current folder and schedules a server reload after 50 ms, without opening the
     * progress indicator.
     */
    private void handleMsgNeedLoadServerNodeList(String parentId) {
        if (!isAdded()) {
            return;
        }
        String rootNodeId = rootNode.getId();
        if (rootNodeId != null && rootNodeId.equals(parentId)) {
                /* перезагружаем рутовую папку секции */
            fullListRefresh(50);
        }
    }

    private void handleMsgLocalNodeListLoaded(String parentId, NodeList list) {
        if (!isAdded()) {
            return;
        }
        String rootNodeId = rootNode.getId();
        if (rootNodeId != null && rootNodeId.equals(parentId)) {
            // originalList is set before the redraw so that an active search filters the freshly
            // loaded list rather than the old one.
            originalList = list;
            redrawScreenList(list, true);
        }
    }

    /**
     * Вызывается, когда загрузка файла завершена.
     *
     * @param event
     */
    @Deprecated
    private void handleMsgUploadFileCompleted(FileUploaderEx event) {
        if (!isAdded()) {
            return;
        }
        String rootNodeId = rootNode.getId();
        String parentId = event.getNewNode().getParentId();
        String fileName = event.getNewNode().getName();
        // The success text is posted for any finished upload, but the list reloads only when the
        // file landed in the folder shown here.
        String msg = fileName + ". " + getResources().getString(R.string.msg_the_file_has_been_uploaded_successfully);
        EventBus.getDefault().post(new MsgShowText(msg));
        if (rootNodeId != null && rootNodeId.equals(parentId)) {
            /* перезагружаем рутовую папку секции */
            fullListRefresh(50);
        }
    }

    private void handleMsgUploadFileCompleted(FileUploader event) {
        if (!isAdded()) {
            return;
        }
        String rootNodeId = rootNode.getId();
        String parentNodeId = event.getParentNodeId();
        String fileName = event.getFileName();
        String msg = fileName + ". " + getResources().getString(R.string.msg_the_file_has_been_uploaded_successfully);
        // The message goes out on the bus rather than straight to the snackbar, so every
        // MsgShowText subscriber, this fragment included, receives it.
        EventBus.getDefault().post(new MsgShowText(msg));

        if (rootNodeId != null && rootNodeId.equals(parentNodeId)) {
            /* перезагружаем рутовую папку секции */
            fullListRefresh(50);
        }
    }

    /**
     * Вызывается, когда произошла ошибка при загрузке файла.
     *
     * @param event
     */
    @Deprecated
    private void handleMsgUploadFileError(FileUploaderEx event) {
        if (!isAdded()) {
            return;
        }
        String rootNodeId = rootNode.getId();
        String parentId = event.getParentNodeId();
        if (rootNodeId != null && rootNodeId.equals(parentId)) {
            // Errors are handled only for uploads into the current folder; closing the progress
            // bars ends the indicator that startFileUpload opened.
            closeProgressBars();
            int error = event.getFileUploadError().getError();
            String msg;
            // Code 101 opens the rename/new-version dialog and 106 shows a failure text with the
            // file name appended when known; any other code only closes the progress bars.
            switch (error) {
                // файл уже существует
                case 101:
                    showCreateNewVersionDialog(event);
                    break;
                case 106:
                    msg = getString(R.string.error_msg_failed_to_upload_file) +
                            (event.getFileName() == null ? "" : " " + event.getFileName());
                    EventBus.getDefault().post(new MsgShowText(msg));
                    break;
            }
        }
    }

    private void handleMsgUploadFileError(FileUploader event) {
        if (!isAdded()) {
            return;
        }
        String rootNodeId = rootNode.getId();
        String parentNodeId = event.getParentNodeId();

        if (rootNodeId != null && rootNodeId.equals(parentNodeId)) {
            closeProgressBars();
            int errorCode = event.getErrorCode();
            String msg;
            // 100 builds its text from the exception, 108 opens the rename/new-version dialog, 111
            // names the node, and 113 and 114 add the quota or size-limit text; any other code
            // only closes the progress bars.
            switch (errorCode) {
                case 100:
                    msg = generateErrorMessage(event.getException());
                    EventBus.getDefault().post(new MsgShowText(msg));
                    break;
                // файл уже существует
                case 108:
                    showCreateNewVersionDialog(event);
                    break;
                case 111:
                    msg = getString(R.string.error_msg_failed_to_upload_file) +
                            (event.getNode().getName() == null ? "" : " " + event.getNode().getName());
                    EventBus.getDefault().post(new MsgShowText(msg));
                    break;
                case 113:
                    msg = getString(R.string.error_msg_failed_to_upload_file) + " " + event.getFileName() + " " +
                            getString(R.string.error_msg_exceeded_disk_quota);
                    EventBus.getDefault().post(new MsgShowText(msg));
                    break;
                case 114:
                    msg = getString(R.string.error_msg_failed_to_upload_file) + " " + event.getFileName() + " " +
                            getString(R.string.error_msg_exceeded_file_size_limit) + "(" +
                            Util.convertFileSize(UserData.getFileSizeLimit()) + ").";
                    EventBus.getDefault().post(new MsgShowText(msg));
                    break;
            }
        }
    }

    /**
     * Получаем и обрабатываем ошибку, полученную при неудачном запросе.
     *
     * @param e Полученное исключение.
     * @return Сообщение об ошибке.
     */
    private String generateErrorMessage(SpiceException e) {
        // handleError maps the exception to an HTTP status. For 422 (Unprocessable Entity) the
        // server's text is read from the response body only when the cause is an
        // HttpClientErrorException inside a NetworkException; otherwise the result stays an empty
        // string.
        int httpErrorCode = NetworkErrorsHandler.handleError(e);
        String serverMessage = "";
        if (httpErrorCode == 422) {
            if (e instanceof NetworkException) {
                if (e.getCause() instanceof HttpClientErrorException) {
                    String errorBody =
                            ((HttpClientErrorException) e.getCause()).getResponseBodyAsString();
                    serverMessage = NetworkErrorsHandler.getMessageFor422Code(errorBody);
                    serverMessage = String.format("%s %s",
                            BaseNodeListFragment.this.getString(R.string.error_msg_failed_to_upload_file),
                            serverMessage);
                }
            }
        } else {
            // Example: status 500 while online gives "<failed to upload> <status label> 500";
            // while offline the code is dropped and the no-internet text is used instead.
            if (AppState.isAccessToInternet()) {
                serverMessage = String.format("%s %s %d",
                        BaseNodeListFragment.this.getString(R.string.error_msg_failed_to_upload_file),
                        BaseNodeListFragment.this.getString(R.string.error_msg_http_status_code),
                        httpErrorCode);
            } else {
                serverMessage = String.format("%s. %s",
                        BaseNodeListFragment.this.getString(R.string.error_msg_failed_to_upload_file),
                        BaseNodeListFragment.this.getString(R.string.error_no_internet));
            }
        }
        return serverMessage;
    }

    @Override
    protected void startFileUpload(final String filePath) {

        // A path that does not exist starts nothing and opens no progress indicator.
        File file = new File(filePath);
        if (file.exists()) {
            Log.d("TEST12", "=== startFileUpload()");
            openProgress();
            // Every upload from this class targets rootNode's id and reports through the
            // application's shared uploader listener, which is how the completion and error bus
            // messages reach this fragment.
            FileUploader fileUploader = new FileUploader(file, rootNode.getId(), null, NexeticApplication.getInstance().getNewUploaderListener());
            fileUploader.startUpload();
        }
    }

    protected void startFileUpload(final Intent data) {
        // The intent's data URI is resolved to a file path by the Uri overload below.
        startFileUpload(data.getData());
    }

    protected void startFileUpload(final String fileName, byte[] fileData) {
        openProgress();
        // Uploads in-memory bytes under the given name into the current folder.
        final FileUploader fileUploader = new FileUploader(fileData, fileName, rootNode.getId(), null, NexeticApplication.getInstance().getNewUploaderListener());
        fileUploader.startUpload();
    }

    protected void startFileUpload(final String fileName, InputStream file) {
        openProgress();
        final FileUploader fileUploader = new FileUploader(file, fileName, rootNode.getId(), null, NexeticApplication.getInstance().getNewUploaderListener());
        fileUploader.startUpload();
    }

    protected void startFileUpload(final File file) {
        openProgress();
        final FileUploader fileUploader = new FileUploader(file, rootNode.getId(), null, NexeticApplication.getInstance().getNewUploaderListener());
        fileUploader.startUpload();
    }

    protected void startFileUpload(final Uri filePath) {
        String realPath;
        try {
            // A thrown exception shows the failure text, while a null path without an exception
            // skips the upload without any message.
            realPath = FilesUtils.getPath(Settings.getContext(), filePath);
        } catch (Exception ex) {
            realPath = null;
            handleMsgShowText(getString(R.string.error_msg_failed_to_upload_file));
        }
        /*если по данному URI не удается определить путь к файлу, то загрузку не начинаем*/
        if (realPath != null) {
            startFileUpload(realPath);
        }
    }


    /**
     * ищет в списке node-у с переданным именем
     *
     * @param nodeName
     * @return найденная нода или null
     */
    protected Node findNodeByName(String nodeName, NodeList list) {
        // Exact, case-sensitive name match returning the first hit; the list must not be null
        // because the for-each loop dereferences it.
        for (Node node : list) {
            if (node.getName().equals(nodeName)) {
                return node;
            }
        }
        return null;
    }

    /**
     * предлагаем новое имя для node-ы, на основе текущего имени
     *
     * @param fileName
     * @return свободное имя или пустая строка, если его не удалось подобрать
     */
    private String generateNextFileName(String fileName) {
        // Tries at most 100 names, each derived by RegExp.nextFileName from the previous one and
        // checked against originalList, which must therefore be loaded; if all 100 are taken the
        // result is an empty string.
        int counter = 0;
        do {
            fileName = RegExp.nextFileName(fileName);
            if (findNodeByName(fileName, originalList) == null) {
                return fileName;
            }
        } while (++counter < 100);
        return "";
    }

    protected void showCreateNewVersionDialog(final FileUploader fileUploader) {
        // The suggested free name pre-fills the dialog's rename field.
        String nextName = generateNextFileName(fileUploader.getFileName());
        WarningActionCreateNewVersion.newInstance(nextName,
                new BaseDialogFragment.CustomNoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        // Positive choice uploads the same file as a new version of the existing
                        // node.
                        openProgress();
                        fileUploader.uploadNewVersion();
                        dialog.dismiss();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onDialogNeutralClick(DialogFragment dialog) {
                        openProgress();
                        // Neutral choice takes the name from the dialog, which the user may have
                        // edited, renames the upload and starts it again.
                        String newName = ((WarningActionCreateNewVersion) dialog).getNewName();
                        fileUploader.rename(newName);
                        fileUploader.startUpload();
                        dialog.dismiss();
                    }
                }).show(getActivity().getSupportFragmentManager(), null);
    }

    protected void showCreateNewVersionDialog(final FileUploaderEx fileUploaderEx) {
        String nextName = generateNextFileName(fileUploaderEx.getFileName());
        WarningActionCreateNewVersion.newInstance(nextName,
                new BaseDialogFragment.CustomNoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        openProgress();
                        fileUploaderEx.uploadNewVersion();
                        dialog.dismiss();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onDialogNeutralClick(DialogFragment dialog) {
                        openProgress();
                        String newName = ((WarningActionCreateNewVersion) dialog).getNewName();
                        // Clearing the stored node before restarting makes the old uploader begin
                        // a fresh upload under the new name.
                        fileUploaderEx.setFileName(newName);
                        fileUploaderEx.setNewNode(null);
                        fileUploaderEx.startUpload();
                        dialog.dismiss();
                    }
                }).show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    protected boolean isSectionEmpty() {
        // Reflects what is on screen: with an active search that found nothing, the section counts
        // as empty even if originalList has nodes.
        return currentNodeList.isEmpty();
    }

    public abstract  int moveToLevelUp();

    @Override
    protected int getLayoutId() {
        // This layout has to include swipeRefreshLayout, which onCreateView looks up.
        return R.layout.fragment_nodes_list;
    }
}
