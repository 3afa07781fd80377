/*
 * Shows one question of a test paper. The arguments carry the whole TestData and a zero-based
 * index into its paper_content list; onViewCreated reads them and setQuestion puts the question's
 * counter, subject and options on screen through a new QuestionAdapter.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyAsk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solvanex.patient.R;
import com.solvanex.patient.data.PaperContent;
import com.solvanex.patient.data.TestData;

public class QuestionFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemLongClickListener {

    private TextView titleText,whiceTitleText;
    private RadioButton answer1Btn,answer2Btn,answer3Btn,answer4Btn,answer5Btn;
    private ListView mListView;
    private RadioGroup mGroup;
    private QuestionAdapter mAdapter;
    /**
     * Zero-based index of the question to show, taken from the "size" argument.
     */
    private int size = 0;
    private TestData mTestData;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_question, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment needs arguments holding "test_data" and "size", and size must be a valid
        // index into paper_content, or setup fails.
        Bundle bundle = getArguments();
        mTestData = (TestData) bundle.getSerializable("test_data");
        size = bundle.getInt("size");

        whiceTitleText = (TextView) view.findViewById(R.id.which_ask_id);
        titleText = (TextView) view.findViewById(R.id.ask_title_id);

        mGroup = (RadioGroup) view.findViewById(R.id.answer_group);
        mListView = (ListView) view.findViewById(R.id.m_listview);

        mGroup.setOnCheckedChangeListener(this);

        setQuestion(mTestData.paper_content.get(size), mTestData.paper_content.size());
        mListView.setOnItemLongClickListener(this);
    }
    private void setQuestion(PaperContent paperContent, int total){
        // For example, question_no 3 in a paper of 10 questions shows "3/10" above "3." followed
        // by the subject.
        whiceTitleText.setText(paperContent.question_no + "/" + total);
        titleText.setText(paperContent.question_no + "." + paperContent.subject);
        // A fresh adapter is built each time, over the question's own options list.
        mAdapter = new QuestionAdapter(getActivity(), paperContent.options);
        mListView.setAdapter(mAdapter);
    }
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        size++;
        return false;
    }
}
