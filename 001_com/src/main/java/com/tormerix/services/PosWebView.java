/*
 * A WebView that applies its page settings each time it resumes. It lets links load only on the
 * current host and exposes the ServiceManager singleton to page scripts under the name
 * ServiceManager.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PosWebView extends WebView
{
	private WebSettings settings = null;
	private Context context = null;
	public PosWebView(Context context, AttributeSet attr)
	{
		super(context, attr);
		
		this.context = context;

	}

	@Override
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public void onResume()
	{
		super.onResume();
		// The settings object is fetched once and reused on later resumes. The options, client and
		// JavaScript interface are applied again on every resume.
		if (settings == null)
		{
			settings = getSettings();
		}
		settings.setUseWideViewPort(true); // 支持viewport
		settings.setLoadWithOverviewMode(true);// 适应手机屏幕的大小
		setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// A link or redirect loads here, within reach of ServiceManager, only on the current page's host
				String current = view.getUrl();
				// Returning true stops the load. Before any page is loaded, getUrl is null, so the
				// first URL always loads in this view.
				return current != null && !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(current).getHost());
			};
		});
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setBuiltInZoomControls(true);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setAllowContentAccess(true);
		settings.setAppCacheEnabled(false);
		addJavascriptInterface(ServiceManager.getInstence(), "ServiceManager");
	}

}
