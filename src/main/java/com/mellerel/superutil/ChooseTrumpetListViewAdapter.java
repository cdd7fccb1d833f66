/*
 * Backs a ListView of accounts: each row is a plain TextView built in code that shows the
 * account's user name. A tap on a row hands that row's AccountInfo to the ChoseAccountListener
 * given at construction.
 */
package com.mellerel.superutil;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellerel.common.bean.AccountInfo;

import java.util.List;

/**
 * Rows of ChooseAccountDialog: one account each; a tap reports that account.
 */
public class ChooseTrumpetListViewAdapter extends BaseAdapter {

	public interface ChoseAccountListener {
		void choseAccount(AccountInfo accountInfo);
	}

	private Context context;
	private List<AccountInfo> datas;
	private ChoseAccountListener listener;

	public ChooseTrumpetListViewAdapter(Context context, List<AccountInfo> datas, ChoseAccountListener listener) {
		this.context = context;
		this.datas = datas;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list instead of failing.
		return datas == null ? 0 : datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id stays stable only while the list order is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused only when it is a TextView; otherwise a new one is built. Every
		// property is set again below because a reused row still carries the previous account's
		// text and listener.
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		final AccountInfo info = datas.get(position);
		row.setText(info.getUser_name());
		row.setTextColor(0xff333333);
		row.setTextSize(15);
		// 10 dp converted to pixels for this screen, e.g. 28 px at density 2.75.
		int pad = DisplayUtil.dip2px(context, 10);
		row.setPadding(pad, pad, pad, pad);
		// A fresh listener per bind captures this position's account, so a recycled row never
		// reports the account it showed before.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener a tap does nothing.
				if (listener != null) {
					listener.choseAccount(info);
				}
			}
		});
		return row;
	}
}
