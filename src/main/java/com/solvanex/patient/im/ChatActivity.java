/*
 * Fills the chat screen's texts from the Intent it was opened with: the service IM number always,
 * and the visitor info and report link only when they are present. setContentView() must run
 * before findIDs(), and findIDs() before initData() and setListener(), because the later steps use
 * the views found there. The back text closes the screen.
 */
package com.solvanex.patient.im;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.hyphenate.helpdesk.easeui.util.IntentBuilder;
import com.hyphenate.helpdesk.model.VisitorInfo;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;

/**
 * Customer-service chat screen, opened through IntentBuilder. It shows what it was started with:
 * the service IM number, the visitor info and, from the callers' bundle, the report ("pdfurl").
 */
public class ChatActivity extends BaseActivity {
    private TextView backText;
    private TextView serviceText;
    private TextView visitorText;
    private TextView reportText;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_chat);
    }

    @Override
    public void findIDs() {
        backText = (TextView) findViewById(R.id.tv_chat_back);
        serviceText = (TextView) findViewById(R.id.tv_chat_service);
        visitorText = (TextView) findViewById(R.id.tv_chat_visitor);
        reportText = (TextView) findViewById(R.id.tv_chat_report);
    }

    @Override
    public void initData() {
        serviceText.setText(getString(R.string.chat_service,
                getIntent().getStringExtra(IntentBuilder.EXTRA_SERVICE_IM_NUMBER)));

        // If the visitor info is absent, visitorText keeps its layout visibility. If present, its
        // nickname, phone and description fill chat_visitor.
        VisitorInfo visitorInfo = (VisitorInfo) getIntent().getSerializableExtra(IntentBuilder.EXTRA_VISITOR_INFO);
        if (visitorInfo != null) {
            visitorText.setText(getString(R.string.chat_visitor, visitorInfo.getNickName(),
                    visitorInfo.getPhone(), visitorInfo.getDescription()));
            visitorText.setVisibility(View.VISIBLE);
        }

        Bundle bundle = getIntent().getBundleExtra(IntentBuilder.EXTRA_BUNDLE);
        // The report line needs both the bundle and its "pdfurl" key; if either is missing,
        // reportText stays as laid out.
        if (bundle != null && bundle.getString("pdfurl") != null) {
            reportText.setText(getString(R.string.chat_report, bundle.getString("pdfurl")));
            reportText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setListener() {
        // The activity itself handles the click, so onClick tells views apart by id.
        backText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_chat_back) {
            finish();
        }
    }
}
