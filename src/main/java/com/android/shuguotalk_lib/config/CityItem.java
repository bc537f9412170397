/*
 * Holds one area record from the server config: its own id, its parent area's id, a sort value and
 * display text. Equality and hashing use only id and parentId, so items compare as nodes of the
 * area tree.
 */
package com.android.shuguotalk_lib.config;

public class CityItem {
    private int id;
    private int parentId;
    private int sort;
    private String text;

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final CityItem item = (CityItem) obj;

        // Items match when both id and parentId match; text and sort are ignored, so two items
        // with id 5 under parent 2 are equal even with different titles.
        return id == item.id ? parentId == item.parentId : false;
    }

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public int getSort() {
        return sort;
    }

    public String getText() {
        return text;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares, so equal items hash alike; id 3 with
        // parentId 1 gives 31*3+1 = 94.
        return 31 * id + parentId;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setParentId(final int parentId) {
        this.parentId = parentId;
    }

    public void setSort(final int sort) {
        this.sort = sort;
    }

    public void setText(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "CityItem{" +
                "id=" + id +
                ", parentId=" + parentId +
                ", text='" + text + '\'' +
                ", sort=" + sort +
                '}';
    }
}
