/*
 * Sends the app's server calls through one shared RoboSpice SpiceManager that is bound to
 * CustomSpringSpiceService. Every public request method follows the same order: it starts the
 * manager with the caller's Context if needed, builds one request object from its arguments, and
 * hands that object to execute. Results arrive asynchronously through the caller's listener. In
 * every method except deletePublicExternalLink, that listener is first wrapped in a
 * CommonNetworkHandler, so failures pass through NetworkErrorsHandler.handleError before the
 * caller sees them. The manager is the only shared state: stopNetworkService stops it, and the
 * next request method starts it again.
 */
package com.selrenix.valocloud.requests;

import android.content.Context;

import com.selrenix.valocloud.model.FileBlock;
import com.selrenix.valocloud.model.UpdateUserProfileParams;
import com.selrenix.valocloud.requests.auth.AuthLoginRequest;
import com.selrenix.valocloud.requests.auth.AuthLogoutRequest;
import com.selrenix.valocloud.requests.auth.BindDeviceRequest;
import com.selrenix.valocloud.requests.auth.GetPingRequest;
import com.selrenix.valocloud.requests.auth.GetUserPreferencesRequest;
import com.selrenix.valocloud.requests.auth.GetUserPreferencesRequestStr;
import com.selrenix.valocloud.requests.auth.PostResetPasswordRequest;
import com.selrenix.valocloud.requests.auth.RegisterDeviceRequest;
import com.selrenix.valocloud.requests.auth._GetUserPreferencesRequest;
import com.selrenix.valocloud.requests.backup.CreateDirsRequest;
import com.selrenix.valocloud.requests.devices.GetDeviceList;
import com.selrenix.valocloud.requests.devices.UpdateDeviceRequest;
import com.selrenix.valocloud.requests.drives.CreateDriveRequest;
import com.selrenix.valocloud.requests.drives.GetDriveList;
import com.selrenix.valocloud.requests.drives.GetDriveListStr;
import com.selrenix.valocloud.requests.external_links.CreateExternalLinkRequest;
import com.selrenix.valocloud.requests.external_links.CreatePublicExternalLinkRequest;
import com.selrenix.valocloud.requests.external_links.DestroyExternalLinkRequest;
import com.selrenix.valocloud.requests.external_links.DestroyPublicLinkRequest;
import com.selrenix.valocloud.requests.external_links.GetExternalLinkRequest;
import com.selrenix.valocloud.requests.external_links.GetExternalLinksListRequest;
import com.selrenix.valocloud.requests.external_links.GetPublicExternalLinkListRequest;
import com.selrenix.valocloud.requests.external_links.GetPublicExternalLinkRequest;
import com.selrenix.valocloud.requests.external_links.UpdateExternalLinkRequest;
import com.selrenix.valocloud.requests.external_links.UpdatePublicExternalLinkRequest;
import com.selrenix.valocloud.requests.nodes.CopyNodeRequest;
import com.selrenix.valocloud.requests.nodes.CreateEmptyNodeRequest;
import com.selrenix.valocloud.requests.nodes.DestroyNodeRequest;
import com.selrenix.valocloud.requests.nodes.GetAllContactsRequest;
import com.selrenix.valocloud.requests.nodes.GetNodeListRequest;
import com.selrenix.valocloud.requests.nodes.GetNodeListWithExternalLinks;
import com.selrenix.valocloud.requests.nodes.GetNodePropertiesRequest;
import com.selrenix.valocloud.requests.nodes.GetNodeRequest;
import com.selrenix.valocloud.requests.nodes.GetSharedByMeRequest;
import com.selrenix.valocloud.requests.nodes.GetSharedToMeRequest;
import com.selrenix.valocloud.requests.nodes.GetTrashedNodeListRequest;
import com.selrenix.valocloud.requests.nodes.UpdateNodeRequest;
import com.selrenix.valocloud.requests.options.GetServerConfigRequest;
import com.selrenix.valocloud.requests.preferences.UpdatePreferencesRequest;
import com.selrenix.valocloud.requests.profile.DeleteAvatarRequest;
import com.selrenix.valocloud.requests.profile.GetUserProfileRequest;
import com.selrenix.valocloud.requests.profile.UpdateUserProfileNoPhotoRequest;
import com.selrenix.valocloud.requests.profile.UpdateUserProfileRequest;
import com.selrenix.valocloud.requests.shares.CreateShareRequest;
import com.selrenix.valocloud.requests.shares.DestroyShareRequest;
import com.selrenix.valocloud.requests.shares.GetSharesForNode;
import com.selrenix.valocloud.requests.shares.UpdateShareRequest;
import com.selrenix.valocloud.requests.tools.GetTimeoutRequest;
import com.selrenix.valocloud.requests.uploads.GetUploadRequest;
import com.selrenix.valocloud.requests.uploads.StartUploadFileRequest;
import com.selrenix.valocloud.requests.uploads.UploadFileBlockRequest;
import com.selrenix.valocloud.requests.uploads.UploadFileRequest;
import com.selrenix.valocloud.requests.users.GetUserListRequest;
import com.selrenix.valocloud.requests.versions.GetNodeVersionsListRequest;
import com.selrenix.valocloud.requests.versions.SetCurrentVersionRequest;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.util.List;

