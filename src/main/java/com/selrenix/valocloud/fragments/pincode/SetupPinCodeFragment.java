/*
 * A two-step PIN setup keypad: digits go into a first list, then a repeat of the same PIN goes
 * into a second list. currentState chooses which list addDigit and removeLastDigit change, and
 * drawCircles fills one circle per digit entered. When the repeat reaches four digits, a match
 * stores the PIN through UserData and calls onSuccessInput. A mismatch shows error feedback, calls
 * onErrorInput and restarts from step one after a delay. initFirstPart touches views, so it must
 * run after onCreateView; onActivityCreated calls it.
 */
package com.selrenix.valocloud.fragments.pincode;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.pincode.OptionPinCodeActivity;
import com.selrenix.valocloud.utils.UserData;

import java.util.ArrayList;
import java.util.List;

public class SetupPinCodeFragment extends Fragment implements View.OnClickListener
{
	private static final String PARAM_TITLE = "param.title";
	/**
	 * PIN length, which is also the number of indicator circles and the size of circlesImageView.
	 */
	private static final int PIN_LEN = 4;
	public static final int STATE_ENTER_PIN = 1;
	private static final int STATE_REPEAT_PIN = 2;
	/**
	 * Optional host callbacks; each notification is skipped while this is null.
	 */
	IActions mListener;
	private ImageView[] circlesImageView = new ImageView[PIN_LEN];
	private TextView labelTextView;
	private TextView mButton00;
	private TextView mButton01;
	private TextView mButton02;
	private TextView mButton03;
	private TextView mButton04;
	private TextView mButton05;
	private TextView mButton06;
	private TextView mButton07;
	private TextView mButton08;
	private TextView mButton09;
	private ImageView mButtonDel;
	/**
	 * Digits from step one, in tap order.
	 */
	private List<Integer> firstUserInput = new ArrayList<>();
	/**
	 * Digits from the confirmation step, compared element by element against firstUserInput.
	 */
	private List<Integer> secondUserInput = new ArrayList<>();
	private int currentState = STATE_ENTER_PIN;
	private String title;

	public interface IActions
	{
		void onSuccessInput();

		void onErrorInput();

		void onBackButtonPressed();
	}

	public static SetupPinCodeFragment getInstance(String title)
	{
		SetupPinCodeFragment fragment = new SetupPinCodeFragment();
		Bundle args = new Bundle();
		args.putString(PARAM_TITLE, title);
		fragment.setArguments(args);
		return fragment;
	}

	public void setListener(IActions listener)
	{
		mListener = listener;
	}

	/**
	 * Lets the host see which step is active, for example to decide what a back press should do.
	 */
	public int getCurrentState()
	{
		return currentState;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		title = getArguments().getString(PARAM_TITLE, "");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_pincode_setup, container, false);
		circlesImageView[0] = root.findViewById(R.id.circle1);
		circlesImageView[1] = root.findViewById(R.id.circle2);
		circlesImageView[2] = root.findViewById(R.id.circle3);
		circlesImageView[3] = root.findViewById(R.id.circle4);

		labelTextView = root.findViewById(R.id.labelTextView);

		mButton00 = root.findViewById(R.id.button_0);
		mButton00.setOnClickListener(this);
		mButton01 = root.findViewById(R.id.button_1);
		mButton01.setOnClickListener(this);
		mButton02 = root.findViewById(R.id.button_2);
		mButton02.setOnClickListener(this);
		mButton03 = root.findViewById(R.id.button_3);
		mButton03.setOnClickListener(this);
		mButton04 = root.findViewById(R.id.button_4);
		mButton04.setOnClickListener(this);
		mButton05 = root.findViewById(R.id.button_5);
		mButton05.setOnClickListener(this);
		mButton06 = root.findViewById(R.id.button_6);
		mButton06.setOnClickListener(this);
		mButton07 = root.findViewById(R.id.button_7);
		mButton07.setOnClickListener(this);
		mButton08 = root.findViewById(R.id.button_8);
		mButton08.setOnClickListener(this);
		mButton09 = root.findViewById(R.id.button_9);
		mButton09.setOnClickListener(this);
		mButtonDel = root.findViewById(R.id.button_delete);
		mButtonDel.setOnClickListener(this);

