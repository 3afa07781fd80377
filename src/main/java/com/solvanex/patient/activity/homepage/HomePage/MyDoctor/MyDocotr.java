/*
 * Shows the user's doctors in a list backed by one ArrayList that the fetch callback refills in
 * place. initData builds the adapter over that list and requests doctors with arguments 0 and 20;
 * a failed response, or one without data, sends the user to MyDocotrCity and closes this screen.
 * Tapping a row opens MyDocotrDetail with that DoctorData. The adapter's click callback can also
 * start a confirmed unbind, which likewise ends on MyDocotrCity.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyDoctor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.adapter.MyDoctorAdapter;
import com.solvanex.patient.data.DoctorData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.net.DoctorApi;
import com.solvanex.patient.net.UserApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的医生
 */

public class MyDocotr extends BaseActivity implements MyDoctorAdapter.MyClickListener {

    private ListView lv_mydoctor_list;

    private TextView bar_title;

    private ImageView bar_left_image;

    /**
     * This is the same instance the adapter reads; it is cleared and refilled but never replaced,
     * so notifyDataSetChanged is enough to refresh the list.
     */
    private List<DoctorData> doctorData;

    private MyDoctorAdapter adapter;

    private UserApi mApi = new UserApi(this);
    private DoctorApi doctorApi = new DoctorApi(this);




    @Override
    public void setContentView() {

        setContentView(R.layout.activity_mydoctor);
    }

    @Override
    public void findIDs() {

        lv_mydoctor_list = (ListView) findViewById(R.id.lv_mydoctor_list);
        bar_title = (TextView) findViewById(R.id.bar_title);
        bar_left_image = (ImageView) findViewById(R.id.bar_left_image);
    }

    @Override
    public void initData() {

        // Uses lv_mydoctor_list, so findIDs must already have run.
        doctorData = new ArrayList<>();
        adapter = new MyDoctorAdapter(this,doctorData,this);
        lv_mydoctor_list.setAdapter(adapter);

        getMyDoctorFromNet();
        bar_title.setText("我的医生");

    }

    @Override
    public void setListener() {

        bar_left_image.setOnClickListener(this);
        lv_mydoctor_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intet = new Intent(MyDocotr.this, MyDocotrDetail.class);
                intet.putExtra("doctorData", (Serializable) doctorData.get(i));
                startActivity(intet);


            }
        });

    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.bar_left_image) {

            finish();
       }
    }


    private void getMyDoctorFromNet() {

        mApi.getMyDoctorFromNet(0, 20, new FetchMyDoctorResult());

    }

    /**
     * order_id is final so the anonymous dialog listener can read it.
     */
    @Override
    public void clickListener(String s, final String order_id) {

        // Only these two button labels lead to the unbind dialog; any other label is ignored.
        if("取消添加".equals(s) || "解除绑定".equals(s)){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(s);
            builder.setMessage("确定取消绑定该医生");
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            // Unbinding runs only on the positive button; the negative button just closes the
            // dialog.
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    CancelBindDoctor(order_id);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }



    private class FetchMyDoctorResult implements BaseVolley.ResponseListener<DoctorData[]> {

        @Override
        public void onResponse(Result<DoctorData[]> response) {

            response.isToast = 1;
            doctorData.clear();
            // The list is cleared before the check, so a failed response leaves it empty just
            // before this screen is replaced by MyDocotrCity.
            if(null != response.data && response.isSuccess()){

                for (int i = 0; i < response.data.length; i++) {

                    doctorData.add(response.data[i]);
                }

            }else{
                startActivity(new Intent(MyDocotr.this,MyDocotrCity.class));
                finish();
            }

            // This runs on both branches, so the adapter always sees the cleared or refilled list.
            adapter.notifyDataSetChanged();

        }

        @Override
        public void onErrorResponse(VolleyError error) {

            showFailureNotify(R.string.network_error);

        }
    }

    /**
     * On success, shows a toast, opens MyDocotrCity and finishes this screen; a null or failed
     * result and any network error are ignored, leaving the list unchanged.
     */
    private void CancelBindDoctor(String order_id){

        doctorApi.cancelService(order_id, new BaseVolley.ResponseListener<Void>() {
            @Override
            public void onResponse(Result<Void> response) {

                if(null != response && response.isSuccess()){

                    Toast.makeText(context, "解绑成功",Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(context,MyDocotrCity.class);
                    startActivity(intent);
                    finish();

                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

}
