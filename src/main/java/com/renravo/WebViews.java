/*
 * Shows one web page in a WebView: a dashboard address with the stored user token appended as a
 * query parameter. A back image acts like the Back key. startWebView installs a client that keeps
 * every link inside the view. That client shows a progress bar while resources load and hides it
 * when a page finishes or an error is reported.
 */
package com.renravo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class WebViews extends Activity {
    private  ImageView backarrow;
    WebView webView;
    ProgressBar progressBar2;
    int count =0;
    SessionClass sessionClass;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_views);
        getActionBar().hide();
        sessionClass=new SessionClass(getApplicationContext());
        backarrow=findViewById(R.id.backimage);
        webView=findViewById(R.id.open_web);
        progressBar2=findViewById(R.id.progressBar2);

        backarrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        // This client is replaced by the one set in startWebView before any load starts.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        System.out.println("BaseUrl-->"+ "https://dashboard.example//hashon");
        // String concatenation turns a null token into the text "null" in the query.
        startWebView("https://dashboard.example//hashon?token="+ sessionClass.getKeyToken());
    }


    private void startWebView(String url) {

        //Create new webview Client to show a progress bar
        //When opening a url or click on link

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.println("Visible1");
                // Loading the URL here and returning true keeps every link navigation inside this
                // WebView.
                view.loadUrl(url);
                return true;
            }


            public void onLoadResource (WebView view, String url)
            {
                // count grows with every resource. The bar is shown on each resource load,
                // including ones after a page finished, until the next finish or error hides it.
                count++;
                if(count==1) {
                }
                progressBar2.setVisibility(View.VISIBLE);
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){

                // Hides the bar when a load error is reported, so it does not stay visible over a
                // failed page.
                progressBar2.setVisibility(View.GONE);
            }

            public void onPageFinished(WebView view, String url) {
                progressBar2.setVisibility(View.GONE);
            }
        });

        //Load the url
        webView.loadUrl(url);

    }
}
