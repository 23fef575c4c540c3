/*
 * Main tabbed screen that, on creation, sets up push and chat messaging, reports the device once,
 * requests a chat token, checks for an app update, posts the user to a server check, and opens the
 * tab chosen by saved preferences or the launching intent. Most state passes through
 * SharedPreferencesUtil: keys such as Token, userId, stuId and userType are read here and read
 * again in onResume, so tab clicks and the token step see values changed by other screens. The
 * network calls are asynchronous xUtils POSTs whose callbacks carry the flow on: checkUpdate feeds
 * processData, which can download and install a new package once isSignedLikeThisApp accepts it,
 * and gettoken feeds processTokenData, which stores the token and calls connectRongyun. The
 * radio-group listener must be attached before any check call so that the first tab's fragment
 * gets built.
 */
package com.cn.telnoza.szdt_bz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.cn.telnoza.szdt_v2.base.MyApplication;
import com.cn.telnoza.szdt_v2.bean.CommenBean;
import com.cn.telnoza.szdt_v2.bean.TokenBean;
import com.cn.telnoza.szdt_v2.bean.VersionBean;
import com.cn.telnoza.szdt_v2.fragment.ChildFragment;
import com.cn.telnoza.szdt_v2.fragment.CommunityFragment;
import com.cn.telnoza.szdt_v2.fragment.ContactFragment;
import com.cn.telnoza.szdt_v2.fragment.HomeFragment;
import com.cn.telnoza.szdt_v2.fragment.UserCenterFragment;
import com.cn.telnoza.szdt_v2.util.CommenUtil;
import com.cn.telnoza.szdt_v2.util.GsonUtil;
import com.cn.telnoza.szdt_v2.util.SharedPreferencesUtil;
import com.cn.telnoza.szdt_v2.util.SimCardInfoUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

public class MainActivity extends FragmentActivity
{
    /**
     * Client kept only by gettoken; the other requests each create their own local HttpUtils.
     */
    private HttpUtils httpUtils;
    /**
     * Last update reply, kept as a field because the dialog's download button reads its url after
     * processData has returned.
     */
    private VersionBean versionBean;
    private TokenBean tokenBean;
    /**
     * Counter of token replies that failed to parse; starts at 1 and is never reset here, so once
     * it passes 4 no more automatic retries happen for the life of this activity.
     */
    private int CISHU = 1;
    /**
     * Chat token passed to RongIM.connect; set from a fresh reply or from the stored Token key.
     */
    private String Token;
    /**
     * Nickname and icon sent with the token request; both are filled by gettoken.
     */
    private String username;
    private String icon;
    /**
     * Identifier sent as userId in the token request: the device ID on first run, the stored
     * userIdtoken afterwards.
     */
    private String userIdtoken;
    /**
     * Sent with the blacklist check; read again from preferences in onResume.
     */
    private String userType;
    private String stuId;
    private FragmentManager supportFragmentManager;
    private RadioGroup rg_main;
    /**
     * Fragment most recently placed in the fl_main container by the tab listener.
     */
    private Fragment fragment;
    /**
     * Read by the tab listener at click time and reloaded in onResume, so a login made on another
     * screen takes effect once this screen resumes.
     */
    private String userId;
    /**
     * Tab hint from the launching intent; applied after the saved tab, so it wins.
     */
    private String ctflag;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        MyApplication.getInstance().addActivity(this);
        String isDeviceInfoSaved = SharedPreferencesUtil.getStringData(getApplicationContext(), "isDeviceInfoSaved", "0");
        // Push debug logging is switched on only when the push service is not yet connected.
        if (!JPushInterface.getConnectionState(getApplicationContext()))
        {
            JPushInterface.setDebugMode(true);
        }
        JPushInterface.init(getApplicationContext());

        String registrationID = SharedPreferencesUtil.getStringData(getApplicationContext(), "registrationID", null);
        stuId = SharedPreferencesUtil.getStringData(getApplicationContext(), "stuId", null);
        userType = SharedPreferencesUtil.getStringData(getApplicationContext(), "userType", null);

        // The push registration ID is cached, and JPush is asked for it only when nothing
        // non-empty is cached.
        if (TextUtils.isEmpty(registrationID))
        {
            registrationID = JPushInterface.getRegistrationID(getApplicationContext());
            SharedPreferencesUtil.saveStringData(getApplicationContext(), "registrationID", registrationID);
        }

