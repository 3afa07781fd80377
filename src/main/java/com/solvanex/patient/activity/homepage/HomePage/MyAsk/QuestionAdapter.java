/*
 * Adapts one question's answer options into ListView rows, each a radio button labelled with
 * option number and text. Rows are recycled, and a view holder kept in each row's tag saves
 * repeating the view lookup.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyAsk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.solvanex.patient.R;
import com.solvanex.patient.data.Options;

import java.util.ArrayList;

public class QuestionAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Options> options;

    public QuestionAdapter(Context context, ArrayList<Options> options){
        this.context = context;
        this.options = options;
    }
    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Options getItem(int i) {
        return options.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is just the position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder=null;
        if (view == null) {  //view为空，则为第一次访问
            holder= new ViewHolder();    //创建
            // The row is inflated without a parent, so layout params from the item's root are not
            // applied.
            view= LayoutInflater.from(context).inflate(R.layout.fragment_question_item, null);    //取得Item
            holder.mRadioBtn = (RadioButton) view.findViewById(R.id.answer_1);
            view.setTag(holder);    //为第一次访问，保存holder到view的tag中
        } else {
            holder = (ViewHolder) view.getTag();//不是第一次访问，从view的tag中取出holder
        }
        Options options = this.options.get(i);
        // For example, option_no "B" with option_content "Never" is shown as "B.Never".
        String text = options.option_no + "." + options.option_content;
        holder.mRadioBtn.setText(text);
        return view;
    }

    class ViewHolder{
        public RadioButton mRadioBtn;

    }
}
