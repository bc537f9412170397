/*
 * Sorts groups into three tiers using session state from TalkUtil, then by pinyin name within each
 * tier.
 */
package com.android.shuguotalk.sort;

import com.android.shuguotalk.TalkUtil;
import com.android.shuguotalk_lib.group.SGGroup;

import java.util.Comparator;

import org.fenvavia.ngn.sip.PocSessionType;

public class GroupComparator implements Comparator<Object> {

	// 大群在前，其次是已连接会话的群，最后按拼音排序
	@Override
	public int compare(Object  value1, Object  value2) {

		
		SGGroup group1 =(SGGroup)value1;
		SGGroup group2 =(SGGroup)value2;
		int isConnected1 =0;
		boolean canNotify1 = false;
		boolean canNotify2 = false;
		// A group counts as connected only when TalkUtil has a chat session for its room id (-1
		// means none) and that session reports connected.
		long id1 = TalkUtil.getSessionId(group1.getRoomId()+"", PocSessionType.chat);

		if (id1 != -1){ isConnected1 = TalkUtil.isConnected(id1) ? 1 : 0;}
		// canNotify is true exactly for groups whose type is large; a null type counts as not
		// large.
		canNotify1 = "large".equals(group1.getType());
		
		int isConnected2 =0;
		
		long id2 = TalkUtil.getSessionId(group2.getRoomId()+"", PocSessionType.chat);

		if (id2 != -1){ isConnected2 = TalkUtil.isConnected(id2) ? 1 : 0;}
	
		canNotify2 = "large".equals(group2.getType());
		// Computed up front and used as the tiebreak whenever both groups fall in the same tier.
		int result = group1.getPinyinName().compareTo(group2.getPinyinName()) ;
		
		// For example, a large group compared with a connected ordinary group returns -1 even if
		// the other sorts earlier by pinyin, because the large check runs first.
		if(canNotify1|| canNotify2){
			if(canNotify1&&canNotify2){
				return result;
			}else{
				if(canNotify1){
					return -1;
				}else{
					return 1;
				}
			}
		}
		if ( isConnected1 != 0 || isConnected2 != 0 ){
			if(isConnected1 != 0 &&  isConnected2 != 0){
				
				return result;
			}else{
				if(isConnected1 != 0){
					
					return -1;
				}else{
					return 1;
				}
			}
		}else{
			
			return result;
		}
	}

	@Override
	public boolean equals(Object object) {
		return false;
	}
}