/**
 * Process-wide singleton facade. Callers get it through getInstance and never construct it, so all
 * requests share one manager and one cancel and stop point.
 */
public class RequestService {

    /**
     * Created lazily by the first getInstance call and then returned by every later call.
     */
    private static RequestService networkService;
    /**
     * Built once in the constructor and reused for every request. It is started on demand by
     * startNetworkService rather than here, because starting it needs a Context.
     */
    private SpiceManager contentManager;

    /**
     * Private, so getInstance is the only way to obtain an instance. The manager is created here
     * but not started.
     */
    private RequestService() {
        contentManager = new SpiceManager(CustomSpringSpiceService.class);
    }

    /**
     * The first call constructs the instance and every later call returns that same object.
     */
    public static RequestService getInstance() {
        if (networkService == null) {
            networkService = new RequestService();
        }
        return networkService;
    }

    /**
     * Every request method calls this first. Because of the isStarted check, the Context is used
     * only when the manager is not yet running; while it is started, the Context passed by later
     * callers is ignored until stopNetworkService runs.
     */
    protected void startNetworkService(Context context) {
        try {
            if (!contentManager.isStarted()) {
                // If start throws IllegalStateException, the exception is caught and ignored, so
                // the calling request method still goes on to execute its request.
                contentManager.start(context);
            }
        } catch (IllegalStateException e) {
        }
    }

    /**
     * After this, isStarted reports false, so the next request method starts the manager again
     * with its own Context.
     */
    public void stopNetworkService() {
        if (contentManager != null && contentManager.isStarted()) {
            // RoboSpice's shouldStop stops the manager and unbinds it from the service. Requests
            // issued afterwards restart the manager through startNetworkService.
            contentManager.shouldStop();
        }
    }

    /**
     * Cancels pending requests on a running manager. When the manager is not started, the method
     * does nothing, since there is nothing to cancel.
     */
    public void cancelAllRequest() {
        if (contentManager.isStarted()) {
            contentManager.cancelAllRequests();
        }
    }

