/*
 * Shows one image-option vote passed in through the intent: a header with title and dates, a popup
 * with the full description, share and comment entry points, and a grid with one cell per option.
 * Each cell reads its vote state from its option, so a successful vote is shown by changing the
 * shared options list and redrawing the grid. The vote button sends a POST whose response sets
 * canVote to "0", marks the chosen option and adds one to its count. Login is checked through
 * userId, which onResume reads again so that a login made after tapping vote counts on return.
 */
package com.cn.telnoza.szdt_bz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.cn.telnoza.szdt_v2.base.MyBaseAdapter;
import com.cn.telnoza.szdt_v2.bean.CommenBean;
import com.cn.telnoza.szdt_v2.bean.VoteItemDetailBean;
import com.cn.telnoza.szdt_v2.util.GsonUtil;
import com.cn.telnoza.szdt_v2.util.SharedPreferencesUtil;
import com.cn.telnoza.szdt_v2.view.MyGridView;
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

public class VoteImgActivity extends Activity {
	
	@ViewInject(R.id.iv_back)
	private ImageView iv_back;
	@ViewInject(R.id.iv_share)
	private ImageView iv_share;
	@ViewInject(R.id.tv_main_title)
	private TextView tv_main_title;
	@ViewInject(R.id.tv_comment)
	private TextView tv_comment;
	@ViewInject(R.id.sv_vote_img)
	private ScrollView sv_vote_img;
	private View headerView;
	@ViewInject(R.id.tv_vote_img_title)
	private TextView tv_vote_img_title;
	@ViewInject(R.id.tv_date_vote_img)
	private TextView tv_date_vote_img;
	@ViewInject(R.id.rl_des_vote_img)
	private RelativeLayout rl_des_vote_img;
	@ViewInject(R.id.mgv_vote_img)
	private MyGridView mgv_vote_img;
	@ViewInject(R.id.rl_vote_img_comment)
	private RelativeLayout rl_vote_img_comment;
	
	//popwindow
	private PopupWindow popupWindow;
	
