/*
 * Shows one coupon passed in as a parcelable intent extra, either as a full-screen network image
 * or as a full-screen WebView on the coupon URL. onCreate reads the coupon and picks the view from
 * its type. Tapping the image calls onClick, which swaps the image for a WebView on the same URL.
 * The action bar's home button acts as back.
 */
package com.welbezo;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.welbezo.rest.model.Coupon;
import com.welbezo.service.api.WelbeZoWebService;

import org.apache.log4j.Logger;

public class CouponDetailsActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra key that onCreate reads the coupon from;
     * WelbeZoApplication.startCouponDetailActivity writes it under this key.
     */
    public static final String COUPON_OBJECT = "coupon_object";
    /**
     * Values compared against mCoupon.type; for any other value neither view is created, but the
     * action bar title is still set.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_WEB = 2;
    private Logger mLog = Logger.getLogger("CouponDetailsActivity");
    private WebView mCouponWebView;
    private NetworkImageView mCouponImageView;
    private WelbeZoManager mWelbeZoManager;
    private Coupon mCoupon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWelbeZoManager = WelbeZoApplication.getWelbeZoManager(this);
        mCoupon = getIntent().getParcelableExtra(COUPON_OBJECT);
        // Without a coupon the activity closes at once and skips the action bar setup, so later
        // code can assume mCoupon is non-null.
        if (mCoupon == null) {
            finish();
        } else {
            mLog.info("Display coupon. Type id " + mCoupon.type + ", type as text " + mCoupon.typeText + ", URL " + mCoupon.couponURL);
            if (mCoupon.type == TYPE_IMAGE) {
                mCouponImageView = new NetworkImageView(this);
                mCouponImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The click listener is set only on the image view, so onClick runs only for image
                // coupons.
                mCouponImageView.setOnClickListener(this);
                // The image is fetched asynchronously into the view by the shared web service
                // loader.
                WelbeZoWebService.getInstance(this).loadImage(mCoupon.image, mCouponImageView);
                setContentView(mCouponImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (mCoupon.type == TYPE_WEB) {
                mCouponWebView = new WebView(this);
                // A WebViewClient keeps link navigation inside this WebView instead of handing it
                // to an external browser.
                mCouponWebView.setWebViewClient(new WebViewClient());
                mCouponWebView.setWebChromeClient(new WebChromeClient());
                // JavaScript is turned on so coupon pages that rely on scripts can run.
                mCouponWebView.getSettings().setJavaScriptEnabled(true);
                setContentView(mCouponWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mCouponWebView.loadUrl(mCoupon.couponURL);
            }
            // display information in action bar
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            // The coupon name is the title for both image and web coupons.
            actionBar.setTitle(mCoupon.name);
        }
    }

    /**
     * Back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up/home item is handled, and it returns true to consume the event; any other
        // item returns false so other handlers can take it.
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    /**
     * Replaces the image content with a new WebView on couponURL; mCoupon is non-null here because
     * the listener is registered only after the null check.
     */
    @Override
    public void onClick(View v) {
        // on click when it is image
        mCouponWebView = new WebView(this);
        mCouponWebView.setWebViewClient(new WebViewClient());
        mCouponWebView.setWebChromeClient(new WebChromeClient());
        mCouponWebView.getSettings().setJavaScriptEnabled(true);
        setContentView(mCouponWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mCouponWebView.loadUrl(mCoupon.couponURL);
    }
}
