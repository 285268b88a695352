// Stand-in for the AppCan engine's EUExBase (the plug-ins' base class); the real engine supplies it at run time.
package org.zywx.wbpalmstar.engine.universalex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.zywx.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {
    protected Context mContext;
    protected EBrowserView mBrwView;

    public EUExBase(Context context, EBrowserView inParent) {
        mContext = context;
        mBrwView = inParent;
    }

    protected abstract boolean clean();

    //the page runs name(opCode,dataType,'data')
    public void jsCallback(String name, int opCode, int dataType, String data) {
        mBrwView.loadUrl("javascript:" + name + "(" + opCode + "," + dataType + ",'" + data + "')");
    }

    public void addViewToCurrentWindow(View view, RelativeLayout.LayoutParams params) {
        ((ViewGroup) mBrwView.getParent()).addView(view, params);
    }

    public void removeViewFromCurrentWindow(View view) {
        ((ViewGroup) mBrwView.getParent()).removeView(view);
    }
}
