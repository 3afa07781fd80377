/*
 * Lets the user pick a city, see its hospitals and open a hospital's doctor list, or search
 * doctors or hospitals by keyword. initData fetches the cities; fillCity builds the city list,
 * checks the first row and fetches that city's hospitals. Each later city click clears the
 * hospital list and fetches the new city's hospitals. A hospital click opens MyDocotrList with the
 * hospital's name and id. The spinner sets search_type and a text watcher keeps keyword current,
 * and Enter in the edit box launches the search screen that matches search_type.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyDoctor;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.adapter.CityAdapter;
import com.solvanex.patient.activity.homepage.HomePage.adapter.HospitalAdapter;
import com.solvanex.patient.data.CityData;
import com.solvanex.patient.data.HospitalData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.net.SettingApi;
import com.solvanex.patient.utils.StringUtils;
import com.orhanobut.logger.Logger;

/**
 * 查看医院 是一个分页 查看城市 跳转到查看医院
 */

public class MyDocotrCity extends BaseActivity {

    private TextView bar_title;

    private ImageView bar_left_image;

    private ListView city_list;

    private ListView hospital_list;

    private SettingApi api = new SettingApi(this);

    private CityAdapter cityAdapter;
    private HospitalAdapter hospitalAdapter;

    private Spinner spinner;

    private EditText editText;

    /**
     * Set by fillCity to the first city and by OnCityClick to each newly picked city; it is
     * non-null whenever a city row can be clicked, since the city adapter only exists after
     * fillCity has set it.
     */
    private CityData CurrentCity;

    /**
     * Label from R.array.doctor at the spinner's selected index; it is null until the spinner
     * reports a selection, and while it matches neither "医生" nor "医院", Enter starts no search.
     */
    private String search_type;

    /**
     * Edit box text with all spaces removed, refreshed by the text watcher after every change.
     */
    private String keyword;

    @Override
    public void setContentView() {

        setContentView(R.layout.activity_mydoctor_city);
    }

    @Override
    public void findIDs() {

        bar_title = (TextView) findViewById(R.id.bar_title);

        bar_left_image = (ImageView) findViewById(R.id.bar_left_image);

        city_list = (ListView) findViewById(R.id.city_list);

        hospital_list = (ListView) findViewById(R.id.hospital_list);

        spinner = (Spinner) findViewById(R.id.sp_doctor);
        spinner.setVisibility(View.VISIBLE);
        editText = (EditText) findViewById(R.id.et_doctor);

    }

    /**
     * Hides the soft keyboard when the window opens, sets the title and starts the city request.
     */
    @Override
    public void initData() {

        //默认隐藏软键盘
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        bar_title.setText("查找医院");

        getCity();

    }

    private void getCity() {

        api.getCityList(new GetCityResult());

    }

