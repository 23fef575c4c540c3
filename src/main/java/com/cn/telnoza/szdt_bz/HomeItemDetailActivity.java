/*
 * Shows one news item as a web page in a WebView, reached from a carousel, a message, a push
 * notification or a list. onCreate picks the entry from intent extras. It then either loads a
 * known URL through loadWeb, or calls getData first, which posts the item id, fills
 * columnContentBean with the page path, vote counts and vote state, and then calls loadWeb.
 * isGood, itemd and itemc hold the vote state that the like and dislike taps change at once on
 * screen while dc or dc2 post the change. columnContentBean must be loaded by getData before the
 * more menu, the collection calls and sharing read it, and tempUrl keeps the URL for the reload
 * button.
 */
package com.cn.telnoza.szdt_bz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.cn.telnoza.szdt_v2.base.MyBaseAdapter;
import com.cn.telnoza.szdt_v2.bean.ColumnContentBean;
import com.cn.telnoza.szdt_v2.bean.CommenBean;
import com.cn.telnoza.szdt_v2.bean.ErrorCodeBean;
import com.cn.telnoza.szdt_v2.util.CommenUtil;
import com.cn.telnoza.szdt_v2.util.GsonUtil;
import com.cn.telnoza.szdt_v2.util.NetWorkUtil;
import com.cn.telnoza.szdt_v2.util.SharedPreferencesUtil;
import com.cn.telnoza.szdt_v2.view.SharePopupWindow;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class HomeItemDetailActivity extends Activity {
	/**
	 * ViewUtils.inject in onCreate fills every field marked ViewInject from the layout, so none of
	 * them may be touched before that call.
	 */
	@ViewInject(R.id.home_item_detail_maintitle)
	private RelativeLayout home_item_detail_maintitle;
	@ViewInject(R.id.wv_home_item_detail)
	private WebView wv_home_item_detail;// 加载详情的webview
	@ViewInject(R.id.tv_main_title)
	private TextView tv_main_title;
	@ViewInject(R.id.iv_back)
	private ImageView iv_back;// 左上角返回箭头
	@ViewInject(R.id.iv_more)
	private ImageView iv_more;// MORE图标
	@ViewInject(R.id.rl_home_item_detail)
	private RelativeLayout rl_home_item_detail;// 全屏的rl
	@ViewInject(R.id.fl_home_item_detail_process)
	private FrameLayout fl_home_item_detail_process;// 显示进度圈圈
	@ViewInject(R.id.ll_home_item_detail_comment)
	private LinearLayout ll_home_item_detail_comment;// 评论
	@ViewInject(R.id.ll_hid_bottom)
	private LinearLayout ll_hid_bottom;
	@ViewInject(R.id.ll_home_item_detail_d)
	private LinearLayout ll_home_item_detail_d;// 顶布局
	@ViewInject(R.id.ll_home_item_detail_c)
	private LinearLayout ll_home_item_detail_c;// 踩布局

	@ViewInject(R.id.iv_hid_d)
	private ImageView iv_hid_d;// 顶图标
	@ViewInject(R.id.iv_hid_c)
	private ImageView iv_hid_c;// 踩图标
	@ViewInject(R.id.iv_homeitemdetail_reload)
	private ImageView iv_homeitemdetail_reload;// 刷新图片
	@ViewInject(R.id.tv_homeitemdetail_reload)
	private TextView tv_homeitemdetail_reload;// 刷新点击

	@ViewInject(R.id.tv_hid_d)
	private TextView tv_hid_d;// 顶TV
	@ViewInject(R.id.tv_hid_c)
	private TextView tv_hid_c;// 踩TV
	@ViewInject(R.id.tv_hid_dcount)
	private TextView tv_hid_dcount;// 顶的COUNT
	@ViewInject(R.id.tv_hid_ccount)
	private TextView tv_hid_ccount;// 踩的COUNT

	/**
	 * On the carousel path this may hold a full URL or a "/"-prefixed id instead of a plain id.
	 */
	private String etItemId;// 详情id
	private String itemTitle;// item Title
	private String itemDate;// item Date
	private String userId;
	private String userType;
	private String isMsg;
	private String mesId;
	/**
	 * Dislike count beside the dislike icon: it comes from the intent, getData replaces it, and
	 * each vote tap changes it by one.
	 */
	private int itemc;
	/**
	 * Like count beside the like icon, kept the same way as itemc.
	 */
	private int itemd;
	/**
	 * Vote state as text, "0" none, "1" liked, "2" disliked, as setDcText maps it to icons; null
	 * when neither the intent nor the server gave one.
	 */
	private String isGood;
	/**
	 * Only passed on to the comment screen; nothing here changes it.
	 */
	private int itemCommentCount;
	private MyWebChromeClient myWebChromeClient;
	/**
	 * The extra holds an id; onCreate replaces it with the full detail URL built from that id.
	 */
	private String jpushUrl;
	/**
	 * Only the value "1" selects the carousel path in onCreate.
	 */
	private String isRoll;
	Intent intent;
	/**
	 * The value "-1" means no URL is known yet, so the reload tap asks getData again.
	 */
	private String tempUrl;// 记录当前网址于刷新时使用
	private SharePopupWindow sharePopupWindow;
	/**
	 * Shared by every getView call, so it only ever holds the holder of the row being bound.
	 */
	private ViewHolder vHolder;
	/**
	 * Application context, used for the network check and for the comment screen intent.
	 */
	Context context;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Android framework requires requestWindowFeature before setContentView and throws if
		// it comes later.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_item_detail);
		// Must follow setContentView, because injection looks the views up in the layout just set.
		ViewUtils.inject(this);

		context = getApplicationContext();
		etItemId = getIntent().getStringExtra("etItemId");
		isRoll = getIntent().getStringExtra("isRoll");// 跳转可能是Roll hot other
		// 以下的信息在展开后使用于列表中
		itemTitle = getIntent().getStringExtra("itemTitle");
		itemDate = getIntent().getStringExtra("itemDate");
		// Each int extra falls back to 0 when the sender left it out.
		itemCommentCount = getIntent().getIntExtra("itemCommentCount", 0);
		itemd = getIntent().getIntExtra("itemd", 0);
		itemc = getIntent().getIntExtra("itemc", 0);
		isGood = getIntent().getStringExtra("isGood");

		jpushUrl = getIntent().getStringExtra("jpushUrl");
		isMsg = getIntent().getStringExtra("isMsg");
		mesId = getIntent().getStringExtra("mesId");
		// 获取ID
		userId = SharedPreferencesUtil.getStringData(getApplicationContext(),
				"userId", null);
		// Both stay null until a login stores them; the vote handlers treat an empty userId as
		// logged out.
		userType = SharedPreferencesUtil.getStringData(getApplicationContext(),
				"userType", null);

		iv_back.setVisibility(View.VISIBLE);
		tv_main_title.setText("最新动态");

		// The checks run in this order, so an intent carrying both isRoll "1" and isMsg "1" takes
		// the carousel path.
		if (isRoll != null && isRoll.equals("1")) {
			LogUtils.i("从轮播图跳转");
			// 从tab bar滚动条跳转进来
			ll_hid_bottom.setVisibility(View.GONE);
			// A leading "/" marks an item id rather than a full URL. replace strips every "/", not
			// just the first, so "/123" becomes "123" and is then fetched through getData, whose
			// URL is not known yet ("-1": reload asks getData again).
			if (etItemId.startsWith("/")) {
				etItemId = etItemId.replace("/", "");
				tempUrl = "-1";
				getData();
			} else {
				// A full URL is loaded as it is and kept for reload.
				tempUrl = etItemId;
				loadWeb(etItemId);
			}

		} else if (!TextUtils.isEmpty(isMsg) && isMsg.equals("1")) {
			// 从消息中跳转 只加载webview 不加底部
			fl_home_item_detail_process.setVisibility(View.GONE);
			ll_hid_bottom.setVisibility(View.GONE);
			iv_more.setVisibility(View.GONE);
			LogUtils.i("http://api.example/interface/ames/messageInfo?mesId=" + mesId
					+ "---------------------------");
			// Message entry: the page URL is built only from mesId, and no vote bar or more icon
			// is shown.
			tempUrl = "http://api.example/interface/ames/messageInfo?mesId=" + mesId;
			loadWeb("http://api.example/interface/ames/messageInfo?mesId=" + mesId);

		} else if (jpushUrl != null) {
			// 从推送中跳转
			LogUtils.i("从jpush跳转");
			ll_hid_bottom.setVisibility(View.GONE);
			// The field is overwritten, so from here on jpushUrl holds the full URL rather than
			// the id.
			jpushUrl = "http://api.example/interface/AschoolState/SchoolStateInfoUrl.do?id="
					+ jpushUrl;
			tempUrl = jpushUrl;
			loadWeb(jpushUrl);

		} else {
			// 从列表中跳转进来
			LogUtils.e("从列表跳转");
			// List entry: the page URL is known only after getData answers, hence "-1".
			tempUrl = "-1";
			iv_more.setVisibility(View.VISIBLE);
			getData();
			// The counts from the list show at once; getData later overwrites them with the
			// server's values.
			setDcValue(itemd, itemc);
			// The guard keeps setDcText from calling equals on a null state when the list sent
			// none.
			if (!TextUtils.isEmpty(isGood)) {
				setDcText(isGood);
			}

		}
	}

	/**
	 * 点赞踩状态
	 * 
	 * @param isGood
	 */
	public void setDcText(String isGood) {
		// Any value other than "0", "1" or "2" leaves both icons as they were.
		if (isGood.equals("0")) {
			iv_hid_d.setBackgroundResource(R.drawable.up);
			iv_hid_c.setBackgroundResource(R.drawable.down);
		} else if (isGood.equals("1")) {
			iv_hid_d.setBackgroundResource(R.drawable.uped);
			iv_hid_c.setBackgroundResource(R.drawable.down);
		} else if (isGood.equals("2")) {
			iv_hid_d.setBackgroundResource(R.drawable.up);
			iv_hid_c.setBackgroundResource(R.drawable.downed);
		}
	}

	/**
	 * 点赞踩的数值
	 * 
	 * @param itemd
	 * @param itemc
	 */
	public void setDcValue(int itemd, int itemc) {
		// Shown as plain decimal text with no bounds, so a count that drops below zero is shown as
		// negative.
		tv_hid_dcount.setText(String.valueOf(itemd));
		tv_hid_ccount.setText(String.valueOf(itemc));
	}

	@OnClick({ R.id.iv_homeitemdetail_reload, R.id.ll_home_item_detail_d,
			R.id.iv_more, R.id.ll_home_item_detail_c, R.id.iv_back,
			R.id.ll_home_item_detail_comment })
	public void onClick(View v) {
		// ViewUtils binds this method to the six ids in the OnClick annotation.
		switch (v.getId()) {
		case R.id.iv_homeitemdetail_reload:
			// 加载失败时点击刷新网页
			if (tempUrl != "-1") {
				// tempUrl is the last URL built in onCreate or getData.
				loadWeb(tempUrl);
			} else {
				// 重新请求接口拿webview 地址
				getData();
			}

			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_more:
			String collectionText = null;

			// Reads columnContentBean, which only a successful getData fills; "0" offers
			// collecting, any other number offers cancelling.
			if (Integer.parseInt(columnContentBean.isCollection) == 0) {
				collectionText = "收藏";
			} else {
				collectionText = "取消收藏";
			}

			// itemsOnClick handles both popup buttons and closes the popup first.
			sharePopupWindow = new SharePopupWindow(this, itemsOnClick,
					collectionText);
			// Anchored to the bottom centre of the full-screen layout, with no offset.
			sharePopupWindow.showAtLocation(
					(View) findViewById(R.id.rl_home_item_detail),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.ll_home_item_detail_comment:
			// 跳转到评论界面
			intent = new Intent(context, HomeItemCommentActivity.class);
			intent.putExtra("etItemId", etItemId);
			intent.putExtra("itemTitle", itemTitle);
			intent.putExtra("itemDate", itemDate);
			intent.putExtra("itemCommentCount", itemCommentCount);
			intent.putExtra("itemd", itemd);
			intent.putExtra("itemc", itemc);
			startActivity(intent);

			break;
		case R.id.ll_home_item_detail_d:
			// With no network only a toast appears; state and counts stay unchanged.
			if (!checkNetWork()) {
				// 网络未连接
				Toast.makeText(getApplicationContext(), "网络未连接", Toast.LENGTH_SHORT)
						.show();
			} else {
				// Like tap: "0" goes to "1" with dc("0","1") and likes +1; "1" goes to "0" with
				// dc("1","1") and likes −1; "2" goes to "1" through dc2, which cancels the dislike
				// then adds the like, giving dislikes −1 and likes +1.
				if (!TextUtils.isEmpty(userId)) {
					// 已经登陆

					if (isGood.equals("0")) {
						// 未点赞
						LogUtils.i("赞");
						dc("0", "1", etItemId);
						itemd = itemd + 1;
						isGood = "1";

					} else if (isGood.equals("1")) {
						// 点赞
						LogUtils.i("取消赞");
						dc("1", "1", etItemId);
						itemd = itemd - 1;
						isGood = "0";

					} else if (isGood.equals("2")) {
						// 点踩
						LogUtils.i("取消踩 再赞");
						dc2("1", "2", etItemId, "0", "1");
						itemc = itemc - 1;
						itemd = itemd + 1;
						isGood = "1";

					}

					// Icons and counts change at once, without waiting for the server; dc and dc2
					// only log the reply.
					setDcValue(itemd, itemc);
					setDcText(isGood);

				} else {
					// 未登录 跳转而LoginActivity 并传递标识
					Intent intent = new Intent(getApplicationContext(),
							LoginActivity.class);
					// The extra "home_reply" tells LoginActivity where the login request came
					// from.
					intent.putExtra("login", "home_reply");
					startActivity(intent);
				}
			}

			break;
		case R.id.ll_home_item_detail_c:
			if (!checkNetWork()) {
				// 网络未连接
				Toast.makeText(getApplicationContext(), "网络未连接", Toast.LENGTH_SHORT)
						.show();
			} else {
				// Dislike tap mirrors the like tap: "0" to "2" adds one dislike; "1" to "2" uses
				// dc2, for example 5 likes and 2 dislikes become 4 and 3; "2" to "0" removes one
				// dislike.
				if (!TextUtils.isEmpty(userId)) {
					// 已经登陆

					if (isGood.equals("0")) {
						// 未点踩
						LogUtils.i("反对");
						dc("0", "2", etItemId);
						itemc = itemc + 1;
						isGood = "2";
					} else if (isGood.equals("1")) {
						// 点赞
						LogUtils.i("取消赞再反对");
						dc2("1", "1", etItemId, "0", "2");
						itemd = itemd - 1;
						itemc = itemc + 1;

						isGood = "2";

					} else if (isGood.equals("2")) {
						// 点踩
						LogUtils.i("取消反对");
						dc("1", "2", etItemId);

						itemc = itemc - 1;
						isGood = "0";

					}

					setDcValue(itemd, itemc);
					setDcText(isGood);

				} else {
					// 未登录 跳转而LoginActivity 并传递标识
					Intent intent = new Intent(getApplicationContext(),
							LoginActivity.class);
					intent.putExtra("login", "home_reply");
					startActivity(intent);
				}
			}
			break;

		default:
			break;
		}

	}

	/**
	 * The stored ids are read again so that a login started from a vote tap counts once this
	 * screen comes back.
	 */
	@Override
	protected void onResume() {
		// 重新获取ID 进行对应功能
		userId = SharedPreferencesUtil.getStringData(getApplicationContext(),
				"userId", null);
		userType = SharedPreferencesUtil.getStringData(getApplicationContext(),
				"userType", null);

		super.onResume();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void loadWeb(String url) {
		// 检测网络
		if (NetWorkUtil.hasNetWork(getApplicationContext()) == 0) {
			// 无网络
			fl_home_item_detail_process.setVisibility(View.GONE);
			// Offline: page, bottom bar and more icon are hidden and the reload image and text
			// shown; tapping the reload image calls loadWeb or getData again.
			wv_home_item_detail.setVisibility(View.GONE);
			ll_hid_bottom.setVisibility(View.GONE);
			iv_more.setVisibility(View.GONE);
			iv_homeitemdetail_reload.setVisibility(View.VISIBLE);
			tv_homeitemdetail_reload.setVisibility(View.VISIBLE);
		} else {
			wv_home_item_detail.setVisibility(View.VISIBLE);
			iv_homeitemdetail_reload.setVisibility(View.GONE);
			tv_homeitemdetail_reload.setVisibility(View.GONE);
			// The bottom bar and the more menu need the item's data from getData; the entries
			// without it (message, push, carousel URL) keep them hidden.
			if (columnContentBean != null) {
				ll_hid_bottom.setVisibility(View.VISIBLE);
				iv_more.setVisibility(View.VISIBLE);
			}

			WebSettings settings = wv_home_item_detail.getSettings();
			// JavaScript is on so the page's scripts run, and scripts may open windows without a
			// user gesture.
			settings.setJavaScriptEnabled(true);// 开启支持JS选项
			settings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);// 设置新网页英文适应屏幕
			settings.setJavaScriptCanOpenWindowsAutomatically(true);

			// A new chrome client on each load starts with no full-screen view held.
			myWebChromeClient = new MyWebChromeClient();// 取出inner
														// class
			wv_home_item_detail.setWebViewClient(new WebViewClient());// 加载补跳转浏览器
			wv_home_item_detail.setWebChromeClient(myWebChromeClient);// 全屏
			wv_home_item_detail.loadUrl(url);// 加载URL
			// loadUrl returns before the page finishes, so the spinner is hidden as soon as
			// loading starts.
			fl_home_item_detail_process.setVisibility(View.GONE);// 设置进度条消失
		}

	}

	/**
	 * check action
	 * 
	 * @param tag
	 * @param statu
	 * @param infoId
	 */
	public void dc(String tag, String statu, String infoId) {
		// Posts one vote change: tag "0" where a handler adds a vote, "1" where it removes one;
		// statu "1" for like, "2" for dislike.
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("tag", tag);
		params.addBodyParameter("statu", statu);
		params.addBodyParameter("infoId", infoId);
		params.addBodyParameter("userId", userId);
		params.addBodyParameter("userType", userType);

		// The reply is only logged, so the local counts and isGood set in onClick are not brought
		// back in line with what the server did.
		httpUtils.send(HttpMethod.POST,
				"http://api.example/interface/AschoolState/addZambia.do", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.i(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.i(msg);

					}

				});

	}

	/**
	 * check action 二连 先取消再执行第二个动作
	 * 
	 * @param tag
	 * @param statu
	 * @param infoId
	 */
	public void dc2(String tag, String statu, final String infoId,
			final String tag2, final String statu2) {
		// Sends the cancel first; the second change goes out only after the first succeeds.
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("tag", tag);
		params.addBodyParameter("statu", statu);
		params.addBodyParameter("infoId", infoId);
		params.addBodyParameter("userId", userId);
		params.addBodyParameter("userType", userType);

		httpUtils.send(HttpMethod.POST,
				"http://api.example/interface/AschoolState/addZambia.do", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.i(responseInfo.result);
						// Chained inside onSuccess so the server handles the cancel before the new
						// vote; if the cancel fails, the new vote is never sent.
						dc(tag2, statu2, infoId);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.i(msg);

					}

				});
	}

	/**
	 * Null until getData succeeds; loadWeb, the more menu, the collection calls and sharing depend
	 * on it.
	 */
	private ColumnContentBean columnContentBean;

	@SuppressLint("SetJavaScriptEnabled")
	public void getData() {
		// Posts the user and item ids; the reply holds the page path, vote state and counts for
		// this user.
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userId);
		params.addBodyParameter("userType", userType);
		params.addBodyParameter("etItemId", etItemId);
		httpUtils.send(HttpMethod.POST,
				"http://api.example/interface/AschoolState/jumpSchoolStateInfo.do", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						fl_home_item_detail_process.setVisibility(View.GONE);
						LogUtils.i(responseInfo.result);
						// The bean is assigned before loadWeb runs, so loadWeb sees it and shows
						// the bottom bar.
						columnContentBean = GsonUtil.jsonToBean(responseInfo.result,
								ColumnContentBean.class);
						// 这两个状态显示底部点赞图标
						isGood = columnContentBean.isGood;
						// The server's values replace any counts and state taken from the intent.
						itemd = columnContentBean.latestTopCount;// 顶数
						itemc = columnContentBean.latestStepCount;// 踩的数
						if (!TextUtils.isEmpty(isGood)) {
							setDcText(isGood);
						}
						setDcValue(itemd, itemc);

						// The server sends a path, so the host is put in front; tempUrl takes the
						// same URL, and a later reload loads it directly instead of calling
						// getData.
						columnContentBean.url = "http://api.example"
								+ columnContentBean.url;
						tempUrl = columnContentBean.url;
						loadWeb(columnContentBean.url);
						iv_more.setVisibility(View.VISIBLE);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// 已经联网但无法拿到地址
						loadWeb(tempUrl);
						// no item data: the more menu has nothing to act on
						iv_more.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * 以下部分为分享事件
	 * 
	 */
	public class MyAdapter extends MyBaseAdapter<String> {

		/**
		 * Builds the menu rows for collect from a list of labels.
		 */
		public MyAdapter(Context context, List<String> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A row view is inflated only when none is recycled; the holder stored in its tag
			// spares a findViewById on reuse.
			if (convertView == null) {
				vHolder = new ViewHolder();
				convertView = View.inflate(getApplicationContext(),
						R.layout.pop_item, null);
				vHolder.tv_pop_item = (TextView) convertView
						.findViewById(R.id.tv_pop_item);
				convertView.setTag(vHolder);

			} else {
				vHolder = (ViewHolder) convertView.getTag();
			}

			vHolder.tv_pop_item.setText(list.get(position));

			return convertView;

		}

	}

	/**
	 * Caches the single text view of a menu row.
	 */
	public class ViewHolder {
		public TextView tv_pop_item;
	}

	public void collect() {

		// isCollection must be numeric text, since parseInt throws otherwise; the value read here
		// is kept for the whole life of the menu.
		final int i = Integer.parseInt(columnContentBean.isCollection);

		List<String> popList = new ArrayList<String>();
		popList.add("分享");

		// Values other than 0 and 1 add no second row, so the menu then offers only sharing.
		switch (i) {
		case 0:
			popList.add("收藏");
			break;
		case 1:
			popList.add("取消收藏");
			break;
		}

		View popview = View.inflate(getApplicationContext(),
				R.layout.popwindow, null);

		final PopupWindow pw = new PopupWindow(popview, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		// A background drawable is needed for touches outside the popup to dismiss it on older
		// Android versions.
		pw.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.eduinfo_more_bg));
		pw.setOutsideTouchable(true);
		pw.setAnimationStyle(android.R.style.Animation_Dialog);
		pw.update();
		pw.setTouchable(true);
		pw.setFocusable(true);
		// Drops down just below the more icon.
		pw.showAsDropDown(iv_more);

		ListView lv_pop_more = (ListView) popview
				.findViewById(R.id.lv_pop_more);

		lv_pop_more.setAdapter(new MyAdapter(getApplicationContext(), popList));
		lv_pop_more.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 0 shares; row 1 collects or cancels by the value read when the menu was
				// built, not the current isCollection.
				switch (position) {
				case 0:
					showShare();
					break;
				case 1:

					switch (i) {
					case 0:
						addCollect();
						pw.dismiss();
						break;
					case 1:
						cancelCollect();
						pw.dismiss();
						break;
					}

					break;
				}

				// Every tap closes the menu, whatever row was chosen.
				pw.dismiss();
			}

		});
	}

	private CommenBean commenBean;

	/**
	 * Posts the item as a collection entry of type "1"; only errorCode "1" counts as success.
	 */
	public void addCollect() {
		LogUtils.i("添加收藏");
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();

		params.addBodyParameter("tableId", etItemId);
		params.addBodyParameter("userId", userId);
		params.addBodyParameter("userType", userType);
		params.addBodyParameter("type", "1");

		httpUtils.send(HttpMethod.POST,
				"http://api.example/interface/aCollection/saveCollectAV2.do", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (responseInfo.result != null) {
							commenBean = GsonUtil.jsonToBean(responseInfo.result,
									CommenBean.class);
							if (commenBean.errorCode.equals("1")) {
								Toast.makeText(getApplicationContext(), "收藏成功",
										Toast.LENGTH_SHORT).show();
								// Flipping the flag here makes the next menu offer cancelling;
								// failures and other codes change nothing and show nothing.
								columnContentBean.isCollection = "1";
							}
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}

				});

	}

	/**
	 * Mirror of addCollect against the delete service; success sets isCollection back to "0".
	 */
	public void cancelCollect() {
		LogUtils.i("取消收藏");
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();

		params.addBodyParameter("tableId", etItemId);
		params.addBodyParameter("userId", userId);
		params.addBodyParameter("userType", userType);
		params.addBodyParameter("type", "1");

		httpUtils.send(HttpMethod.POST,
				"http://api.example/interface/aCollection/deleteCollectAV2.do", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (responseInfo.result != null) {
							commenBean = GsonUtil.jsonToBean(responseInfo.result,
									CommenBean.class);
							if (commenBean.errorCode.equals("1")) {
								Toast.makeText(getApplicationContext(), "取消收藏成功",
										Toast.LENGTH_SHORT).show();
								columnContentBean.isCollection = "0";
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}

				});

	}

	/**
	 * Handler for the SharePopupWindow buttons: tv_alert_bindschool_unbind is the collect button
	 * here and tv_alert_bindschool_switch the share button.
	 */
	private OnClickListener itemsOnClick = new OnClickListener() {

		public void onClick(View v) {
			sharePopupWindow.dismiss();
			switch (v.getId()) {
			case R.id.tv_alert_bindschool_unbind:

				// 收藏
				if (TextUtils.isEmpty(userId)) {
					// Collecting needs a stored userId; sharing does not.
					Toast.makeText(getApplicationContext(), "请先登录",
							Toast.LENGTH_SHORT).show();
				} else {
					// Reads the current isCollection, so this follows the last successful add or
					// cancel.
					switch (Integer
							.parseInt(columnContentBean.isCollection)) {
					case 0:
						addCollect();
						break;
					case 1:
						cancelCollect();
						break;
					}

				}

				break;
			case R.id.tv_alert_bindschool_switch:
				// 分享
				showShare();
				break;
			default:
				break;
			}

		}
	};
	private ErrorCodeBean errorCodeBean;

	/** 系统分享 */
	private void showSysShare(String url) {
		// Sends the page URL from columnContentBean as plain text through the system chooser.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享到");

		intent.putExtra(Intent.EXTRA_TEXT, columnContentBean.url);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, getTitle()));
	}

	private void showShare() {
		// ShareSDK is set up with this activity before the OnekeyShare panel is built.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// Title link, URL and site URL all use the full URL built in getData, so sharing needs
		// getData to have succeeded.
		oks.setTitle(getString(R.string.app_name));
		// titleUrl是标题的网络链接
		oks.setTitleUrl(columnContentBean.url);
		oks.setText(itemTitle);
		// The image is a file named header.png inside the folder that CommenUtil.headerImgPath
		// returns.
		oks.setImagePath(CommenUtil.headerImgPath() + "/header.png");

		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl(columnContentBean.url);
		// comment是我对这条分享的评论，仅在人人网和QQ空间使用
		oks.setComment("");
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl(columnContentBean.url);

		// 启动分享GUI
		oks.show(HomeItemDetailActivity.this);
	}

	/**
	 * 检测网络是否连接
	 * 
	 * @return true 代表已经连接， false 代表未连接
	 */
	private boolean checkNetWork() {

		// hasNetWork returns 0 for no connection, and any other value counts as connected.
		if (NetWorkUtil.hasNetWork(context) == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Kept on the activity so onHideCustomView can report the hide to the WebView that asked for
	 * full screen.
	 */
	private WebChromeClient.CustomViewCallback myCallBack = null;

	/**
	 * Swaps the WebView for a full-screen custom view, such as page video, inside the full-screen
	 * layout, and swaps back.
	 */
	public class MyWebChromeClient extends WebChromeClient {
		private View myView = null;

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second request while one view is showing is turned down at once through its own
			// callback.
			if (myView != null) {
				callback.onCustomViewHidden();
				return;
			}

			// The WebView leaves the layout while the custom view shows, and the title bar is
			// hidden too.
			rl_home_item_detail.removeView(wv_home_item_detail);
			rl_home_item_detail.addView(view);
			myView = view;
			myCallBack = callback;

			home_item_detail_maintitle.setVisibility(View.GONE);
		}

		@Override
		public void onHideCustomView() {
			if (myView != null) {
				rl_home_item_detail.removeView(myView);
				myView = null;
				// addView puts the WebView back as the last child, and only then is the callback
				// told.
				rl_home_item_detail.addView(wv_home_item_detail);
				myCallBack.onCustomViewHidden();

				home_item_detail_maintitle.setVisibility(View.VISIBLE);

			}
		}

	}

	@Override
	protected void onDestroy() {
		// Child views are removed before destroy, and nothing may touch the WebView after destroy.
		wv_home_item_detail.removeAllViews();
		wv_home_item_detail.destroy();
		super.onDestroy();
	}

}