        LogUtils.e("registrationID:" + registrationID);

        // Device details are reported only while the stored flag still holds its default "0";
        // sendDeviceInfo sets it to "1".
        if (isDeviceInfoSaved.equals("0"))
        {
            sendDeviceInfo();
        }

        // Only the send listener needs the instance; the other three listeners are set through
        // static calls.
        if (RongIM.getInstance() != null)
        {
            RongIM.getInstance().setSendMessageListener(new MySendMessageListener());
        }

        RongIM.setOnReceivePushMessageListener(new MyReceivePushMessageListener());
        RongIM.setOnReceiveMessageListener(new MyReceiveMessageListener());
        // 会话界面行为
        RongIM.setConversationBehaviorListener(new MyConversationBehaviorListener());
        // Starts the asynchronous token request; the connection to the chat server is made later,
        // in processTokenData.
        gettoken();

        // 用assets中的默认头像覆盖本地已有的头像文件
        File file = new File(CommenUtil.headerImgPath(), "header.png");
        // Runs only when a header file already exists; a missing file is not created here. The
        // asset is copied in 1024-byte chunks until read returns -1.
        if (file.exists())
        {
            file.delete();
            AssetManager assetManager = getApplication().getAssets();
            try
            {
                InputStream open = assetManager.open("header.png");
                FileOutputStream stream = new FileOutputStream(file);
                int temp = 0;
                byte[]buff = new byte[1024];
                while (true)
                {
                    temp = open.read(buff);
                    if (temp == - 1)
                        break;

                    stream.write(buff,0,temp);
                }
                open.close();
                stream.close();
            }
            catch (Exception e)
            {
                LogUtils.i("ERROR:");
                e.printStackTrace();
            }
        }

        supportFragmentManager = getSupportFragmentManager();

        // 获取屏幕宽度
        Display display = getWindowManager().getDefaultDisplay();
        int sWidth = display.getWidth();

        int tempInt = 0;
        // Margin by screen width: up to 480 px gives 20, 481 to 719 gives 25, 720 to 1080 gives
        // 30, and wider screens 0. For 720 px the margin is 30, so width is 720/3-30=210 and
        // height 720/5-30=114; for 1440 px the margin is 0, giving 480 and 288.
        if (sWidth <= 480)
            tempInt = 20;
        else if (sWidth < 720)
            tempInt = 25;
        else if (sWidth <= 1080)
            tempInt = 30;

        int imgWidth = sWidth / 3 - tempInt;
        int imgHeight = sWidth / 5 - tempInt;

        SharedPreferencesUtil.saveStringData(getApplicationContext(), "imgWidth", String.valueOf(imgWidth));
        SharedPreferencesUtil.saveStringData(getApplicationContext(), "imgHeight", String.valueOf(imgHeight));

        // Clears JUMP_ORDER and TK left from earlier runs. The token request above replies
        // asynchronously, so a TK marker written by its failure callback comes after this removal.
        SharedPreferencesUtil.removeStringData(getApplicationContext(), "JUMP_ORDER");
        SharedPreferencesUtil.removeStringData(getApplicationContext(), "TK");
        LogUtils.i(JPushInterface.getRegistrationID(getApplicationContext()) + "getRegistrationID-----------------");

        // The update check and the blacklist check both reply asynchronously and may open a dialog
        // or another screen on top of the tabs.
        checkUpdate();

        // Read before checkBlackList, which needs it; the tab listener also reads this field.
        userId = SharedPreferencesUtil.getStringData(getApplicationContext(), "userId", null);
        // 检查是否在黑名单
        checkBlackList();

