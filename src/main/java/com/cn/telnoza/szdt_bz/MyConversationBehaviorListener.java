package com.cn.telnoza.szdt_bz;

import io.rong.imkit.RongIM;

/** 会话界面行为监听 */
public class MyConversationBehaviorListener implements RongIM.ConversationBehaviorListener {
}
