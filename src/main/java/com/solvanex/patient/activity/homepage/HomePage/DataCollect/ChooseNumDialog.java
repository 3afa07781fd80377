/*
 * A list dialog offering the numbers "30" and "60" as rows, drawn by an inner BaseAdapter over the
 * num list. onCreate sets the layout, fills num and attaches the adapter, so lv_choosenum exists
 * only after the dialog has been shown. Item taps are handled by whoever sets a click listener on
 * that list after show(). BPWColockActivity, for example, copies the chosen number into its
 * interval field.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solvanex.patient.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseNumDialog extends Dialog implements View.OnClickListener {

    private Context context;
    public ListView lv_choosenum;
    private List<String> num=new ArrayList<>();
    private ChooseNumAdapter adapter;
    private PayDialogListener listener;

    public ChooseNumDialog(@NonNull Context context) {
        super(context);
        this.context=context;
    }

    public ChooseNumDialog(Context context, PayDialogListener listener) {
        super(context);
        this.context=context;
        this.listener=listener;

    }

    @Override
    public void onClick(View view) {
        listener.onClick(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_choosenum);

        lv_choosenum= (ListView) findViewById(R.id.lv_choosenum);
        // Rows follow num's insertion order, so 30 comes first and 60 second. The chosen text is
        // later parsed as an int by the caller.
        num.add("30");
        num.add("60");
        adapter=new ChooseNumAdapter(context);
        lv_choosenum.setAdapter(adapter);
    }

    class ChooseNumAdapter extends BaseAdapter {
        private Context context;

        public ChooseNumAdapter(Context context) {
            this.context=context;
        }

        @Override
        public int getCount() {
            return num.size();
        }

        @Override
        public Object getItem(int i) {
            return num.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id, since the rows are plain strings with no ids of
            // their own.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is passed in. The ViewHolder kept in
            // the view's tag saves a findViewById call on every later bind.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_choosenum, null);
                holder.tv_num = (TextView) view.findViewById(R.id.tv_num);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The text is set on both the new and the recycled path, so a reused row never keeps
            // an earlier row's number.
            holder.tv_num.setText(num.get(i));
            return view;
        }

        class ViewHolder {
            public TextView tv_num;
        }
    }

    public interface PayDialogListener {
        void onClick(View view);
    }
}
