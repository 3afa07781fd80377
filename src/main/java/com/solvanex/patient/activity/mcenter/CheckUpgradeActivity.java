/*
 * Shows the installed version along with the device model and OS release, then asks the server for
 * the latest release through SettingApi. The reply arrives in CheckUpgradeResult, which compares
 * the server's versionCode with the installed one. Only when the server's code is higher does it
 * fill in the new version's description and name and hand its download URL to the download button.
 * Errors from the check are ignored, leaving the screen as it was.
 */
package com.solvanex.patient.activity.mcenter;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.UpgradeInfo;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.net.SettingApi;
import com.solvanex.patient.utils.download.DownloadInfo;
import com.solvanex.patient.widget.DownloadApkButton;
import com.solvanex.patient.widget.DownloadButton;

public class CheckUpgradeActivity extends BaseActivity {

    private TextView mVersion;
    private TextView mDesc;
    private TextView mDescTitle;
    private TextView mVersionName;
    private TextView mPublishTime;
    private DownloadApkButton downloadButton;
    private View mVersionLayout;
    private SettingApi mApi = new SettingApi(this);
    private PackageInfo mPkgInfo;
    @Override
    public void setContentView() {
        setContentView(R.layout.check_upgrade);
    }

    @Override
    public void findIDs() {
        mDescTitle = (TextView) findViewById(R.id.upgrade_desc_title);
        mDesc = (TextView) findViewById(R.id.upgrade_desc);
        mVersion = (TextView) findViewById(R.id.version);
        mVersionName = (TextView) findViewById(R.id.upgrade_version);
        mVersionLayout = findViewById(R.id.version_layout);
        mPublishTime = (TextView) findViewById(R.id.upgrade_time);
        downloadButton = (DownloadApkButton) findViewById(R.id.download_btn);
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        ((TextView) findViewById(R.id.bar_title)).setText(R.string.upgrade_app);

        // mPkgInfo must be set before getNewVersion sends the request, because the response
        // handler reads mPkgInfo.versionCode.
        mPkgInfo = getPackageInfo();
        String text = this.getString(R.string.version, mPkgInfo.versionName);
        mVersion.setText(text);
        ((TextView) findViewById(R.id.device_model)).setText("Model: " + Build.MODEL);
        ((TextView) findViewById(R.id.device_os)).setText("Release: " + Build.VERSION.RELEASE + " SDK: " + Build.VERSION.SDK_INT);
        getNewVersion();
    }

    private void getNewVersion(){
        mApi.checkUpgrade(new CheckUpgradeResult());
    }

    private void findNewVersion(UpgradeInfo info){
        // The reply can arrive after the screen has started closing; returning here avoids
        // updating the views of a finishing activity.
        if (this.isFinishing()){
            return;
        }
        mVersionLayout.setVisibility(View.VISIBLE);
        mDescTitle.setText(R.string.find_new_version);
        mDesc.setText(info.description);
        String text = this.getString(R.string.version, info.versionName);
        mVersionName.setText(text);
        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.url = info.downloadUrl;
        // The saved file name is derived from the download URL by DownloadButton.getFileName, and
        // setDownloadInfo gives the button both the URL and the name.
        downloadInfo.fileName = DownloadButton.getFileName(info.downloadUrl);
        downloadButton.setDownloadInfo(downloadInfo);
    }

    private PackageInfo getPackageInfo() {
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return info;
    }


    @Override
    public void initData() {

    }

    @Override
    public void setListener() {

    }

    @Override
    public void onClick(View v) {
        // The back arrow's listener is this activity, set in findIDs, so tapping it finishes the
        // screen here.
        if (v.getId() == R.id.bar_left_image){
            finish();
        }
    }

    private class CheckUpgradeResult implements BaseVolley.ResponseListener<UpgradeInfo>{

        @Override
        public void onResponse(Result<UpgradeInfo> response) {
            if (response != null && response.data != null){
                // An equal or lower server version counts as no update: with installed versionCode
                // 12, a reply of 12 returns here, and only 13 or higher reaches findNewVersion.
                if (response.data.versionCode <= mPkgInfo.versionCode){
                    return;
                }
                findNewVersion(response.data);
            }
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {

        }
    }


}
