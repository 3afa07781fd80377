package com.solvanex.patient;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvanex.patient.data.IMUser;
import com.solvanex.patient.data.MyServiceData;
import com.solvanex.patient.data.PackageData;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Process-wide key/value store over a single private SharedPreferences file; every accessor is
 * static and shares one instance.
 */
public class LocalConfig
{
	static Context mContext;
	static SharedPreferences mSP;
	final private static String SHARED_PREFERENCES_NAME = "oranger_doctor";

	/**
	 * Runs on first use of the class, so Oranger.onCreate must already have set the instance, or
	 * getInstance() returns null and this throws.
	 */
	static
	{
		mContext = Oranger.getInstance().getApplicationContext();
		mSP = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	//////////////////////////////////自动登录的用户信息////////////////////////////////

	private final static String CONFIG_UNREADMESSAGE_COUNT = "CONFIG_3008";
	/**
	 * Keys are opaque codes; renaming one orphans values already stored under the old string.
	 */
	private final static String CONFIG_PUSH_TOKEN          = "CONFIG_3009";

	private final static String CONFIG_USER_NAME   = "CONFIG_3003";
	private final static String CONFIG_USER_GENDER = "CONFIG_3004";
	private final static String CONFIG_USER_AGE    = "CONFIG_3005";
	private final static String CONFIG_USER_ID     = "CONFIG_3007";

	private final static String CONFIG_PRAISE_ARRAY_DATA      = "CONFIG_3010";
	private final static String CONFIG_UNREADMESSAGE_FORUM_COUNT      = "CONFIG_3011";
	private final static String CONFIG_SUBUSER_DATA = "CONFIG_3012";


	//*******************************账户*******************************//

	/**
	 * 保存用户手机
	 */
	public static boolean saveUserMobile(String userMobile)
	{
		putString(PREF_USER_MOBILE, userMobile);
		return true;
	}

	/**
	 * 获取用户手机
	 */
	public static String getUserMobile()
	{
		// Returns null, not an empty string, when nothing was saved.
		return getString(PREF_USER_MOBILE, null);
	}

	/**
	 * 保存用户token
	 */
	public static boolean saveUserToken(String userMobile)
	{
		putString(PREF_USER_TOKEN, userMobile);
		return true;
	}


	/**
	 * 获取用户token
	 */
	public static String getUserToken()
	{
		return getString(PREF_USER_TOKEN, null);
	}



	/**
	 * 保存用户密钥
	 */
	public static boolean saveUserSecret(String secret)
	{
		putString(PREF_USER_SECRET, secret);
		return true;
	}

	/**
	 * 获取用户密钥
	 */
	public static String getUserSecret()
	{
		return getString(PREF_USER_SECRET, null);
	}

	/**
	 * 保存用户uuid
	 */
	public static boolean saveUserUUID(String UUID)
	{
		putString(PREF_USER_UUID, UUID);
		return true;
	}


	/**
	 * 获取用户uuid
	 */
	public static String getUserUUID()
	{
		return getString(PREF_USER_UUID, null);
	}

	/**
	 * 保存用户valid_time
	 */
	public static boolean saveUserValidTime(int valid_time)
	{
		// Stored as a plain int; no unit or conversion is applied here.
		putInt(PREF_USER_VALID_TIME, valid_time);
		return true;
	}

	/**
	 * 获取用户valid_time
	 */
	public static int getUserValidTime()
	{
		return getInt(PREF_USER_VALID_TIME, 0);
	}

	/**
	 * 保存用户默认页签
	 */
	public static boolean saveUserDefaultTab(int default_tab)
	{
		putInt(PREF_USER_DEFAULT_TAB, default_tab);
		return true;
	}

	/**
	 * 获取用户默认页签
	 */
	public static int getUserDefaultTab()
	{
		// Defaults to tab 2 when no tab was ever saved.
		return getInt(PREF_USER_DEFAULT_TAB, 2);
	}

	/**
	 * 用户手机号
	 */
	private static final String PREF_USER_MOBILE = "CONFIG_6001";
	/**
	 * 用户token
	 */
	private static final String PREF_USER_TOKEN = "CONFIG_6002";

	/**
	 * 用户密钥
	 */
	private static final String PREF_USER_SECRET = "CONFIG_6003";

	/**
	 * 用户UUID
	 */
	private static final String PREF_USER_UUID = "CONFIG_6004";

	/**
	 * 用户valid_time
	 */
	private static final String PREF_USER_VALID_TIME = "CONFIG_6005";

	/**
	 * 用户默认页签
	 */
	private static final String PREF_USER_DEFAULT_TAB = "CONFIG_6006";

	/////////////////////////////封装的底层读写//////////////////////////////////////

	public static void putBool(String key, boolean value)
	{
		// apply() writes to disk asynchronously; the in-memory value is visible to readers at
		// once.
		SharedPreferences.Editor editor = mSP.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public static boolean getBool(String key, boolean defaultValue)
	{
		return mSP.getBoolean(key, defaultValue);
	}

	public static void putInt(String key, int value)
	{
		SharedPreferences.Editor editor = mSP.edit();
		editor.putInt(key, value);
		editor.apply();
	}
	/**
	 * Same as putInt but uses commit(), which blocks until the write reaches disk.
	 */
	public static void putIntIme(String key, int value)
	{
		SharedPreferences.Editor editor = mSP.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static int getInt(String key, int defaultValue)
	{
		return mSP.getInt(key, defaultValue);
	}

	public static void putString(String key, String value)
	{
		SharedPreferences.Editor editor = mSP.edit();
		editor.putString(key, value);
		editor.apply();
	}

	public static String getString(String key, String defaultValue)
	{
		return mSP.getString(key, defaultValue);
	}

	public static void putLong(String key, long value)
	{
		SharedPreferences.Editor editor = mSP.edit();
		editor.putLong(key, value);
		// commit() has already persisted the edit, so the following apply() writes the same value
		// again.
		editor.commit();
		editor.apply();
	}

	public static long getLong(String key, long defaultValue)
	{
		return mSP.getLong(key, defaultValue);
	}

	public static void putPushToken(String value)
	{
		putString(CONFIG_PUSH_TOKEN, value);
	}

	public static String getPushToken()
	{
		// Unlike the account getters, absent values come back as "" rather than null.
		return getString(CONFIG_PUSH_TOKEN, "");
	}


	public static String getUsername()
	{
		return getString(CONFIG_USER_NAME, "");
	}

	public static void setUsername(String username)
	{
		putString(CONFIG_USER_NAME, username);
	}

	 public static int getUserId()
	 {
		 // -1 means no user id has been stored.
		 return getInt(CONFIG_USER_ID, -1);
	 }

	 public static void setUserId(int userid)
	 {
		 putInt(CONFIG_USER_ID, userid);
	 }

	/**
	 * 清空当前参数
	 */
	public static boolean removeAll()
	{
		// Wipes every key in the file, including package info and IM user data, and returns
		// whether the write succeeded.
		SharedPreferences.Editor editor = mSP.edit();
		editor.clear();
		return editor.commit();
	}

	/**
	 * 清除单条可配置信息
	 */
	public static void remove(String key)
	{
		SharedPreferences.Editor editor = mSP.edit();
		editor.remove(key);
		editor.apply();
	}


	//////////////////////////////常用业务数据//////////////////////////////////////

	private final static String CONFIG_SERVICE_NAME  = "CUSTOMER_SERVICE_NAME";
	private final static String CONFIG_SERVICE_TYPE  = "CUSTOMER_SERVICE_TYPE";

	public static void saveServiceInfo(MyServiceData data)
	{
		// A null argument leaves the previous values untouched.
		if (data != null)
		{
			LocalConfig.putString(CONFIG_SERVICE_NAME, data.imUserName);
			LocalConfig.putInt(CONFIG_SERVICE_TYPE, data.type);
		}
	}

	public static MyServiceData getServiceInfo()
	{
		// Never returns null; missing fields fall back to "" and 0.
		MyServiceData data = new MyServiceData();
		data.imUserName = LocalConfig.getString(CONFIG_SERVICE_NAME, "");
		data.type = LocalConfig.getInt(CONFIG_SERVICE_TYPE, 0);
		return data;
	}

	/**
	 * Signs the user out locally; username, default tab, forum unread count, service and IM keys
	 * are kept.
	 */
	public static void removeUserInfo()
	{
		SharedPreferences.Editor editor = mSP.edit();
		editor.remove(CONFIG_USER_ID);
		editor.remove(CONFIG_UNREADMESSAGE_COUNT);
		editor.remove(CONFIG_PUSH_TOKEN);
		editor.remove(CONFIG_SUBUSER_DATA);
		editor.remove(CONFIG_PRAISE_ARRAY_DATA);

		editor.remove(PREF_USER_MOBILE);
		editor.remove(PREF_USER_TOKEN);
		editor.remove(PREF_USER_SECRET);
		editor.remove(PREF_USER_UUID);
		editor.remove(PREF_USER_VALID_TIME);
		editor.apply();
	}



	//////////////////////////点赞的帖子ID列表///////////////////////////

	public static LinkedList getPraiseList()
	{
		// Stored as a JSON array text such as "[12,40]"; a missing key parses as an empty array.
		String praiseListStr = mSP.getString(CONFIG_PRAISE_ARRAY_DATA, "[]");
		LinkedList<Integer> list = new LinkedList<>();
		try
		{
			JSONArray praiseData = new JSONArray(praiseListStr);

			for (int i = 0; i < praiseData.length(); i++)
				list.add(praiseData.getInt(i));

		}
		catch (JSONException e)
		{
			// On malformed JSON the ids parsed before the bad entry are still returned.
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Appends without checking for an existing entry, so the same id can be stored twice.
	 */
	public static void addPraise(int id)
	{
		// Read and write are separate steps, so concurrent calls can drop one of the additions.
		String praiseListStr = mSP.getString(CONFIG_PRAISE_ARRAY_DATA, "[]");
		try
		{
			JSONArray praiseData = new JSONArray(praiseListStr);
			praiseData.put(id);
			SharedPreferences.Editor editor = mSP.edit();
			editor.putString(CONFIG_PRAISE_ARRAY_DATA, praiseData.toString());
			editor.apply();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}


	///////////////////////未读消息//////////////////////
	public static int getUnReadMessageCount()
	{
		return getInt(CONFIG_UNREADMESSAGE_COUNT, 0);
	}

	public static int getUnReadForumMsgCount()
	{
		return getInt(CONFIG_UNREADMESSAGE_FORUM_COUNT, 0);
	}

	/**
	 * Clamps at zero: with 3 unread, subtracting 5 stores 0.
	 */
	public static void doSubUnRead(int number)
	{
		int count = getUnReadMessageCount();
		count -= number;

		if(count < 0){
			count =0;
		}

		saveUnReadMessageCount(count);
	}


	/**
	 * Implemented as subtracting a negative, so adding 4 to 3 stores 7; the zero clamp still
	 * applies.
	 */
	public static void doAddUnRead(int number)
	{
		doSubUnRead(-number);
	}

	public static void saveUnReadMessageCount(int count)
	{
		SharedPreferences.Editor editor = mSP.edit();
		editor.putInt(CONFIG_UNREADMESSAGE_COUNT, count);
		editor.apply();
	}

	public static String getConfigSubUserData() {
		return getString(CONFIG_SUBUSER_DATA, "");
	}


	///////// 最近登录的环信用户 ////////////
	public static void saveLatestIMUser(String name, String nickname,
			String password, String uuid) {
		IMUser data = new IMUser();
		data.imUserName = name;
		data.imNickName = nickname;
		data.imPassword = password;
		data.uid = uuid;
		saveLatestIMUser(data);
	}

	public static void saveLatestIMUser(IMUser user) {
		// Only a non-empty user is written, so passing all nulls leaves the stored values as they
		// were.
		if (user != null && !user.isEmpty()) {
			LocalConfig.putString("latest_im_name", user.imUserName);
			LocalConfig.putString("latest_im_nick", user.imNickName);
			LocalConfig.putString("latest_im_pass", user.imPassword);
			LocalConfig.putString("latest_im_uuid", user.uid);
		}
	}

	public static IMUser getLatestIMUser() {
		IMUser data = new IMUser();
		data.imUserName = LocalConfig.getString("latest_im_name", null);
		data.imNickName = LocalConfig.getString("latest_im_nick", null);
		data.imPassword = LocalConfig.getString("latest_im_pass", null);
		data.uid = LocalConfig.getString("latest_im_uuid", null);
		// Returns null instead of an empty object when nothing usable is stored.
		if (data.isEmpty( ))
			data = null;
		return data;
	}

	public static void resetLatestIMUser() {
		// Builds an all-null user, which saveLatestIMUser skips, so the stored keys are left
		// unchanged.
		saveLatestIMUser(null, null, null, null);
	}

	///////// 缓存自己的包信息 ////////////

	public static void savePackageInfo(PackageData data) {
		if (data != null) {
			LocalConfig.putString("APP_PackageName", data.getPackageName());
			LocalConfig.putInt("APP_VersionCode", data.getVersionCode());
			LocalConfig.putString("APP_VersionName", data.getVersionName());
			// Times are divided by 1000 before saving, so milliseconds become seconds;
			// getPackageInfo reads them back unconverted.
			LocalConfig.putLong("APP_FirstInstallTime",
					data.getFirstInstallTime() / 1000);
			LocalConfig.putLong("APP_LastUpdateTime",
					data.getLastUpdateTime() / 1000);
		}
	}

	public static PackageData getPackageInfo() {
		PackageData data = new PackageData();
		data.setPackageName(LocalConfig.getString("APP_PackageName", null));
		data.setVersionCode(LocalConfig.getInt("APP_VersionCode", 0));
		data.setVersionName(LocalConfig.getString("APP_VersionName", null));
		data.setFirstInstallTime(LocalConfig.getLong("APP_FirstInstallTime",
				0));
		data.setLastUpdateTime((LocalConfig.getLong("APP_LastUpdateTime", 0)));
		if (data.isEmpty())
			data = null;
		return data;
	}

	///////// 其他标志 ////////////

	public static boolean isOwnerChanged() {
		return LocalConfig.getBool("APP_OWNER_CHANGED", false);
	}

	public static void setOwnerChanged(boolean changed) {
		LocalConfig.putBool("APP_OWNER_CHANGED", changed);
	}
}
