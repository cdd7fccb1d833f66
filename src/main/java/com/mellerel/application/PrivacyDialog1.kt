/*
 * Shows the privacy consent dialog, whose style, layout and view ids are looked up by resource
 * name through MResource. A sentence with two colored, clickable titles opens the user agreement
 * and privacy policy pages, each with gameId in its query, in a browser. The agree and disagree
 * buttons dismiss the dialog and report the choice through the DialogListener. Whether back can
 * close the dialog is kept in cancelable and applied in onCreate, and show does nothing when the
 * host activity is finishing.
 */
package com.mellerel.application

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import com.mellerel.superutil.MResource

class PrivacyDialog1 : Dialog {
    var mContext: Context? = null
    var mListener: DialogListener? = null
    /**
     * Read again in onCreate, so a value set before show is the one that takes effect.
     */
    private var cancelable = false
    private var gameId: String? = null
    fun setListener(listener: DialogListener?) {
        mListener = listener
    }
    fun setGameId(s: String?) {
        gameId = s
    }
    fun openBrowser(context: Context?, url: String?) {
        val intent = Intent()
        intent.action = "android.intent.action.VIEW"
        intent.data = Uri.parse(url)
        // Skips the launch when no app can handle the link, so a missing browser does nothing
        // here.
        if (intent.resolveActivity(context!!.packageManager) != null) {
            context.startActivity(Intent.createChooser(intent, "请选择浏览器"))
        }
    }
    /**
     * Uses the style named super_dialog by default.
     */
    constructor(context: Context?) : super(context!!, MResource.getIdByName(context, "style", "super_dialog")) {
        mContext = context
    }
    constructor(context: Context?, theme: Int) : super(context!!, theme) {
        mContext = context
    }
    constructor(context: Context?, theme: Int, cancelable: Boolean) : super(context!!, theme) {
        mContext = context
        this.cancelable = cancelable
    }
    constructor(context: Context?, cancelable: Boolean) : super(context!!, MResource.getIdByName(context, "style", "super_dialog")) {
        mContext = context
        this.cancelable = cancelable
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(MResource.getIdByName(mContext, "layout", "super_dialog_privacy"))
        setCancelable(cancelable)
        val privacyDesc: TextView = findViewById(MResource.getIdByName(mContext, "id", "privacy_desc3"))
        val privacyDesc2: TextView = findViewById(MResource.getIdByName(mContext, "id", "privacy_desc2"))
        val privacy_disagree: TextView = findViewById(MResource.getIdByName(mContext, "id", "privacy_disagree"))
        val privacy_agreement: TextView = findViewById(MResource.getIdByName(mContext, "id", "privacy_agreement"))
        val privacyText = "其他有关本产品用户个人信息保护和隐私政策的详细内容，可见《用户服务协议》及《用户隐私政策》。"
        val spanString = SpannableString(privacyText)
        // Each range starts at a title and ends where the next character begins (the first 及 or
        // 。), so it covers exactly the bracketed title.
        spanString.setSpan(ForegroundColorSpan(Color.parseColor("#00a0e9")), privacyText.indexOf("《用户服务协议》"), privacyText.indexOf("及"), 0)
        spanString.setSpan(ForegroundColorSpan(Color.parseColor("#00a0e9")), privacyText.indexOf("《用户隐私政策》"), privacyText.indexOf("。"), 0)
        val click_user_agreement = object : ClickableSpan() {
            override fun onClick(view: View) {
                openBrowser(mContext, "http://www.game-legal.example/gamePrivacy/index.html?gameId=" + gameId + "&type=user")
            }

            // Not calling super skips the default link color and underline, so the color comes
            // only from the ForegroundColorSpan.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }
        val click_user_privacy = object : ClickableSpan() {
            override fun onClick(view: View) {
                openBrowser(mContext,"http://www.game-legal.example/gamePrivacy/index.html?gameId=" + gameId + "&type=privacy")
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }

        spanString.setSpan(click_user_agreement, privacyText.indexOf("《用户服务协议》"), privacyText.indexOf("及"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        spanString.setSpan(click_user_privacy, privacyText.indexOf("《用户隐私政策》"), privacyText.indexOf("。"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpans.
        privacyDesc2.movementMethod = LinkMovementMethod.getInstance()
        privacyDesc2.highlightColor = 0 //点击后的颜色为透明，否则会一直出现高亮
        privacyDesc2.text = spanString
        // With no listener set, both buttons do nothing and the dialog stays open.
        privacy_agreement.setOnClickListener{
            if (mListener != null) {
                dismiss()
                mListener!!.isAgreement(true)
            }
        }
        privacy_disagree.setOnClickListener{
            if (mListener != null) {
                dismiss()
                mListener!!.isAgreement(false)
            }
        }
    }

    /**
     * Changes the field as well as the dialog, so a later onCreate keeps the choice.
     */
    fun canBackGone() {
        cancelable = true
        setCancelable(true)
    }
    fun canotBackGone() {
        cancelable = false
        setCancelable(false)
    }

    override fun show() {
        if (!isShowing) {
            if (mContext != null) {
                // The context must be an Activity here; showing a dialog for a finishing activity
                // is avoided by returning early.
                if ((mContext as Activity?)!!.isFinishing) {
                    return
                }
                super.show()
            }
        }
    }

    override fun dismiss() {
        super.dismiss()
    }

    override fun cancel() {
        super.cancel()
    }

}
