/*
 * Bottom menu with a collect item and a second item, both handled by the caller's listener; the
 * caller also supplies the collect item's text.
 */
package com.cn.telnoza.szdt_v2.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cn.telnoza.szdt_bz.R;

/** 底部弹出的收藏、分享菜单 */
public class SharePopupWindow extends PopupWindow {

    public SharePopupWindow(Activity context, View.OnClickListener itemsOnClick, String collectionText) {
        // Full width, as tall as its content, and focusable so it takes touches and the back key.
        super(View.inflate(context, R.layout.share_popup, null), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        TextView collect = (TextView) getContentView().findViewById(R.id.tv_alert_bindschool_unbind);
        collect.setText(collectionText);
        // One listener serves both items, so it has to tell them apart by view id.
        collect.setOnClickListener(itemsOnClick);
        getContentView().findViewById(R.id.tv_alert_bindschool_switch).setOnClickListener(itemsOnClick);
        // A background drawable is set so that outside touches can dismiss the window.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }
}
