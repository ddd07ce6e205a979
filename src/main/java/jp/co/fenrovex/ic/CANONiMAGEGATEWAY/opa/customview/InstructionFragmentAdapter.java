/*
 * Pager adapter that builds one InstructionImageFragment per URL, in array order, with a page
 * count that starts as the array length.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class InstructionFragmentAdapter extends FragmentPagerAdapter {

    private String[] urls;

    private int mCount;

    /**
     * urls must not be null; its length sets the starting count.
     */
    public InstructionFragmentAdapter(FragmentManager fm, String[] urls) {
        super(fm);
        this.urls = urls;
        mCount = urls.length;
    }

    @Override
    public Fragment getItem(int position) {
        return InstructionImageFragment.newInstance(urls[position]);
    }

    @Override
    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        // Values outside 1 to 10 are ignored; a count greater than urls.length makes getItem index
        // past the array.
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }

    /**
     * 使用しないので、空は返しておく。
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

}
