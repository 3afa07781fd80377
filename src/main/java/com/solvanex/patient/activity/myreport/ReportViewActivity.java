/*
 * Downloads the PDF named by pdfUrl into the cache directory and then hands it to an external
 * viewer. The URL comes from the pdf_url extra, and subclasses such as ReportJieduActivity
 * override pdfUrl to build it differently. Status messages in stateText report the no-PDF,
 * loading, ready and network-error states.
 */
package com.solvanex.patient.activity.myreport;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;

import java.io.File;

/**
 * Downloads the report's PDF (extra pdf_url) and opens it in a PDF viewer through
 * ReportFileProvider.
 */
public class ReportViewActivity extends BaseActivity {

    private TextView title;
    private TextView stateText;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_report_view);
    }

    @Override
    public void findIDs() {
        title = (TextView) findViewById(R.id.bar_title);
        stateText = (TextView) findViewById(R.id.report_view_state);
        View back = findViewById(R.id.bar_left_image);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
    }

    @Override
    public void initData() {
        title.setText(R.string.reports_pdf);
        String url = pdfUrl();
        if (url == null) {
            // With no URL, nothing is downloaded and only this message is shown.
            stateText.setText(R.string.reports_no_pdf);
            return;
        }
        stateText.setText(R.string.reports_loading);
        // The cache file name is derived from the URL's hash code, so opening the same URL again
        // writes to the same file rather than adding a new one.
        File file = new File(getCacheDir(), Integer.toHexString(url.hashCode()) + ".pdf");
        BaseVolley.getInstance(this).downloadFile(url, file, new BaseVolley.ResponseListener<File>() {
            @Override
            public void onResponse(Result<File> result) {
                // The ready message is formatted with the downloaded file's length in bytes.
                stateText.setText(getString(R.string.reports_pdf_ready, result.data.length()));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // FileProvider needs this authority to match a provider declared for the app. A
                // content URI is used so that the viewer can read a file in the app's private
                // cache.
                intent.setDataAndType(FileProvider.getUriForFile(ReportViewActivity.this, "com.solvanex.patient.provider", result.data), "application/pdf");
                // This flag grants the chosen viewer read access to that content URI only.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The chooser is titled with the action bar's text.
                startActivity(Intent.createChooser(intent, title.getText()));
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                stateText.setText(R.string.network_error);
            }
        });
    }

    /** The address of the PDF to show. */
    protected String pdfUrl() {
        return getIntent().getStringExtra("pdf_url");
    }

    @Override
    public void setListener() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bar_left_image) {
            finish();
        }
    }
}
