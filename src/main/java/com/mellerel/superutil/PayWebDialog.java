package com.mellerel.superutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public
class PayWebDialog
{
    private Dialog dialog;
    private Context context;
    private String url;
    /**
     * Only the value 2 is checked, and it makes the hint text visible.
     */
    private int type;
    private CDialogListener cDialogListener;
    private WebView webView;
    /**
     * Set once a payment app has been launched; nothing here resets it, so it stays set for the
     * life of this dialog.
     */
    private boolean payStarted;
    private boolean isAlipayH5;

    public
    PayWebDialog(Activity context, String url, int type, CDialogListener cDialogListener)
    {
        this.context = context;
        this.url = url;
        this.type = type;
        this.cDialogListener = cDialogListener;
        dialog = new Dialog(this.context, MResource.getIdByName(this.context, "style", "super_zDialog"));
        dialog.setCancelable(true);
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null)
        {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = dm.widthPixels;
            lp.height = dm.heightPixels;
            dialogWindow.setAttributes(lp);
        }

        initUI();
    }

    public
    void initUI()
    {
        RelativeLayout g = new RelativeLayout(context);
        // lp gives the WebView full width and a fixed height from dip2px for 230; lp2 puts the 30
        // by 30 close icon at top right, with margins of 5.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(context, 230));
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 30), DisplayUtil
                .dip2px(context, 30));
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams
                .WRAP_CONTENT);
        lp3.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView textView = new TextView(context);
        textView.setTextColor(0xff333333);
        textView.setTextSize(13);
        textView.setText("支付完成后，请关闭此界面！");
        // Shown only when type is 2; it is added after the WebView, so it is drawn centred over
        // the web content.
        textView.setVisibility(type == 2 ? View.VISIBLE : View.GONE);

        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp2.rightMargin = DisplayUtil.dip2px(context, 5);
        lp2.topMargin = DisplayUtil.dip2px(context, 5);
        webView = new WebView(context);
        g.addView(webView, lp);
        g.addView(textView, lp3);
        ImageView close = new ImageView(context);
        g.addView(close, lp2);
        g.setBackgroundColor(Color.WHITE);
        close.setImageResource(MResource.getIdByName(context, "drawable", "login_close"));
        dialog.setContentView(g);
        // The header goes only with this first request; later navigations inside the page do not
        // get it from here.
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Referer", "https://pay.example");
        webView.loadUrl(url, extraHeaders);
        initWebView(webView);
        webView.setBackgroundColor(Color.WHITE);
        // The dialog is shown from the constructor path, so callers have no separate show step.
        dialog.show();
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public
            void onClick(View v)
            {
                dismiss();
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private
    void initWebView(WebView webView)
    {
        WebSettings settings = webView.getSettings();
        settings.setDatabaseEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setTextSize(WebSettings.TextSize.NORMAL);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new MyWebViewClient());
    }

    public
    void dismiss()
    {
        // Nothing happens when the dialog is not showing, or when no listener was given; otherwise
        // close is called on the listener and then the dialog is dismissed.
        if (dialog.isShowing())
        {
            if (cDialogListener != null)
            {
                cDialogListener.close();
                dialog.dismiss();
            }
        }
    }

    public
    interface CDialogListener
    {
        public
        void close();
    }

    private
    class MyWebViewClient
            extends WebViewClient
    {

        @Override
        public
        boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // After a payment app has been launched, returning true keeps the WebView from loading
            // any later URL, such as a redirect from the payment page.
            if (payStarted)
            {
                return true;
            }
            if (url.startsWith("weixin://"))
            {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // resolveActivity returns null when no installed app handles the scheme; then a
                // toast is shown and the dialog closes directly, without calling the listener.
                if (i.resolveActivity(context.getPackageManager()) != null)
                {
                    payStarted = true;
                    context.startActivity(i);
                }
                else
                {
                    Toast.makeText(context, "请先安装微信", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
                return true;
            }
            else
            {
                if (url.startsWith("alipays://"))
                {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    if (i.resolveActivity(context.getPackageManager()) != null)
                    {
                        payStarted = true;
                        context.startActivity(i);
                        return true;
                    }
                    else
                    {
                        isAlipayH5 = true;
                    }
                }
            }
            // The default WebViewClient answer is false, so the WebView loads the URL itself; this
            // covers ordinary web pages.
            return super.shouldOverrideUrlLoading(view, url);
        }

    }


}
