package com.cn.telnoza.szdt_bz;

/**
 * 投票界面（文字选项等其他投票类型）：与图片投票共用VoteImgActivity的界面和数据，extra type为投票类型
 */
public class VoteActivity extends VoteImgActivity {
}
