package com.cn.telnoza.szdt_bz;

import io.rong.imlib.RongIMClient;

/** 接收消息监听 */
public class MyReceiveMessageListener implements RongIMClient.OnReceiveMessageListener {
}
