/*
 * Collects free-text feedback and posts it through BaseVolley.feedback. The edit box takes focus
 * and the keyboard opens after a short delay, while a text watcher keeps ideatext in step with the
 * trimmed input. A submit tap is refused while a request is in flight, and when offline it only
 * shows a toast; otherwise it calls submit, which checks for empty input, sets isChecked and sends
 * the trimmed text. Success closes the screen, while an error or unsuccessful reply clears
 * isChecked so the user can submit again.
 */
package com.solvanex.patient.activity.mcenter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class IdeaFeedBackActivity extends BaseActivity {

	private TextView title;
	private ImageView barLeftImage;
	private ImageView barBottomLine;
	private String ideatext = null;
	private EditText ideaEditText;
	private TextView submitBtn;
	private BaseVolley volley;

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_ideafeedback);

		initActionBar();

	}

	@Override
	public void findIDs() {
		ideaEditText = (EditText) findViewById(R.id.idea_edit);

		ideaEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 输入文本之后的状态

			}

			// Captures the text before the change; afterTextChanged then overwrites it with the
			// new text, so ideatext ends up as the trimmed current input.
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// 输入文本前的状态
				ideatext = ideaEditText.getText().toString().trim();
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 输入文本后的状态
				ideatext = ideaEditText.getText().toString().trim();
			}
		});
		submitBtn = (TextView) findViewById(R.id.submit_id);

		forceInputViewGetFocus();
	}

	@Override
	public void initData() {
		volley = BaseVolley.getInstance(this);
	}
	@Override
	public void setListener() {
		submitBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
	if(v.getId() == R.id.submit_id){
			// isChecked stays true from the moment submit sends a request until its reply comes
			// back unsuccessful or fails, so a second tap during that time only shows a toast.
			if (this.isChecked) {
				Utils.showToast(this, "正在提交，请等待", 500);
				return;
			}
			if(!Utils.isNetworkConnected(this)){
				Toast.makeText(this, "没有连接网络", Toast.LENGTH_SHORT).show();
			}else{
				submit();
			}

		}
	}

	private void initActionBar() {
		title = (TextView) findViewById(R.id.bar_title);
		title.setText("意见反馈");
		barLeftImage = (ImageView) findViewById(R.id.bar_left_image);

		barLeftImage.setVisibility(View.VISIBLE);

		barLeftImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		barBottomLine = (ImageView) findViewById(R.id.bar_bottom_line);
		barBottomLine.setVisibility(View.VISIBLE);
	}


	private void submit() {
		// ideatext is null until the first edit and empty when only spaces were typed; both cases
		// stop here with a prompt and send nothing.
		if (ideatext == null || ideatext.equals("")) {
			Utils.showToast(this, "请输入意见", 500);
			return;
		}
		isChecked = true;
		volley.feedback(ideaEditText.getText().toString().trim(), new BaseVolley.ResponseListener<String>() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Toast.makeText(IdeaFeedBackActivity.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
				isChecked = false;
			}

			@Override
			public void onResponse(Result<String> response) {
				if(response != null && response.isSuccess()){
					Utils.showToast(IdeaFeedBackActivity.this,"提交成功", 500);
					finish();
				} else {
					isChecked = false;
				}
			}
		});
	}

	private boolean isChecked = false;

	private void forceInputViewGetFocus() {

		//获得焦点
		ideaEditText.setFocusable(true);
		ideaEditText.setFocusableInTouchMode(true);
		ideaEditText.requestFocus();
		//主动打开键盘
		Timer timer = new Timer();
		// The keyboard request runs on the Timer's own thread, 500 ms after focus is requested,
		// not on the calling thread.
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) ideaEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(ideaEditText, 0);
			}

		}, 500);
	}

}
