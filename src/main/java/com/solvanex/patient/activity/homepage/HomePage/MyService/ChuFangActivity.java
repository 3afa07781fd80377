/*
 * Shows a list of service history entries under the title "处方" and opens a detail screen when a
 * row is tapped. initData, which uses the ListView found in findIDs, wires a MyChuFangListAdapter
 * to listData, adds an empty-state label and starts the BaseVolley request. The response handler
 * refills listData in place with the nonzero-type entries and notifies the adapter. A row click
 * passes that entry's id to ChuFangDeatilActivity under the "serviceID" extra.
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
import com.solvanex.patient.adapter.MyService.MyChuFangListAdapter;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;

import java.util.ArrayList;

public class ChuFangActivity extends BaseActivity {

    private ListView listView;
    private TextView title;
    private BaseVolley volley;

    private MyChuFangListAdapter adapter;
    /**
     * The same list object is handed to the adapter in initData and is later refilled in place
     * before notifyDataSetChanged.
     */
    private ArrayList<ServiceHistoryListData> listData = new ArrayList<>();

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_servicechufangmain);
    }

    @Override
    public void findIDs() {
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("处方");
        listView = (ListView) findViewById(R.id.lv_chufang);

    }

    @Override
    public void setListener() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows with id 0 do nothing. The detail screen also reads 0 when the extra is
                // missing, so passing 0 would look the same as passing nothing.
                if(listData.get(position).id != 0){
                    startActivity(new Intent(context,ChuFangDeatilActivity.class).putExtra("serviceID",listData.get(position).id));
                }
            }
        });

    }

    @Override
    public void initData() {
        volley = BaseVolley.getInstance(this);
        adapter = new MyChuFangListAdapter(this,listData);
        listView.setAdapter(adapter);
        // Builds a centred placeholder label and adds it to the list's parent. setEmptyView then
        // hides the label while the adapter has rows and shows it when there are none, for example
        // before the first response or when every entry is filtered out.
        TextView textView = new TextView(this);
        textView.setLayoutParams(new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setText("无数据");
        textView.setVisibility(View.GONE);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(20);
        ((ViewGroup)listView.getParent()).addView(textView);
        listView.setEmptyView(textView);
        getServiceHistoryListData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_left_image:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Only a successful result with a non-null array changes the list. An unsuccessful result or a
     * network error leaves the current rows as they are.
     */
    private void getServiceHistoryListData(){
        volley.getServiceHistoryList(new BaseVolley.ResponseListener<ServiceHistoryListData[]>() {
            @Override
            public void onResponse(Result<ServiceHistoryListData[]> result) {
                if(result.isSuccess() && result.data!=null){

                    // The list is cleared before it is refilled, so a repeat call replaces the
                    // rows instead of adding duplicates.
                    listData.clear();
                    for(int i=0;i<result.data.length;i++){
                        // Entries with type 0 are dropped. For example, types [0, 2, 1] give two
                        // rows. Each kept row is a new object that carries only ctime, id and
                        // type.
                        if(result.data[i].type!=0){
                            ServiceHistoryListData data = new ServiceHistoryListData();
                            data.ctime = result.data[i].ctime;
                            data.id = result.data[i].id;
                            data.type = result.data[i].type;
                            listData.add(data);
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }
}