    /* User preferences */
    public void storePreferencesString(Context context, String key, String value, final BaseListener listener) {
        startNetworkService(context);
        // Stores one key and value pair per call. Several preferences need several calls, each
        // with its own callback.
        UpdatePreferencesRequest request = new UpdatePreferencesRequest(context, key, value);
        // The handler keeps the caller's listener, which may be null: errors are still passed to
        // NetworkErrorsHandler and success is simply dropped.
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    /* Authorization requests */
    public void performLogin(Context context, String email, String password, String deviceId, final BaseListener listener) {
        startNetworkService(context);
        // The deviceId travels with the credentials in a single request; the listener receives
        // whatever result type AuthLoginRequest produces.
        AuthLoginRequest request = new AuthLoginRequest(context, email, password, deviceId);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performLogout(Context context, final BaseListener listener) {
        startNetworkService(context);
        // Needs only the Context, so any session details must come from the request class itself.
        AuthLogoutRequest request = new AuthLogoutRequest(context);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performPingRequest(Context context, final BaseListener listener) {
        startNetworkService(context);
        // A ping with no arguments, delivered through the same wrapped-listener path as the other
        // calls.
        GetPingRequest request = new GetPingRequest(context);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void getUserPreferences(Context context, String key, final BaseListener listener) {
        startNetworkService(context);
        // This method and the next two take the same key but build three different request
        // classes. The listener's type parameter must match the result type of the class chosen,
        // because the raw BaseListener lets the compiler skip that check.
        GetUserPreferencesRequest request = new GetUserPreferencesRequest(context, key);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void _getUserPreferences(Context context, String key, final BaseListener listener) {
        startNetworkService(context);
        // Same key and listener path as getUserPreferences, but built on
        // _GetUserPreferencesRequest.
        _GetUserPreferencesRequest request = new _GetUserPreferencesRequest(context, key);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void getUserPreferencesAsString(Context context, String key, final BaseListener listener) {
        startNetworkService(context);
        // Same key again, with GetUserPreferencesRequestStr as the request class.
        GetUserPreferencesRequestStr request = new GetUserPreferencesRequestStr(context, key);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void getServerConfig(Context context, final BaseListener listener) {
        startNetworkService(context);
        // Takes no arguments beyond the Context; the configuration comes back through the
        // listener.
        GetServerConfigRequest request = new GetServerConfigRequest(context);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performResetPassword(Context context, String email, final BaseListener listener) {
        startNetworkService(context);
        // Only the email is sent; the outcome reaches the caller through the listener.
        PostResetPasswordRequest request = new PostResetPasswordRequest(context, email);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void getDeviceList(Context context, List<String> deviceList, final BaseListener listener) {
        startNetworkService(context);
        // The deviceList is handed to the request as given, so a caller that changes the list
        // after this call may affect what is sent.
        GetDeviceList request = new GetDeviceList(context, deviceList);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void registerNewDevice(Context context, String imei, String name, String status, final BaseListener listener) {
        startNetworkService(context);
        // The imei, name and status reach the request constructor in the same order as this
        // method's parameters.
        RegisterDeviceRequest request = new RegisterDeviceRequest(context, imei, name, status);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void bindDevice(Context context, String deviceId, final BaseListener listener) {
        startNetworkService(context);
        // Takes only a device id; compare registerNewDevice, which supplies imei, name and status
        // instead.
        BindDeviceRequest request = new BindDeviceRequest(context, deviceId);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void updateDeviceStatus(Context context, String deviceId, String status, String userEmail, final BaseListener listener) {
        startNetworkService(context);
        // The userEmail goes into the request together with the device id and the new status.
        UpdateDeviceRequest request = new UpdateDeviceRequest(context, deviceId, status, userEmail);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    /* Drives */
    public void getDriveList(Context context, String driveType, final BaseListener listener) {
        startNetworkService(context);
        // Same driveType argument as getDriveListAsString, but the listener receives
        // GetDriveList's result type instead of the string variant's.
        GetDriveList request = new GetDriveList(context, driveType);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    /* Drives */
    public void getDriveListAsString(Context context, String driveType, final BaseListener listener) {
        startNetworkService(context);
        // The string counterpart of getDriveList. The listener's type must match GetDriveListStr's
        // result.
        GetDriveListStr request = new GetDriveListStr(context, driveType);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void createDrive(Context context, String name, String ownerId, String deviceId, final BaseListener listener) {
        startNetworkService(context);
        // The owner and device ids are passed through unchanged with the new drive's name.
        CreateDriveRequest request = new CreateDriveRequest(context, name, ownerId, deviceId);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    /* External links */
    public void performGetExternalLink(Context context, String linkId, final BaseListener listener) {
        startNetworkService(context);
        // Looks up one link by its own id; performGetExternalLinksList instead takes the id of the
        // node that owns the links.
        GetExternalLinkRequest request = new GetExternalLinkRequest(context, linkId);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performGetExternalLinksList(Context context, String nodeId, final BaseListener listener) {
        startNetworkService(context);
        // Lists the links that belong to the given node id.
        GetExternalLinksListRequest request = new GetExternalLinksListRequest(context, nodeId);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performCreateExternalLink(Context context, String ownerId, String name, String secret, Integer permissions, final BaseListener listener) {
        startNetworkService(context);
        // The permissions value is a boxed Integer and is forwarded as is, null included.
        CreateExternalLinkRequest request = new CreateExternalLinkRequest(context, ownerId, name, secret, permissions);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performCreatePublicExternalLink(Context context, String ownerId, String name, String secret,String password, Boolean opennetwork, final BaseListener listener) {
        startNetworkService(context);
        // The public-link variant adds a password and an opennetwork Boolean in place of the
        // permissions argument used by performCreateExternalLink.
        CreatePublicExternalLinkRequest request = new CreatePublicExternalLinkRequest(context, ownerId, name, secret, password, opennetwork);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performUpdatePublicExternalLink(Context context, String linkId, String name, String secret,String password, Boolean opennetwork, final BaseListener listener) {
        startNetworkService(context);
        // Same argument order as the create call, except that the first id names the existing link
        // rather than an owner.
        UpdatePublicExternalLinkRequest request = new UpdatePublicExternalLinkRequest(context, linkId, name, secret, password, opennetwork);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void getPublicExternalLink(Context context, String linkId, final BaseListener listener) {
        startNetworkService(context);
        // Public-link counterpart of performGetExternalLink, built on a separate request class.
        GetPublicExternalLinkRequest request = new GetPublicExternalLinkRequest(context, linkId);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void getPublicExternalLinkList(Context context, String nodeId, final BaseListener listener) {
        startNetworkService(context);
        // Takes a node id, like performGetExternalLinksList, but targets public links.
        GetPublicExternalLinkListRequest request = new GetPublicExternalLinkListRequest(context, nodeId);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void deletePublicExternalLink(Context context, String linkId, final BaseListener listener) {
        startNetworkService(context);
        DestroyPublicLinkRequest request = new DestroyPublicLinkRequest(context, linkId);
        // Unlike the other methods, the caller's listener goes to execute without a
        // CommonNetworkHandler, so failures of this request reach it without passing through
        // NetworkErrorsHandler.handleError.
        contentManager.execute(request, listener);
    }

    public void performUpdateExternalLink(Context context, String linkId, String name, String secret, Integer permissions, final BaseListener listener) {
        startNetworkService(context);
        // Mirrors performCreateExternalLink, but takes the existing linkId in the position of the
        // owner id.
        UpdateExternalLinkRequest request = new UpdateExternalLinkRequest(context, linkId, name, secret, permissions);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performDestroyExternalLink(Context context, String linkId, final BaseListener listener) {
        startNetworkService(context);
        DestroyExternalLinkRequest request = new DestroyExternalLinkRequest(context, linkId);
        // Uses a request class separate from DestroyPublicLinkRequest, so public and non-public
        // links are removed by different calls.
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    /* Nodes requests */

    public void getNodeById(Context context, String nodeId, final BaseListener listener) {
        startNetworkService(context);
        // Fetches a single node by id; getNodeProperties uses a separate request class for the
        // same id.
        GetNodeRequest request = new GetNodeRequest(context, nodeId);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performCopyNodeFromBackup(Context context, String nodeId, String parentId, final BaseListener listener) {
        startNetworkService(context);
        // Builds exactly the same CopyNodeRequest, with the same arguments, as performCopyNode
        // below. The two methods differ only in name.
        CopyNodeRequest request = new CopyNodeRequest(context, nodeId, parentId);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performCopyNode(Context context, String nodeId, String parentId, final BaseListener listener) {
        startNetworkService(context);
        // The node identified by nodeId is copied under parentId.
        CopyNodeRequest request = new CopyNodeRequest(context, nodeId, parentId);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void getNodeProperties(Context context, String nodeId, final BaseListener listener) {
        startNetworkService(context);
        // Takes the same nodeId as getNodeById but builds a GetNodePropertiesRequest.
        GetNodePropertiesRequest request = new GetNodePropertiesRequest(context, nodeId);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void getNodeList(Context context, String parentId, String nodeName, final BaseListener listener) {
        startNetworkService(context);
        // Lookup by name under a parent; the paged overload below takes numbers instead of a name.
        GetNodeListRequest request = new GetNodeListRequest(context, parentId, nodeName);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    /**
     * This method takes offset before limit, while the constructor takes limit before offset.
     */
    public void getNodeList(Context context, String parentId, int offset, int limit, final BaseListener listener) {
        startNetworkService(context);
        // Worked example: a call with offset 40 and limit 20 reaches the constructor as limit 20,
        // offset 40, so the request still asks for items 40 through 59.
        GetNodeListRequest request = new GetNodeListRequest(context, parentId, limit, offset);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    /**
     * Takes offset before limit, as getNodeList does. The trailing flags are true, false here and
     * false, true in getNodeFilesList, which is the only difference between the two.
     */
    public void getNodeFoldersList(Context context, String parentId, int offset, int limit, final BaseListener listener) {
        startNetworkService(context);
        // Arguments are passed in the same limit-then-offset order as in getNodeList.
        GetNodeListRequest request = new GetNodeListRequest(context, parentId, limit, offset, true, false);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void getNodeFilesList(Context context, String parentId, int offset, int limit, final BaseListener listener) {
        startNetworkService(context);
        // Same paging and argument order as getNodeFoldersList; only the two flags are swapped.
        GetNodeListRequest request = new GetNodeListRequest(context, parentId, limit, offset, false, true);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void getSharedByMeNodes(Context context, final BaseListener listener) {
        startNetworkService(context);
        // Takes no filter or paging arguments; the whole result comes back in one callback.
        GetSharedByMeRequest request = new GetSharedByMeRequest(context);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void getSharedToMeNodes(Context context, final BaseListener listener) {
        startNetworkService(context);
        // Counterpart of getSharedByMeNodes, built on a separate request class.
        GetSharedToMeRequest request = new GetSharedToMeRequest(context);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void getTrashedNodes(Context context, final BaseListener listener) {
        startNetworkService(context);
        // Takes no paging arguments, unlike the paged getNodeList overload.
        GetTrashedNodeListRequest request = new GetTrashedNodeListRequest(context);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    /* CREATE EMPTY NODE */
    public void performCreateFileNode(Context context, String parentId, String name, final BaseListener listener) {
        startNetworkService(context);
        // Both the type string "file" and the trailing true are fixed here, so a caller can choose
        // only the parent and the name.
        CreateEmptyNodeRequest request = new CreateEmptyNodeRequest(context, parentId, name, "file", true);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performCreateFolderNode(Context context, String parentId, String name, String type, final BaseListener listener) {
        startNetworkService(context);
        // Here the type comes from the caller and the trailing flag is false, which is the
        // opposite of performCreateFileNode.
        CreateEmptyNodeRequest request = new CreateEmptyNodeRequest(context, parentId, name, type, false);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void createdNestedDirs(Context context, String parentId, String absolutePath, final BaseListener listener) {
        startNetworkService(context);
        // The whole absolutePath goes into one request together with the parent id; this method
        // does not split the path itself.
        CreateDirsRequest request = new CreateDirsRequest(context, parentId, absolutePath);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performDestroyNode(Context context, String nodeId, final BaseListener listener) {
        startNetworkService(context);
        // A separate request class from performMarkAsDeleted, which goes through UpdateNodeRequest
        // instead.
        DestroyNodeRequest request = new DestroyNodeRequest(context, nodeId);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performRenameNode(Context context, String nodeId, String name, final BaseListener listener) {
        startNetworkService(context);
        // UpdateNodeRequest arguments are positional: node id, name, parent id and two flags. A
        // rename sets only the name and passes null for the rest.
        UpdateNodeRequest request = new UpdateNodeRequest(context, nodeId, name, null, null, null);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void moveNodeToAnotherParent(Context context, String nodeId, String nodeName, String parentId, final BaseListener listener) {
        startNetworkService(context);
        // Supplies both the name and the new parentId, with both flags null.
        UpdateNodeRequest request = new UpdateNodeRequest(context, nodeId, nodeName, parentId, null, null);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performMarkAsDeleted(Context context, String nodeId, final BaseListener listener) {
        startNetworkService(context);
        // Only the first flag is set, to true; name and parent are null.
        UpdateNodeRequest request = new UpdateNodeRequest(context, nodeId, null, null, true, null);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performUndoDeletedMark(Context context, String parentId, String nodeId, String nodeName, final BaseListener listener) {
        startNetworkService(context);
        // Sets the second flag to true and sends the name and parentId. Note that this method
        // takes parentId before nodeId, while the constructor takes nodeId first.
        UpdateNodeRequest request = new UpdateNodeRequest(context, nodeId, nodeName, parentId, null, true);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    /* Node sharing options */

    public void performGetNodeListWithExternalLinks(Context context, final BaseListener listener) {
        startNetworkService(context);
        // Takes no node id; the node list comes back through the listener.
        GetNodeListWithExternalLinks request = new GetNodeListWithExternalLinks(context);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performGetAllContacts(Context context, final BaseListener listener) {
        startNetworkService(context);
        // Takes only the Context; results are delivered the same way as the other calls.
        GetAllContactsRequest request = new GetAllContactsRequest(context);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    /* User profile requests */
    public void getUserProfile(Context context, final BaseListener listener) {
        startNetworkService(context);
        // Fetches the profile without parameters; the update methods below send it back.
        GetUserProfileRequest request = new GetUserProfileRequest(context);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void updateUserProfile(Context context, UpdateUserProfileParams params, final BaseListener listener) {
        startNetworkService(context);
        // The params object must not be null, because getAvatarFile is called on it before
        // anything else; the avatar file decides which request class is used.
        if(params.getAvatarFile() == null) {
            // Without an avatar, only the first name, last name and phone number are read from
            // params; its other fields are not sent on this path.
            UpdateUserProfileNoPhotoRequest request = new UpdateUserProfileNoPhotoRequest(context, params.getFirstName(), params.getLastName(), params.getPhoneNumber());
            contentManager.execute(request, new CommonNetworkHandler(listener));
        }
        else {
            // With an avatar present, the whole params object goes to the request.
            UpdateUserProfileRequest request = new UpdateUserProfileRequest(context, params);
            contentManager.execute(request, new CommonNetworkHandler(listener));
        }

    }

    public void performUpdateUserProfileNoImage(Context context, String firstName, String lastName, String phoneNumber, final BaseListener listener) {
        startNetworkService(context);
        // Builds the same request as the no-avatar branch of updateUserProfile, for callers that
        // hold loose fields instead of an UpdateUserProfileParams.
        UpdateUserProfileNoPhotoRequest request = new UpdateUserProfileNoPhotoRequest(context, firstName, lastName, phoneNumber);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }


    public void performDeleteAvatar(Context context, final BaseListener listener) {
        startNetworkService(context);
        // Removes the avatar with its own request class, so an avatar is never cleared by omitting
        // it from updateUserProfile.
        DeleteAvatarRequest request = new DeleteAvatarRequest(context);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    /* Upload requests */
    public void uploadFile(Context context, File file, String nodeId, final BaseListener listener) {
        startNetworkService(context);
        // Uploads a whole File in one request. The block-based calls below split an upload across
        // several requests.
        UploadFileRequest uploadFileRequest = new UploadFileRequest(context, file, nodeId);
        contentManager.execute(uploadFileRequest, new CommonNetworkHandler(listener));
    }

    public void getUploadFileStatus(Context context, String uploadId, final BaseListener listener) {
        startNetworkService(context);
        // Looks up an upload by the uploadId that the caller already holds.
        GetUploadRequest getUploadRequest = new GetUploadRequest(context, uploadId);
        contentManager.execute(getUploadRequest, new CommonNetworkHandler(listener));
    }

    public void startUploadFile(Context context, String nodeId, long size, final BaseListener listener) {
        startNetworkService(context);
        // Overload without a block size; the request class alone decides how that case is handled.
        StartUploadFileRequest request = new StartUploadFileRequest(context, nodeId, size);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void startUploadFile(Context context, String nodeId, long size,long blocksize, final BaseListener listener) {
        startNetworkService(context);
        // Same as the shorter overload, but also forwards the caller's blocksize.
        StartUploadFileRequest request = new StartUploadFileRequest(context, nodeId, size, blocksize);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void uploadFileBlock(Context context, FileBlock blockObject, final BaseListener listener) {
        startNetworkService(context);
        // Sends one FileBlock per call with the trailing flag false; the CRC32 variant below
        // differs only in passing true.
        UploadFileBlockRequest request = new UploadFileBlockRequest(context, blockObject, false);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void uploadFileBlockCRC32Check(Context context, FileBlock blockObject, final BaseListener listener) {
        startNetworkService(context);
        // Same block upload as uploadFileBlock, with the trailing flag set to true.
        UploadFileBlockRequest request = new UploadFileBlockRequest(context, blockObject, true);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    /* User list requests */
    public void performGetUserList(Context context, List<String> additionalEmails, String filter, final BaseListener listener) {
        startNetworkService(context);
        // The additionalEmails list and the filter string are passed through unchanged.
        GetUserListRequest request = new GetUserListRequest(context, additionalEmails, filter);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    /* Shares requests */
    public void performGetSharesList(Context context, String nodeId, final BaseListener listener) {
        startNetworkService(context);
        // Shares are listed for a single node id.
        GetSharesForNode request = new GetSharesForNode(context, nodeId);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performCreateShares(Context context, List<String> emails, List<String> nodes, boolean keepPermissions, final BaseListener listener) {
        startNetworkService(context);
        // Takes lists of emails and nodes, so one request can cover several users and several
        // nodes at once.
        CreateShareRequest request = new CreateShareRequest(context, emails, nodes, keepPermissions);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performUpdateShare(Context context, String shareId, boolean allowWrite, final BaseListener listener) {
        startNetworkService(context);
        // Changes only the allowWrite flag of an existing share, which is identified by its id.
        UpdateShareRequest request = new UpdateShareRequest(context, shareId, allowWrite);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performDestroyShare(Context context, String shareId, final BaseListener listener) {
        startNetworkService(context);
        // Removes the share identified by its shareId.
        DestroyShareRequest request = new DestroyShareRequest(context, shareId);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    /* Node versions request */
    public void performGetNodeVersions(Context context, String nodeId, final BaseListener listener) {
        startNetworkService(context);
        // Lists the versions of the given node.
        GetNodeVersionsListRequest request = new GetNodeVersionsListRequest(context, nodeId);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    public void performSetCurrentVersion(Context context, String nodeId, final BaseListener listener) {
        startNetworkService(context);
        // Only a node id is passed, so the request class alone determines which version becomes
        // current.
        SetCurrentVersionRequest request = new SetCurrentVersionRequest(context, nodeId);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    /*Timeout request*/
    public void performTimeoutRequest(Context context, final BaseListener listener) {
        startNetworkService(context);
        // Takes only the Context and returns its result through the usual wrapped-listener path.
        GetTimeoutRequest request = new GetTimeoutRequest(context);
        contentManager.execute(request, new CommonNetworkHandler(listener));
    }

    /**
     * T is the result type of the request. The request methods above take the raw BaseListener, so
     * the compiler does not check that T matches what the chosen request produces.
     */
    public interface BaseListener<T> extends RequestListener<T> {
        @Override
        void onRequestFailure(SpiceException spiceException);

        @Override
        void onRequestSuccess(T t);
    }

    /**
     * A non-static inner class, so each handler holds a reference to the enclosing RequestService.
     * It adds central error handling and then forwards each callback to the caller's listener.
     */
    public class CommonNetworkHandler<T> implements BaseListener<T> {

        /**
         * May be null; both callbacks check for that before forwarding.
         */
        private BaseListener<T> outerListener;

        public CommonNetworkHandler(BaseListener<T> listener) {
            this.outerListener = listener;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // The central handler runs first and always, even when there is no outer listener to
            // notify.
            NetworkErrorsHandler.handleError(spiceException);
            if (outerListener != null) {
                outerListener.onRequestFailure(spiceException);
            }
        }

        @Override
        public void onRequestSuccess(T t) {
            // The result is forwarded unchanged; with a null outer listener the result is
            // discarded.
            if (outerListener != null) {
                outerListener.onRequestSuccess(t);
            }
        }
    }
}
