/*
 * Launcher screen that shows an agreement dialog on first use and then routes to login or the main
 * screen. A boolean in the "isFirstUse" preferences, true when absent, decides whether the dialog
 * appears. Declining closes the screen; accepting stores false and continues into startApp.
 * startApp records package info and checks the stored credentials. It logs in again over the
 * network when it can, otherwise it opens MainActivity or LoginActivity. LoginResponse refreshes
 * the stored User and the trimmed NewUser that Oranger.ToChatActivity later reads, then opens
 * MainActivity.
 */
package com.solvanex.patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.VolleyError;
import com.solvanex.patient.activity.mcenter.LoginActivity;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.data.PackageData;
import com.solvanex.patient.data.RealInfo;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.Utils;
import com.solvanex.patient.widget.AgreementDialog;
import com.orhanobut.logger.Logger;

public class SplashActivity extends Activity
{
	private static final String TAG = "Splash";

	private BaseVolley volley;
	private SharedPreferences preferences;
	private boolean isFirstUse;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		preferences = getSharedPreferences("isFirstUse", Context.MODE_PRIVATE);
		isFirstUse =preferences.getBoolean("isFirstUse", true);
		// The window features and layout are applied only inside startApp, so on first use nothing
		// is set up until the user accepts.
		if (isFirstUse) {
			showAgreementDialog();
		}else {
			startApp();
		}

	}

	private void showAgreementDialog() {
		AgreementDialog dialog = new AgreementDialog(this);
		dialog.setBtName("同意","不同意")
				.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()){
					case R.id.tv_dialog_no:
						// The flag is not written here, so the dialog appears again on the next
						// launch.
						finish();
						break;
					case R.id.tv_dialog_ok:
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("isFirstUse", false);
						// commit writes synchronously, so the flag is stored before startApp
						// begins the login.
						editor.commit();
						startApp();
						break;
				}
			}
		}).show();
	}

	private void startApp() {
		/*
		 *去标题栏
		 * */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		/*
		 *全屏
		 * */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		volley = BaseVolley.getInstance(this);

		//记录应用基本信息
		getPackageInfo(true);

		setContentView(R.layout.bootup);
		User user = Preferences.getUserInfo();
		// Both username and password must be non-empty, so a stored user with a blank password is
		// sent to LoginActivity.
		boolean status = user != null && !TextUtils.isEmpty(user.username) && !TextUtils.isEmpty(user.password);
		if (status) {
			LocalConfig.resetLatestIMUser();
			if (Utils.isNetworkConnected(this))
				login(user);
			else startActivity(new Intent(this, MainActivity.class));
		} else {
			startActivity(new Intent(SplashActivity.this, LoginActivity.class));
			finish();
		}
	}


	/**
	 * With initialize true it queries PackageManager and saves the result, returning null if the
	 * lookup fails; with false it returns the copy cached in LocalConfig.
	 */
	private PackageData getPackageInfo(boolean initialize) {
		PackageData data = null;
		if (initialize) {
			PackageInfo info = null;
			try {
				PackageManager pm = getPackageManager();
				info = pm.getPackageInfo(getPackageName(),
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.t(TAG, 1).e("getPackageInfo", e);
			}
			if (info != null) {
				data = new PackageData();
				data.setPackageName(info.packageName);
				data.setVersionCode(info.versionCode);
				data.setVersionName(info.versionName);
				data.setFirstInstallTime(info.firstInstallTime);
				data.setLastUpdateTime(info.lastUpdateTime);
				LocalConfig.savePackageInfo(data);
			}
		} else {
			data = LocalConfig.getPackageInfo();
		}
		return data;
	}

	private void login(User oldUser) {
		// The old user is passed along so its credentials can be copied onto the server's
		// response.
		volley.login(oldUser.username, oldUser.password, new LoginResponse(oldUser));
	}

	private class LoginResponse implements BaseVolley.ResponseListener<User>
	{
		private final User mOldUser;
		public LoginResponse(User _old){
			mOldUser = _old;
		}

		@Override
		public void onResponse(Result<User> result)
		{
			// A null, failed or empty result skips all saving, but the code below still opens
			// MainActivity.
			if (result != null && result.isSuccess() && result.data != null
					&& !result.data.isEmpty())
			{
				User user = result.data;
				// The credentials are copied back, so the next startApp check still finds a
				// non-empty username and password.
				user.username = mOldUser.username;
				user.password = mOldUser.password;
				Preferences.saveUserInfo(user);
				Preferences.saveFtpData(user.ftpconfig);

				//另存一份精简的账户信息
				NewUser newuser = new NewUser();
				newuser.real_info = new RealInfo();
				newuser.mobile = user.mobile;
				newuser.nickname = user.nickname;
				// Shares the same RealInfo reference as the full user rather than a copy.
				newuser.real_info = user.real_info;
				Preferences.saveUser(newuser);

				//停留两秒再跳转
				try {
					// Only the success path pauses, for 2000 ms, before moving on.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			Intent intent = new Intent(SplashActivity.this, MainActivity.class);
			// CLEAR_TASK with NEW_TASK removes the existing task, so Back from MainActivity does
			// not return to the splash.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// Network or server errors still continue into MainActivity using whatever data was
			// stored before.
			Intent intent = new Intent(SplashActivity.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}
}
