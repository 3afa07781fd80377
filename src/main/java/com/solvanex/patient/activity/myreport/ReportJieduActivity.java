package com.solvanex.patient.activity.myreport;

import com.solvanex.patient.Const;

/**
 * Shows the interpretation of a kind of report: the PDF at pdf_file_path on the app's server.
 */
public class ReportJieduActivity extends ReportViewActivity {

    @Override
    protected String pdfUrl() {
        // A missing pdf_file_path is appended as "null". The URL is then never null, so the no-PDF
        // message never shows from here.
        return Const.ServerUrl.Base_url + getIntent().getStringExtra("pdf_file_path");
    }
}
