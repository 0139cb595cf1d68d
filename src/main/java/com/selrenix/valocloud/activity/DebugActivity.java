/*
 * Gives a hand-driven panel for the shared WebSocketController, where eight buttons open or close
 * the socket and join or leave channels for preferences, users and one node. onCreate inflates the
 * layout and then binds the buttons with ButterKnife. Each click reaches onClick, which picks a
 * private helper by view id. Each channel helper builds a name from a prefix, a colon and an id,
 * then passes it to joinChannel or leaveChannel. Nothing here makes connecting happen before
 * joining.
 */
package com.selrenix.valocloud.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.phoenix.WebSocketController;
import com.selrenix.valocloud.utils.UserData;

public class DebugActivity extends AppCompatActivity implements View.OnClickListener {

    //------------------------------------------------------------------------------------------------------------------------------------
    //----------------------------------------------( Variables and Objects )----------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------------
    @BindView(R.id.b_connect) protected Button mButtonConnect;
    @BindView(R.id.b_disconnect) protected Button mButtonDisconnect;
    @BindView(R.id.b_join_pref) protected Button mButtonJoinPref;
    @BindView(R.id.b_leave_pref) protected Button mButtonLeavePref;
    @BindView(R.id.b_join_node) protected Button mButtonJoinNode;
    @BindView(R.id.b_leave_node) protected Button mButtonLeaveNode;
    @BindView(R.id.b_join_bin) protected Button mButtonJoinBin;
    @BindView(R.id.b_leave_bin) protected Button mButtonLeaveBin;

    /**
     * Taken once when the activity object is constructed, before onCreate, and used by every
     * button action of that instance.
     */
    private WebSocketController mWebSocketController = WebSocketController.getInstance();

    //------------------------------------------------------------------------------------------------------------------------------------
    //-------------------------------------------------------( Setup )-----------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        // Must follow setContentView, because binding looks the buttons up in the inflated layout
        // and a required view that is absent makes it fail.
        ButterKnife.bind(this);
    }


    //------------------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------( Button Click Events )--------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------------
    @OnClick({R.id.b_connect, R.id.b_disconnect, R.id.b_join_pref, R.id.b_leave_pref, R.id.b_join_node, R.id.b_leave_node, R.id.b_join_bin, R.id.b_leave_bin})
    @Override
    public void onClick(View view) {
        // Maps ids to actions: the two bin buttons drive the users channel helpers, and any id
        // without a case falls to default and does nothing.
        switch (view.getId()){
            case R.id.b_connect:
                connect();
                break;
            case R.id.b_disconnect:
                disconnect();
                break;
            case R.id.b_join_pref:
                joinPref();
                break;
            case R.id.b_leave_pref:
                leavePref();
                break;
            case R.id.b_join_bin:
                joinUser();
                break;
            case R.id.b_leave_bin:
                leaveUser();
                break;
            case R.id.b_join_node:
                joinNode();
                break;
            case R.id.b_leave_node:
                leaveNode();
                break;
            default:
                break;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    //-----------------------------------------------------( User Interaction )--------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------------
    private void connect(){
        mWebSocketController.open();
    }

    private void disconnect(){
        mWebSocketController.close();
    }

    private void joinPref(){
        // The user id is read at click time, so an id of 42 gives the channel preferences:42; a
        // null id would give preferences:null through string concatenation.
        String channel = "preferences:" + UserData.getUserId();

        mWebSocketController.joinChannel(channel);
    }

    private void leavePref(){
        // Rebuilt the same way as in joinPref, so leaving targets the same channel as long as the
        // user id has not changed between the two clicks.
        String channel = "preferences:" + UserData.getUserId();
        mWebSocketController.leaveChannel(channel);
    }

    private void joinUser(){
        // Same scheme with the users prefix, for example users:42.
        String channel = "users:" + UserData.getUserId();

        mWebSocketController.joinChannel(channel);
    }

    private void leaveUser(){
        String channel = "users:" + UserData.getUserId();
        mWebSocketController.leaveChannel(channel);
    }

    private void leaveNode() {
        // The node id is a fixed literal, identical in leaveNode and joinNode, so both act on one
        // channel whoever the current user is.
        String channel = "nodes:abed124e-e87f-40a2-82d6-780a39bd390f";
        mWebSocketController.leaveChannel(channel);
    }

    private void joinNode() {
        String channel = "nodes:abed124e-e87f-40a2-82d6-780a39bd390f";
        mWebSocketController.joinChannel(channel);
    }
}
