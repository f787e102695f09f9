/*
 * Shows the page named by the "url" argument in a WebView, with a progress bar and back, refresh
 * and home buttons. Links the user taps are loaded inside the same WebView. The progress bar is
 * shown on each such load and hidden when progress reaches 100. JavaScript is enabled, and when
 * Utils.isHCOrLater is true the searchBoxJavaBridge_ interface is removed.
 */
package com.telterio.d3.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.telterio.d3.utils.Utils;
import com.qihoo.jia.R;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewFragment extends Fragment implements View.OnClickListener
{
	private WebView mWebContent;
	private ProgressBar mPbWebview;
	private String mWebViewUrl;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The "url" argument is required: without it mWebViewUrl is null and the equals call below
		// throws.
		mWebViewUrl = getArguments().getString("url");
		View rootView = inflater.inflate(R.layout.fragment_web_purchase, null);

		LinearLayout linearLayout_webView = (LinearLayout) rootView
				.findViewById(R.id.linearLayout_webView);
		// For this one page the container is scrolled by webTitleHeight pixels, moving its top
		// strip out of view.
		if (mWebViewUrl.equals("http://i.360.cn/findpwdwap"))
		{
			linearLayout_webView.scrollBy(0,
					getResources().getDimensionPixelSize(R.dimen.webTitleHeight));
		}

		mPbWebview = (ProgressBar) rootView.findViewById(R.id.pb);

		mWebContent = (WebView) rootView.findViewById(R.id.web_content);
		mWebContent.setWebViewClient(new WebViewViewClient());
	    mWebContent.setWebChromeClient(new WebViewChromeClient());

		mWebContent.getSettings().setJavaScriptEnabled(true);// 可用JS
		if (Utils.isHCOrLater())
		{
			mWebContent.removeJavascriptInterface("searchBoxJavaBridge_");
		}
		mWebContent.loadUrl(mWebViewUrl);// 设置Web视图要显示的网页

		rootView.findViewById(R.id.btn_webvie_back).setOnClickListener(this);
		rootView.findViewById(R.id.btn_webvie_refresh).setOnClickListener(this);
		rootView.findViewById(R.id.btn_webvie_home).setOnClickListener(this);
		return rootView;
	}

	class WebViewViewClient extends WebViewClient
	{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// 在当前WebView中打开链接并显示进度条
			mPbWebview.setMax(100);
			mPbWebview.setVisibility(View.VISIBLE);

			view.loadUrl(url);
			// Returning true tells the WebView the URL has been handled, since it was just loaded
			// here.
			return true;
		}

	}

	class WebViewChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			mPbWebview.setProgress(newProgress);

			// At 100 the page has finished, so the bar stays hidden until the next link tap shows
			// it.
			if (newProgress == 100)
			{
				mPbWebview.setVisibility(View.GONE);
			}

			super.onProgressChanged(view, newProgress);
		}

	}

	public boolean onBack()
	{
		// Never consumes back, so callers always continue with their own handling.
		return false;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_webvie_back)
		{
			// Goes back only when history exists, so on the first page the button does nothing.
			if (mWebContent.canGoBack())
			{
				mWebContent.goBack();
			}
		}
		else if (v.getId() == R.id.btn_webvie_refresh)
		{
			mWebContent.reload();
		}
		else if (v.getId() == R.id.btn_webvie_home)
		{
			// Home reloads the url from the fragment arguments.
			mWebContent.loadUrl(mWebViewUrl);
		}
	}
}
