/*
 * Backs a list of names that can be narrowed by typed text, with matches wrapped in red font tags
 * and shown through Html.fromHtml. The full list is kept in oldInfoList while contactinfoList
 * holds what is currently displayed; getFilter searches the full list and swaps in the displayed
 * one in publishResults. When given a selection map, each row shows a checkbox whose state is read
 * from and written back to that map, keyed by the name with the font tags removed.
 */
package cn.elvalia.weiboc.inputedit;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import cn.elvalia.weiboc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AtUserAdapter extends BaseAdapter implements Filterable {


	private LayoutInflater mInflater;
	private Context context;
	private ArrayList<String> contactinfoList;
	private LetterParser letterParser;
	private ArrayList<String> oldInfoList;
	public static final String startFont = "<font color='red'>";
	public static final String endFont = "</font>";
	/**
	 * Static, so the map passed to the most recent constructor is the one every instance reads and
	 * writes; the caller keeps its own reference and reads the choices from it.
	 */
	private static HashMap<String, Boolean> isSelected;

	public  AtUserAdapter(List<String> atUsers,
			Context context,HashMap<String, Boolean> isSelected) {
		mInflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		letterParser = new LetterParser();
		if (contactinfoList != null) {
			contactinfoList.clear();
		}
		contactinfoList = (ArrayList<String>) atUsers;
		oldInfoList = contactinfoList;
		this.context = context;
		this.isSelected = isSelected;
	}

	@Override
	public int getCount() {

		return contactinfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return contactinfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("static-access")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater
			.inflate(R.layout.atusers_item, null);
			viewHolder = new ViewHolder();
			viewHolder.view = (TextView) convertView
			.findViewById(R.id.atuser_tv);
			viewHolder.cBox = (CheckBox)convertView.findViewById(R.id.atuser_cb);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.view.setText(Html.fromHtml(contactinfoList
				.get(position)));
		if(isSelected!=null){
			// Highlighted rows still carry font tags, so the tags are stripped to get the plain
			// name used as the map key.
			boolean flag = isSelected.get(removeStartAndEndFont(contactinfoList.get(position)));
			viewHolder.cBox.setChecked(flag);
			final String string = removeStartAndEndFont(contactinfoList.get(position));
			viewHolder.cBox.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					CheckBox checkBox=(CheckBox)v;
					boolean isChecked = checkBox.isChecked();
					if (isChecked) {
						isSelected.put(string, true);
					} else {
						isSelected.put(string, false);
					}
					
				}
			});
		}else{
			// Without a selection map the checkbox is hidden.
			viewHolder.cBox.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	private String queryColorOfChar(CharSequence c) {
		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append(startFont);
		sBuffer.append(c);
		sBuffer.append(endFont);
		return sBuffer.toString();
	}
	public String removeStartAndEndFont(String string){
		return string.replaceAll(startFont, "").replaceAll(endFont, "");
	}
	public Filter getFilter() {
		Filter filter = new Filter() {
			// 自定义过滤规则
			@Override
			protected FilterResults performFiltering(CharSequence s) {
				FilterResults results = new FilterResults();
				ArrayList<String> result = new ArrayList<String>();
				// An empty query is contained in every name, and replace then inserts an empty red
				// font pair before each character and at the end, which shows as plain text.
				if(oldInfoList!=null&&oldInfoList.size()!=0){
					for (int i = 0; i < oldInfoList.size(); i++) {
						String nameStr = oldInfoList.get(i);
						if(nameStr.contains(s)){
							// Every occurrence is wrapped: query "ab" turns "abcab" into two red
							// "ab" spans around "c".
							nameStr=nameStr.replace(s.toString(), queryColorOfChar(s));
							result.add(nameStr);
						}else{
							// Otherwise the first single character that letterParser.alphaMatch
							// accepts for the query has all its occurrences wrapped, and the name
							// is added once.
							for(int j=0;j<nameStr.length();j++){
								String temp = nameStr.substring(j, j+1);
								if(letterParser.alphaMatch(temp, s.toString())){
									nameStr=nameStr.replace(temp, queryColorOfChar(temp));
									result.add(nameStr);
									break;
								}
							}
						}
					}
					
				}
				
				// 把过滤后的值返回
				results.values = result;
				results.count = result.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// 更新显示的list
				contactinfoList = (ArrayList<String>) results.values;
				
				// Only the displayed list changes; oldInfoList stays whole, so each new query
				// searches every name again.
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();

				}

			}

		};
		return filter;
	}
	public class ViewHolder {
		TextView view;
		CheckBox cBox;
	}
	


}