	/**
	 * Holds the most recent vote response after it is parsed; its msg field decides whether the
	 * vote took effect.
	 */
	private CommenBean commenBean;
	private VoteItemDetailBean voteItemDetailBean;
	private String userId;
	private String userType;
	private BitmapUtils bitmapUtils;
	/**
	 * Each getView call reassigns this holder, so it always points to the row bound last; the vote
	 * click and the response callbacks read this field.
	 */
	private ViewHolder vHolder;
	/**
	 * The activity's own copy of the bean's options and the adapter's backing list; vote() changes
	 * its entries in place and then notifies the adapter.
	 */
	private List<VoteItemDetailBean.Options> options=new ArrayList<VoteItemDetailBean.Options>();
	private MyAdapter myAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the window throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vote_img);
		// Injection has to follow setContentView so the @ViewInject fields can find their views in
		// the inflated layout and the @OnClick method gets registered.
		ViewUtils.inject(this);
		
		iv_back.setVisibility(View.VISIBLE);
		// Comments are reached through rl_vote_img_comment instead of this title-bar label.
		tv_comment.setVisibility(View.GONE);
		iv_share.setVisibility(View.VISIBLE);
		
		tv_comment.setText("看评论");
		tv_main_title.setText("投票");
		
		bitmapUtils=new BitmapUtils(getApplicationContext());
		
		// A null userId means nobody is logged in; the vote button checks this.
		userId = SharedPreferencesUtil.getStringData(
				getApplicationContext(), "userId", null);
		userType = SharedPreferencesUtil.getStringData(
				getApplicationContext(), "userType", null);
		
		// The extra is required and is put there by VoteListActivity.processItemDetail; every
		// later line reads fields of this bean.
		voteItemDetailBean=(VoteItemDetailBean) getIntent().getSerializableExtra("voteItemDetail");
		
		tv_vote_img_title.setText(voteItemDetailBean.title);
		// For example, with begintime "A" and endtime "B" the label reads "活动日期A 至 B".
		tv_date_vote_img.setText("活动日期"+voteItemDetailBean.begintime+" 至 "+voteItemDetailBean.endtime);
		
		rl_des_vote_img.setOnClickListener(new OnClickListener() {
			TextView tv_vote_img_alert_exit;
			TextView tv_vote_img_alert_content;
			@Override
			public void onClick(View v) {
				int Height=getWindowManager().getDefaultDisplay().getHeight();  
				int Width=getWindowManager().getDefaultDisplay().getWidth();
				
				LogUtils.i(String.valueOf(Height)+String.valueOf(Width));
				final View popView=View.inflate(getApplicationContext(),R.layout.vote_img_alert ,null);
				// A new popup is created on each tap, and the field keeps only the latest one,
				// which the exit text dismisses.
				popupWindow=new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				tv_vote_img_alert_exit=(TextView) popView.findViewById(R.id.tv_vote_img_alert_exit);
				tv_vote_img_alert_content=(TextView) popView.findViewById(R.id.tv_vote_img_alert_content);
				
				popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
				popupWindow.setFocusable(true);
				popupWindow.setTouchable(true);
				popupWindow.setOutsideTouchable(true);
				tv_vote_img_alert_content.setText(voteItemDetailBean.content);
				
				tv_vote_img_alert_exit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});
			}
		});
		iv_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The link carries the vote id plus a fixed download page for school 35, and
				// showShare passes it on as the shared title link, text and site.
				String shareUrl="http://api.campus-vote.example/interface/iuser/shareVotePage.do?voteId="+voteItemDetailBean.id+"&downloadPath=http://api.campus-vote.example/download/downloadPage.do?schoolId=35";
				showShare(shareUrl);
			}
		});
			
			// The options are copied into the field list, so later changes touch the activity's
			// list and not the bean's.
			options.addAll(voteItemDetailBean.options);
			myAdapter=new MyAdapter(getApplicationContext(), options);
			mgv_vote_img.setAdapter(myAdapter);
		
	}
	/**
	 * 使用系统分享
	 * @param url
	 */
	private void showSysShare(String url)
	{
		// This builds a plain-text send chooser with the URL as its body; FLAG_ACTIVITY_NEW_TASK
		// is set on the inner intent.
		Intent intent=new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享到");
		intent.putExtra(Intent.EXTRA_TEXT, url);
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, getTitle()));


	}
	
	private void showShare(String url) {
		// The SDK is initialised on every share before the OnekeyShare dialog is configured and
		// shown.
		ShareSDK.initSDK(VoteImgActivity.this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// title标题
		oks.setTitle(getString(R.string.share));
		// titleUrl是标题的网络链接
		oks.setTitleUrl(url);
		// text是分享文本
		oks.setText(url);
		// imagePath是图片的本地路径
		oks.setImagePath("");
		oks.setUrl(url);
		// comment是我对这条分享的评论
		oks.setComment(url);
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl(url);
		// 启动分享GUI
		oks.show(VoteImgActivity.this);
	}
	
	/**
	 * For iv_share, the listener set in onCreate after inject replaces the injected one, which is
	 * why the switch has no case for it.
	 */
	@OnClick({ R.id.iv_back, R.id.iv_share, R.id.rl_vote_img_comment })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.rl_vote_img_comment:
			Intent intent=new Intent(getApplicationContext(),VoteCommentListActivity.class);
			// The comment list gets only the vote id.
			intent.putExtra("voteId", voteItemDetailBean.id);
			startActivity(intent);
			break;
		}
	}
	
	public class MyAdapter extends MyBaseAdapter<VoteItemDetailBean.Options>
	{

		public MyAdapter(Context context, List<VoteItemDetailBean.Options> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The standard holder pattern: views are looked up once when a row is inflated and
			// read back from the tag when a row is reused.
			if(convertView==null)
			{
				vHolder=new ViewHolder();
				convertView = View.inflate(getApplicationContext(),R.layout.item_vote_img ,null);
				vHolder.iv_header_item_vote_img=(ImageView) convertView.findViewById(R.id.iv_header_item_vote_img);
				vHolder.tv_name_item_vote_img=(TextView) convertView.findViewById(R.id.tv_name_item_vote_img);
				vHolder.tv_count_item_vote_img=(TextView) convertView.findViewById(R.id.tv_count_item_vote_img);
				vHolder.tv_vote_item_vote_img=(TextView) convertView.findViewById(R.id.tv_vote_item_vote_img);
				
				convertView.setTag(vHolder);
			}else{
				vHolder=(ViewHolder) convertView.getTag();
			}
			
			bitmapUtils.display(vHolder.iv_header_item_vote_img, list.get(position).oImage);
			vHolder.tv_name_item_vote_img.setText(list.get(position).oDescript);
			vHolder.tv_count_item_vote_img.setText(list.get(position).count+" 票");
			
			// cOptionId "1" marks the option this user voted for. It gets the voted background,
			// and its label shows the ended text when process is "已结束" and the voted text
			// otherwise. Other options get the plain background and keep their current text.
			if(list.get(position).cOptionId.equals("1"))
			{
				vHolder.tv_vote_item_vote_img.setBackgroundResource(R.drawable.item_vote3_btnbg1);
				if(voteItemDetailBean.process.equals("已结束"))
				{
					vHolder.tv_vote_item_vote_img.setText("已结束");
				}else
				{
				vHolder.tv_vote_item_vote_img.setText("已投票");
				}
			}else
			{
				vHolder.tv_vote_item_vote_img.setBackgroundResource(R.drawable.item_vote3_btnbg0);
			}
			
			// With no user, this opens the login screen tagged "vote". With a user and canVote
			// "1", it sends the vote and disables the button until the response arrives. Otherwise
			// it shows a vote-ended toast.
			vHolder.tv_vote_item_vote_img.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(userId==null)
					{
						Intent intent=new Intent(getApplicationContext(),LoginActivity.class);
						intent.putExtra("login", "vote");
						startActivity(intent);
					}else
					{
						if(voteItemDetailBean.canVote.equals("1"))
						{
							vote(options.get(position).oId,position);
							vHolder.tv_vote_item_vote_img.setClickable(false);
						}else
						{
							Toast.makeText(getApplicationContext(), "投票已结束", Toast.LENGTH_SHORT).show();
						}
					}
					
				}
			});
			
			return convertView;
		}
		
	}
	
	public class ViewHolder {
		private ImageView iv_header_item_vote_img;
		private TextView tv_name_item_vote_img;
		private TextView tv_count_item_vote_img;
		private TextView tv_vote_item_vote_img;
	}
	
	/**
	 * The user may have logged in from the vote button, so userId is read again here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		userId = SharedPreferencesUtil.getStringData(
				getApplicationContext(), "userId", null);
	}

	/**
	 * This posts the vote model, the user, the vote id and the chosen option id; position tells
	 * the callback which entry in options to update.
	 */
	public void vote(String optionId, final int position) {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("voteModel", voteItemDetailBean.votemodel);
		params.addBodyParameter("userId", userId);
		params.addBodyParameter("userType", userType);
		params.addBodyParameter("voteId", voteItemDetailBean.id);
		params.addBodyParameter("optionId", optionId);
		httpUtils.send(HttpRequest.HttpMethod.POST,
				"http://api.campus-vote.example/interface/avote/vote.do", params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.i(responseInfo.result);
						commenBean = GsonUtil.jsonToBean(responseInfo.result, CommenBean.class);
						// msg "1" means the vote was accepted. canVote is set to "0", which blocks
						// further votes on this screen, and the count string goes up by one, for
						// example "12" to "13".
						if (commenBean.msg.equals("1")) {
							voteItemDetailBean.canVote="0";
							options.get(position).cOptionId="1";
							options.get(position).count=String.valueOf(Integer.parseInt(options.get(position).count)+1);
							
							myAdapter.notifyDataSetChanged();
						}
						// The button is made clickable again whatever msg says.
						vHolder.tv_vote_item_vote_img.setClickable(true);

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.i("error:" + msg);
						vHolder.tv_vote_item_vote_img.setClickable(true);
						Toast.makeText(getApplicationContext(), "网络不稳定", Toast.LENGTH_SHORT).show();
					}
				});
	}
	
}
