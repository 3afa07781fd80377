package com.solvanex.patient.widget;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;

/**
 * Shows one of the app's documents in a web view. The String extra "is_course" picks it: "2" is
 * the service agreement and "3" the privacy policy. The texts are string resources, so the page
 * needs no network.
 */
public class MyWebViewActivity extends BaseActivity {
    private TextView barTitle;
    private ImageView barLeftImage;
    private ImageView barBottomLine;
    private WebView webView;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_my_web_view);
    }

    @Override
    public void findIDs() {
        barTitle = findViewById(R.id.bar_title);
        barLeftImage = findViewById(R.id.bar_left_image);
        barBottomLine = findViewById(R.id.bar_bottom_line);
        webView = findViewById(R.id.web_view);
    }

    @Override
    public void initData() {
        // Any value other than "3", a missing extra included, shows the service agreement.
        boolean privacy = "3".equals(getIntent().getStringExtra("is_course"));
        barTitle.setText(privacy ? R.string.privacy_policy_title : R.string.service_agreement_title);
        barLeftImage.setVisibility(View.VISIBLE);
        barBottomLine.setVisibility(View.VISIBLE);
        String text = getString(privacy ? R.string.yinsizhengce : R.string.service_agreement_text);
        // Encoding makes <, > and & in the text show as written; newlines become <br/> because
        // HTML joins lines.
        String html = "<html><body>" + TextUtils.htmlEncode(text).replace("\n", "<br/>") + "</body></html>";
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    @Override
    public void setListener() {
        barLeftImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bar_left_image) {
            finish();
        }
    }
}
