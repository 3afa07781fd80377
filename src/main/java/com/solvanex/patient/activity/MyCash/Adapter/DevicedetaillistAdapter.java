/*
 * Lists deposit orders (Cashpatplist) as RecyclerView rows. Each row shows device type, price,
 * name, serial number, image and a status text that getStatus builds from pay_status and
 * back_status. The detail link opens CashTuiKuanActivity when back_status is non-blank and not
 * "0", and CashDetailActivity otherwise, passing order_code and order_id. When the second button
 * is labelled "退押金", a click sends order action "1009" through CashApi; on success it shows
 * MyPayTuiKuanDialog, whose OK button opens CashTuiKuanActivity. The label set during binding is
 * read back in the click handler, so binding and clicking share that text as state.
 */
package com.solvanex.patient.activity.MyCash.Adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.MyCash.CashApi.CashApi;
import com.solvanex.patient.activity.MyCash.CashData.Cashpatplist;
import com.solvanex.patient.activity.MyCash.CashData.OrderAction;
import com.solvanex.patient.activity.MyCash.CashDetailActivity;
import com.solvanex.patient.activity.MyCash.CashTuiKuanActivity;
import com.solvanex.patient.activity.MyCash.MyPayTuiKuanDialog;
import com.solvanex.patient.activity.MyCash.PayDetailMainActivity;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.GlideLoadUtils;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.utils.Utils;

import java.util.List;

