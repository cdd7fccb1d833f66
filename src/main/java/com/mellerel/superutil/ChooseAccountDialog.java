/*
 * Builds and shows a dialog in which the user picks one entry from a list of AccountInfo items.
 * The constructor sizes the dialog window to the whole display and builds the view tree in code
 * through initUI. It then binds the given list and listener to the list view through a
 * ChooseTrumpetListViewAdapter, so a pick is handled by that adapter and listener. show and
 * dismiss only forward to the wrapped Dialog.
 */
package com.mellerel.superutil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mellerel.common.bean.AccountInfo;

import java.util.List;

public
class ChooseAccountDialog
{
    private Dialog dialog;
    private Context context;
    private ListView sdk_choose_listview;
    List<AccountInfo> datas;
    ChooseTrumpetListViewAdapter chooseTrumpetListViewAdapter;

    public
    ChooseAccountDialog(Activity context, List<AccountInfo> datas, ChooseTrumpetListViewAdapter.ChoseAccountListener listener)
    {
        this.context = context;
        this.datas = datas;
        dialog = new Dialog(this.context, MResource.getIdByName(this.context, "style", "super_zDialog"));
        // With this set, the back key can close the dialog.
        dialog.setCancelable(true);
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Window dialogWindow = dialog.getWindow();
        // getWindow may return null, and then the resize is skipped; otherwise the window takes
        // the display's full width and height in pixels, as read into dm.
        if (dialogWindow != null)
        {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = dm.widthPixels;
            lp.height = dm.heightPixels;
            dialogWindow.setAttributes(lp);
        }

        // initUI must run first, because it creates sdk_choose_listview, which the adapter is
        // attached to next; in the other order setAdapter would be called on a null list view.
        initUI();
        chooseTrumpetListViewAdapter = new ChooseTrumpetListViewAdapter(context,datas,listener);
        sdk_choose_listview.setAdapter(chooseTrumpetListViewAdapter);
        chooseTrumpetListViewAdapter.notifyDataSetChanged();
    }

    public
    void initUI()
    {
        // g is the outer layout that carries the background drawable; g2 is a vertical column of
        // fixed size that holds the prompt text above the list.
        LinearLayout g = new LinearLayout(context);
        LinearLayout g2 = new LinearLayout(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DisplayUtil.dip2px(context, 270), DisplayUtil
                .dip2px(context, 230));
        lp.topMargin = DisplayUtil.dip2px(context, 10);
        g2.setOrientation(LinearLayout.VERTICAL);
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout
                .LayoutParams.WRAP_CONTENT);


        lp3.leftMargin = DisplayUtil.dip2px(context, 20);
        lp3.topMargin = DisplayUtil.dip2px(context, 30);
        lp3.rightMargin = DisplayUtil.dip2px(context, 16);
        lp3.bottomMargin = DisplayUtil.dip2px(context, 16);
        textView.setText("选择小号，进入游戏！");
        textView.setTextColor(0xff333333);
        textView.setTextSize(13);
        g2.addView(textView, lp3);
        //初始化list列表
        sdk_choose_listview = new ListView(context);
        // The list fills g2's width, with 12 margins at left, right and bottom and none on top, so
        // it sits right under the prompt text.
        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout
                .LayoutParams.WRAP_CONTENT);
        lp4.leftMargin = DisplayUtil.dip2px(context, 12);
        lp4.topMargin = DisplayUtil.dip2px(context, 0);
        lp4.rightMargin = DisplayUtil.dip2px(context, 12);
        lp4.bottomMargin = DisplayUtil.dip2px(context, 12);
        g2.addView(sdk_choose_listview, lp4);

        g.addView(g2, lp);
        g.setBackgroundResource(MResource.getIdByName(context, "drawable", "warn_style"));

        // This replaces any earlier content; it runs once, from the constructor.
        dialog.setContentView(g);

    }

    public
    void show()
    {
        dialog.show();
    }

    public
    void dismiss()
    {
        dialog.dismiss();
    }


}