		return root;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		((OptionPinCodeActivity) getActivity()).getSupportActionBar().setTitle(title);
		setHasOptionsMenu(true);
		// Starts every new view at step one with an empty first entry and empty circles.
		initFirstPart();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.button_0:
				addDigit(0);
				break;
			case R.id.button_1:
				addDigit(1);
				break;
			case R.id.button_2:
				addDigit(2);
				break;
			case R.id.button_3:
				addDigit(3);
				break;
			case R.id.button_4:
				addDigit(4);
				break;
			case R.id.button_5:
				addDigit(5);
				break;
			case R.id.button_6:
				addDigit(6);
				break;
			case R.id.button_7:
				addDigit(7);
				break;
			case R.id.button_8:
				addDigit(8);
				break;
			case R.id.button_9:
				addDigit(9);
				break;
			case R.id.button_delete:
				removeLastDigit();
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				handleBackButtonPressed();
				break;
		}
		return true;
	}

	private void handleBackButtonPressed()
	{
		if (mListener != null)
		{
			mListener.onBackButtonPressed();
		}
	}

	/**
	 * Does not clear secondUserInput; initSecondPart does that when step two begins.
	 */
	public void initFirstPart()
	{
		currentState = STATE_ENTER_PIN;
		firstUserInput.clear();
		labelTextView.setText(R.string.label_enter_new_pin);
		drawCircles(0);
	}

	public void initSecondPart()
	{
		currentState = STATE_REPEAT_PIN;
		secondUserInput.clear();
		labelTextView.setText(R.string.label_confirm_new_pin);
		drawCircles(0);
	}

	/**
	 * True only at exactly PIN_LEN digits. A null list counts as not done.
	 */
	private boolean isInputDone(List<Integer> userInput)
	{
		if (userInput == null)
		{
			return false;
		}
		if (userInput.size() == PIN_LEN)
		{
			return true;
		}
		return false;
	}

	/**
	 * Tapping 1, 2, 3, 4 in step one fills circles one to four. The fourth tap then reaches
	 * handleInputDone, which switches to step two and redraws all circles empty at once.
	 */
	private void addDigit(int digit)
	{
		if (currentState == STATE_ENTER_PIN)
		{
			firstUserInput.add(digit);
			drawCircles(firstUserInput.size());
			if (isInputDone(firstUserInput))
			{
				handleInputDone();
			}
		}
		else if (currentState == STATE_REPEAT_PIN)
		{
			secondUserInput.add(digit);
			drawCircles(secondUserInput.size());
			if (isInputDone(secondUserInput))
			{
				handleInputDone();
			}
		}
	}

	/**
	 * Does nothing on an empty list. For example, with three digits entered it removes the third
	 * and leaves two circles filled.
	 */
	private void removeLastDigit()
	{
		if (currentState == STATE_ENTER_PIN)
		{
			int size = firstUserInput.size();
			if (size > 0)
			{
				firstUserInput.remove(size - 1);
				drawCircles(size - 1);
			}
		}
		else if (currentState == STATE_REPEAT_PIN)
		{
			int size = secondUserInput.size();
			if (size > 0)
			{
				secondUserInput.remove(size - 1);
				drawCircles(size - 1);
			}
		}
	}

	/**
	 * Fills the first userInputLength circles and empties the rest. For example, 2 gives circles 0
	 * and 1 filled and circles 2 and 3 empty. Values above PIN_LEN fill all four.
	 */
	private void drawCircles(int userInputLength)
	{
		for (int i = 0; i < PIN_LEN; i++)
		{
			if (i < userInputLength)
			{
				circlesImageView[i].setImageResource(R.drawable.circle_fill);
			}
			else
			{
				circlesImageView[i].setImageResource(R.drawable.circle);
			}
		}
	}

	/**
	 * Moves from step one to step two, or from step two to comparing the two entries.
	 */
	private void handleInputDone()
	{
		if (currentState == STATE_ENTER_PIN)
		{
			initSecondPart();
		}
		else if (currentState == STATE_REPEAT_PIN)
		{
			checkInput();
		}
	}

	/**
	 * Equal only when both lists are non-null, have the same length and hold the same digits in
	 * the same positions.
	 */
	private boolean comparePins(List<Integer> pin1, List<Integer> pin2)
	{
		if (pin1 == null || pin2 == null)
		{
			return false;
		}
		if (pin1.size() != pin2.size())
		{
			return false;
		}
		for (int i = 0; i < pin1.size(); i++)
		{
			if (pin1.get(i) != pin2.get(i))
			{
				return false;
			}
		}
		return true;
	}

	private void checkInput()
	{
		if (comparePins(firstUserInput, secondUserInput))
		{
			// Joins the four digits in order, so [0, 7, 0, 3] becomes "0703" and leading zeros are
			// kept. It relies on firstUserInput holding exactly PIN_LEN entries, which isInputDone
			// ensured before step two began.
			UserData.storeUserPin(String.valueOf(firstUserInput.get(0)) + String.valueOf(firstUserInput.get(1)) + String.valueOf(firstUserInput.get(2)) + String.valueOf(firstUserInput.get(3)));
			handleOnCorrectInput();
		}
		else
		{
			showWrongInput();
		}
	}

	private void handleOnCorrectInput()
	{
		if (mListener != null)
		{
			mListener.onSuccessInput();
		}
	}

	private void handleOnErrorInput()
	{
		if (mListener != null)
		{
			mListener.onErrorInput();
		}
	}

	/**
	 * In order, this turns all circles to the error image, vibrates for 500 ms, notifies the
	 * listener, shakes the whole view, and after 1500 ms returns to step one. Both entries must
	 * then be typed again.
	 */
	private void showWrongInput()
	{
		for (int i = 0; i < PIN_LEN; i++)
		{
			circlesImageView[i].setImageResource(R.drawable.circle_fill_error);
		}
		Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(500);
		handleOnErrorInput();

		Animation shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shaking);
		getView().startAnimation(shakeAnimation);

		// A Handler built with no arguments posts to the current thread's Looper, here the UI
		// thread, so initFirstPart can safely update views.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				initFirstPart();
			}
		}, 1500);
	}
}
