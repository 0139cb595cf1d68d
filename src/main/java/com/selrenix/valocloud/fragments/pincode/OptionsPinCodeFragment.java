/*
 * A PIN settings screen: it shows a turn-on/turn-off row, a change-PIN row and a fingerprint
 * toggle, and passes row taps to a host-supplied IActions listener. The PIN-in-use flag is read
 * from the arguments in onCreate, before onCreateView uses it to choose the label and hide rows.
 * detectFingerPrint runs in onActivityCreated, after the views exist, and can only make the
 * fingerprint row visible. The toggle writes straight to LocalSettings, and the host activity
 * decides what happens on each tap.
 */
package com.selrenix.valocloud.fragments.pincode;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.pincode.OptionPinCodeActivity;
import com.selrenix.valocloud.utils.LocalSettings;

public class OptionsPinCodeFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Bundle key under which getInstance stores the PIN-in-use flag.
	 */
	private static final String PARAM_USED_PIN = "param_used_pin";

	private LinearLayout changePinLayout;
	private LinearLayout useTouchIdLayout;
	private TextView turnOnTextView;
	private TextView changePinTextView;
	private SwitchCompat touchIdSwitch;
	/**
	 * Stays false when the fragment has no arguments, so both PIN-dependent rows are then hidden.
	 */
	private boolean isPinUsed = false;
	/**
	 * May be null; row taps are then ignored.
	 */
	private IActions mListener;

	/**
	 * The flag goes into the fragment arguments rather than a field, so it is still readable in
	 * onCreate when the system recreates the fragment.
	 */
	public static OptionsPinCodeFragment getInstance(boolean isPinUsed)
	{
		OptionsPinCodeFragment fragment = new OptionsPinCodeFragment();
		Bundle args = new Bundle();
		args.putBoolean(PARAM_USED_PIN, isPinUsed);
		fragment.setArguments(args);
		return fragment;
	}

	public interface IActions
	{
		void onTurnOnPinClick();

		void onChangePinClick();
	}

	public void setListener(IActions listener)
	{
		this.mListener = listener;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null)
		{
			isPinUsed = bundle.getBoolean(PARAM_USED_PIN, false);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_pincode_options, container, false);

		changePinLayout = root.findViewById(R.id.changePinLinearLayout);
		useTouchIdLayout = root.findViewById(R.id.useTouchIdLinearLayout);

		turnOnTextView = root.findViewById(R.id.turnOnPinTextView);

		// The same text view serves as both the turn-on and the turn-off action, so
		// onTurnOnPinClick fires in both cases and the host must tell them apart.
		if (isPinUsed)
		{
			turnOnTextView.setText(R.string.btn_turn_off_pin);
		}
		else
		{
			changePinLayout.setVisibility(View.GONE);
			useTouchIdLayout.setVisibility(View.GONE);
		}
		turnOnTextView.setOnClickListener(this);

		changePinTextView = root.findViewById(R.id.changePinTextView);
		changePinTextView.setOnClickListener(this);

		touchIdSwitch = root.findViewById(R.id.useTouchIdSwitch);
		// The stored value is applied before the listener is attached, so setting the initial
		// state does not write back to LocalSettings.
		touchIdSwitch.setChecked(LocalSettings.isUseFingerPrint());
		touchIdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				LocalSettings.setUseFingerPrint(isChecked);
			}
		});
		return root;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				getActivity().finish();
				break;
		}
		// Every menu item counts as handled, including items other than home.
		return true;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		((OptionPinCodeActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_pin_code_options);
		detectFingerPrint();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.turnOnPinTextView:
				if (mListener != null)
				{
					mListener.onTurnOnPinClick();
				}
				break;
			case R.id.changePinTextView:
				if (mListener != null)
				{
					mListener.onChangePinClick();
				}
				break;
		}
	}

	private void detectFingerPrint()
	{
		// Fingerprint APIs exist only from API 23 (M). On older devices the row keeps the
		// visibility set by onCreateView and the layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
			// Every check must pass, the PIN included, before the row is shown. The row is never
			// hidden here.
			if (fingerprintManager != null && fingerprintManager.isHardwareDetected() && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED && fingerprintManager.hasEnrolledFingerprints() && isPinUsed)
			{
				useTouchIdLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
