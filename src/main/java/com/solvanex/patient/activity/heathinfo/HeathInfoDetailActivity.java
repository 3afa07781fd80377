/*
 * Shows a health-information page in a WebView. initData reads a serialized HeathInfo from the
 * intent, checks the network, and passes the item to fillData. fillData configures the WebView and
 * loads the item's url. A WebViewClient ties a progress notice to the page lifecycle: it shows the
 * notice when a page starts and hides it when the page finishes or fails. The action bar gets a
 * fixed title and a back image that closes the screen.
 */
package com.solvanex.patient.activity.heathinfo;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.data.HeathInfo;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.Utils;

public class HeathInfoDetailActivity extends BaseActivity {

    private TextView title;
    private ImageView barLeftImage;

    private HeathInfo mInfo;

    private BaseVolley volley;

    private boolean isLiked =false;

    private ImageView barBottomLine;

    private WebView webView;



    @Override
    public void setContentView() {

        setContentView(R.layout.activity_heath_info_detail);

        volley = BaseVolley.getInstance(this);

    }

    @Override
    public void findIDs() {

        initActionBar();

    }

    @Override
    public void initData() {

        // The starting intent must put a Serializable HeathInfo under this exact key, or mInfo is
        // null and the failure branch below runs.
        mInfo = (HeathInfo) this.getIntent().getSerializableExtra("EXTRA_info");

        // There are three outcomes. A missing extra shows a failure notice but leaves the screen
        // open. No network shows a toast and closes the screen. Otherwise the loading notice is
        // shown and the page load begins.
        if (mInfo == null) showFailureNotify(R.string.information_error);
        else if (!Utils.isNetworkConnected(this)){

            Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
            finish();

        }else {

            showProgressNotify(R.string.loading);

            // The WebView is looked up here rather than in findIDs. Any earlier call to fillData
            // would therefore see a null webView and return without loading.
            webView = (WebView) findViewById(R.id.wv_code);
            fillData(mInfo);

        }
    }

    @Override
    public void setListener() {

    }

    @Override
    public void onClick(View v) {

    }

    private void initActionBar() {
        title = (TextView) findViewById(R.id.bar_title);

        title.setText("健康资讯");


        barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);
        barLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        barBottomLine = (ImageView) findViewById(R.id.bar_bottom_line);
        barBottomLine.setVisibility(View.VISIBLE);

    }


    @SuppressLint("SimpleDateFormat")
    private void fillData(HeathInfo info){

        // Returns with nothing loaded when the info is absent or reports itself empty, or when the
        // WebView has not been looked up yet.
        if (null == info || info.isEmpty())return;

        if (null == webView)return;
            // 设置与 JS 交互的权限
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setAllowFileAccess(true);

            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setJavaScriptEnabled(true);
            // SDK 19 以下先不加载图片，页面加载完成后再开启
            if (Build.VERSION.SDK_INT >= 19) {
                webView.getSettings().setLoadsImagesAutomatically(true);
            } else {
                webView.getSettings().setLoadsImagesAutomatically(false);
            }

            webView.loadUrl(info.url);

            webView.setWebViewClient(new WebViewClient(){

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    showProgressNotify(R.string.loading);
                }

                @Override
                public void onPageFinished(WebView view, String url) {

                    // Hiding the notice here and in onReceivedError means both a finished and a
                    // failed load clear the notice shown by onPageStarted.
                    hideProgressNotify();

                    // This checks the flag rather than the SDK level. On versions where images
                    // were already enabled before loading, the test is false and nothing changes.
                    if (!webView.getSettings().getLoadsImagesAutomatically())
                        webView.getSettings().setLoadsImagesAutomatically(true);

                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The default WebViewClient result is false, so the WebView itself loads any
                    // link the user follows inside the page.
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);

                    hideProgressNotify();
                }
            });


    }

}
