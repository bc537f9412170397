package com.android.shuguotalk_lib.config_pre;

import java.util.List;

/**
 * Callbacks may arrive on background threads.
 */
public interface IPreConfigObserver {
    /**
     * check检测版本结束事件
     *
     * @param resultCode 结果码,-1为连接错误,其它为返回的状态码
     * @param result       返回结果
     */
    void onCheckVersionFinish(int resultCode, String result);

    /**
     * 服务器配置信息加载结束事件
     *
     * @param result       结果码<br/>
     *                     <li>0请求成功，connetSnsStrings, connetSipsStrings, connetMqtts为返回结果<br/>
     *                     <li>1网络连接错误，2返回错误，3解析错误，列表均为null
     * @param connetSnsStrings 连接sns服务器信息
     */
    void onServerConfigLoadFinish(final int result, final List<String> connetSnsStrings,
                                  final List<String> connetSipsStrings, final List<String> connetMqtts, final String message);
}
