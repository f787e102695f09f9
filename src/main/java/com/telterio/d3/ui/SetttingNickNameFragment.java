/*
 * Lets the user change the account nickname. The field is filled from AccUtil, kept to one line
 * and 14 characters, and shows a delete icon only while it holds text. The save button hides the
 * keyboard. If the trimmed text is not empty, it shows a progress dialog and sends a
 * ModifyNickname request with AccUtil's Q and T values and the trimmed name. Both outcomes of the
 * listener dismiss that dialog; success also stores the name in AccUtil, shows a toast and goes
 * back. onAttach must run before init and before any request, since init reads mAccUtil and the
 * request path uses the dialog built there.
 */
package com.telterio.d3.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.telterio.d3.Const;
import com.telterio.d3.utils.AccUtil;
import com.telterio.d3.utils.ShowToastUtil;
import com.telterio.sso.AddAccountsUtils;
import com.qihoo.jia.R;
import com.qihoo360.accounts.core.auth.ModifyNickname;
import com.qihoo360.accounts.core.auth.i.IRequestListener;
import com.qihoo360.accounts.core.auth.p.ClientAuthKey;

public class SetttingNickNameFragment extends Fragment implements View.OnClickListener {
    private Activity mActivity;
    private AccUtil mAccUtil;
    private ClientAuthKey mAuthKey;
    private ProgressDialog mAccLoadingDialog;
    private ImageView mDelImg;
    private EditText mContent;
    
 	/**
 	 * Given to each ModifyNickname together with the main looper; its callbacks update views and
 	 * the progress dialog.
 	 */
 	private final IRequestListener mRequestListener = new IRequestListener( ) {
		@Override
		public void onRequestSuccess( ) {
			// This stores the field's text trimmed, as the request sent it.
			mAccUtil.setNickName(mContent.getText().toString().trim());
        	Toast.makeText(mActivity, R.string.nick_name_save_success, Toast.LENGTH_SHORT).show();
			mAccLoadingDialog.dismiss();
        	mActivity.onBackPressed();
		}

		@Override
		public void onRequestError( int errorType, int errorCode,
				String errorMessage ) {
			mAccLoadingDialog.dismiss();
			// A null message shows a fixed code prefix followed by the no-network text; any other
			// message is appended to the modify-failed text.
			ShowToastUtil.showToast(getActivity(), errorMessage == null ? "(-1,-4)"+getString(R.string.error_toast_no_net) :(getString(R.string.nikename_modify_fail)+errorMessage));
		}
	};
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
       mActivity = activity;
       mAccUtil = AccUtil.getInstance(activity);
       mAuthKey = Const.PASSPORT_KEY;
       
       // Built once per attach and reused by every request; turning off outside-touch cancel keeps
       // a tap outside from closing it while a request runs.
       mAccLoadingDialog = new ProgressDialog(getActivity());
       mAccLoadingDialog.setMessage(getString(R.string.waiting));
       mAccLoadingDialog.setCanceledOnTouchOutside(false);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_change_nickname, null);
        init(root);
        return root;
    }
    
    private void init(View root) {
        // Both views are looked up inside the et_content container, so the field and its delete
        // icon come from that shared block.
        mContent = (EditText)root.findViewById(R.id.et_content).findViewById(R.id.common_edittext);
        mDelImg = (ImageView)root.findViewById(R.id.et_content).findViewById(R.id.common_edittext_delete);
        mDelImg.setOnClickListener(this);
        mContent.setSingleLine(true);
        mContent.addTextChangedListener(new TextDelete());
       // LengthFilter counts plain characters, so the limit is 14 whatever their width; setFilters
       // replaces any filters already on the field.
       mContent.setFilters(new InputFilter[] { new android.text.InputFilter.LengthFilter(14) });
       
        String nickName = mAccUtil.getNickName();
        // A null or empty stored name leaves the field blank so the hint shows; otherwise the
        // cursor goes to the end of the name.
        if(nickName!=null&&!nickName.equals("")){
        	mContent.setText(nickName);
        	mContent.setSelection(nickName.length());
        }
        
        mContent.setHint(R.string.kc_input_bound_nick_name);
        mContent.setHintTextColor(getResources().getColor(R.color.hint_text_color));
        ((Button)root.findViewById(R.id.btn_bound)).setOnClickListener(this);
	}
    
    /**
     * Rejects an insertion when the weighted length of the inserted text plus the whole current
     * text exceeds 14, for example "Hello" (5) plus five CJK characters (10) gives 15, so the
     * insertion is dropped and a toast shown.
     */
    InputFilter inputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start,
                int end, Spanned dest, int dstart, int dend) {
            int target = getWordCount(source.toString()) + getWordCount(dest.toString());
            if (target > 14) {
            	 ShowToastUtil.showToast(getActivity(), R.string.text_size_limit,0);
                source = "";
                
            }

            return source;
        }

        // counts non-Latin-1 characters as two
        public int getWordCount(String s) {
            // Each character outside \x00-\xff becomes two asterisks before measuring, so "ab中"
            // counts as 4.
            return s.replaceAll("[^\\x00-\\xff]", "**").length();
        }
    };

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btn_bound){
			modifyNickName();
		}else if(v.getId()==R.id.common_edittext_delete) {
			// Clearing the text also fires TextDelete, which hides the icon as well.
			mContent.setText("");
			mDelImg.setVisibility(View.GONE);
		}
		
	}
	public void modifyNickName() {
		AddAccountsUtils.hideSoftInput(mActivity, mContent);
		// Whitespace-only input counts as empty and gets the not-null toast without a request.
		if (!"".equals(mContent.getText().toString().trim())) {
			mAccLoadingDialog.show();
			doCommandModifyNickname();
		}else {
			ShowToastUtil.showToast(mActivity, getString(R.string.kc_nick_name_not_null));
		}
	}

	
	private final void doCommandModifyNickname() {
		String nickname = mContent.getText().toString();
		nickname = nickname.trim();
		// A new ModifyNickname is built for each save, bound to the current auth key and listener.
		ModifyNickname mModifyNickname = new ModifyNickname( getActivity(), mAuthKey,
				mActivity.getMainLooper( ), mRequestListener );
		mModifyNickname.request( mAccUtil.getQ(), mAccUtil.getT(), nickname);
	}
	
    private class TextDelete implements TextWatcher {
        @Override
        public void afterTextChanged(Editable arg0) {
            // The icon is visible exactly while the field holds at least one character.
            if (!mContent.getText().toString().equals("")) {
                mDelImg.setVisibility(View.VISIBLE);
            } else {
                mDelImg.setVisibility(View.GONE);
            }
        }

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			
		}
    }


}
