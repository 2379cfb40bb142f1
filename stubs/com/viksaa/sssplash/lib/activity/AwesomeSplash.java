// Stand-in for the AwesomeSplash library's splash Activity base: calls initSplash, then shows the
// configured background colour, then the logo, then the title, each animated with its daimajia
// technique for its duration, and then calls animationsFinished(). When initSplash configures
// nothing (no colour, logo or title) it shows a blank screen and still calls animationsFinished().
package com.viksaa.sssplash.lib.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.viksaa.sssplash.lib.model.ConfigSplash;

public abstract class AwesomeSplash extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public abstract void initSplash(ConfigSplash config);

    public abstract void animationsFinished();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        final ConfigSplash config = new ConfigSplash();
        initSplash(config);

        FrameLayout root = new FrameLayout(this);
        // The colour is set at once with no circular reveal, which the AwesomeSplash library
        // animates over the reveal duration. Here that duration only delays the logo.
        if (config.getBackgroundColor() != 0)
            root.setBackgroundColor(ContextCompat.getColor(this, config.getBackgroundColor()));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        final ImageView logo = new ImageView(this);
        logo.setVisibility(View.INVISIBLE);
        if (config.getLogoSplash() != 0)
            logo.setImageResource(config.getLogoSplash());
        column.addView(logo);
        final TextView title = new TextView(this);
        title.setVisibility(View.INVISIBLE);
        title.setGravity(Gravity.CENTER);
        title.setText(config.getTitleSplash());
        if (config.getTitleTextColor() != 0)
            title.setTextColor(ContextCompat.getColor(this, config.getTitleTextColor()));
        if (config.getTitleTextSize() > 0)
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getTitleTextSize());
        column.addView(title);
        root.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        final long logoStart = config.getAnimCircularRevealDuration();
        final long titleStart = logoStart + config.getAnimLogoSplashDuration();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (config.getLogoSplash() != 0)
                    play(logo, config.getAnimLogoSplashTechnique(), config.getAnimLogoSplashDuration());
            }
        }, logoStart);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (config.getTitleSplash() != null)
                    play(title, config.getAnimTitleTechnique(), config.getAnimTitleDuration());
            }
        }, titleStart);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animationsFinished();
            }
        }, titleStart + config.getAnimTitleDuration());
    }

    private void play(View view, Techniques technique, long duration) {
        view.setVisibility(View.VISIBLE);
        if (technique != null)
            YoYo.with(technique).duration(duration).playOn(view);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
