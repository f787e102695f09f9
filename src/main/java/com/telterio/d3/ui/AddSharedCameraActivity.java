/*
 * Adds a camera that another user has shared, using a share code typed by the user. onAddPressed
 * checks the code locally. A valid code goes to AddSharedCamTask, which posts it to the server off
 * the UI thread. On success the task broadcasts a list-refresh intent and closes the screen.
 */
package com.telterio.d3.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.d3.BaseActivity;
import com.telterio.d3.BaseTask;
import com.telterio.d3.net.TelterioHttpApi;
import com.qihoo.jia.R;

import org.json.JSONException;
import org.json.JSONObject;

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

    /**
     * Validation runs in order: an empty field shows the empty-code toast, and any length other
     * than 6 shows the invalid-code toast. For example, "12345" has length 5 and is rejected
     * without a request, while "123456" starts the task. Only the length is checked, not the
     * characters.
     */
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
        // Clears the whole input rather than removing a single character.
        mShareCodeInput.setText("");
    }

    /**
     * Sends the code as the only JSON field, "code", and shows the shared progress dialog while
     * the request runs.
     */
    class AddSharedCamTask extends BaseTask {
        public AddSharedCamTask(AuthHandler authHandler) {
            super(authHandler);
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            JSONObject param = new JSONObject();
            try {
                param.put("code", params[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result(new TelterioHttpApi(AddSharedCameraActivity.this).doShareAdd(param));
        }

        @Override
        protected void onHandleResult(Integer result) {
            mProgressDialog.dismiss();
            if (isSuccess(result)) {
                // The camera list reloads with the shared camera.
                sendStickyBroadcast(new Intent("com.telterio.d3.TELTERIO_CAMERA_REFRESH_LIST"));
                // The broadcast is sticky, so it is sent before finishing. A receiver registered
                // later still gets the refresh.
                finish();
            } else {
                Toast.makeText(AddSharedCameraActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            }
        }

    }
}
