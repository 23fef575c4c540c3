/*
 * Shows a student's class-hour summary. The attended count and remaining count come from the
 * "data" extra, formatted "done/total". The total row is filled separately, by summing courseNum
 * over the course list fetched from the server with type "0". Each of the three rows opens
 * ClassHourListActivity with a flag naming its category: "1" attended, "2" remaining, "0" all. The
 * raw server reply is also cached under "classlistdata".
 */
package com.cn.telnoza.szdt_bz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn.telnoza.szdt_v2.bean.ClassHourListBean;
import com.cn.telnoza.szdt_v2.util.GsonUtil;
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

/**
 * 课时
 */

public class ClassHourActivity extends Activity {
	@ViewInject(R.id.tv_main_title)// 标题
	private TextView tv_main_title;
	@ViewInject(R.id.tv_classhour_count0)// 已上课时
	private TextView tv_classhour_count0;
	@ViewInject(R.id.tv_classhour_count1)// 未上课时
	private TextView tv_classhour_count1;
	@ViewInject(R.id.tv_classhour_count2)// 所有课时
	private TextView tv_classhour_count2;
	@ViewInject(R.id.rl_classhour0)
	private RelativeLayout rl_classhour0;
	@ViewInject(R.id.rl_classhour1)
	private RelativeLayout rl_classhour1;
	@ViewInject(R.id.rl_classhour2)
	private RelativeLayout rl_classhour2;
	private ClassHourListBean classHourListBean;
	private List<ClassHourListBean.ClassHourListItems> classHourListItems = new ArrayList<ClassHourListBean.ClassHourListItems>();
	private String stuId;// 学生id
	/**
	 * Running sum of courseNum. It starts at 0 from this initializer and is only ever added to in
	 * processData.
	 */
	private int temp = 0;// 用于存放临时值
	private Intent intent;
	@ViewInject(R.id.iv_back)
	// 返回
	private ImageView iv_back;
	/**
	 * Holds the two halves of the "data" extra after splitting on "/".
	 */
	private String[] splits;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除顶部标题
		setContentView(R.layout.activity_classhour);
		ViewUtils.inject(this);
		iv_back.setVisibility(View.VISIBLE);
		tv_main_title.setText("课时");
		// stuId must be read before getData, because the request body is built from it.
		stuId = SharedPreferencesUtil.getStringData(getApplicationContext(), "stuId", null);// 获取学生id
		// The request is asynchronous, so the extra below is parsed and shown before the server
		// reply arrives.
		getData();
		String data = getIntent().getStringExtra("data");
		System.out.println("data:" + data);
		// The extra must be present and hold two integers around a "/". For "12/40", done is 12,
		// total is 40 and remaining is 40 - 12 = 28. A non-numeric part makes parseInt throw
		// NumberFormatException.
		splits = data.split("/");
		int done = Integer.parseInt(splits[0]);// 已完成课时
		int total = Integer.parseInt(splits[1]);// 共计课时
		int remaining = total - done;// 剩余课时
		System.out.println(remaining + "--" + done + "--" + total);
		tv_classhour_count0.setText(splits[0]);// 已上课时
		tv_classhour_count1.setText(String.valueOf(remaining));// 未上课时
	}

	/** 获取服务端数据 */
	public void getData() {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("stuId", stuId);
		// Type "0" asks for all courses, the same value ClassHourListActivity sends for its
		// total-hours list.
		params.addBodyParameter("type", "0");
		String url = "http://api.school-app.example/interface/astudent/queryCourseData.do";
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				LogUtils.e("error:" + msg);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.i(responseInfo.result);
				processData(responseInfo.result);
			}
		});
	}

	/** 处理网络数据 */
	private void processData(String result) {
		classHourListBean = GsonUtil.jsonToBean(result, ClassHourListBean.class);
		// Saved under the plain "classlistdata" key, separate from the per-type keys
		// "classlistdata0/1/2" used by ClassHourListActivity.
		SharedPreferencesUtil.saveStringData(getApplicationContext(), "classlistdata", result);
		// With an empty list the total label keeps its layout text.
		if (classHourListBean.data.size() > 0) {
			classHourListItems.addAll(classHourListBean.data);
			for (int i = 0; i < classHourListItems.size(); i++) {
				// Each courseNum is a string parsed as an int; items "10" and "8" give temp 18.
				// The loop covers the whole accumulated list, not just the items just added.
				temp = temp + Integer.parseInt(classHourListItems.get(i).courseNum);
			}
			tv_classhour_count2.setText(temp + "");
		}
	}

	@OnClick({ R.id.rl_classhour0, R.id.rl_classhour1, R.id.rl_classhour2, R.id.iv_back })
	public void onClick(View v) {
		switch (v.getId()) {
		// The flag becomes the list screen's title choice and the request type there.
		case R.id.rl_classhour0:// 已上课时列表
			intent = new Intent(getApplicationContext(), ClassHourListActivity.class);
			intent.putExtra("flag", "1");
			startActivity(intent);
			break;
		case R.id.rl_classhour1:// 未上课时列表
			intent = new Intent(getApplicationContext(), ClassHourListActivity.class);
			intent.putExtra("flag", "2");
			startActivity(intent);
			break;
		case R.id.rl_classhour2:// 总课时列表
			intent = new Intent(getApplicationContext(), ClassHourListActivity.class);
			intent.putExtra("flag", "0");
			startActivity(intent);
			break;
		case R.id.iv_back:// 返回
			finish();
			break;
		default:
			break;
		}
	}
}