        rg_main = (RadioGroup) findViewById(R.id.rg_main);
        // Attached before the check calls below, so those calls build the first fragment through
        // this listener.
        rg_main.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                switch (checkedId)
                {
                    // Each tab builds a new fragment and replaces whatever fl_main holds; no
                    // fragment instance is reused between clicks.
                    case R.id.rb_home:
                        fragment = new HomeFragment();
                        supportFragmentManager.beginTransaction().remove(fragment).replace(R.id.fl_main, fragment).commit();
                        break;

                    case R.id.rb_community:
                        LogUtils.i("rb_community");
                        fragment = new CommunityFragment();
                        supportFragmentManager.beginTransaction().remove(fragment).replace(R.id.fl_main, fragment).commit();
                        break;

                    case R.id.rb_child:
                        LogUtils.i("rb_child");
                        // With no stored userId, the child tab opens the login screen instead of
                        // changing the fragment, so fl_main keeps showing the previous tab's
                        // content.
                        if (!TextUtils.isEmpty(userId))
                        {
                            fragment = new ChildFragment();
                            supportFragmentManager.beginTransaction().remove(fragment).replace(R.id.fl_main, fragment).commit();
                        }
                        else
                        {
                            //用户未登录
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            intent.putExtra("login", "child");
                            startActivity(intent);
                        }
                        break;

                    case R.id.rb_contact:
                        fragment = new ContactFragment();
                        supportFragmentManager.beginTransaction().remove(fragment).replace(R.id.fl_main, fragment).commit();
                        break;

                    case R.id.rb_usercenter:
                        fragment = new UserCenterFragment();
                        supportFragmentManager.beginTransaction().remove(fragment).replace(R.id.fl_main, fragment).commit();
                        break;


                    default:
                        break;
                }
            }
        });

        // Saved tab index, stored as a string with default "0". The mapping does not follow tab
        // order: 1 is the child tab and 2 the community tab. Values outside 0 to 4 check nothing
        // here.
        String index = SharedPreferencesUtil.getStringData(getApplicationContext(), "rb_nav", "0");
        switch (Integer.valueOf(index))
        {
            case 0:
                rg_main.check(R.id.rb_home);
                break;
            case 1:
                rg_main.check(R.id.rb_child);
                break;
            case 2:
                rg_main.check(R.id.rb_community);
                break;
            case 3:
                rg_main.check(R.id.rb_contact);
                break;
            case 4:
                rg_main.check(R.id.rb_usercenter);
                break;

            default:
                break;
        }

        // Removed after use, so the saved index affects only one launch.
        SharedPreferencesUtil.removeStringData(getApplicationContext(), "rb_nav");

        // 根据ctflag选择要显示的页面
        ctflag = getIntent().getStringExtra("ctflag");
        // Checked after the saved index, so ctflag overrides it: "1" picks the child tab and "5"
        // the user-center tab; any other value keeps the saved choice.
        if (null != ctflag)
        {
            if ("1".equals(ctflag))
            {
                rg_main.check(R.id.rb_child);
            }
            else if ("5".equals(ctflag))
            {
                rg_main.check(R.id.rb_usercenter);
            }
        }
    }

    /**
     * 校验是否是黑名单用户
     */
    public void checkBlackList()
    {
        LogUtils.e(userId + userType);

        // Runs only for a logged-in user whose userType is "23"; every other user skips the
        // request.
        if (!TextUtils.isEmpty(userId))
        {
            if (userType.equals("23"))
            {
                HttpUtils httpUtils = new HttpUtils();
                RequestParams params = new RequestParams();
                params.addBodyParameter("userId", userId);
                params.addBodyParameter("userType", userType);
                params.addBodyParameter("stuId", stuId);
                httpUtils.send(HttpRequest.HttpMethod.POST, "http://a.campus-app.example/interface/auser/isBlacklistV2.do", params, new RequestCallBack<String>()
                {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo)
                    {
                        LogUtils.e(responseInfo.result);
                        CommenBean commenBean = GsonUtil.jsonToBean(responseInfo.result, CommenBean.class);
                        // Reply msg "0" sends the user to login and closes this screen; "-1"
                        // clears stuId and opens school binding while this screen stays open; any
                        // other value does nothing.
                        if (commenBean.msg.equals("0"))
                        {
                            Toast.makeText(getApplicationContext(),"登录异常",Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                        else if (commenBean.msg.equals("-1"))
                        {
                            //家长已经被解绑，跳转到绑定学校界面
                            SharedPreferencesUtil.saveStringData(getApplicationContext(), "stuId", null);
                            Intent intent = new Intent(getApplicationContext(), BindSchoolActivity.class);
                            startActivity(intent);

                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg)
                    {
                        // A failure is only logged; nothing about the user changes.
                        LogUtils.e("error:" + msg);
                    }
                });
            }
        }
    }

    /**
     * 发送设备信息
     */
    public void sendDeviceInfo()
    {
        SimCardInfoUtil simCardInfoUtil = new SimCardInfoUtil(getApplicationContext());
        // 获取设备的电话号码
        String phoneNumber = simCardInfoUtil.getNativePhoneNumber();
        LogUtils.i("phoneNumber:" + phoneNumber);
        // 获取设备的名称
        String deviceName = Build.DEVICE;

        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        // 0：android
        params.addBodyParameter("type", "0");
        params.addBodyParameter("deviceName", deviceName);
        params.addBodyParameter("address", "");
        // The school ID is the fixed value 35, the same value checkUpdate sends.
        params.addBodyParameter("schoolId", String.valueOf(35));
        params.addBodyParameter("deviceTel", phoneNumber);
        httpUtils.send(HttpRequest.HttpMethod.POST, "http://a.campus-app.example/interface/iappstatistics/saveInstallInfo.do", params, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {

                LogUtils.i(responseInfo.result);
                System.out.println("设备信息发送成功");
            }

            @Override
            public void onFailure(HttpException error, String msg)
            {

            }
        });

        // Saved right after the request is queued, without waiting for the reply, so a failed send
        // is not tried again on later launches.
        SharedPreferencesUtil.saveStringData(getApplicationContext(), "isDeviceInfoSaved", "1");
    }

    /**
     * 检查版本更新
     */
    public void checkUpdate()
    {
        // Version name of the installed package, or null if the lookup failed.
        String version = getSysVersion();

        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("type", "0");
        params.addBodyParameter("schoolId", String.valueOf(35));
        params.addBodyParameter("version", version);
        // A fresh random UUID goes with each check; nothing here stores it.
        params.addBodyParameter("uuid", UUID.randomUUID().toString());
        httpUtils.send(HttpRequest.HttpMethod.POST, "http://a.campus-app.example/interface/auser/checkUpdate.do", params, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                System.out.println("-------------------------" + responseInfo.result);
                processData(responseInfo.result);
            }

            @Override
            public void onFailure(HttpException error, String msg)
            {

            }
        });
    }

    /**
     * Parses the update reply, and only msg "true" leads to any action. An APK left from an
     * earlier download is deleted first; then either a prompt the user can't dismiss without
     * choosing is shown, or, when a download is marked as running, only a notice.
     */
    public void processData(String result)
    {
        LogUtils.i("result:" + result);
        versionBean = GsonUtil.jsonToBean(result, VersionBean.class);

        if (versionBean.msg.equals("true"))
        {
            // 判断是否正在下载
            String isDownLoading = SharedPreferencesUtil.getStringData(getApplicationContext(), "isDownLoading", "0");
            String tempApkPath = SharedPreferencesUtil.getStringData(getApplicationContext(), "tempApkPath", null);
            // tempApkPath is written only after a verified download, so this removes the installer
            // of an earlier update before a newer one is offered.
            if (tempApkPath != null)
            {
                // 删除之前下载的apk文件
                File file = new File(tempApkPath);
                if (file.exists())
                {
                    file.delete();
                }
            }

            // isDownLoading holds "1" from the tap on the update button until the download
            // succeeds or fails, which keeps a second prompt and a parallel download from
            // starting.
            if (!isDownLoading.equals("1"))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                // 设置对话框不能取消
                builder.setCancelable(false);
                builder.setTitle("更新提示");
                builder.setMessage(versionBean.versionDes);
                builder.setPositiveButton("立刻更新", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // 正在下载
                        SharedPreferencesUtil.saveStringData(getApplicationContext(), "isDownLoading", "1");
                        Toast.makeText(getApplicationContext(), "正在下载，稍后会自动安装...", Toast.LENGTH_SHORT).show();

                        final String urlFileName = getUrlFileName(versionBean.url);
                        // The file is saved at the root of external storage under the URL's last
                        // path segment.
                        final String apkSavePath = Environment.getExternalStorageDirectory() + "/" + urlFileName;
                        final HttpUtils httpUtils = new HttpUtils();
                        httpUtils.download(versionBean.url, apkSavePath, true, new RequestCallBack<File>()
                        {

                            @Override
                            public void onLoading(long total, long current, boolean isUploading)
                            {
                                super.onLoading(total, current, isUploading);

                            }

                            @Override
                            public void onSuccess(ResponseInfo<File> responseInfo)
                            {
                                // 下载完成
                                SharedPreferencesUtil.removeStringData(getApplicationContext(), "isDownLoading");
                                // A downloaded package whose name or signatures differ from this
                                // app is deleted and reported as a failed download instead of
                                // being installed.
                                if (!isSignedLikeThisApp(apkSavePath))
                                {
                                    File badFile = new File(apkSavePath);
                                    if (badFile.exists())
                                    {
                                        badFile.delete();
                                    }
                                    LogUtils.i("下载失败:" + urlFileName);
                                    Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Remembered so that the next update reply can delete this file.
                                SharedPreferencesUtil.saveStringData(getApplicationContext(), "tempApkPath", apkSavePath);
                                LogUtils.i("urlFileName:" + urlFileName);
                                Intent intent = new Intent();
                                // 执行动作
                                intent.setAction(Intent.ACTION_VIEW);
                                File file = new File(apkSavePath);
                                Uri dataUri = Uri.fromFile(file);
                                // The APK MIME type makes the system package installer handle the
                                // view intent.
                                intent.setDataAndType(dataUri, "application/vnd.android.package-archive");
                                // 执行页面跳转
                                startActivity(intent);
                            }

                            @Override
                            public void onFailure(HttpException error, String msg)
                            {
                                // Clearing the flag lets the next update reply show the prompt
                                // again.
                                SharedPreferencesUtil.removeStringData(getApplicationContext(), "isDownLoading");
                                LogUtils.i("下载失败" + msg);
                                Toast.makeText(getApplicationContext(), "下载失败" + msg, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                });
                // Declining only closes the dialog; the next call to checkUpdate asks again.
                builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), "正在下载新版本...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the text after the last slash: "x/y/app.apk" gives "app.apk"; with no slash
     * lastIndexOf gives -1, so the whole string comes back.
     */
    public String getUrlFileName(String url)
    {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * 校验安装包与当前应用的包名和签名是否一致
     */
    private boolean isSignedLikeThisApp(String apkPath)
    {
        try
        {
            PackageManager packageManager = getPackageManager();
            PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            // The archive must parse, carry signatures and declare this app's own package name.
            if (archiveInfo == null || archiveInfo.signatures == null || !getPackageName().equals(archiveInfo.packageName))
            {
                return false;
            }
            PackageInfo ownInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (ownInfo.signatures == null || ownInfo.signatures.length == 0)
            {
                return false;
            }
            // Signatures are compared as sets, so order and repeats don't matter; both packages
            // must hold exactly the same signatures.
            return new HashSet<Signature>(Arrays.asList(ownInfo.signatures)).equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure reading either package counts as a mismatch.
            return false;
        }
    }


    /**
     * Connects to the chat server with the Token field, which processTokenData or onResume must
     * set first.
     */
    private void connectRongyun()
    {

        // 连接融云服务器，结果回调到 ConnectCallback
        RongIM.connect(Token, new RongIMClient.ConnectCallback()
        {// 连接融云服务器
            // Token错误
            @Override
            public void onTokenIncorrect()
            {
            }

            @Override
            public void onSuccess(String s)
            {// userId
                System.out.println("token成功---------------connect onSuccess");

            }

            // Each error triggers another attempt with the current Token field as long as the
            // stored Token is non-empty.
            @Override
            public void onError(RongIMClient.ErrorCode errorCode)
            {
                System.out.println("token失败-----------------connect onError");
                if (!TextUtils.isEmpty(SharedPreferencesUtil.getStringData(getApplicationContext(), "Token", null)))
                {
                    connectRongyun();
                }
            }
        });
    }

    /**
     * Returns the installed versionName, or null if the package lookup throws.
     */
    public String getSysVersion()
    {
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        String versionName = null;
        try
        {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return versionName;
    }

    /***
     * 通过网络去加载Rongcloud服务器上面的token
     */
    private void gettoken()
    {
        // This local userType shadows the field and is read fresh from preferences; it is sent as
        // isCoutomService.
        String userType = SharedPreferencesUtil.getStringData(getApplicationContext(), "userType", null);

        // First run, with no stored userIdtoken: the device ID becomes the identifier, with a
        // guest name and the asset icon path. Later runs reuse the stored identifier and fall back
        // to a temporary-user name and the asset icon when no nickname or headerImg is stored.
        if (SharedPreferencesUtil.getStringData(getApplicationContext(), "userIdtoken", null) == null)
        {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            //唯一的设备ID：
            userIdtoken = tm.getDeviceId();
            //保存唯一的设备ID
            SharedPreferencesUtil.saveStringData(getApplicationContext(), "userIdtoken", userIdtoken);
            username = "游客";
            icon = "assets/contactpersonhead.png";
            SharedPreferencesUtil.saveStringData(getApplicationContext(), "nickNametoken", username);
        }
        else
        {
            userIdtoken = SharedPreferencesUtil.getStringData(getApplicationContext(), "userIdtoken", null);

            if (TextUtils.isEmpty(SharedPreferencesUtil.getStringData(getApplicationContext(), "nickNametoken", null)))
            {
                username = "临时用户";
            }
            else
            {
                username = SharedPreferencesUtil.getStringData(getApplicationContext(), "nickNametoken", null);
            }

            if (SharedPreferencesUtil.getStringData(getApplicationContext(), "headerImg", null) == null)
            {
                icon = "assets/contactpersonhead.png";
            }
            else
            {
                icon = SharedPreferencesUtil.getStringData(getApplicationContext(), "headerImg", null);
            }
            // Saved back so that the nickname fallback chosen above persists for later calls.
            SharedPreferencesUtil.saveStringData(getApplicationContext(), "userIdtoken", userIdtoken);
            SharedPreferencesUtil.saveStringData(getApplicationContext(), "nickNametoken", username);
        }
        httpUtils = new HttpUtils();
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("userId", userIdtoken);

        requestParams.addBodyParameter("username", username);
        requestParams.addBodyParameter("icon", icon);
        requestParams.addBodyParameter("isCoutomService", userType);

        httpUtils.send(
                HttpRequest.HttpMethod.POST, "http://a.campus-app.example/interface/rongcloud/getToken.do?", requestParams, new RequestCallBack<String>()
                {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo)
                    {
                        // Parsing, storing and connecting go on in processTokenData.
                        processTokenData(responseInfo.result);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg)
                    {

                        // Failure leaves the marker TK="onError" in preferences; onCreate removes
                        // it on the next launch.
                        SharedPreferencesUtil.saveStringData(getApplicationContext(), "TK", "onError");
                        // 网络不稳定
                        Toast.makeText(getApplicationContext(), "网络不稳定", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * JSON数据解析
     */
    private void processTokenData(String result)
    {
        try
        {
            tokenBean = GsonUtil.jsonToBean(result, TokenBean.class);
            // An empty token is only logged; the stored Token and the connection stay as they
            // were.
            if (TextUtils.isEmpty(tokenBean.token))
            {
                LogUtils.i("获取token为空-----------------------");
            }
            else
            {
                Token = tokenBean.token;
                SharedPreferencesUtil.saveStringData(getApplicationContext(), "Token", Token);
                connectRongyun();
            }
        }
        catch (Exception e)
        {
            // Any exception from parsing or reading the token lands here. CISHU goes to 2, 3 and 4
            // with a new request each time, so there are at most three retries; at 5 the stored
            // Token is used as a fallback.
            CISHU++;

            if (CISHU <= 4)
            {
                System.out.println("重新获取token-----------------------" + CISHU);
                gettoken();
            }
            else
            {
                // The fallback is only assigned; connecting with it waits for onResume or another
                // call to connectRongyun.
                Token = SharedPreferencesUtil.getStringData(getApplicationContext(), "Token", null);
                LogUtils.i("获取token出错-----------------------" + CISHU);
            }
        }
    }

    /**
     * Reloads the user fields so tab clicks and the blacklist data reflect a login or binding made
     * elsewhere, then requests a token when none is stored or reconnects with the stored one. On a
     * launch with no stored Token, this and onCreate each send a token request.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        userId = SharedPreferencesUtil.getStringData(getApplicationContext(), "userId", null);
        stuId = SharedPreferencesUtil.getStringData(getApplicationContext(), "stuId", null);
        userType = SharedPreferencesUtil.getStringData(getApplicationContext(), "userType", null);
        if (TextUtils.isEmpty(SharedPreferencesUtil.getStringData(getApplicationContext(), "Token", null)))
        {
            gettoken();
        }
        else
        {
            Token = SharedPreferencesUtil.getStringData(getApplicationContext(), "Token", null);
            connectRongyun();
        }
    }
}