    @Override
    public void setListener() {

        bar_left_image.setOnClickListener(MyDocotrCity.this);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                final String[] datas = getResources().getStringArray(R.array.doctor);
                search_type = datas[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts only to the key-down of Enter, so one press launches one search.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);// 隐藏软键盘
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    // Each branch needs a non-blank keyword; the search screen gets a type string,
                    // "1" for doctors and "2" for hospitals, plus the keyword with spaces removed.
                    if("医生".equals(search_type)){
                        if(StringUtils.isNotEmptyWithTrim(keyword)){
                            startActivity(new Intent(context,MyDocotrSearchList.class)
                                    .putExtra("type","1")
                                    .putExtra("keyword", StringUtils.removeAllSpace(keyword)));
                        } else {
                            Toast.makeText(context,"请输入关键字",Toast.LENGTH_SHORT).show();
                        }
                    }
                    if("医院".equals(search_type)){
                        if(StringUtils.isNotEmptyWithTrim(keyword)){
                            startActivity(new Intent(context,MyHospitalSearchList.class)
                                    .putExtra("type","2")
                                    .putExtra("keyword", StringUtils.removeAllSpace(keyword)));
                        } else {
                            Toast.makeText(context,"请输入关键字",Toast.LENGTH_SHORT).show();
                        }
                    }


                }
                // Returning false leaves the key event unconsumed, so the edit box still handles
                // Enter itself.
                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override  //编辑框内容改变前回调
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override  //编辑框内容改变回调
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override  //编辑框内容改变后回调
            public void afterTextChanged(Editable s) {
                keyword = StringUtils.removeAllSpace(editText.getText().toString());
            }
        });
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.bar_left_image:
                finish();
                break;
        }
    }

    /**
     * 填充城市列表，并加载第一个城市的医院
     */
    private void fillCity(CityData[] options) {

        // Returns early when isUsable() is false or there are no cities, leaving the city list
        // without an adapter.
        if (!isUsable()) {
            return;
        }

        if (options == null || options.length <= 0) {
            return;
        }

        cityAdapter = new CityAdapter(this, options);
        cityAdapter.setItemClickListener(new OnCityClick());
        city_list.setAdapter(cityAdapter);

        if (options.length > 0) {
            // The first city is checked and becomes CurrentCity, so its hospitals load without a
            // click.
            city_list.setItemChecked(0, true);
            CityData item = cityAdapter.getItem(0);
            CurrentCity = item;
            getHospital(CurrentCity.area_id);
        }
    }

    private void getHospital(String city_id) {

        // Each request gets its own GetHospitalResult, and fillHospital shows whichever response
        // arrives without comparing it to CurrentCity.
        api.getHospital(city_id, new GetHospitalResult(city_id));

    }

    /**
     * 填充医院的界面
     */
    private void fillHospital(HospitalData[] options) {

        // With no hospitals the list is left as it was, which is empty after a city click because
        // OnCityClick cleared the adapter.
        if (options == null || options.length <= 0) {

            return;

        }

        hospitalAdapter = new HospitalAdapter(this, options);
        hospitalAdapter.setItemClickListener(new OnHospitalClick());
        hospital_list.setAdapter(hospitalAdapter);
    }


    private class OnCityClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // The clicked view's tag must be an Integer row position; any other tag makes the cast
            // throw.
            Integer position = (Integer) v.getTag();

            city_list.setItemChecked(position, true);
            CityData item = cityAdapter.getItem(position);

            // The == test compares area_id references, not string contents; when it holds, nothing
            // is refetched.
            if (item.area_id == CurrentCity.area_id) {
                return;
            }
            CurrentCity = item;

            // Clears the old city's hospitals at once, so they are not shown under the new city
            // while its request is pending.
            hospital_list.setAdapter(null);

            getHospital(item.area_id);
        }
    }


    private class OnHospitalClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // The item is read by the row position taken from the tag, as in OnCityClick.
            Integer position = (Integer) v.getTag();

            String hospital_name = ((HospitalData) hospitalAdapter.getItem(position)).hospital_name;
            String hospital_id = ((HospitalData) hospitalAdapter.getItem(position)).hospital_id;

            startActivity(new Intent(MyDocotrCity.this, MyDocotrList.class)
                    .putExtra("hospital_name", hospital_name)
                    .putExtra("hospital_id", hospital_id));
        }
    }


    private class GetCityResult implements BaseVolley.ResponseListener<CityData[]> {

        public GetCityResult() {
        }

        @Override
        public void onResponse(Result<CityData[]> response) {


            // A null, failed or empty response leaves the city list blank; network errors are also
            // ignored.
            if (response != null
                    && response.isSuccess()
                    && response.data != null
                    && response.data.length > 0) {

                fillCity(response.data);

            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {

        }
    }


    private class GetHospitalResult implements BaseVolley.ResponseListener<HospitalData[]> {

        private final String cityId;

        public GetHospitalResult(String cityId) {
            this.cityId = cityId;
        }

        @Override
        public void onResponse(Result<HospitalData[]> response) {

            // Only a successful, non-empty result replaces the hospital adapter; otherwise the
            // list stays as OnCityClick left it.
            if (response != null && response.isSuccess() && response.data != null && response.data.length > 0) {

                fillHospital(response.data);

            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Logs the Volley error and shows the shared network-error message; the hospital list
            // is not refilled.
            Logger.e(error, "网络请求错误，请重试！");

            showFailureNotify(R.string.network_error);

        }
    }
}
