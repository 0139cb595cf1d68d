/*
 * Shows a swipeable walkthrough of eight fragment pages with previous and next buttons. The pages
 * come from the FragmentInfo list through a FragmentStatePagerAdapter. Swipes and button clicks
 * both end in onPageSelected, which is the only place that updates currentPageIndex and the
 * buttons' visibility. The button handlers read that index to decide whether to move one page.
 */
package com.selrenix.valocloud.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.drawer.FragmentInfo;
import com.selrenix.valocloud.fragments.presentation.AddNewFileFragment;
import com.selrenix.valocloud.fragments.presentation.BackupFragment;
import com.selrenix.valocloud.fragments.presentation.MainMenuFragment;
import com.selrenix.valocloud.fragments.presentation.MultiSelectFragment;
import com.selrenix.valocloud.fragments.presentation.QuickActionMenuFragment;
import com.selrenix.valocloud.fragments.presentation.SharedByMeFragment;
import com.selrenix.valocloud.fragments.presentation.SharedToMeFragment;
import com.selrenix.valocloud.fragments.presentation.WelcomeFragment;

import java.util.ArrayList;
import java.util.List;

public class PresentationActivity extends AppCompatActivity implements View.OnClickListener {

	private TextView nextButton;
	private TextView prevButton;
	private ViewPager mViewPager;
	/**
	 * List order is page order: index 0 is the welcome page and index 7 is the last.
	 */
	private List<FragmentInfo> presentationsFragments = new ArrayList<FragmentInfo>(){{
		add(new FragmentInfo(0,0,WelcomeFragment.class));
		add(new FragmentInfo(0,0, BackupFragment.class));
		add(new FragmentInfo(0, 0, AddNewFileFragment.class));
		add(new FragmentInfo(0, 0, MultiSelectFragment.class));
		add(new FragmentInfo(0, 0, MainMenuFragment.class));
		add(new FragmentInfo(0, 0, QuickActionMenuFragment.class));
		add(new FragmentInfo(0,0, SharedToMeFragment.class));
		add(new FragmentInfo(0,0, SharedByMeFragment.class));
	}};
	private FragmentStatePagerAdapter mPagerAdapter;
	/**
	 * Starts at 0 to match the pager's first page. After that it changes only in onPageSelected.
	 */
	private int currentPageIndex=0;


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_presentation);
		nextButton= findViewById(R.id.finishButton);
		nextButton.setOnClickListener(this);
		prevButton=findViewById(R.id.prevButton);
		prevButton.setOnClickListener(this);
		// Hidden at start because page 0 is shown first, the same state onPageSelected sets for
		// index 0.
		prevButton.setVisibility(View.INVISIBLE);
		mViewPager=findViewById(R.id.viewPager);
		FragmentManager supportFragmentManager = getSupportFragmentManager();
		mPagerAdapter=new FragmentStatePagerAdapter(supportFragmentManager) {
			@Override
			public Fragment getItem(int position) {
				// Each call builds a new fragment with an empty Bundle. The state adapter calls
				// this whenever it needs a page it is not holding.
				return presentationsFragments.get(position).getInstance(PresentationActivity.this,new Bundle());
			}

			@Override
			public int getCount() {
				return presentationsFragments.size();
			}
		};
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				currentPageIndex=position;
				// Hide "previous" on the first page and "next" on the last one
				if(currentPageIndex==0){
					prevButton.setVisibility(View.INVISIBLE);
					nextButton.setVisibility(View.VISIBLE);
				}else if(currentPageIndex==presentationsFragments.size()-1){
					prevButton.setVisibility(View.VISIBLE);
					nextButton.setVisibility(View.INVISIBLE);
				}else{
					prevButton.setVisibility(View.VISIBLE);
					nextButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		mViewPager.setAdapter(mPagerAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The finishButton view acts as the next button.
			case R.id.finishButton:
				nextButtonClick();
				break;
			case R.id.prevButton:
				prevButtonClick();
				break;
		}
	}

	private void nextButtonClick() {
		// On index 7 of 8 this does nothing. Otherwise setCurrentItem fires onPageSelected, which
		// advances currentPageIndex and updates the buttons.
		if(currentPageIndex<presentationsFragments.size()-1){
			mViewPager.setCurrentItem(currentPageIndex+1);
		}
	}

	private void prevButtonClick() {
		// On index 0 this does nothing, so no negative index reaches the pager.
		if(currentPageIndex>0){
			mViewPager.setCurrentItem(currentPageIndex-1);
		}
	}
}
