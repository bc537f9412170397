/*
 * Orders video rates by pixel area, smallest first: 640x480 (307200) against 1280x720 (921600)
 * gives a negative result.
 */
package com.android.shuguotalk.sort;

import com.android.shuguotalk.VideoRate;

import java.util.Comparator;

public class SizeComparator implements Comparator<Object> {

	@Override
	public int compare(Object object1, Object object2) {

		VideoRate rr1 =(VideoRate)object1;
		VideoRate rr2 =(VideoRate)object2;
		
		int result =rr1.getWidth()*rr1.getHeight() - rr2.getWidth()*rr2.getHeight(); 
		
		return result;
	}
}
