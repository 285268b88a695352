/*
 * Drives the plug-in end to end as the AppCan engine would. It reads the class name from the first
 * plugin element of plugin.xml and builds that class over a page in a window. It then calls each
 * JS method by reflection, printing the WebView's URL, its placement and any new page callback
 * after each step.
 */
package com.cc.appcan.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;
import org.zywx.wbpalmstar.engine.EBrowserView;

/** The start: plays the AppCan engine and the app's page, calls each JS method of plugin.xml, prints what came of it. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Typed as Object because the class comes from plugin.xml, so every method is reached by
     * reflection.
     */
    private Object plugin;
    private RelativeLayout window;
    private EBrowserView page;
    private WebView web;
    /**
     * Last page callback already printed, so show reports each callback once.
     */
    private String callback;

    private void call(String method, String... args) throws Exception {
        // The cast stops invoke from spreading the array as varargs, so the method gets the whole
        // String[] as its one argument.
        plugin.getClass().getMethod(method, String[].class).invoke(plugin, (Object) args);
        show(method);
    }

    private void show(String step) {
        // The WebView is looked up once, after the first call, which must be open. The cached view
        // still reports its URL after close has taken it out of the window.
        if (web == null) web = (WebView) window.getChildAt(1);
        String last = shadowOf(page).getLastLoadedUrl();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) web.getLayoutParams();
        System.out.println(step + ": WebView " + shadowOf(web).getLastLoadedUrl()
                + (web.getParent() == null ? " not in window" : " at " + lp.leftMargin + "," + lp.topMargin + " size " + lp.width + "x" + lp.height)
                + (last == null || last.equals(callback) ? "" : "; the page runs " + (callback = last)));
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        window = new RelativeLayout(activity);
        page = new EBrowserView(activity);
        window.addView(page);
        activity.setContentView(window);
        Bundle metaData = new Bundle();
        metaData.putString("channel", "appcan-demo");
        // Gives getMetaData a value for channel.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;

        Element entry = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("plugin.xml")).getElementsByTagName("plugin").item(0);
        plugin = Class.forName(entry.getAttribute("className"))
                .getConstructor(Context.class, EBrowserView.class).newInstance(activity, page);
        call("open", "https://example.com/", "0", "100", "720", "1000");
        call("setUserAgent", "MJWebBrowser/1.0");
        System.out.println("user agent: " + web.getSettings().getUserAgentString());
        call("intercept", "/pay/");
        call("execJs", "hideHeader", "document.body.style.marginTop='0'", "500");
        // True means the link is refused: /pay/42 contains /pay/, while /news does not.
        show("link https://example.com/pay/42 refused " + shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/pay/42"));
        show("link https://example.com/news refused " + shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/news"));
        // execJs waits for this event, then for its 500 ms delay, which idling the main looper
        // lets pass.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.com/");
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        show("page finished, 500 ms later");
        call("setUrl", "https://example.com/news");
        call("getMetaData", "channel");
        call("close");
    }
}
