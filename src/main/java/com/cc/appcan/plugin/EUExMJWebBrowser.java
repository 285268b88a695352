/*
 * Embeds one WebView as a plugin overlay whose calls come in as string arrays from page script.
 * open configures it on the UI thread, loads a URL and places it at a pixel rectangle; close
 * detaches it without destroying it, so a later open reuses the same instance. Every finished page
 * load schedules a script that execJs stored earlier: a function is defined and then called after
 * a delay. Link clicks whose URL contains any configured intercept substring are blocked and
 * reported through cbOpen. getMetaData reads one manifest meta-data value and returns it through
 * cbGetMetaData.
 */
package com.cc.appcan.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

@SuppressLint("NewApi")
public class EUExMJWebBrowser extends EUExBase  {
    final static String func_open_callback = "uexMJWebBrowser.cbOpen";
    final static String func_meta_data_callback = "uexMJWebBrowser.cbGetMetaData";
    final static int mMyActivityRequestCode=10000;

    private WebView mWebView=null;

    /**
     * Last URL loaded through open or setUrl; it stays null until open runs, so setUrl does
     * nothing before then.
     */
    private String mUrl=null;

    private boolean isOpen=false;//true已经打开了一个webview,false未打开一个webview

    //页面是否加载完成
    private boolean isLoad=false;

    //拦截的数据
    private String[] intercept=null;

    //延时执行用的Handler
    private Handler handler=new Handler();

    //线程启动刷新界面函数
    private String jsFun=null;

    //函数体
    private String funBody=null;

    //时间
    private long time=0;

    public EUExMJWebBrowser(Context context, EBrowserView inParent) {
        super(context, inParent);
        mWebView=new WebView(context);
    }

    @Override
    protected boolean clean() {
        return false;
    }

    //执行js函数
    public void execJs(String[] parm){
        // Expects the function name, the function body and a delay in milliseconds; a non-numeric
        // delay makes parseLong throw. The values are stored so that every later page finish runs
        // them again.
        if(parm.length==3){
            jsFun=parm[0];
            funBody=parm[1];
            time=Long.parseLong(parm[2]);
            if(isLoad) {
                //刷新界面
                mWebView.loadUrl("javascript:function "+jsFun+"(){"+funBody+"}");
                mWebView.loadUrl("javascript:"+jsFun+"()");
            }
        }
    }

    //拦截
    public void intercept(String[] parm){
        if(parm!=null) {
            // A null array is ignored, so the previous intercept list stays active; the new array
            // replaces the old one and is not merged with it.
            intercept=parm;
        }
    }

    //关闭webview
    public void close(String[] parm){
        if(mWebView!=null){
            // Only detaches the view; the page, settings and isLoad are kept, and resetting isOpen
            // lets open attach it again.
            removeViewFromCurrentWindow(mWebView);
            isOpen=false;
        }
    }

    public void setUrl(String[] parm){
        if(parm.length==1){
            // Reloads only when the URL actually changes, so repeating the current URL does not
            // reload the page.
            if(mUrl!=null&&!mUrl.equals(parm[0])) {
                mUrl=parm[0];
                mWebView.loadUrl(parm[0]);
            }
        }
    }

    public void open(String[] parm){
        // Arguments are url, x, y, width and height. For example, "10","20","300","400" gives a
        // 300x400 view with a left margin of 10 and a top margin of 20. Any non-integer throws
        // inside the UI runnable.
        if(parm.length==5) {
            if (!isOpen) {
                mUrl = parm[0];
                final String inX = parm[1];
                final String inY = parm[2];
                final String inW = parm[3];
                final String inH = parm[4];
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebSettings webSettings = mWebView.getSettings();
                        webSettings.setJavaScriptEnabled(true);
                        webSettings.setUseWideViewPort(true);
                        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
                        webSettings.setDomStorageEnabled(true);
                        mWebView.setWebViewClient(new MyWebViewClient());
                        mWebView.setWebChromeClient(new MyWebChromeClient());
                        mWebView.setBackgroundColor(1);
                        mWebView.loadUrl(mUrl);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Integer.parseInt(inW), Integer.parseInt(inH));
                        lp.leftMargin = Integer.parseInt(inX);
                        lp.topMargin = Integer.parseInt(inY);
                        addViewToCurrentWindow(mWebView, lp);
                        isOpen = true;
                    }
                });
            }
        }

    }

    //Ua的设置
    public void setUserAgent(String[] para){
        if (para.length>=1){
            mWebView.getSettings().setUserAgentString(para[0]);
        }
    };
    /**
     * 获取配置文件中指定键的meta-data值
     */
    public void getMetaData(String[] params){
        String resultData = null;
        // With no key, only a toast is shown and no callback is sent.
        if (params.length < 1){
            Toast.makeText(mContext, "参数错误", Toast.LENGTH_LONG).show();
        }else{
            try{
                PackageManager packageManager = mContext.getPackageManager();
                if (packageManager != null){
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
                    if (applicationInfo != null && applicationInfo.metaData != null){
                        resultData = applicationInfo.metaData.getString(params[0]);
                    }
                }
            }catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }
            // Sent even when the key is absent or the lookup failed, in which case resultData is
            // still null.
            jsCallback(func_meta_data_callback, 0, 0, resultData);
        }
    }
    //效验
    @SuppressLint("SimpleDateFormat")
    private Boolean validatePlugin(){
        String sheetTime="20151120";
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
        String date=sdf.format(new Date());
        if(Integer.parseInt(sheetTime)>Integer.parseInt(date)){
            return true;
        }
        return false;
    }

    public class MyWebChromeClient extends WebChromeClient{
        /** 获得网页的标题 */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }

    private class MyWebViewClient extends WebViewClient{

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(intercept!=null) {
                for(int i=0;i<intercept.length;i++) {
                    // Matching is by plain substring, and the first hit wins. With intercept
                    // {"pay"}, a URL such as "app/pay?id=1" is reported and returning true keeps
                    // the WebView from navigating to it.
                    if (url.indexOf(intercept[i]) > -1) {
                        Log.e("======================", url);
                        jsCallback(func_open_callback, 0, 0, url);
                        return true;// 拦截
                    }
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Marks the page as ready so that later execJs calls run at once instead of only being
            // stored.
            isLoad=true;
            Log.e("EUExMJWebBrowser", "执行一次");
            // Runs on every page finish, including redirects and reloads, with whatever jsFun,
            // funBody and time execJs last stored; time is 0 if execJs was never called.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //刷新界面
                    mWebView.loadUrl("javascript:function "+jsFun+"(){"+funBody+"}");
                    mWebView.loadUrl("javascript:"+jsFun+"()");
                }
            },time);
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
