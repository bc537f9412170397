package com.android.shuguotalk_lib.config;

import java.util.Map;

/**
 * Callbacks run on whatever thread the HTTP handler delivers on.
 */
public interface IConfigObserver {
    /**
     * 配置信息加载结束事件
     *
     * @param resultCode 结果码,0为成功,1为连接错误,2为返回错误,3为解析错误
     */
    void onConfigLoadFinish(int resultCode);

    /**
     * 权限配置信息加载结束事件
     *
     * @param resultCode 结果码,0为成功,1为连接错误,2为返回错误,3为解析错误
     */
    void onFunctionConfigLoadFinish(int resultCode,Map<String, String> result,String message);
}
