/*
 * Shows the user's service records in one list, grouped by record type. initData binds the adapter
 * to listData, installs an empty-state view and requests the records; the response sorts records
 * of type 1 and type 2 into two group lists, puts a header entry at the top of each non-empty
 * group, then appends the type 1 group and after it the type 2 group to listData. Tapping a record
 * opens its detail screen by id, while header entries, whose id is 0, do nothing.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.ServiceHistoryListData;
import com.solvanex.patient.adapter.MyService.MyServiceHistoryListAdapter;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;

import java.util.ArrayList;

public class ServiceHistoryActivity extends BaseActivity {

    private BaseVolley volley;
    private TextView title;
    private ListView listView;
    private MyServiceHistoryListAdapter adapter;
    /**
     * The list the adapter displays; the response clears it, refills it and then calls
     * notifyDataSetChanged.
     */
    private ArrayList<ServiceHistoryListData> listData = new ArrayList<>();
    /**
     * Group buffer for type 1 records; the next field is the one for type 2.
     */
    private ArrayList<ServiceHistoryListData> didinglistData = new ArrayList<>();
    private ArrayList<ServiceHistoryListData> huifanglistData = new ArrayList<>();



    @Override
    public void setContentView() {
        setContentView(R.layout.activity_servicehistorymian);
    }

    @Override
    public void findIDs() {
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("服务记录");
        listView=(ListView)findViewById(R.id.lv_servicehistory);
    }

    @Override
    public void initData() {
        volley = BaseVolley.getInstance(this);
        // The adapter is given listData once; later changes are mutations of that same list.
        adapter = new MyServiceHistoryListAdapter(this,listData);
        listView.setAdapter(adapter);

        // ListView shows this view whenever the adapter is empty. It must be added to the list's
        // parent, because an empty view outside the layout is never drawn.
        TextView empTextView = new TextView(this);
        // -1 is MATCH_PARENT for both width and height.
        empTextView.setLayoutParams(new WindowManager.LayoutParams(-1, -1));

        empTextView.setText("无数据");
        empTextView.setVisibility(View.GONE);
        empTextView.setGravity(Gravity.CENTER);
        empTextView.setTextSize(20);
        ((ViewGroup) listView.getParent()).addView(empTextView);

        listView.setEmptyView(empTextView);

        getServiceHistoryListData();
    }

    @Override
    public void setListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Header entries keep the default id 0 and so open nothing.
                if (listData.get(position).id!=0){
                    startActivity(new Intent(context, ServiceHistoryDetailActivity.class)
                            .putExtra("serviceID",listData.get(position).id));
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bar_left_image:
                finish();
                break;
        }
    }

    private void getServiceHistoryListData() {

        volley.getServiceHistoryList(new BaseVolley.ResponseListener<ServiceHistoryListData[]>() {
            @Override
            public void onResponse(Result<ServiceHistoryListData[]> data) {

                if (data.isSuccess()){
                    // Cleared before rebuilding so records are not shown twice in the displayed
                    // list.
                    listData.clear();
                    if (data.data.length>0){
                        for (int i = 0; i <data.data.length ; i++) {
                            // Records of any type other than 1 or 2 are dropped.
                            if (data.data[i].type==1){

                                // Only ctime, id and type are carried into the list entry.
                                ServiceHistoryListData temp = new ServiceHistoryListData();
                                temp.ctime = data.data[i].ctime;
                                temp.id = data.data[i].id;
                                temp.type = data.data[i].type;

                                didinglistData.add(temp);


                            }else if (data.data[i].type==2){
                                ServiceHistoryListData temp = new ServiceHistoryListData();
                                temp.ctime = data.data[i].ctime;
                                temp.id = data.data[i].id;
                                temp.type = data.data[i].type;

                                huifanglistData.add(temp);
                            }
                        }
                        // Each non-empty group gets a header entry (id 0) at its top
                        if (didinglistData.size()>0){
                            ServiceHistoryListData dingjietemp = new ServiceHistoryListData();
                            // A header has only its type set; ctime is unset and id stays 0.
                            dingjietemp.type = 1;
                            didinglistData.add(0,dingjietemp);
                        }

                        if (huifanglistData.size()>0){
                            ServiceHistoryListData huifangtemp = new ServiceHistoryListData();
                            huifangtemp.type = 2;
                            huifanglistData.add(0,huifangtemp);
                        }

                        // Type 1 group comes first. For types [2,1,2] the groups are [h1,r1] and
                        // [h2,r0,r2], giving [h1,r1,h2,r0,r2], with order inside a group kept.
                        for (int i = 0; i <didinglistData.size() ; i++) {
                            listData.add(didinglistData.get(i));

                        }

                        for (int i = 0; i <huifanglistData.size() ; i++) {
                            listData.add(huifanglistData.get(i));

                        }

                        adapter.notifyDataSetChanged();
                    }
                }

            }

            // Errors leave the list as it was and show nothing.
            @Override
            public void onErrorResponse(VolleyError errorMessage) {

            }
        });

    }

}
