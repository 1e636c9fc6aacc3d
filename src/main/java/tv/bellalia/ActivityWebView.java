/*
 * Opens the URL passed in the "url" extra in a WebView with JavaScript on, and a progress bar
 * follows the page load; without that extra the activity finishes at once. Pause and resume are
 * forwarded to the WebView.
 */
package tv.bellalia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class ActivityWebView extends ActivityIAPBase {

	static final String TAG = "ActivityWebView";

	WebView myWebView;

	ProgressBar progressBar;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent.getStringExtra("url") != null) {

			setContentView(R.layout.activity_webview);

			myWebView = (WebView) findViewById(R.id.webview);
			// Setting a WebViewClient makes links open inside this view instead of in an outside
			// browser.
			myWebView.setWebViewClient(new WebViewClient());
			myWebView.getSettings().setJavaScriptEnabled(true);

			progressBar = (ProgressBar) findViewById(R.id.loading_progress);
			myWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					// Progress arrives as a value from 0 to 100.
					progressBar.setProgress(progress);
				}
			});
			myWebView.loadUrl(intent.getStringExtra("url"));
		} else {
			finish();
		}

	}

	public void onBackClick(View v) {
		onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		// myWebView stays null when no url was given, so both lifecycle calls check it first.
		if (myWebView != null)
			myWebView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (myWebView != null)
			myWebView.onPause();
	}
}
