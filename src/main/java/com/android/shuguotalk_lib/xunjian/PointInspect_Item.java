/*
 * Empty base type extended by PointInspect_Choose, declaring no fields or methods.
 */
package com.android.shuguotalk_lib.xunjian;

public class PointInspect_Item {
}
