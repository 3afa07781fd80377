/*
 * Shows the signed-in user's profile (avatar, nickname, sex, age) above a menu list that opens the
 * account screens. onViewCreated binds the views, hides the list and shows a spinner. Each
 * onResume then fetches the profile through the shared BaseVolley instance and copies its fields
 * into the user kept by Preferences. It fills the header and reveals the list, while a 401 reply
 * shows a toast and logs the user out. Tapping a list row starts the activity mapped to that row's
 * position.
 */
package com.solvanex.patient.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.volley.VolleyError;
import com.solvanex.patient.Const;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.mcenter.AboutActivity;
import com.solvanex.patient.activity.mcenter.MyFamilyMainActivity;
import com.solvanex.patient.activity.mcenter.MyHealthFileActivity;
import com.solvanex.patient.activity.mcenter.MyInfoActivity;
import com.solvanex.patient.activity.mcenter.MyMedcineActivity;
import com.solvanex.patient.activity.mcenter.SeetingActivity;
import com.solvanex.patient.adapter.mycenter.MyCenterListAdapter;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.GlideLoadUtils;
import com.solvanex.patient.utils.ImageLoaderCreateor;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyCenterFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ImageView mHeaderView;

    private TextView  mSexText;
    private TextView  mAgeText;
    private TextView  mUserNameText;
    private ListView  mListView;
    private BaseVolley volley;
    /**
     * Holds the most recent successful profile reply; it is replaced on every successful fetch in
     * onResume.
     */
    private User              mUser;
    private ProgressBar       mProgressBar;
    /**
     * Used only by displayAvatar; the profile callback loads the avatar through GlideLoadUtils
     * instead.
     */
    private ImageLoader       mLoader = ImageLoaderCreateor.getUniversalIimageLoader();


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        // With a null root, the layout's root layout_ attributes are not resolved against the
        // container.
        return inflater.inflate(R.layout.fragment_mycenter, null);
    }

    @Override
    public void onViewCreated(View contentView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);
        volley = BaseVolley.getInstance(getActivity());
        mListView = (ListView) contentView.findViewById(R.id.m_listview);
        // The menu stays hidden until a successful profile reply makes it visible, so after an
        // error or a 401 it remains hidden.
        mListView.setVisibility(View.GONE);
        mProgressBar = (ProgressBar) contentView.findViewById(R.id.loading);
        // On API 23 and above, the spinner gets a different indeterminate drawable.
        if(Build.VERSION.SDK_INT > 22){
            Drawable mDrawable = getActivity().getApplicationContext().getResources().getDrawable(R.drawable.loading_api23);
            mProgressBar.setIndeterminateDrawable(mDrawable);
        }
        mHeaderView = (ImageView) contentView.findViewById(R.id.my_user_header);
        mUserNameText = (TextView) contentView.findViewById(R.id.user_name);
        mSexText = (TextView) contentView.findViewById(R.id.user_sex);
        mAgeText = (TextView) contentView.findViewById(R.id.user_age);
        mListView.setAdapter(new MyCenterListAdapter(getActivity()));
        mListView.setOnItemClickListener(this);
        // Every reply path, whether error, success or failure, hides the spinner again.
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile is requested on every resume, so the header refreshes when the user returns
        // from an opened screen.
        volley.getProfile(new BaseVolley.ResponseListener<User>() {
            @Override
            public void onErrorResponse(VolleyError e) {
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(Result<User> response) {
                // Needs both non-null data and a success flag; apart from a 401, any other failed
                // reply only hides the spinner.
                if (response.data != null &&response.isSuccess()) {
                    mUser = response.data;
                    // The stored user is updated field by field and saved back. Numeric fields
                    // such as weight, height and calibration_mpr become strings through
                    // concatenation with "".
                    NewUser mNewUser = Preferences.getUser();
                    mNewUser.mobile = mUser.telephone;
                    mNewUser.nickname = mUser.nickname;
                    mNewUser.name = mUser.name;
                    mNewUser.real_info.weight = mUser.weight + "";
                    mNewUser.real_info.height = mUser.height + "";
                    mNewUser.real_info.birthday = mUser.birthday;
                    // Must come after weight and height are set on mNewUser, since the BMI is
                    // computed from that object.
                    mNewUser.real_info.bmi = Utils.getBMI(mNewUser);
                    mNewUser.real_info.calibration_mpr = mUser.calibration_mpr+"";
                    // Server sex 0 is stored as 1 and server sex 1 as 2; any other value leaves
                    // the stored sex unchanged.
                    if (mUser.sex == 0) {
                        mNewUser.real_info.sex = 1;
                    }
                    if (mUser.sex == 1) {
                        mNewUser.real_info.sex = 2;
                    }
                    Preferences.saveUser(mNewUser);
                    Log.i("MyCenter",String.valueOf(response.data.avatar));
                    GlideLoadUtils.getInstance().glideCircleLoad(getActivity(), Utils.getContainsIpUrl(response.data.avatar), mHeaderView);
                    mUserNameText.setText(response.data.nickname);
                    // Only 0 and 1 set the text; any other value keeps whatever the view already
                    // showed.
                    if (response.data.sex == 0) {
                        mSexText.setText("男");
                    } else if (response.data.sex == 1) {
                        mSexText.setText("女");
                    }
                    if (StringUtils.isNotEmptyWithTrim(response.data.birthday)) {
                        Date       nowDate    = new Date();
                        Calendar   nowCalendar= Calendar.getInstance();
                        nowCalendar.setTime(nowDate);
                        String     timeStr    = response.data.birthday;
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
                        Date                 oldDate    = null;
                        try {
                            // Dashes are rewritten so the yyyy/MM/dd pattern can parse either
                            // form, for example "1990-05-17" becomes "1990/05/17".
                            if(timeStr.contains("-")) timeStr = timeStr.replace("-","/");
                            oldDate = formatter.parse(timeStr);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        Calendar   oldCalendar=Calendar.getInstance();
                        // If parsing failed, oldCalendar keeps the current time, so Utils.getDate
                        // receives two calendars holding now.
                        if(oldDate != null) oldCalendar.setTime(oldDate);
                        mAgeText.setVisibility(View.VISIBLE);
                        mAgeText.setText(Utils.getDate(nowCalendar,oldCalendar) + "岁");
                    } else {
                        mAgeText.setVisibility(View.GONE);
                    }
                    mListView.setVisibility(View.VISIBLE);
                } else if(response.serverCode == 401){
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "账号异地登录，请确认是本人操作", Toast.LENGTH_SHORT).show();
                        Utils.authLogout(getActivity());
                        Utils.HXLogout();
                    }
                }
                // Runs after every reply branch, so the spinner never stays visible after a
                // response arrives.
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions must match the row order produced by MyCenterListAdapter, and any position
        // outside 0 to 5 is ignored.
        switch (position) {
            case 0:
                //个人信息
                startActivity(new Intent(getActivity(), MyInfoActivity.class));
                break;
            case 1:
                //健康档案
                startActivity(new Intent(getActivity(), MyHealthFileActivity.class));
                break;
            case 2:
                //我的药单
                startActivity(new Intent(getActivity(), MyMedcineActivity.class));
                break;
            case 3:
                //我的家人
                startActivity(new Intent(getActivity(), MyFamilyMainActivity.class));
                break;
            case 4:
                //设置
                startActivity(new Intent(getActivity(), SeetingActivity.class));
                break;
            case 5:
                //关于
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either case falls back to a default image
     * under Const.ServerUrl.Base_url.
     */
    private void displayAvatar(String url) {
        if (!TextUtils.isEmpty(url)) {
            mLoader.displayImage(Utils.getContainsIpUrl(url), mHeaderView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                }
            });
        } else {
            String defautUrl = Const.ServerUrl.Base_url + "/addons/theme/stv1/_static/image/noavatar/big.jpg";
            mLoader.displayImage(defautUrl, mHeaderView,new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // Only the fallback branch sets the loaded bitmap on the header view again
                    // inside the listener.
                    mHeaderView.setImageBitmap(loadedImage);
                }
            });
        }

    }


}
