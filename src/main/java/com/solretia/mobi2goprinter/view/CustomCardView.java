/*
 * Base card: a RelativeLayout that subclasses fill through addViewToCard and that starts loading
 * its data when fadeIn shows it. setToLoadingMode, setToNotLoadingMode, updateView and
 * updateServer are empty here and are meant to be overridden.
 */
package com.solretia.mobi2goprinter.view;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.solretia.SolreTiaLocation;

public class CustomCardView extends RelativeLayout {

    private CardView cardRoot;
    private View loadingView;

    private SolreTiaLocation solreTiaLocation;

    private final String TAG = CustomCardView.class.getSimpleName();

    public CustomCardView(Context context) {
        super(context);

    }

    public CustomCardView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    protected void addViewToCard(View view) {

        addView(view);
    }

    /**
     * Makes the card visible and plays R.anim.fade_in. updateView runs when the animation starts,
     * so the subclass's load begins as the card appears, not after the fade ends.
     */
    public void fadeIn() {

        setVisibility(VISIBLE);

        Animation mLoadAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);

        //-- fading animation listener --//
        Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                updateView();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        mLoadAnimation.setAnimationListener(mAnimationListener);
        startAnimation(mLoadAnimation);
    }

    /**
     * Empty hook: a call made by a subclass that doesn't override it has no effect.
     */
    public void setToLoadingMode() {

    }

    public void setToNotLoadingMode() {

    }

    public void updateView() {

    }

    public void updateServer() {

    }

}
