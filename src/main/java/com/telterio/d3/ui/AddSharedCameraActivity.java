package com.telterio.d3.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.BaseActivity;
import com.telterio.d3.BaseTask;
import com.qihoo.jia.R;

public class AddSharedCameraActivity extends BaseActivity {
    TextView mTitleText;
    EditText mShareCodeInput;
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_shared_camera);

        mTitleText = (TextView) findViewById(R.id.common_title_text);
        mTitleText.setText(R.string.add_shared_camera);
        mShareCodeInput = (EditText) findViewById(R.id.share_code_input);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.waiting));
    }

    public void onAddPressed(View view) {
        String shareCode = mShareCodeInput.getText().toString();
        if (shareCode == null || shareCode.length() == 0) {
            Toast.makeText(this, R.string.error_empty_share_code, Toast.LENGTH_SHORT).show();
        } else if (shareCode.length() != 6) {
            Toast.makeText(this, R.string.error_invalid_share_code, Toast.LENGTH_SHORT).show();
        } else {
            new AddSharedCamTask(this).execute(shareCode);
        }
    }

    public void onDeletePressed(View view) {
        mShareCodeInput.setText("");
    }

    class AddSharedCamTask extends BaseTask {
        public AddSharedCamTask(AuthHandler authHandler) {
            super(authHandler);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... params) {
            return 100;
        }

        @Override
        protected void onHandleResult(Integer result) {
        }

    }
}
