/*
 * Lists per-subject class hours for one category, chosen by the "flag" extra: "0" total, "1"
 * attended, "2" remaining. The same value is sent as the request type. With a network the list is
 * fetched from the server; without one, the JSON cached by an earlier fetch for that type is
 * replayed. Both paths go through processData, which parses and re-caches the reply, hides the
 * loading frame, and feeds MyAdapter or shows the no-data frame.
 */
package com.cn.telnoza.szdt_bz;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.telnoza.szdt_v2.base.MyBaseAdapter;
import com.cn.telnoza.szdt_v2.bean.ClassHourListBean;
import com.cn.telnoza.szdt_v2.util.GsonUtil;
import com.cn.telnoza.szdt_v2.util.NetWorkUtil;
import com.cn.telnoza.szdt_v2.util.SharedPreferencesUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/** 课时列表 */
public class ClassHourListActivity extends Activity {

	@ViewInject(R.id.tv_main_title)// 标题
	private TextView tv_main_title;
	@ViewInject(R.id.lv_classhour)// 列表
	private ListView lv_classhour;
	/**
	 * Shared by every getView call; it always holds the holder of the row most recently bound.
	 */
	private ViewHolder viewHolder;
	/**
	 * Created once, on the first processData call, and bound to classHourListItems.
	 */
	private MyAdapter myAdapter;
	@ViewInject(R.id.fl_classhour)
	private FrameLayout fl_classhour;
	@ViewInject(R.id.inc_proclasshour)
	private View inc_proclasshour;
	private ClassHourListBean classHourListBean;
	private List<ClassHourListBean.ClassHourListItems> classHourListItems = new ArrayList<ClassHourListBean.ClassHourListItems>();
	private String stuId;// 学生id
	private String type;
	private String title;
	@ViewInject(R.id.classhour_nodata)
	private FrameLayout classhour_nodata;
	@ViewInject(R.id.iv_back)
	// 返回
	private ImageView iv_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除顶部标题
		setContentView(R.layout.activity_classhoulist);
		ViewUtils.inject(this);
		iv_back.setVisibility(View.VISIBLE);
		// The extra must be present. An unknown value leaves title null, so the header gets no
		// text.
		type = getIntent().getStringExtra("flag");
		if (type.equals("0")) {
			title = "总课时";
		} else if (type.equals("1")) {
			title = "已上课时";
		} else if (type.equals("2")) {
			title = "未上课时";
		}
		tv_main_title.setText(title);
		stuId = SharedPreferencesUtil.getStringData(getApplicationContext(), "stuId", null);// 获取学生id
		// A result of 0 takes the offline path and reads the cache; any other value fetches from
		// the server.
		if (NetWorkUtil.hasNetWork(getApplicationContext()) == 0) {
			getCache();
		} else {
			getData();
		}
	}

	@OnClick({ R.id.iv_back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:// 返回
			finish();
			break;
		}
	}

	/** 获取服务端数据 */
	public void getData() {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("stuId", stuId);
		params.addBodyParameter("type", type);
		String url = "http://api.school-app.example/interface/astudent/queryCourseData.do";
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				LogUtils.e("error:" + msg);
				// On a failed request the loading frame is swapped for the no-data frame.
				fl_classhour.setVisibility(View.GONE);
				classhour_nodata.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.i(responseInfo.result);
				processData(responseInfo.result);
			}
		});
	}

	/** 处理网络数据 */
	public void processData(String result) {
		classHourListBean = GsonUtil.jsonToBean(result, ClassHourListBean.class);
		// The cache key carries the type, so the three categories never overwrite each other: type
		// "1" is stored as "classlistdata1". Replaying from cache writes the same text back under
		// the same key.
		SharedPreferencesUtil.saveStringData(getApplicationContext(), "classlistdata" + type, result);
		// The loading frame is hidden whether or not any items arrived.
		fl_classhour.setVisibility(View.GONE);
		if (classHourListBean.data.size() > 0) {
			classHourListItems.addAll(classHourListBean.data);
		} else {
			classhour_nodata.setVisibility(View.VISIBLE);
		}
		// The adapter wraps the classHourListItems list object itself, not a copy of its contents.
		if (myAdapter == null) {
			myAdapter = new MyAdapter(getApplicationContext(), classHourListItems);
			lv_classhour.setAdapter(myAdapter);
		}
	}

	/** 获取缓存数据 */
	public void getCache() {
		String result = SharedPreferencesUtil.getStringData(getApplicationContext(), "classlistdata" + type, null);
		// A missing or empty cache skips processData entirely, so the loading frame stays visible
		// and no adapter is set.
		if (!TextUtils.isEmpty(result)) {
			processData(result);
		}
	}

	/**
	 * Draws one row per course, reading from the list held by MyBaseAdapter.
	 */
	public class MyAdapter extends MyBaseAdapter<ClassHourListBean.ClassHourListItems> {
		public MyAdapter(Context context, List<ClassHourListBean.ClassHourListItems> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when there is no view to recycle. The holder is stored in the
			// view's tag, so recycled rows skip the findViewById lookups.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(getApplicationContext(), R.layout.item_classhourlist, null);
				viewHolder.tv_classhourlist_subject = (TextView) convertView.findViewById(R.id.tv_classhourlist_subject);// 科目
				viewHolder.tv_classhourlist_count = (TextView) convertView.findViewById(R.id.tv_classhourlist_count);// 课时
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tv_classhourlist_subject.setText(list.get(position).NAME);
			// courseNum is a string and is shown exactly as the server sent it.
			viewHolder.tv_classhourlist_count.setText(list.get(position).courseNum);
			return convertView;
		}

	}

	/**
	 * Caches a row's subject and count TextViews so they are looked up only once per inflated
	 * view.
	 */
	public class ViewHolder {
		public TextView tv_classhourlist_subject, tv_classhourlist_count;
	}
}
