package com.cn.telnoza.szdt_bz;

import io.rong.imkit.RongIM;

/** 发送消息监听 */
public class MySendMessageListener implements RongIM.OnSendMessageListener {
}
