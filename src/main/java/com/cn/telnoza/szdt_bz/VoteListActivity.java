/*
 * Shows a paged list of votes for school 35, fetched by POST and added to a list that backs a
 * pull-to-refresh view. Pulling down resets to page 1 and clears the list; pulling up asks for the
 * next page and appends to it. Tapping a row fetches that vote's detail and, based on its votetype
 * and optiontype, opens VoteActivity with a type code or VoteImgActivity. itemClickable lets only
 * one detail request run at a time; it is set back when the request fails or the activity resumes.
 */
package com.cn.telnoza.szdt_bz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.telnoza.szdt_v2.base.MyBaseAdapter;
import com.cn.telnoza.szdt_v2.bean.VoteItemDetailBean;
import com.cn.telnoza.szdt_v2.bean.VoteListBean;
import com.cn.telnoza.szdt_v2.util.GsonUtil;
import com.cn.telnoza.szdt_v2.util.SharedPreferencesUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.BitmapUtils;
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

public class VoteListActivity extends Activity {

	@ViewInject(R.id.iv_back)
	private ImageView iv_back;
	@ViewInject(R.id.tv_main_title)
	private TextView tv_main_title;
	@ViewInject(R.id.rlv_vote_list)
	private PullToRefreshListView rlv_vote_list;
	@ViewInject(R.id.nodata)
	private FrameLayout nodata;
	private BitmapUtils bitmapUtils;
	/**
	 * This one field is reused for every detail screen that is launched.
	 */
	private Intent intent;
	private MyAdapter myAdapter;
	/**
	 * Each getView call reassigns this holder.
	 */
	private ViewHolder viewHolder;
	
