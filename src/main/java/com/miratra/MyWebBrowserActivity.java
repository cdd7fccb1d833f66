/*
 * Shows a full-screen in-app web browser as its own activity, configured from the launching
 * intent's extras (url, bar visibility, close-button visibility, frame rate to restore). onCreate
 * inflates the layout, then setControl binds the views, addCloseButton overlays a close button and
 * setWebStyle configures the WebView and loads the page, in that order because the last two use
 * views found by setControl. Both the close button and the back key end in onBack, which finishes
 * the activity and reports the saved frame rate to native code. File uploads go through an
 * UploadHandler whose result comes back through onActivityResult.
 */
package com.miratra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.myxy.R;

import java.net.URL;

import org.cocos2dx.lib.Cocos2dxHelper;

public class MyWebBrowserActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Replaced on every file-chooser request and read by onActivityResult; null until the page
	 * first asks for a file.
	 */
	UploadHandler mUploadHandler;
	private WebView mWebView;
	private String mUrl;
	private TextView mTitle;
	private Button backButton;
	private Button forwardButton;
	private Button refreshButton;
	private Button browserButton;
	
	private RelativeLayout layoutTop = null;
	private RelativeLayout layoutBottom = null;
	private RelativeLayout layoutWeb = null;
	private boolean bNavBarOn;  
	private boolean bToolBarOn;
	private boolean bHideCloseBtn;  
	/**
	 * Frame rate handed back to native code on close; 60 unless the intent supplies "origFPS".
	 */
	private int originalFPS = 60;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		//no title bar, so this theme must be set
		this.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
						
		Intent intent = getIntent();
		// Expects the intent to carry extras; a missing url reads as null and missing boolean keys
		// read as false.
		Bundle bundle = intent.getExtras();
		mUrl = bundle.getString("url");
		bNavBarOn = bundle.getBoolean("navBarOn");
		bToolBarOn = bundle.getBoolean("toolBarOn");
		bHideCloseBtn = bundle.getBoolean("hideCloseBtn");
		originalFPS = bundle.getInt("origFPS", 60);
		
		
		// Layout must be set before any findViewById, and the view fields must be bound before the
		// close button and web settings use them.
		setContentView(R.layout.web_browser);
		setControl();
		addCloseButton();
		setWebStyle();
        
    }
	private void setControl(){
		mWebView = (WebView) findViewById(R.id.webshow);
		backButton = (Button) findViewById(R.id.BackBtn);
		forwardButton = (Button) findViewById(R.id.ForwardBtn);
		refreshButton = (Button) findViewById(R.id.RefrashBtn);
		browserButton = (Button) findViewById(R.id.BrowserBtn);
		mTitle = (TextView)findViewById(R.id.WebTitle);
		
		layoutTop = (RelativeLayout) findViewById(R.id.MyLayout_top);
		layoutBottom = (RelativeLayout) findViewById(R.id.MyLayout_bottom);
		
		layoutWeb = (RelativeLayout) findViewById(R.id.RelativeLayout_bg);
		
		backButton.setBackgroundResource(android.R.drawable.ic_media_rew);
		backButton.setOnClickListener(this);
		forwardButton.setBackgroundResource(android.R.drawable.ic_media_ff);
		forwardButton.setOnClickListener(this);
		refreshButton.setBackgroundResource(android.R.drawable.ic_popup_sync);
		refreshButton.setOnClickListener(this);
		browserButton.setBackgroundResource(android.R.drawable.ic_menu_set_as);
		browserButton.setOnClickListener(this);
		
		// GONE also frees the bar's space, so the web area can take it.
		if (!bNavBarOn) layoutTop.setVisibility(View.GONE);
		if (!bToolBarOn) layoutBottom.setVisibility(View.GONE);
		
	}
	
	private void setWebStyle(){		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		webSettings.setSavePassword(false);
		
		//remove system default js interface, for security
		MyUtility.methodInvoke(mWebView, "removeJavascriptInterface", new Class[]{String.class}, new Object[]{"searchBoxJavaBridge_"});
		MyUtility.methodInvoke(mWebView, "removeJavascriptInterface", new Class[]{String.class}, new Object[]{"accessibility"});
		MyUtility.methodInvoke(mWebView, "removeJavascriptInterface", new Class[]{String.class}, new Object[]{"accessibilityTraversal"});
		
		MyUtility.methodInvoke(webSettings, "setLoadWithOverviewMode", new Class[]{boolean.class}, new Object[]{true});
		
		MyUtility.methodInvoke(webSettings, "setPluginsEnabled", new Class[]{boolean.class}, new Object[]{true});
		MyUtility.methodInvoke(webSettings, "setPluginState", new Class[]{WebSettings.PluginState.class}, new Object[]{WebSettings.PluginState.ON});
		MyUtility.methodInvoke(webSettings, "setPluginsEnabled", new Class[]{boolean.class}, new Object[]{true});
		
		// Pages loaded from file URLs get no access to other files or other origins, even though
		// file access itself is enabled above.
		MyUtility.methodInvoke(webSettings, "setAllowUniversalAccessFromFileURLs", new Class[]{boolean.class}, new Object[]{false});
		MyUtility.methodInvoke(webSettings, "setAllowFileAccessFromFileURLs", new Class[]{boolean.class}, new Object[]{false});
		
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); //滚动条风格，为0就是不给滚动条留空间，滚动条覆盖在网页上
		
		// Clears history, form data and cache (disk files included) so each launch starts without
		// state from an earlier one.
		mWebView.clearHistory();  
		mWebView.clearFormData();  
		mWebView.clearCache(true);  	
		mWebView.requestFocus();
	
		// Downloads are handed to whatever app views the URL; if none exists the exception is
		// printed and the download is dropped.
		mWebView.setDownloadListener(new DownloadListener(){
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
			
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				
			}	
		});
		mWebView.setWebChromeClient(new MyWebChromeClient());
		// Keeps link clicks inside this WebView instead of leaving for another app.
		mWebView.setWebViewClient(new MyWebViewClient());
		
		// Loading comes last so the first page's callbacks reach the clients set above.
		mWebView.loadUrl(mUrl);
		
	}

	/**
	 * Positions a close button near the top right of the web area using the size and margins
	 * shared from MyWebBrowserDialog.
	 */
	private void addCloseButton(){
		Button quitbutton = new Button(this);
		quitbutton.setWidth(MyWebBrowserDialog.CLOSE_BUTTON_WIDTH);
		quitbutton.setHeight(MyWebBrowserDialog.CLOSE_BUTTON_HEIGHT);
		layoutWeb.addView(quitbutton);
		layoutWeb.requestLayout();
		if (bHideCloseBtn) {
			// A hidden close button is only transparent, so tapping its spot still closes the
			// browser.
			quitbutton.setBackgroundColor(Color.TRANSPARENT);
		} else {
			quitbutton.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
		}
        quitbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		onBack();
            }
          });
        // Starts from the layout params that addView assigned, then sets the margins.
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(quitbutton.getLayoutParams());
        // place the close button at the top right corner
        int xMargin = getWindowManager().getDefaultDisplay().getWidth() - MyWebBrowserDialog.CLOSE_BUTTON_WIDTH - MyWebBrowserDialog.CLOSE_BUTTON_RIGHT_MARGIN;
        margin.leftMargin = xMargin;		
        margin.topMargin = MyWebBrowserDialog.CLOSE_BUTTON_TOP_MARGIN;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);     
        quitbutton.setLayoutParams(layoutParams);    
		quitbutton.requestLayout(); 
		
		
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id, because one listener serves all four toolbar buttons.
		int id = v.getId();
		if (id == R.id.BackBtn) {
			
			//go back to previous page
			mWebView.goBack();
		
		} else if (id == R.id.ForwardBtn) {
			
			//go forward to latest page
			mWebView.goForward();
		
		} else if (id == R.id.RefrashBtn) {
			
			//refresh this page
			mWebView.reload();
		
		} else if (id == R.id.BrowserBtn) {
			
			//open system browser
			Cocos2dxHelper.openURL(mUrl);

		}
	}

    
    /**
     * Finishes first, then tells native code the browser closed, passing the frame rate saved at
     * launch.
     */
    protected void onBack() {
    	this.finish();
    	Cocos2dxHelper.nativeWebBrowserCloseClick(originalFPS);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The back key always closes the browser instead of stepping back through page history;
    	// the event still goes on to the superclass.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		onBack();
    	}
    	return super.onKeyDown(keyCode, event);
    }

    class MyWebChromeClient extends WebChromeClient 
    {
    	public MyWebChromeClient() {
    	}
    	
		private String getTitleFromUrl(String curl) {
			String ret = curl;
			
			try {
			URL uri = new URL(curl);
			String domain = uri.getHost();
			if (domain == null || TextUtils.isEmpty(domain)) {
				if (curl.startsWith("file:")) {
					String filename = uri.getFile();
					if (filename != null && !TextUtils.isEmpty(filename)) {
						ret = filename;
					}
				}
			} else {
				String scheme = uri.getProtocol();
				ret = scheme + "://" + domain;
			}
			} catch ( Exception e ) {
			}
			return ret;
		}
    	    	
    	  public boolean onJsAlert(WebView view, String url, String message,final JsResult result)
    	  {

				String titleMsg = getTitleFromUrl(url);
    		  // The dialog cannot be cancelled, so OK is the only way out and the JsResult is
    		  // always confirmed.
    		  new AlertDialog.Builder(MyWebBrowserActivity.this)
    		  .setTitle(titleMsg)
    		  .setMessage(message)
    		  .setPositiveButton(android.R.string.ok,
    		  new AlertDialog.OnClickListener()
    		  {
    		  public void onClick(DialogInterface dialog, int which)
    		  {
    		  result.confirm();
    		  }
    		  })
    		  .setCancelable(false)
    		  .create()
    		  .show();

    		  // Returning true tells the WebView the alert was handled here and its own dialog is
    		  // skipped.
    		  return true;
    		  };

    	public boolean onJsConfirm(WebView view, String url, String message,final JsResult result)
    	{

				String titleMsg = getTitleFromUrl(url);
    		// OK confirms and Cancel cancels; with back-dismiss disabled, the page always gets one
    		// of the two answers.
    		new AlertDialog.Builder(MyWebBrowserActivity.this)
    		.setTitle(titleMsg)
    		.setMessage(message)
    		.setPositiveButton(android.R.string.ok,
    		new AlertDialog.OnClickListener()
    		{
    		public void onClick(DialogInterface dialog, int which)
    		{
    		result.confirm();
    		}
    		})
    		.setNegativeButton(android.R.string.cancel,
    		new DialogInterface.OnClickListener()
    		{
    		public void onClick(DialogInterface dialog, int which)
    		{
    		result.cancel();
    		}
    		})
    		.setCancelable(false)
    		.create()
    		.show();

    		return true;
    		};


        @Override
        public void onReceivedTitle(WebView view, String title) {
            mTitle.setText(title);
            super.onReceivedTitle(view, title);
        }

        // Android 5 and later call this instead of openFileChooser.
        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
            openFileChooser(uri -> filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri}),
                    TextUtils.join(";", params.getAcceptTypes()), params.isCaptureEnabled() ? "camera" : "filesystem");
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            // The shorter overloads fill in an empty accept type and "filesystem" capture.
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg, acceptType, "filesystem");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
        {
            // A fresh handler per request replaces the previous one, so onActivityResult always
            // delivers to the most recent chooser.
            mUploadHandler = new UploadHandler(MyWebBrowserActivity.this);
            mUploadHandler.openFileChooser(uploadMsg, acceptType, capture);
        }
    }

    class MyWebViewClient extends WebViewClient {
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// Loads the URL in this view and returns true so the system does not open another app.
    		view.loadUrl(url);
    		return true;
    	}
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code of the file chooser
        if (requestCode == 40001) {
            // A result with this code is forwarded only once a chooser has set the handler; the
            // superclass is called either way.
            if (null != mUploadHandler) {
                mUploadHandler.onResult(resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
