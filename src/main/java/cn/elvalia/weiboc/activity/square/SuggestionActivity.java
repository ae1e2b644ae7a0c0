/*
 * Lists fixed suggestion categories from a string-array resource and, on a tap, opens
 * SuggestionResultActivity with that category's key and display name. The keys added in
 * setCategories line up by index with the resource entries, so the two must keep the same order.
 */
package cn.elvalia.weiboc.activity.square;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.ui.base.WithHeaderActivity;

import java.util.ArrayList;

public class SuggestionActivity extends WithHeaderActivity {

	private static final String TAG = "SuggestionActivity";
	// 成员变量
	private String[] categoriesContents;
	/**
	 * Parallel to categoriesContents: index i in both must describe the same category.
	 */
	private ArrayList<String> categories = new ArrayList<String>();
	private String category = "default";
	public static String CATEGORY;
	private String categoryName = "人气关注";// 分类名，作为结果界面的标题

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		if (super._onCreate(savedInstanceState)) {
			setContentView(R.layout.categories);
			initHeader(HEADER_STYLE_BACK);
			setHeaderTitle(R.string.channel_star_tang);
			categoriesContents = getResources().getStringArray(R.array.categories);
			ArrayAdapter<CharSequence> mAdapter = new ArrayAdapter<CharSequence>(this, R.layout.category_item,
					categoriesContents);

			setCategories();
			ListView lv = (ListView) findViewById(R.id.categories_list);
			lv.setAdapter(mAdapter);
			lv.setTextFilterEnabled(true);
			// 设置item点击事件
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(final AdapterView<?> av, final View v, final int i, final long l) {
					// 得到分类
					category = categories.get(i);
					// Tapping row 2, for example, gives key "sport" and the third resource entry
					// as the result screen's title.
					categoryName = categoriesContents[i];

					getSuggestion(category);
				}
			});
			return  true;

		}
		return false;
	}

	private void setCategories() {// 分类固定写死
		this.categories.add("default");
		this.categories.add("ent");
		this.categories.add("sport");
		this.categories.add("tech");
	}

	String myself = "";

	/**
	 * The title comes from the categoryName field, which the click handler sets just before
	 * calling this method.
	 */
	protected void getSuggestion(String category) {
		Intent intent = new Intent();
		// 向 SuggestionResultActivity 传递分类 category 和作为标题的 categoryName
		intent.putExtra("category", category);
		intent.putExtra("categoryName", categoryName);
		intent.setClass(this, SuggestionResultActivity.class);
		startActivity(intent);
	}
}
