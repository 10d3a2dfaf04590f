/*
 * Builds a WebView as the whole view and hides the activity's progress dialog when a page finishes
 * loading, so a dialog shown before the editor opens lasts until the page is in.
 */
package org.obnevan.xscribus.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The editor: shows MainActivity.instance.fileURLtoEdit. */
public class XScribusEditorFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        WebView webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                MainActivity.instance.hideProgressDialog();
            }
        });
        // The URL is read once here; changing it later has no effect until the view is made again.
        webView.loadUrl(MainActivity.instance.fileURLtoEdit);
        return webView;
    }
}
