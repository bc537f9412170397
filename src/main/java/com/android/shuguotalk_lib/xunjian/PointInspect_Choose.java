/*
 * Represents one selectable check item in a point inspection, tying an inspection id to an item
 * name, two default flags and the current checked state; since it extends PointInspect_Item, it
 * can be handled as that base type.
 */
package com.android.shuguotalk_lib.xunjian;

public class PointInspect_Choose extends PointInspect_Item {
    private long inspectId;
    private String itemName;
    private boolean itemDefOK;
    private boolean itemDefChecked;

    /**
     * checked starts false, like the two default flags, and changes only through setChecked;
     * nothing in this class copies itemDefChecked into it.
     */
    private boolean checked;

    public long getInspectId() {
        return inspectId;
    }

    public void setInspectId(long inspectId) {
        this.inspectId = inspectId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public boolean isItemDefOK() {
        return itemDefOK;
    }

    public void setItemDefOK(boolean itemDefOK) {
        this.itemDefOK = itemDefOK;
    }

    public boolean isItemDefChecked() {
        return itemDefChecked;
    }

    public void setItemDefChecked(boolean itemDefChecked) {
        this.itemDefChecked = itemDefChecked;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String toString() {
        return "PointInspect_Choose{" +
                "inspectId=" + inspectId +
                ", itemName='" + itemName + '\'' +
                ", itemDefOK=" + itemDefOK +
                ", itemDefChecked=" + itemDefChecked +
                ", checked=" + checked +
                '}';
    }
}
