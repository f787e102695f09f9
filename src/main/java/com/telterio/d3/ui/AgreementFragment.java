/*
 * Shows three collapsible agreement sections: privacy, product and exemption. Each has a clickable
 * header and a content view. init fills each content text from a string resource and labels each
 * header. It can also expand one section chosen by the "Agreement" argument. Header clicks and the
 * initial choice both go through setViewVisiBle, which toggles one section and restyles its
 * header.
 */
package com.telterio.d3.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.jia.R;

public class AgreementFragment extends Fragment implements
		View.OnClickListener {
	private View mPrivacyAgreement;
	private View mProductAgreement,mExemptionAgreement;
	private View mPrivacyAgreementContent, mProductAgreementContent,mExemptionAgreementContent;
	
	/**
	 * These values are the ones the "Agreement" argument must carry to open a section at start.
	 */
	public static final int PRIVACY_AGREEMENT=1;
	public static final int PRODUCT_AGREEMENT=2;
	public static final int EXEMPTION_AGREEMENT=3;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated with a null parent, so layout parameters from the container are not
		// applied to the root.
		View view = inflater.inflate(R.layout.fragment_agreement, null);
		init(view);
		return view;
	}
	
    private void init(View view) {
        mPrivacyAgreementContent = view.findViewById(R.id.privacy_agreement_content);
        // The resource text is trimmed, and literal two-character backslash-n sequences become
        // real newlines. Every space is then removed. For example, the text "A\n B" (with a
        // literal backslash-n) becomes "A", a newline, "B".
        String privacyContent = getString(R.string.privacy_agreement_content).trim().replace("\\n", "\n");
        privacyContent = privacyContent.replace(" ", "");
        ((TextView)mPrivacyAgreementContent.findViewById(R.id.content2)).setText(privacyContent);
        mProductAgreementContent = view.findViewById(R.id.product_agreement_content);
        String productContent = getString(R.string.product_agreement_content).trim().replace("\\n", "\n");
        productContent = productContent.replace(" ", "");
        ((TextView)mProductAgreementContent.findViewById(R.id.content3)).setText(productContent);
        mExemptionAgreementContent = view.findViewById(R.id.exemption_agreement_content);
        String exContent = getString(R.string.exemption_agreement_content).trim().replace("\\n", "\n");
        exContent = exContent.replace(" ", "");
        ((TextView)mExemptionAgreementContent.findViewById(R.id.content1)).setText(exContent);
        
        mPrivacyAgreement = view.findViewById(R.id.privacy_agreement);
        setEntry(mPrivacyAgreement, getString(R.string.privacy_agreement));
        mProductAgreement = view.findViewById(R.id.product_agreement);
        setEntry(mProductAgreement, getString(R.string.product_agreement));
        mExemptionAgreement = view.findViewById(R.id.exemption_agreement);
        setEntry(mExemptionAgreement, getString(R.string.exemption_agreement));
        
        // Without arguments, all sections keep their layout visibility. A bundle missing the key
        // yields 0, which matches no case, so nothing is expanded.
        if(getArguments()!=null){
        	int Agreement=getArguments().getInt("Agreement");
        	switch (Agreement) {
			case PRIVACY_AGREEMENT:
				setViewVisiBle(mPrivacyAgreement, mPrivacyAgreementContent);
				break;
			case PRODUCT_AGREEMENT:
				setViewVisiBle(mProductAgreement, mProductAgreementContent);
				break;
			case EXEMPTION_AGREEMENT:
				setViewVisiBle(mExemptionAgreement, mExemptionAgreementContent);
				break;
			default:
				break;
			}
        }
    }
    /**
     * Every header uses this fragment as its click listener, and onClick tells them apart by view
     * id.
     */
    private void setEntry(View view, String name) {
        ((TextView)view.findViewById(R.id.help_name)).setText(name);
        view.setOnClickListener(this);
    }
    @Override    
    public void onClick(View v) {
    	if(v.getId()==R.id.privacy_agreement){
    		setViewVisiBle(mPrivacyAgreement, mPrivacyAgreementContent);
    	}else if(v.getId()==R.id.product_agreement){
    		setViewVisiBle(mProductAgreement, mProductAgreementContent);
    	}else if(v.getId()==R.id.exemption_agreement){
    		setViewVisiBle(mExemptionAgreement, mExemptionAgreementContent);
    	}
		
	}

	/**
	 * Only GONE counts as collapsed. Any other visibility, including INVISIBLE, is treated as
	 * expanded and becomes GONE. Expanding shows the up arrow and green title colour; collapsing
	 * shows the down arrow and the pressed text colour.
	 */
	public void setViewVisiBle(View agreement,View content){
    	if (content.getVisibility() == View.GONE){
            content.setVisibility(View.VISIBLE);
            ((ImageView) agreement.findViewById(R.id.help_img)).setImageResource(R.drawable.btn_up);
            ((TextView)agreement.findViewById(R.id.help_name)).setTextColor(getResources().getColor(R.color.pattern_green));
    	}else{
    		content.setVisibility(View.GONE);
    		((ImageView) agreement.findViewById(R.id.help_img)).setImageResource(R.drawable.btn_down);
    		((TextView)agreement.findViewById(R.id.help_name)).setTextColor(getResources().getColor(R.color.k_common_text_pressed));
    	}
    }
	
}
