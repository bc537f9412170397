/*
 * Maps each PoC session type to a fixed integer code from 0 to 5 and back again, with convert2Int
 * and valueOf(int) using the same table.
 */
package org.fenvavia.ngn.sip;

public enum PocSessionType {
	normal,
	one2one,
	adhoc,
	@Deprecated
	prearranged,
	chat,
	dual;
	
	public static int convert2Int(PocSessionType type){
		switch(type){
			case normal: return 0;
			case one2one: return 1;
			case adhoc: return 2;
		
			case prearranged: return 3;
			case chat: return 4;
			case dual: return 5;
			default: return -1;
		}
	}

	public static  PocSessionType valueOf(int value){
		switch(value){
			case 0: return normal;
			case 1: return one2one;
			case 2: return adhoc;
			case 3: return prearranged;
			case 4: return chat;
			case 5: return dual;
			// Codes outside 0 to 5 return null instead of throwing, so callers must check the
			// result.
			default: return null;
		}
	}
}
