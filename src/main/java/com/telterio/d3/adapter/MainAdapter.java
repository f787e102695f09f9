/*
 * Drives the main screen's tabbed pager: titles come from the Tabs string array, icons come from
 * ICONS, and pages come from four fragments created up front. instantiateItem records for each
 * position the tag the pager gives the attached fragment. refresh and cancelDialog look fragments
 * up by those tags in the FragmentManager, so they reach the instance actually attached, which
 * after a restore may differ from the one held in mFragments. A page can be refreshed only after
 * it has been instantiated once; until then its tag is empty.
 */
package com.telterio.d3.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.telterio.d3.ui.MessageFragment;
import com.telterio.d3.ui.MoreFragment;
import com.telterio.d3.ui.MyCamerasFragment;
import com.telterio.d3.ui.PublicCameraFragment;
import com.qihoo.jia.R;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

public class MainAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    FragmentManager fm;

    // indicator text
    private String[] mTabs;
    // valid fragment array
    private ArrayList<Fragment> mFragments;
    // context
    private Context mContext;

 // valid fragment tag
    private ArrayList<String> mTagList;

    // indicator icon
    private final int[] ICONS = {
            R.drawable.perm_group_my,R.drawable.perm_group_onlooker,R.drawable.perm_group_message,R.drawable.perm_group_more
    };

    public MainAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.fm = fm;
        mContext = context;
        mTabs = mContext.getResources().getStringArray(R.array.Tabs);

        // One empty tag per tab, so the list's size equals mTabs.length and bounds the position
        // check in refresh.
        mTagList = new ArrayList<String>(mTabs.length);

        mFragments = new ArrayList<Fragment>();
        mFragments.add(new MyCamerasFragment());
        mFragments.add(new PublicCameraFragment());
        mFragments.add(new MessageFragment());
        mFragments.add(new MoreFragment());

        for (int i = 0; i < mTabs.length; i++) {
            mTagList.add("");
        }

    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter asks for a page here only when no fragment under that position's
        // tag is attached yet.
        return null != mFragments ? mFragments.get(position) : null;
    }
    
    /**
     * Save tag when fragment instantiated.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The tag is stored before the superclass runs, so it is recorded whether an existing
        // fragment is reattached or a new one is added.
        mTagList.set(position, makeFragmentName(container.getId(), position));
        return super.instantiateItem(container, position);
    }

    @Override
    public int getCount() {
        // The count follows the Tabs array, while mFragments and ICONS each hold four entries
        // indexed by the same positions.
        return null != mTabs ? mTabs.length : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabs[position];
    }

    @Override
    public int getIconResId(int index) {
        return ICONS[index];
    }
    
    
    /**
     * Make fragment name.
     */
    private static String makeFragmentName(int viewId, long index) {
        // Matches the tag form FragmentPagerAdapter gives its fragments: container id 100 and
        // index 2 give android:switcher:100:2.
        return "android:switcher:" + viewId + ":" + index;
    }
    
    
    public void cancelDialog(){
        // As in refresh, the attached instance is found by its tag.
        Fragment fragment = fm.findFragmentByTag(mTagList.get(0));
        // If no MyCamerasFragment is found under the first tab's tag, including before that page
        // exists, nothing happens.
        if(fragment instanceof MyCamerasFragment){
            ((MyCamerasFragment)fragment).cancelDialog();
        }
    }
    
    
    public void refresh(int position, boolean isShowToast,boolean compel) {
        // Positions past the tab count are logged and ignored instead of throwing from
        // mTagList.get.
        if (position >= mTagList.size()) {
            Log.e(getClass().getSimpleName(), "refresh Fragment :" + position + ">mTagList.size()" + mTagList.size());
            return;
        }

        // An empty tag means instantiateItem has not yet run for this position.
        if (mTagList.get(position).equals("")) {
            Log.e(getClass().getSimpleName(), "refresh Fragment :Tag is null  position=" + position);
            return;
        }

        Fragment fragment = fm.findFragmentByTag(mTagList.get(position));
        if (fragment == null) {
            Log.e(getClass().getSimpleName(), "refresh Fragment :findFragmentByTag is null position=" + position + "tag=" + mTagList.get(position));
            return;
        }
        // Each fragment type gets its own refresh call; MoreFragment is the only one that ignores
        // the toast and force flags.
        if (fragment instanceof MyCamerasFragment) {
            ((MyCamerasFragment) fragment).updateCameras(isShowToast,compel);

        } else if (fragment instanceof PublicCameraFragment) {
            ((PublicCameraFragment) fragment).refresh(isShowToast,compel);

        } else if (fragment instanceof MessageFragment) {
            ((MessageFragment) fragment).refresh(isShowToast,compel);
        } else if (fragment instanceof MoreFragment) {
            ((MoreFragment) fragment).refresh();
        } else {
            Log.e(getClass().getSimpleName(), "refresh Fragment :unknown fragment ,position =" + position + "tag=" + mTagList.get(position));
        }
    }
    
    
}
