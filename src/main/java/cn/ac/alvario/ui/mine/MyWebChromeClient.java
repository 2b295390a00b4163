package cn.ac.alvario.ui.mine;

import android.webkit.WebChromeClient;

/**
 * The WebChromeClient of CommonH5Activity; the page title is taken in its WebViewClient.
 */
public class MyWebChromeClient extends WebChromeClient {
}
