package com.cn.telnoza.szdt_bz;

import io.rong.imlib.RongIMClient;

/** 接收推送消息监听 */
public class MyReceivePushMessageListener implements RongIMClient.OnReceivePushMessageListener {
}
