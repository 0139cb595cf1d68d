/*
 * Shows the details of one contact held in a Node that arrives in the fragment arguments under the
 * key "node". onCreate reads that Node, onCreateView looks up every view, and onViewCreated fills
 * them from the contact in the Node's current version metadata. A row that has data gets its
 * value, and some labels are hidden when their data is absent. At most three phone numbers and
 * three emails are shown. The toolbar hides the list actions, Home closes the host activity, and
 * the first phone row opens the dialer.
 */
package com.selrenix.valocloud.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.metadata.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

public class AllContactsDetailFragment extends BaseFragment {

    /**
     * Set in onCreate and read without a null check in onViewCreated, so the fragment must be
     * created with a "node" argument.
     */
    private Node currentNode;
    private CircleImageView userPhoto;
    /**
     * The phone arrays and the email arrays are index-aligned in pairs: slot i of a layout array
     * is the row that contains slot i of the matching text view array.
     */
    private LinearLayout[] layoutPhoneNumber = new LinearLayout[3];
    private TextView[] tvPhoneNumber = new TextView[3];
    private LinearLayout[] layoutEmail = new LinearLayout[3];
    private TextView[] tvEmail = new TextView[3];
    private TextView birthdate;
    private TextView post;
    private TextView organization;
    private TextView address;

    //Label
    private TextView phoneLabel;
    private TextView emailLabel;
    private TextView birthdateLabel;
    private TextView postLabel;
    private TextView organizationLabel;
    private TextView addressLabel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list screen puts the clicked Node into the arguments bundle under this same key.
        currentNode = (Node) getArguments().getSerializable("node");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        userPhoto = rootView.findViewById(R.id.photoCircleView);

