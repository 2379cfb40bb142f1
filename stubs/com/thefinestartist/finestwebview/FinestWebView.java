// Stand-in for the FinestWebView library: its Builder takes the look (only the theme is used) and
// show(url) starts FinestWebViewActivity with extras "url" and "theme" (a style id, 0 for none).
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FinestWebView {

    public static class Builder {
        private final Context context;
        private int theme;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder theme(int theme) {
            this.theme = theme;
            return this;
        }

        /**
         * Like every setter here except theme, this ignores its argument and returns the builder,
         * whereas the FinestWebView library applies each such setting to the screen it shows.
         */
        public Builder titleDefault(String title) {
            return this;
        }

        public Builder showUrl(boolean showUrl) {
            return this;
        }

        public Builder statusBarColorRes(int colorRes) {
            return this;
        }

        public Builder toolbarColorRes(int colorRes) {
            return this;
        }

        public Builder titleColorRes(int colorRes) {
            return this;
        }

        public Builder urlColorRes(int colorRes) {
            return this;
        }

        public Builder iconDefaultColorRes(int colorRes) {
            return this;
        }

        public Builder progressBarColorRes(int colorRes) {
            return this;
        }

        public Builder stringResCopiedToClipboard(int stringRes) {
            return this;
        }

        public Builder showSwipeRefreshLayout(boolean show) {
            return this;
        }

        public Builder swipeRefreshColorRes(int colorRes) {
            return this;
        }

        public Builder menuSelector(int selectorRes) {
            return this;
        }

        public Builder menuTextGravity(int gravity) {
            return this;
        }

        public Builder menuTextPaddingRightRes(int dimenRes) {
            return this;
        }

        public Builder dividerHeight(int height) {
            return this;
        }

        public Builder gradientDivider(boolean gradient) {
            return this;
        }

        public Builder setCustomAnimations(int enterIn, int exitOut, int enterOut, int exitIn) {
            return this;
        }

        public void show(String url) {
            Intent intent = new Intent(context, FinestWebViewActivity.class)
                    .putExtra("url", url)
                    .putExtra("theme", theme);
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
