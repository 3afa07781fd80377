/*
 * Shows up to three device icons from a DeviceSearchDataList, each row bound to one
 * DeviceSearchData looked up through the keys of its mDeviceMap. On bind, a device without an
 * address gets its serial number as its address. The icon is picked by matching the device name
 * against fixed prefixes and substrings, then loaded as a circle image through GlideLoadUtils. An
 * optional OnItemClickListener receives the tapped row's view and position, and getItem resolves a
 * position the same way the bind does.
 */
package com.solvanex.patient.activity.homepage.HomePage.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvanex.patient.R;
import com.solvanex.patient.data.DeviceSearchData;
import com.solvanex.patient.data.DeviceSearchDataList;
import com.solvanex.patient.utils.GlideLoadUtils;
import com.solvanex.patient.utils.StringUtils;

import java.util.ArrayList;

public class MyServiceBindAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private final LayoutInflater mInflator;
    private final Activity mActivity;
    private DeviceSearchDataList searchDataList;
    private OnItemClickListener mOnItemClickListener;
    private int mDeviceType;
    private View.OnClickListener mListener;
    /**
     * Holds the icon picked by the last bind; when a device name matches none of the checks, it
     * keeps the previous value, or 0 before the first match.
     */
    int drawableId;

    public void setOnDeviceOperateListener(View.OnClickListener listener)
    {
        mListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        mOnItemClickListener = listener;
    }

    public MyServiceBindAdapter(Activity activity, DeviceSearchDataList searchDataList, int deviceType)
    {
        this.searchDataList = searchDataList;
        mInflator = activity.getLayoutInflater();
        mActivity = activity;
        mDeviceType = deviceType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(mActivity).inflate(R.layout
                .myservice_device_item, null);
        return new MyViewHolder(view);
    }


    /**
     * The click listener captures the position passed to this bind, which is why the position lint
     * warning is suppressed here.
     */
    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position)
    {
        final MyViewHolder holder = (MyViewHolder) viewHolder;
        onBindItemViewHolder(holder, position);
        // The listener is attached only when one was set before this row was bound; setting it
        // later affects only rows bound afterwards.
        if (mOnItemClickListener != null)
        {
            //为ItemView设置监听器
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mOnItemClickListener.onItemClick(v, position);
                }
            });
        }
    }

    private void onBindItemViewHolder(MyViewHolder viewHolder, int position)
    {
        // Positions index a fresh list of the map's keys in iteration order, so the device at each
        // row follows that order; for example, position 2 maps to the third key returned.
        ArrayList<String> strings=new ArrayList<>();
        for(String s:searchDataList.mDeviceMap.keySet()){
            strings.add(s);
        }
        DeviceSearchData data = searchDataList.mDeviceMap.get(strings.get(position));
        // When the trimmed address is empty, this writes the serial number into the shared data
        // object, so later readers of this entry see sn as its address.
        if (StringUtils.isEmptyWithTrim(data.getAddress())
                && StringUtils.isNotEmptyWithTrim(data.sn))
        {
            data.setAddress(data.sn);
        }
        String deviceName = data.getName();
        if (TextUtils.isEmpty(deviceName))
        {
            deviceName = data.getName();
        }

        // Checks run top to bottom and the first match wins, so a name like "SpO202-Mi" gets the
        // first icon, not the Mi one.
        if (deviceName!=null&&deviceName.startsWith("SpO202"))
        {
            drawableId=R.drawable.unlockdeviceimage1;
        } else if(deviceName!=null&&deviceName.startsWith("SpO209"))
        {
            drawableId=R.drawable.unlockdeviceimage2;
        } else if(deviceName!=null&&deviceName.contains("PULM"))
        {
            drawableId=R.drawable.unlockdeviceimgge3;
        } else if(deviceName!=null&&deviceName.contains("Mi"))
        {
            drawableId=R.drawable.unlockdevicexindiantie;
        }else if(deviceName!=null&&deviceName.contains("700W"))
        {
            drawableId=R.drawable.device_philips_130;
        }else if(deviceName!=null&&deviceName.contains("BPW"))
        {
            drawableId=R.drawable.device_bpw130;
        }else if(deviceName!=null&&deviceName.startsWith("SpO211"))
        {
            drawableId=R.drawable.device_50s;
        }else if(deviceName!=null&&deviceName.contains("DC")){
            if(data.ismatchDevices==1){
                drawableId=R.drawable.device_duocan;
            }
            else {
                if(deviceName.contains("Head")){
                    drawableId=R.drawable.device_head;
                }
                if(deviceName.contains("Chest")){
                    drawableId=R.drawable.device_chest;
                }
            }
        }

        GlideLoadUtils.getInstance().glideCircleLoad(mActivity,drawableId,((MyViewHolder) viewHolder).deviceIcon);

    }

    @Override
    public int getItemCount()
    {
        // at most three devices are shown
        return searchDataList.mDeviceMap.size() < 3 ? searchDataList.mDeviceMap.size() : 3;
    }

    public Object getItem(int i)
    {
        ArrayList<String> strings=new ArrayList<>();
        for(String s:searchDataList.mDeviceMap.keySet()){
            strings.add(s);
        }
        // Uses the same key ordering as the bind, so getItem(i) returns the DeviceSearchData shown
        // at row i; an index at or past the map size throws IndexOutOfBoundsException.
        return searchDataList.mDeviceMap.get(strings.get(i));

    }

    class MyViewHolder extends RecyclerView.ViewHolder
    {
        ImageView deviceIcon;

        public MyViewHolder(View itemView)
        {
            super(itemView);
            deviceIcon =  itemView.findViewById(R.id.device_img);
        }
    }

    public interface OnItemClickListener
    {
        void onItemClick(View view, int position);
    }
}