        layoutPhoneNumber[0] = rootView.findViewById(R.id.layoutPhoneNumber1);
        // Only the first phone row gets a click listener. It reads the number from its text view
        // when tapped, so it dials whatever onViewCreated wrote there.
        layoutPhoneNumber[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callByPhone(tvPhoneNumber[0].getText().toString());
            }
        });
        layoutPhoneNumber[1] = rootView.findViewById(R.id.layoutPhoneNumber2);
        layoutPhoneNumber[2] = rootView.findViewById(R.id.layoutPhoneNumber3);
        tvPhoneNumber[0] = rootView.findViewById(R.id.phoneNumber1);
        tvPhoneNumber[1] = rootView.findViewById(R.id.phoneNumber2);
        tvPhoneNumber[2] = rootView.findViewById(R.id.phoneNumber3);
        phoneLabel = rootView.findViewById(R.id.phoneLabel);



        layoutEmail[0] = rootView.findViewById(R.id.layoutEmail1);
        layoutEmail[1] = rootView.findViewById(R.id.layoutEmail2);
        layoutEmail[2] = rootView.findViewById(R.id.layoutEmail3);
        tvEmail[0] = rootView.findViewById(R.id.email1);
        tvEmail[1] = rootView.findViewById(R.id.email2);
        tvEmail[2] = rootView.findViewById(R.id.email3);
        emailLabel = rootView.findViewById(R.id.emailLabel);

        birthdate = rootView.findViewById(R.id.birthdate);
        birthdateLabel = rootView.findViewById(R.id.birthdateLabel);

        post = rootView.findViewById(R.id.post);
        postLabel = rootView.findViewById(R.id.postLabel);

        organization = rootView.findViewById(R.id.organization);
        organizationLabel = rootView.findViewById(R.id.organizationLabel);

        address = rootView.findViewById(R.id.address);
        addressLabel = rootView.findViewById(R.id.addressLabel);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Contact contact = null;
        Bitmap photo = null;
        int i = 0;
        // If the current version or its metadata is null, contact stays null and the method
        // returns at once, leaving the views as they were inflated.
        if (currentNode.getCurrentVersion() != null && currentNode.getCurrentVersion().getMetaData() != null) {
            contact = currentNode.getCurrentVersion().getMetaData().getContact();
        }

        if (contact == null) return;

        // A non-null photo string is decoded as Base64 image data; otherwise a placeholder
        // drawable is shown.
        if (contact.getPhoto() != null) {
            photo = getBitmapFromBase64(contact.getPhoto());
            userPhoto.setImageBitmap(photo);
        } else {
            userPhoto.setImageResource(R.drawable.image_dummy_contact_list_photo);
        }

        // The title is the full name; without one it is the first email; without emails it is an
        // empty string.
        if (contact.getFullName() != null) {
            setTitle(contact.getFullName());
        } else if (contact.getEmails() != null && contact.getEmails().length > 0) {
            setTitle(contact.getEmails()[0]);
        } else {
            setTitle("");
        }

        String[] phoneList = contact.getPhoneNumber();

        if (phoneList != null && phoneList.length > 0) {
            for (String phone : phoneList) {

                // i counts filled rows, and null or empty entries don't use up a slot. For
                // example, with ["", "555", null, "777", "888", "999"], "555", "777" and "888"
                // fill slots 0 to 2, and the loop breaks when it reaches "999".
                if (i > 2) break;

                if (phone != null && !phone.isEmpty()) {
                    tvPhoneNumber[i].setText(phone);
                    layoutPhoneNumber[i++].setVisibility(View.VISIBLE);
                }
            }

            // The label is hidden only when the array had entries but none were usable. A null or
            // empty array leaves the label as it is.
            if (i == 0) phoneLabel.setVisibility(View.GONE);
        }

        String[] emailList = contact.getEmails();
        i = 0;

        if (emailList != null && emailList.length > 0) {
            for (String email : emailList) {

                if (i > 2) break;

                if (email != null && !email.isEmpty()) {
                    tvEmail[i].setText(email);
                    layoutEmail[i++].setVisibility(View.VISIBLE);
                }
            }

            if (i == 0) emailLabel.setVisibility(View.GONE);
        }

        // A null birthday hides the label and leaves the value view unset.
        if (contact.getBirthday() != null) {
            birthdate.setText(contact.getBirthday());
        } else {
            birthdateLabel.setVisibility(View.GONE);
        }

        // Only the first occupation is shown. Its label is hidden only when the array is non-empty
        // and its first entry is null. Organizations and addresses below follow the same pattern.
        if (contact.getOccupations() != null && contact.getOccupations().length > 0) {
            if (contact.getOccupations()[0] != null) {
                post.setText(contact.getOccupations()[0]);
            } else {
                postLabel.setVisibility(View.GONE);
            }
        }

        if (contact.getOrganizations() != null && contact.getOrganizations().length > 0) {
            if (contact.getOrganizations()[0] != null) {
                organization.setText(contact.getOrganizations()[0]);
            } else {
                organizationLabel.setVisibility(View.GONE);
            }
        }

        if (contact.getAddresses() != null && contact.getAddresses().length > 0) {
            if (contact.getAddresses()[0] != null) {
                address.setText(contact.getAddresses()[0]);
            } else {
                addressLabel.setVisibility(View.GONE);
            }
        }
    }

    private Bitmap getBitmapFromBase64(String base64String) {
        // Base64.decode throws on malformed input. BitmapFactory returns null when the bytes do
        // not form a decodable image.
        byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    @Override
    protected int getEmptyDummyLayoutId() {
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_contact_detail;
    }

    @Override
    protected boolean isSectionEmpty() {
        return false;
    }

    @Override
    protected void setErrorState(String errMsgForUser, int level) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled: Home finishes the hosting activity, and any other
        // item shows the in-development message.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                inDevelopingMessage();
        }

        return true;
    }

    private void callByPhone(String phoneNumber) {
        TelephonyManager manager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        // Devices that report PHONE_TYPE_NONE do nothing.
        if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        initToolBarMenu(menu);
    }


    /**
     * Each item is null-checked because the menu passed in may not contain it. Any that are found
     * are hidden on this screen.
     */
    private void initToolBarMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.action_multyselect);
        if (item != null) item.setVisible(false);

        item = menu.findItem(R.id.action_settings);
        if (item != null) item.setVisible(false);

        item = menu.findItem(R.id.action_find);
        if (item != null) item.setVisible(false);

        item = menu.findItem(R.id.action_search);
        if (item != null) item.setVisible(false);
    }
}
