package com.android.shuguotalk_lib.api.supports;

import com.android.shuguotalk_lib.mqtt.IMqttObserver;

/**
 * MQTT协议操作接口
 * 包括MQTT的注册, 订阅，退订等操作
 * 
 */
public interface IMqttMethods {

	/**
	 * MQTT启动，先判断服务器的地址和端口是否合法
	 * 再判断上一次的连接状态是否为正常退出，如果是则启动
	 * 如果上一次未正常退出，则需要先退出，再重新连接服务器
	 */
	public void mqttStart(final String host, final int port,
			final boolean isBigEndian, final short _timeout);
	
	/**
	 * MQTT取消服务器连接方法， 传递一个Disconnect给服务器
	 * 然后强制断开连接，不会再向服务器发送消息
	 */
	public void mqttStop();
	
	/**
	 * 传送一个PingReq的包，确定是否与服务器连接正常
	 * 目前的版本用的MQTT协议，每一条消息出去，均会带一个
	 * 'PUBACK'或'PUBREC/PUBREL/PUBCOMP'，所以如果正常，则
	 * 能从服务器接收到上述之一的反馈，若非正常连接或丢包，则
	 * 底层会抛一个IOEXCEPTION给上层
	 */
	public void checkPing();
	
	/**
	 * 上线命令，用CONN命令指定WILLMESSAGFLAG为NONEXIT，故
	 * 该方法不触及底层的等发送消息队列的CMD，表示如果上一次不是
	 * 调用OFFLINE()正常下线了，则失败断了就不管了，直接返回false；
	 * 如果上一次的状态是非正常的，则主动发送OFFLINE()，下线后，改
	 * WILLMESSAGFLAG为TRUE再重新连接，再发送ONLINE()
	 */
	public void onLine();
	
	/**
	 * 下线命令，标志出它正常下消息流程无错误，断开连接
	 * 后，修改全局对象的共享存储中WILLMESSAGEFLAG的状态，为true
	 * 即：之前是异常的，现在是正常的
	 */
	public void offLine();
	
	/**
	 * 向某一个主题发布消息
	 * @param topicName
	 * @param Msg
	 */
	public void publishToTopic(final String topicName, final String Msg);

	/**
	 * 订阅某一个主题的消息
	 * 对于每一个主题，QOS等级是不一样的，而且被强制给定
	 * @param topicvalue
	 * @param qosvalue
	 */
	public void subscribe(final String[] topicvalue, final int[] qosvalue);
	
	/**
	 * 退订某一个主题的消息
	 * @param s
	 */
	public void unSubscribe(final String[] s);
	
	/**
	 * 注册MQTT模块结果回调通知
	 * @param observer
	 */
	public void registerObserver(IMqttObserver observer);
	
	/**
	 * 取消注册MQTT模块结果回调通知
	 * @param observer
	 */
	public void unregisterObserver(IMqttObserver observer);
}
