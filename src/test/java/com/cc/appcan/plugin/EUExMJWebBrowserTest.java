/*
 * Tests the EUExMJWebBrowser plug-in under Robolectric. Each test places an EBrowserView page in a
 * RelativeLayout window and builds the plug-in over it. Each JS method is then checked through the
 * WebView the plug-in adds beside the page, and through the javascript: URLs the plug-in loads
 * into the page.
 */
package com.cc.appcan.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.zywx.wbpalmstar.engine.EBrowserView;

@RunWith(RobolectricTestRunner.class)
public class EUExMJWebBrowserTest {
    private Activity activity;
    private RelativeLayout window;
    private EBrowserView page;
    private EUExMJWebBrowser plugin;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        window = new RelativeLayout(activity);
        page = new EBrowserView(activity);
        // The page must sit in the window before the plug-in is built, because EUExBase adds and
        // removes views through the page's parent.
        window.addView(page);
        activity.setContentView(window);
        plugin = new EUExMJWebBrowser(activity, page);
    }

    /**
     * Arguments are url, left, top, width and height; the added view lands right after the page,
     * at index 1.
     */
    private WebView open(String url) {
        plugin.open(new String[] {url, "10", "20", "300", "400"});
        return (WebView) window.getChildAt(1);
    }

    @Test
    public void openAddsWebViewAtPlaceAndLoadsUrl() {
        // With only four arguments nothing is added, so the window keeps just the page.
        plugin.open(new String[] {"http://a/", "10", "20", "300"});
        assertEquals(1, window.getChildCount());
        WebView web = open("http://a/");
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) web.getLayoutParams();
        assertEquals("10,20 300x400", lp.leftMargin + "," + lp.topMargin + " " + lp.width + "x" + lp.height);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("http://a/", shadowOf(web).getLastLoadedUrl());
        // A second open while one is showing neither adds another view nor loads the new URL into
        // the first.
        open("http://b/");
        assertEquals(2, window.getChildCount());
        assertEquals("http://a/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void closeRemovesWebViewAndOpenWorksAgain() {
        open("http://a/");
        plugin.close(new String[0]);
        assertEquals(1, window.getChildCount());
        assertEquals("http://b/", shadowOf(open("http://b/")).getLastLoadedUrl());
    }

    @Test
    public void setUrlLoadsOtherUrl() {
        WebView web = open("http://a/");
        plugin.setUrl(new String[] {"http://b/"});
        assertEquals("http://b/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void execJsRunsAfterPageLoadedAndDelay() {
        WebView web = open("http://a/");
        // Arguments are a name, a script and a delay in milliseconds. Nothing runs until the page
        // finishes and the delay then passes, so at 99 ms the URL is unchanged and at 100 ms
        // javascript:f() is loaded.
        plugin.execJs(new String[] {"f", "x=1", "100"});
        assertEquals("http://a/", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://a/");
        ShadowLooper.idleMainLooper(99, TimeUnit.MILLISECONDS);
        assertEquals("http://a/", shadowOf(web).getLastLoadedUrl());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("javascript:f()", shadowOf(web).getLastLoadedUrl());
        // Once the page has finished, a later call runs at once without waiting for its delay.
        plugin.execJs(new String[] {"g", "y=2", "100"});
        assertEquals("javascript:g()", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void interceptSendsMatchingLinkToPage() {
        WebView web = open("http://a/");
        plugin.intercept(new String[] {"pay", "buy"});
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "http://a/buy?1"));
        assertEquals("javascript:uexMJWebBrowser.cbOpen(0,0,'http://a/buy?1')", shadowOf(page).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(web, "http://a/home"));
    }

    @Test
    public void setUserAgentSetsUserAgentString() {
        WebView web = open("http://a/");
        plugin.setUserAgent(new String[] {"MJ/1.0"});
        assertEquals("MJ/1.0", web.getSettings().getUserAgentString());
    }

    @Test
    public void getMetaDataSendsManifestValueOrToastsWithoutKey() {
        // Without a key only the error toast appears and the page gets no callback.
        plugin.getMetaData(new String[0]);
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getLastLoadedUrl());
        Bundle metaData = new Bundle();
        metaData.putString("channel", "store");
        // Puts the meta-data on the package's application info, where getMetaData looks up the
        // key.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        plugin.getMetaData(new String[] {"channel"});
        assertEquals("javascript:uexMJWebBrowser.cbGetMetaData(0,0,'store')", shadowOf(page).getLastLoadedUrl());
    }
}
