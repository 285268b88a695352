// Stand-in for the AppCan engine's EBrowserView (the app's page view); the real engine supplies it at run time.
package org.zywx.wbpalmstar.engine;

import android.content.Context;
import android.webkit.WebView;

public class EBrowserView extends WebView {

    public EBrowserView(Context context) {
        super(context);
    }
}
