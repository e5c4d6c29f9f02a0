/*
 * Overlay that mimics a bottom sheet: a dark layer covers the screen and an info panel with
 * gondola, level and position texts slides up from the bottom. show makes the view visible, slides
 * the panel from the view's height to 0 and fades the layer in. hide does the reverse and sets the
 * view GONE when the slide ends. Tapping the dark layer hides the sheet. The animationInProgress
 * flag is set when a slide starts and cleared when it ends, and any show or hide call made during
 * a slide skips its animation.
 */
package com.dalnetia.janis.picking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnetia.janis.picking.R;

public class FakeBottomSheet extends FrameLayout {

    private static final int ANIMATION_DURATION = 300;

    private TextView txtGondola;
    private TextView txtLevel;
    private TextView txtPosition;
    private View layer;
    private LinearLayout info;
    private boolean animationInProgress = false;

    public FakeBottomSheet(Context context) {
        this(context, null);
    }

    public FakeBottomSheet(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FakeBottomSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.fake_bottom_sheet_layout, this);

        txtGondola = (TextView)findViewById(R.id.ubication3d_gondola);
        txtLevel = (TextView)findViewById(R.id.bottom_sheet_level);
        txtPosition = (TextView)findViewById(R.id.bottom_sheet_position);
        layer = findViewById(R.id.bottom_sheet_dark_layer);
        info = (LinearLayout) findViewById(R.id.bottom_sheet_info);

        layer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
    }

    public void hide() {
        if (!animationInProgress)
            info.startAnimation(getPopUpAnimation(0, getHeight(), new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animationInProgress = true;
                    fadeView(layer, 1, 0);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view is removed from the layout only after the panel has slid fully
                    // down.
                    setVisibility(View.GONE);
                    animationInProgress = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            }));
    }

    public void show() {
        // Visibility is set even when a running slide causes the animation below to be skipped.
        setVisibility(View.VISIBLE);

        if (!animationInProgress)
            info.startAnimation(getPopUpAnimation(getHeight(), 0, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animationInProgress = true;
                    fadeView(layer, 0, 1);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationInProgress = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            }));
    }

    public void setGondola(String gondola) {
        txtGondola.setText(gondola);
    }

    public void setLevel(String level) {
        txtLevel.setText(level);
    }

    public void setPosition(String position) {
        txtPosition.setText(position);
    }

    private Animation getPopUpAnimation(int y1, int y2, Animation.AnimationListener listener) {
        // Only the vertical offset changes, in pixels, from y1 to y2 over 300 ms, speeding up as
        // it goes.
        Animation anim = new TranslateAnimation(0, 0, y1, y2);
        anim.setDuration(ANIMATION_DURATION);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setAnimationListener(listener);
        return anim;
    }

    private void fadeView(View view, int fromAlpha, int toAlpha) {
        Animation anim = new AlphaAnimation(fromAlpha, toAlpha);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(ANIMATION_DURATION);
        // setAnimation attaches the fade rather than starting it directly; it runs when the layer
        // is next drawn, alongside the panel slide that the caller started.
        view.setAnimation(anim);
    }
}