public class DevicedetaillistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Cashpatplist> list;
    /**
     * Used only to read the display size when the refund dialog is sized.
     */
    private  PayDetailMainActivity activity;
    /**
     * Holds the dialog most recently shown so its OK handler can dismiss it. Each call to
     * ShowTuiKuanTiShiDialog replaces it.
     */
    MyPayTuiKuanDialog myPayTuiKuanDialog=null;
    /**
     * A new instance is created on every refund click.
     */
    private  CashApi cashApi;

    public DevicedetaillistAdapter(Context context,List<Cashpatplist> objects, PayDetailMainActivity mactivity) {
        super();
        this.context = context;
        this.list = objects;
        this.activity=mactivity;
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_devicecash, null);
        DevicedetaillistAdapter.ViewHolder vh = new DevicedetaillistAdapter.ViewHolder(view);
        return vh;
    }
    private DevicedetaillistAdapter.OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(DevicedetaillistAdapter.OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only creates this adapter's ViewHolder.
        onBindItemViewHolder((DevicedetaillistAdapter.ViewHolder) holder, position);
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(v, position);
                }
            });
        }
    }


    @SuppressLint("NewApi")
    private void onBindItemViewHolder(DevicedetaillistAdapter.ViewHolder holder, int position) {
        final  Cashpatplist cashpatplist =list.get(position);
        // Hidden on each bind because recycled rows keep the visibility of their previous item.
        // The pay_status branch below may show it again.
        holder.cancelorder.setVisibility(View.GONE);
        // Embeds the raw device_type_id; for example, id "1" gives "[押金缴纳--1]".
        holder.tv_deviceytpe.setText("[押金缴纳--"+cashpatplist.device_type_id+"]");
        holder.tv_deviceprice.setText(cashpatplist.rentalprice);
        holder.tv_devicename.setText(cashpatplist.device_type_name);
        holder.tv_devicesn.setText(cashpatplist.device_sn);
        GlideLoadUtils.getInstance().glideLoad(((Activity) context), Utils.getContainsIpUrl(cashpatplist.imgurl),holder.iv_devicetype);

        // Only "1" selects device1_0. Any other value, null included, gets device2_0.
        if("1".equals(cashpatplist.device_type_id)){

            holder.tv_devicetypeid.setText(R.string.device1_0);
        }else{
            holder.tv_devicetypeid.setText(R.string.device2_0);
        }
        String devicevalues= getStatus(cashpatplist.pay_status,cashpatplist.back_status);
        holder.tv_paystatus.setText(devicevalues);
        holder.tv_checkdetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same back_status test that makes getStatus show a refund state, so rows showing
                // a refund state open the refund screen and all others open the order detail.
                if(StringUtils.isNotEmptyWithTrim(cashpatplist.back_status)&&!"0".equals(cashpatplist.back_status)){
                    context.startActivity(new Intent( context, CashTuiKuanActivity.class).putExtra("order_code",cashpatplist.order_code).putExtra("order_id",cashpatplist.order_id));
                }else {
                    context.startActivity(new Intent( context, CashDetailActivity.class).putExtra("order_code",cashpatplist.order_code).putExtra("order_id",cashpatplist.order_id));

                }
            }
        });
        // Any pay_status other than "2", null included, shows the cancel view and the "重新付款" label
        // in orange. For "2" the label becomes "退押金" and the cancel view stays hidden.
        if(!"2".equals(cashpatplist.pay_status)){
            holder.cancelorder.setVisibility(View.VISIBLE);
            holder.tv_payagain.setText("重新付款");
            holder.tv_payagain.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_orange_white));
            holder.tv_payagain.setTextColor(context.getResources().getColor(R.color.main_color));
        }else{
            holder.tv_payagain.setText("退押金");
            holder.cancelorder.setVisibility(View.GONE);

        }
        // Runs after the pay_status branch so its grey style overrides that branch's style. Only
        // back_status "0" enables the button; for example, pay_status "2" with back_status "1"
        // shows "退押金" disabled and grey.
        if("0".equals(cashpatplist.back_status)){
            holder.tv_payagain.setEnabled(true);
        }else {
            holder.tv_payagain.setEnabled(false);
            holder.tv_payagain.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_black_white_big));
            holder.tv_payagain.setTextColor(context.getResources().getColor(R.color.div_gery));

        }
        holder.tv_payagain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The branch is chosen by the label text set during binding, not by the order's
               // status fields.
               if("重新付款".equals(holder.tv_payagain.getText().toString())){


               }else if("退押金".equals(holder.tv_payagain.getText().toString())){
                  cashApi=new CashApi(context);
                   // Sends the row's order_id with action code "1009" and two null arguments. The
                   // confirmation dialog appears only when result.isSuccess() is true.
                   cashApi.orderaction(cashpatplist.order_id,null, null, "1009", new BaseVolley.ResponseListener<OrderAction>() {
                       @Override
                       public void onResponse(Result<OrderAction> result) {
                           if(result.isSuccess()){
                              ShowTuiKuanTiShiDialog(cashpatplist);
                           }

                       }

                       @Override
                       public void onErrorResponse(VolleyError volleyError) {

                       }
                   });
               }


            }
        });

    }



    /**
     * Builds a confirmation dialog whose tv_ok click opens CashTuiKuanActivity with this row's
     * order_code and order_id and then dismisses it. Clicks on any other view id do nothing in
     * this listener.
     */
    private  void  ShowTuiKuanTiShiDialog(final Cashpatplist cashpatplist){



        myPayTuiKuanDialog = new MyPayTuiKuanDialog(context,
                new MyPayTuiKuanDialog.PayDialogListener() {

                    @Override
                    public void onClick(View v) {
                        int i = v.getId();

                        if (i == R.id.tv_ok) {
                            context.startActivity(new Intent( context, CashTuiKuanActivity.class).putExtra("order_code",cashpatplist.order_code).putExtra("order_id",cashpatplist.order_id));
                            myPayTuiKuanDialog.dismiss();
                        }
                    }
                });

        myPayTuiKuanDialog.show();
        // A transparent window background means only the dialog's own layout is drawn.
        myPayTuiKuanDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Display d = activity.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        int height = d.getHeight();
        int weight =d.getWidth();
        WindowManager.LayoutParams params = myPayTuiKuanDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        // The size is a fraction of the display, truncated by the int cast. On a 1080×1920 display
        // the dialog becomes 864 wide and 1344 high.
        params.width = (int) (weight*0.8); // 宽度设置为屏幕的0.8
        params.height = (int) (height*0.7); // 高度设置为屏幕的0.7
        myPayTuiKuanDialog.getWindow().setAttributes(params); // 设置生效



    }
    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_devicetype;
        TextView tv_payagain,tv_checkdetail,cancelorder,tv_deviceprice,tv_devicename,tv_deviceytpe,tv_devicetypeid,tv_paystatus,tv_devicesn;


        public ViewHolder(View itemView) {
            super(itemView);

            iv_devicetype=itemView.findViewById(R.id.iv_devicetype);
            tv_checkdetail=itemView.findViewById(R.id.tv_checkdetail);
            tv_payagain=itemView.findViewById(R.id.tv_payagain);
            cancelorder=itemView.findViewById(R.id.cancelorder);
            tv_deviceprice=itemView.findViewById(R.id.tv_deviceprice);
            tv_devicename=itemView.findViewById(R.id.tv_devicename);
            tv_deviceytpe=itemView.findViewById(R.id.tv_deviceytpe);
            tv_devicetypeid=itemView.findViewById(R.id.tv_devicetypeid);
            tv_paystatus=itemView.findViewById(R.id.tv_paystatus);
            tv_devicesn=itemView.findViewById(R.id.tv_devicesn);


        }


    }


    /**
     * 根据状态返回状态值：
     */
    public  String  getStatus(String payStatus,String backStatus){
        // Refund state wins over payment state whenever backStatus is non-blank and not "0".
        // Unlisted codes keep the default "押金支付成功". For example, ("2","4") gives "退款成功.",
        // ("0","0") gives "未付款", and ("7",null) gives "押金支付成功".
        String statusValue="";
        if(StringUtils.isNotEmptyWithTrim(backStatus)&&!"0".equals(backStatus)){
            //显示退款状态值
            statusValue="押金支付成功";
            // Codes 1, 2 and 3 all map to the same pending-refund text.
            if("1".equals(backStatus)||"2".equals(backStatus)||"3".equals(backStatus)){
                statusValue="退款申请中...";
            }
            if("4".equals(backStatus)){
                statusValue="退款成功.";
            }
            if("5".equals(backStatus)){
                statusValue="拒绝退款";
            }
            if("6".equals(backStatus)){
                statusValue="退款失败";
            }
        }else {
            //显示支付状态值
            statusValue="押金支付成功";
            // The ifs are independent, but each compares against a different code, so at most one
            // of them matches.
            if("0".equals(payStatus)){
                statusValue="未付款";
            }
            if("1".equals(payStatus)){
                statusValue="付款中";
            }if("2".equals(payStatus))
            {
                statusValue="已付款";
            }
            if("3".equals(payStatus)){
                statusValue="支付失败";
            }

        }
        return  statusValue;
    }

}