	/**
	 * Pages are numbered from 1; getData sends the current value.
	 */
	private int pageNo = 1;
	private String userId;
	private String userType;
	/**
	 * Holds all loaded pages in order and backs the adapter, so clearing it empties the list on
	 * screen.
	 */
	private List<VoteListBean.VoteListItem> voteListItems = new ArrayList<VoteListBean.VoteListItem>();
	private List<VoteItemDetailBean.CommentList> commentLists=new ArrayList<VoteItemDetailBean.CommentList>();
	private List<VoteItemDetailBean.Options> options=new ArrayList<VoteItemDetailBean.Options>();
	private VoteListBean voteListBean;
	private VoteItemDetailBean voteItemDetailBean;
	/**
	 * Blocks further row taps while a detail request is running.
	 */
	private boolean itemClickable=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vote_list);
		ViewUtils.inject(this);

		tv_main_title.setText("投票");
		iv_back.setVisibility(View.VISIBLE);
		
		bitmapUtils=new BitmapUtils(getApplicationContext());
		userId = SharedPreferencesUtil.getStringData(
				getApplicationContext(), "userId", null);
		userType = SharedPreferencesUtil.getStringData(
				getApplicationContext(), "userType", null);

		// The first page is requested before the refresh listeners are attached.
		getData();

		// BOTH turns on pull-down (reload) and pull-up (next page).
		rlv_vote_list.setMode(PullToRefreshBase.Mode.BOTH);
		rlv_vote_list
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Clearing and notifying before the request empties the list at once,
						// instead of showing old rows until the response arrives.
						pageNo = 1;
						voteListItems.clear();
						if (myAdapter != null) {
							myAdapter.notifyDataSetChanged();
						}
						getData();
						// The refresh indicator closes after a fixed 1600 ms, whether or not the
						// response has arrived.
						rlv_vote_list.postDelayed(new Runnable() {

							@Override
							public void run() {
								rlv_vote_list.onRefreshComplete();
							}

						}, 1600);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// After pages 1 to 3 this asks for page 4. If that page is empty,
						// processData adds nothing and pageNo stays at 4.
						pageNo += 1;
						getData();
						rlv_vote_list.postDelayed(new Runnable() {

							@Override
							public void run() {
								rlv_vote_list.onRefreshComplete();
							}

						}, 1600);
					}

				});
		rlv_vote_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the pull-to-refresh header occupies the first row
				if (itemClickable) {
					// Tapping row 1 opens voteListItems index 0.
					getItemDetail(voteListItems.get(position - 1).id);
				}
				// This is set even when the tap did not send a request; only onResume or a failed
				// detail request sets it back to true.
				itemClickable = false;
			}

		});
	}
	@Override
	protected void onResume() {
		// Returning from a detail screen allows taps again.
		itemClickable = true;
		super.onResume();
	}
	@OnClick(R.id.iv_back)
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}
	
	public void getItemDetail(String voteId)
	{
		HttpUtils httpUtils=new HttpUtils();
		RequestParams params=new RequestParams();
		params.addBodyParameter("voteId", voteId);
		params.addBodyParameter("userId", userId);
		params.addBodyParameter("userType", userType);
		httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.campus-vote.example/interface/avote/voteInfo.do", params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.i(responseInfo.result);
				// Success does not reset itemClickable; it comes back when this activity resumes
				// after the launched screen.
				processItemDetail(responseInfo.result);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				itemClickable = true;
				Toast.makeText(getApplicationContext(), "网络不稳定", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public void processItemDetail(String result)
	{
		voteItemDetailBean=GsonUtil.jsonToBean(result, VoteItemDetailBean.class);
		// votetype "0" opens VoteActivity with type 0. Otherwise optiontype "0" gives type 1, "1"
		// opens VoteImgActivity with no type, and "2" gives type 3. Any other optiontype opens
		// nothing and leaves taps blocked until onResume.
		if(voteItemDetailBean.votetype.equals("0"))
		{
			intent=new Intent(getApplicationContext(),VoteActivity.class);
			Bundle bundle=new Bundle();
			bundle.putSerializable("voteItemDetail", voteItemDetailBean);
			intent.putExtras(bundle);
			intent.putExtra("type", 0);
			startActivity(intent);
		}else
		{
			if(voteItemDetailBean.optiontype.equals("0"))
			{
				intent=new Intent(getApplicationContext(),VoteActivity.class);
				Bundle bundle=new Bundle();
				bundle.putSerializable("voteItemDetail", voteItemDetailBean);
				intent.putExtras(bundle);
				intent.putExtra("type", 1);
				startActivity(intent);
			}else if(voteItemDetailBean.optiontype.equals("1"))
			{
				intent=new Intent(getApplicationContext(),VoteImgActivity.class);
				Bundle bundle=new Bundle();
				bundle.putSerializable("voteItemDetail", voteItemDetailBean);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if(voteItemDetailBean.optiontype.equals("2"))
			{
				intent=new Intent(getApplicationContext(),VoteActivity.class);
				Bundle bundle=new Bundle();
				bundle.putSerializable("voteItemDetail", voteItemDetailBean);
				intent.putExtras(bundle);
				intent.putExtra("type", 3);
				startActivity(intent);
			}
		}
	}

	public void getData() {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		// The school id is fixed at 35 for every page.
		params.addBodyParameter("schoolId", String.valueOf(35));
		params.addBodyParameter("pageNo", String.valueOf(pageNo));
		httpUtils.send(HttpRequest.HttpMethod.POST,
				"http://api.campus-vote.example/interface/avote/voteList.do", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.i(responseInfo.result);
						processData(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}
				});
	}

	public void processData(String result) {
		// A page with items is appended. The adapter is created when the first items arrive and is
		// notified after that.
		voteListBean = GsonUtil.jsonToBean(result, VoteListBean.class);
			if (voteListBean.data.size() > 0) {
				nodata.setVisibility(View.GONE);
				voteListItems.addAll(voteListBean.data);
				if (myAdapter == null) {
					myAdapter = new MyAdapter(getApplicationContext(),
							voteListItems);
					rlv_vote_list.setAdapter(myAdapter);
				} else {
					myAdapter.notifyDataSetChanged();
				}
			} else {// 无数据
				// An empty page shows the no-data view only on page 1; on later pages the loaded
				// list stays as it is.
				if (pageNo == 1) {
					nodata.setVisibility(View.VISIBLE);
				}
			}

	}

	public class MyAdapter extends MyBaseAdapter<VoteListBean.VoteListItem> {

		public MyAdapter(Context context, List<VoteListBean.VoteListItem> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(getApplicationContext(),
						R.layout.votelist_item, null);
				viewHolder.iv_vli = (ImageView) convertView
						.findViewById(R.id.iv_vli);
				viewHolder.tv_vli_title = (TextView) convertView
						.findViewById(R.id.tv_vli_title);
				viewHolder.tv_vli_time = (TextView) convertView
						.findViewById(R.id.tv_vli_time);
				viewHolder.tv_vli_content = (TextView) convertView
						.findViewById(R.id.tv_vli_content);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The tag is set to the same URL it is compared with, so the check passes whenever
			// image is non-null. A null image leaves only the default background.
			viewHolder.iv_vli.setTag(list.get(position).image);
			// The default background serves as a placeholder until BitmapUtils loads the image.
			viewHolder.iv_vli.setBackgroundResource(R.drawable.img_vote_default);
			
			if (viewHolder.iv_vli.getTag() != null
					&& viewHolder.iv_vli.getTag().equals(list.get(position).image)) {
				bitmapUtils.display(viewHolder.iv_vli,  list.get(position).image);
			}
			viewHolder.tv_vli_title.setText(list.get(position).title);
			viewHolder.tv_vli_time.setText(list.get(position).createTime);
			viewHolder.tv_vli_content.setText(list.get(position).descript);

			return convertView;
		}
	}

	public class ViewHolder {
		public ImageView iv_vli;
		public TextView tv_vli_title, tv_vli_time, tv_vli_content;
	}
}
