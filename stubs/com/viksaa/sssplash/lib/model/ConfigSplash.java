// Stand-in for AwesomeSplash's ConfigSplash: what initSplash sets for the splash screen (colours,
// logo and drawable as resource ids). The reveal position is accepted and not used.
package com.viksaa.sssplash.lib.model;

import com.daimajia.androidanimations.library.Techniques;

public class ConfigSplash {
    private int backgroundColor;
    private int animCircularRevealDuration;
    private int logoSplash;
    private int animLogoSplashDuration;
    private Techniques animLogoSplashTechnique;
    private String titleSplash;
    private int titleTextColor;
    private float titleTextSize;
    private int animTitleDuration;
    private Techniques animTitleTechnique;

    public void setBackgroundColor(int colorRes) {
        backgroundColor = colorRes;
    }

    public void setAnimCircularRevealDuration(int ms) {
        animCircularRevealDuration = ms;
    }

    /**
     * This flag and the Y flag are ignored because the stub draws no circular reveal. The
     * AwesomeSplash library starts its background reveal from the side these flags name.
     */
    public void setRevealFlagX(int flag) {
    }

    public void setRevealFlagY(int flag) {
    }

    public void setLogoSplash(int drawableRes) {
        logoSplash = drawableRes;
    }

    public void setAnimLogoSplashDuration(int ms) {
        animLogoSplashDuration = ms;
    }

    public void setAnimLogoSplashTechnique(Techniques technique) {
        animLogoSplashTechnique = technique;
    }

    public void setTitleSplash(String title) {
        titleSplash = title;
    }

    public void setTitleTextColor(int colorRes) {
        titleTextColor = colorRes;
    }

    public void setTitleTextSize(float sp) {
        titleTextSize = sp;
    }

    public void setAnimTitleDuration(int ms) {
        animTitleDuration = ms;
    }

    public void setAnimTitleTechnique(Techniques technique) {
        animTitleTechnique = technique;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getAnimCircularRevealDuration() {
        return animCircularRevealDuration;
    }

    public int getLogoSplash() {
        return logoSplash;
    }

    public int getAnimLogoSplashDuration() {
        return animLogoSplashDuration;
    }

    public Techniques getAnimLogoSplashTechnique() {
        return animLogoSplashTechnique;
    }

    public String getTitleSplash() {
        return titleSplash;
    }

    public int getTitleTextColor() {
        return titleTextColor;
    }

    public float getTitleTextSize() {
        return titleTextSize;
    }

    public int getAnimTitleDuration() {
        return animTitleDuration;
    }

    public Techniques getAnimTitleTechnique() {
        return animTitleTechnique;
    }
}
