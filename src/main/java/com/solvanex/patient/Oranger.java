/*
 * Application subclass that sets up the crash screen, Huawei push, push error logging and the
 * Logger when the process starts. It keeps process-wide state in statics: the last created
 * instance, a context, a friend nickname map, the user type and the current nickname. GoChat logs
 * into the customer-service ChatClient with the IM credentials stored in Preferences unless a
 * login already exists. It then hands off to ToChatActivity, which builds visitor details from the
 * trimmed NewUser that SplashActivity saves and opens ChatActivity.
 */
package com.solvanex.patient;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.data.User;
import com.solvanex.patient.im.ChatActivity;
import com.solvanex.patient.im.HMSPushHelper;
import com.solvanex.patient.utils.Preferences;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.helpdesk.easeui.util.IntentBuilder;
import com.hyphenate.helpdesk.model.ContentFactory;
import com.hyphenate.helpdesk.model.VisitorInfo;
import com.hyphenate.push.EMPushHelper;
import com.hyphenate.push.EMPushType;
import com.hyphenate.push.PushListener;
import com.hyphenate.util.EMLog;
import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class Oranger extends Application
{
	/**
	 * Assigned at the end of onCreate, so it is null until the Application has been created.
	 */
	public static Context S_CONTEXT;
	private static final String TAG = "Application";
	public static final int DEBUG_LINE = 1;
	public static final int ERROR_LINE = 6; // Log.ERROR

	/**
	 * Static, so every instance shares one map; getFriendNickname returns null for a user id that
	 * was never put.
	 */
	private static Map<String, String> mFriendsMap = new HashMap<>();

	// 记录设备界面参数使用次数
	public static int isstardata = 0;
	public static int isuploaddata = 0;

	public static String currentUserNick = "";

	public String getFriendNickname(String userId)
	{
		return mFriendsMap.get(userId);
	}

	public void updateFriendNickname(String userId, String nickname)
	{
		mFriendsMap.put(userId, nickname);
	}

	public int getUserType()
	{
		return mUserType;
	}

	public void setUserType(int userType)
	{
		mUserType = userType;
	}

	/**
	 * Static with a default of 1, so setUserType on any instance changes the value every instance
	 * reads.
	 */
	private static int mUserType = 1;

	private static Oranger mInstance = null;

	/**
	 * Returns null until onCreate has run.
	 */
	public static Oranger getInstance()
	{
		return mInstance;
	}

	public String getNickName()
	{
		return currentUserNick;
	}

	public void setNickName(String nickName)
	{
		currentUserNick = nickName;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mInstance = this;

		// Installed before the rest of initialization, so an uncaught exception thrown later in
		// startup also reaches the custom error screen.
		CustomActivityOnCrash.install(this);

		//自定义错误页面显示icon
		CustomActivityOnCrash.setDefaultErrorActivityDrawable(R.drawable.ic_launcher);

		////////////////////////////环信即时通讯//////////////////////////////

		// 华为推送初始化
		HMSPushHelper.getInstance().initHMSAgent(Oranger.this);

		// 注册push监听，记录推送出错
		EMPushHelper.getInstance().setPushListener(new PushListener() {
			@Override
			public void onError(EMPushType emPushType, long l) {
				EMLog.e("PushClient", "Push client occur a error: " + emPushType + " - " + l);
			}
		});

		// log功能初始化
		LogLevel logLevel = LogLevel.NONE;
		Logger.init("Oranger")
				.setMethodCount(1)
				.setLogLevel(logLevel)
				.setMethodOffset(2);

		S_CONTEXT = Oranger.this;
	}

	@Override
	public void onTerminate() {
        super.onTerminate();
        System.exit(0);
    }


	private int requestCount;// 获取设备参数请求记录

	private User user;
	private NewUser newuser;

	public void setRequestCount(int requestCount){
        this.requestCount=requestCount;
    }

    public int getRequestCount(){
        return requestCount;
    }

	/**
	 * 登录环信后进入客服会话
	 */
	public void GoChat(){
		// Credentials come from the User stored by SplashActivity's LoginResponse.
		user= Preferences.getUserInfo();
		// An existing SDK login skips the network login and opens the chat directly.
		if (ChatClient.getInstance().isLoggedInBefore()) {
			ToChatActivity();
		}else{
			ChatClient.getInstance().login(user.imUserName, user.imPassword, new Callback() {
				@Override
				public void onSuccess() {
					ToChatActivity();
				}

				@Override
				public void onError(int i, String s) {

				}

				@Override
				public void onProgress(int i, String s) {

				}
			});
		}
	}

	public void ToChatActivity(){
		// Reads the trimmed NewUser that SplashActivity saves after a successful login.
		newuser= Preferences.getUser();
		VisitorInfo visitorInfo = ContentFactory.createVisitorInfo(null);
		String gender;
		// Only sex value 1 gives the male label; any other value, including 0, gives the female
		// label.
		if (newuser.real_info.sex == 1){
			gender = "男";
		}else {
			gender = "女";
		}
		visitorInfo.nickName(newuser.nickname)
				.phone(newuser.mobile)
				.description(newuser.nickname +"     "+ gender +"     "+ newuser.real_info.birthday +"\n"+
						newuser.real_info.height+"cm     "+newuser.real_info.weight+"kg     BMI"+newuser.real_info.bmi+
						"\nPPR"+newuser.real_info.calibration_mpr);
		Intent intent = new IntentBuilder(Oranger.this)
				.setServiceIMNumber("oim0000000017")
				.setVisitorInfo(visitorInfo)
				.setTargetClass(ChatActivity.class)
				.build();
		// NEW_TASK is needed because the activity is started from the Application context, not
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public boolean isIMLogined() {
		return false;
	}
	public String getPassword() {
		return null;
	}
	public void setPassword(String pwd) {
	}

	protected void setUserHearder(String username, User user) {
	}

	public String getUserName() {

		return null;
	}

	public void setUserName(String username) {}


	private void processContactsAndGroups() {
	}

}
