/*
 * Collects the old password, a new password and its confirmation, checks them locally, then asks
 * ModifyPwd to change the password for the account held by AccUtil. onCreateView builds the wait
 * dialog and sets up the three fields through setEntry, which gives each field a clear button and
 * the shared inputFilter. changePwd is called from outside once the view exists, since it reads
 * all three fields. The listener closes the wait dialog on either outcome, stores the returned qid
 * and token on success and leaves the screen.
 */
package com.telterio.d3.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.telterio.d3.utils.AccUtil;
import com.telterio.d3.utils.ShowToastUtil;
import com.telterio.d3.utils.Utils;
import com.qihoo.jia.R;
import com.qihoo360.accounts.core.auth.ModifyPwd;
import com.qihoo360.accounts.core.auth.i.IModifyPwdListener;
import com.telterio.d3.Const;

public class ChangePwdFragment extends Fragment {
    private EditText mOldPwd;
    private EditText mNewPwd;
    private EditText mAffirmNewPwd;
    private AccUtil mAccUtil;
    private ProgressDialog mWaitDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_pwd, null);

        mAccUtil = AccUtil.getInstance(getActivity());

        // Created once per view, it is shown by changePwd and dismissed by both listener
        // callbacks; touches outside it do not dismiss it.
        mWaitDialog = new ProgressDialog(getActivity());
        mWaitDialog.setCanceledOnTouchOutside(false);
        mWaitDialog.setMessage(getString(R.string.waiting));

        init(view);

        return view;
    }

    private void init(View view) {
        // init old Pwd
        View oldPwd = view.findViewById(R.id.old_pwd);
        mOldPwd = (EditText) oldPwd.findViewById(R.id.old_pwd_edittext);
        ImageView delOldPwd = (ImageView) oldPwd.findViewById(R.id.old_pwd_delete);
        setEntry(mOldPwd, delOldPwd);
        // The text class combined with the password variation masks typed characters; all three
        // fields get the same flags.
        mOldPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        // init new pwd
        View newPwd = view.findViewById(R.id.new_pwd);
        mNewPwd = (EditText) newPwd.findViewById(R.id.new_pwd_edittext);
        ImageView delNewPwd = (ImageView) newPwd.findViewById(R.id.new_pwd_delete);
        setEntry(mNewPwd, delNewPwd);
        mNewPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        // init affirm new pwd
        View affirmNewPwd = view.findViewById(R.id.affirm_new_pwd);
        mAffirmNewPwd = (EditText) affirmNewPwd.findViewById(R.id.affirm_new_pwd_edittext);
        ImageView delAffirmNewPwd = (ImageView) affirmNewPwd.findViewById(R.id.affirm_new_pwd_delete);
        setEntry(mAffirmNewPwd, delAffirmNewPwd);
        mAffirmNewPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        // Only the first two fields get the Next action, so the keyboard steps from old to new to
        // confirmation; the confirmation field keeps its default action.
        mOldPwd.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mNewPwd.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }

    /**
     * Shows the clear button when the text changes to non-blank or the field gains focus with
     * non-blank text, and hides it on blank text or lost focus. A tap on it empties the field.
     * Example: two spaces trim to empty, so the button stays hidden.
     */
    private void setEntry(final EditText pwdEditText, final ImageView imageView) {

        imageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                imageView.setVisibility(View.GONE);
                pwdEditText.setText("");
            }
        });
        pwdEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!pwdEditText.getText().toString().trim().equals("")) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        pwdEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    imageView.setVisibility(View.GONE);
                } else {
                    if (!pwdEditText.getText().toString().trim().equals("")) {
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                }

            }
        });
        // Replaces any filters the field had with the one shared inputFilter; being a field
        // initializer, it already exists when onCreateView runs init.
        pwdEditText.setFilters(new InputFilter[] { inputFilter });
    }

    /**
     * Refuses an insertion by returning an empty string, which leaves dest unchanged; otherwise
     * the inserted text passes through. Text that Utils.isChineseChar accepts is dropped with a
     * toast. The length rule adds the whole current text to the insertion: with 18 characters
     * present, pasting 3 gives 21 > 20 and is refused, while typing 2 gives 20 and is kept.
     */
    InputFilter inputFilter = new InputFilter()
    {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (Utils.isChineseChar(source.toString())) {
            ShowToastUtil.showToast(getActivity(), R.string.pwd_not_include_chinese_char);
            source = "";
        }else if ((source.toString().length() + dest.toString().length()) > 20) {
            ShowToastUtil.showToast(getActivity(), R.string.pwd_lenght_20);
            source = "";
        }
        return source;
        }
    };

    /**
     * Checks run in order and stop at the first failure, which toasts and focuses the field at
     * fault. The old password must be non-blank and at least 6 characters. The new one must be
     * non-blank, at least 6 and differ from the old. The confirmation must be non-blank and equal
     * the new. Checks compare trimmed text, but the request sends untrimmed text. Example: old and
     * new both "abc123" fails the difference check and focuses the new field.
     */
    public void changePwd() {
        if (mOldPwd.getText().toString().trim().equals("")) {
            Toast.makeText(getActivity(), R.string.old_pwd_not_null, Toast.LENGTH_SHORT).show();
            mOldPwd.requestFocus();
        } else if (mOldPwd.getText().toString().trim().length() < 6) {
            Toast.makeText(getActivity(), R.string.old_pwd_input_error, Toast.LENGTH_SHORT).show();
            mOldPwd.requestFocus();
        } else if (mNewPwd.getText().toString().trim().equals("")) {
            Toast.makeText(getActivity(), R.string.new_pwd_not_null, Toast.LENGTH_SHORT).show();
            mNewPwd.requestFocus();
        } else if (mNewPwd.getText().toString().trim().length() < 6) {
            Toast.makeText(getActivity(), R.string.new_pwd_length_gt_6, Toast.LENGTH_SHORT).show();
            mNewPwd.requestFocus();
        } else if (mNewPwd.getText().toString().trim().equals(mOldPwd.getText().toString().trim())) {
            Toast.makeText(getActivity(), R.string.new_old_pwd_not_fit, Toast.LENGTH_SHORT).show();
            mNewPwd.requestFocus();
        } else if (mAffirmNewPwd.getText().toString().trim().equals("")) {
            Toast.makeText(getActivity(), R.string.affirm_pwd_not_null, Toast.LENGTH_SHORT).show();
            mAffirmNewPwd.requestFocus();
        } else if (!mAffirmNewPwd.getText().toString().trim().equals(mNewPwd.getText().toString().trim())) {
            Toast.makeText(getActivity(), R.string.two_password_cannot_match, Toast.LENGTH_SHORT).show();
            mAffirmNewPwd.requestFocus();
        } else {
            // Built with the main looper and mModifyPwdListener; the wait dialog opens right after
            // the request is issued and stays until a listener callback dismisses it.
            ModifyPwd mModifyPwd = new ModifyPwd(getActivity(),
                    Const.PASSPORT_KEY,
                    getActivity().getMainLooper(), mModifyPwdListener);
            mModifyPwd.request(mAccUtil.getAccount(), mOldPwd.getText().toString(), mNewPwd.getText()
                    .toString());
            mWaitDialog.show();
        }
    }

    private final IModifyPwdListener mModifyPwdListener = new IModifyPwdListener() {

        @Override
        public void onModifyPwdSuccess(String qid, String authToken) {
            mWaitDialog.dismiss();
            mAccUtil.setQ(qid);
            mAccUtil.setT(authToken);
            Toast.makeText(getActivity(),
                    getString(R.string.change_pwd) + getString(R.string.success), Toast.LENGTH_SHORT)
                    .show();
            // Goes back through the host only when the fragment is not already being removed.
            if(!isRemoving()){
                getActivity().onBackPressed();
            }
        }

        @Override
        public void onModifyPwdError(int type, int code, String desc) {
            mWaitDialog.dismiss();
            // A null desc gets a fixed code prefix and the no-network message; otherwise the
            // failure message is followed by desc.
            Toast.makeText(
                    getActivity(),
                    desc == null ? "(-1,-4)" + getString(R.string.error_toast_no_net) : getString(R.string.changepwd_modify_fial) + desc, Toast.LENGTH_LONG).show();
        }
    };
}
