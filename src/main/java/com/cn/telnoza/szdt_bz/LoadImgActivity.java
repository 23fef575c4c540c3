/*
 * Lets the user pick images stored on the device and returns their paths to the caller. onCreate
 * reads every image path from the media store into imgList, and the grid shows them through
 * MyAdapter. Each tap toggles a path in selectList and redraws, so the check boxes follow the
 * selection. 完成 returns the joined paths with result code 1, or only shows a toast when nothing is
 * picked; back finishes without setting a result.
 */
package com.cn.telnoza.szdt_bz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.telnoza.szdt_v2.base.MyBaseAdapter;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择本机图片：返回resultCode 1，extra imgsPath为选中图片的路径，以","分隔
 */
public class LoadImgActivity extends Activity {
	@ViewInject(R.id.tv_main_title)// 标题
	private TextView tv_main_title;
	@ViewInject(R.id.iv_back)// 返回
	private ImageView iv_back;
	@ViewInject(R.id.tv_complete)// 完成
	private TextView tv_complete;
	@ViewInject(R.id.gv_load_img)// 图片
	private GridView gv_load_img;
	/**
	 * The adapter holds this same list, so a grid position indexes the same path here and in the
	 * click listener.
	 */
	private List<String> imgList = new ArrayList<String>();// 本机图片
	/**
	 * Kept in tap order, and a path is never held twice because a second tap removes it.
	 */
	private List<String> selectList = new ArrayList<String>();// 选中的图片
	private BitmapUtils bitmapUtils;
	private MyAdapter myAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除顶部标题
		setContentView(R.layout.activity_load_img);
		// Runs after setContentView so the annotated views can be found; it also binds onClick to
		// the two buttons.
		ViewUtils.inject(this);
		iv_back.setVisibility(View.VISIBLE);
		tv_complete.setVisibility(View.VISIBLE);
		tv_main_title.setText("选择图片");
		bitmapUtils = new BitmapUtils(getApplicationContext());

		// Only the file path column is read, newest modified first; a null cursor leaves the grid
		// empty.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				imgList.add(cursor.getString(0));
			}
			cursor.close();
		}
		myAdapter = new MyAdapter(getApplicationContext(), imgList);
		gv_load_img.setAdapter(myAdapter);
		gv_load_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = imgList.get(position);
				// remove returns true when the path was already selected, so that tap deselects
				// it; taps on A, B, A leave [B].
				if (!selectList.remove(path)) {
					selectList.add(path);
				}
				myAdapter.notifyDataSetChanged();
			}
		});
	}

	@OnClick({ R.id.tv_complete, R.id.iv_back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_complete:// 完成
			if (selectList.size() == 0) {
				Toast.makeText(getApplicationContext(), "请选择图片", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent data = new Intent();
			// Paths are joined in tap order, so picking a then b gives "a,b".
			data.putExtra("imgsPath", TextUtils.join(",", selectList));
			// The code is 1, not RESULT_OK, so the caller has to test for 1.
			setResult(1, data);
			finish();
			break;
		case R.id.iv_back:// 返回
			finish();
			break;
		}
	}

	public class MyAdapter extends MyBaseAdapter<String> {
		public MyAdapter(Context context, List<String> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflated rows are recycled, so the image and the check state are set on every call,
			// not only after inflating.
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(), R.layout.item_load_img, null);
			}
			bitmapUtils.display((ImageView) convertView.findViewById(R.id.iv_load_img), list.get(position));
			((CheckBox) convertView.findViewById(R.id.cb_load_img)).setChecked(selectList.contains(list.get(position)));
			return convertView;
		}
	}
}
