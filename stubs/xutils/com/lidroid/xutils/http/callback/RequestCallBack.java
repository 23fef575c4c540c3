// Stand-in for xUtils 2's RequestCallBack, written for this project from the app's calls:
// anonymous subclasses override onSuccess, onFailure and onLoading (calling super.onLoading).
// HttpUtils calls every method on the main thread.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);

    public void onLoading(long total, long current, boolean isUploading) {
    }
}
