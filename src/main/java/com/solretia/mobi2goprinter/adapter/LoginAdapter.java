package com.solretia.mobi2goprinter.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solretia.mobi2goprinter.R;

/**
 * The two login pages: 0 takes the API key, 1 takes username and password. Pages are added to
 * the pager itself, because LoginFragment finds their fields through the pager.
 */
public class LoginAdapter extends PagerAdapter {
    private static final int[] PAGE_LAYOUTS = {R.layout.login_page_api_key, R.layout.login_page_credentials};
    private Context context;

    public LoginAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return PAGE_LAYOUTS.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(PAGE_LAYOUTS[position], container, false);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
