/*
 * Plain data holder for an inspection task: ID, title, creator, current handler, state text,
 * creation and completion times, feedback count and description. Fields are package-private, so
 * classes in this package can set them without the setters. equals and hashCode look only at
 * task_id. A refreshed copy of a task therefore matches the older one in hash-based collections.
 */
package com.android.shuguotalk_lib.xunjian;

/**
 * 巡检任务
 */

public class Task {
    long task_id;//	任务ID
    String task_title;//	任务标题
    String task_initiator;//	任务创建者
    String task_executor;//	当前处理人
    String task_state;//	任务状态
    long task_start_time;// 生成时间
    long task_finish_time;//完成时间
    /**
     * Holds only a count; the records themselves are Task_Feedback objects that point back to a
     * task through task_id.
     */
    int task_feedback;//反馈记录个数
    String task_detail;//	任务描述


    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Task task = (Task) o;

        // Only the ID is compared, so two snapshots of one task with different states or handlers
        // are equal.
        return task_id == task.task_id;
    }

    @Override
    public int hashCode() {
        // Same high/low 32-bit XOR fold of the ID that the other entities use; e.g. task_id 3
        // gives 3, since its high half is 0.
        return (int) (task_id ^ (task_id >>> 32));
    }

    public long getTask_id() {
        return task_id;
    }

    public void setTask_id(long task_id) {
        this.task_id = task_id;
    }

    public String getTask_title() {
        return task_title;
    }

    public void setTask_title(String task_title) {
        this.task_title = task_title;
    }

    public String getTask_initiator() {
        return task_initiator;
    }

    public void setTask_initiator(String task_initiator) {
        this.task_initiator = task_initiator;
    }

    public String getTask_executor() {
        return task_executor;
    }

    public void setTask_executor(String task_executor) {
        this.task_executor = task_executor;
    }

    public String getTask_state() {
        return task_state;
    }

    public void setTask_state(String task_state) {
        this.task_state = task_state;
    }

    public long getTask_start_time() {
        return task_start_time;
    }

    public void setTask_start_time(long task_start_time) {
        this.task_start_time = task_start_time;
    }

    public long getTask_finish_time() {
        return task_finish_time;
    }

    public void setTask_finish_time(long task_finish_time) {
        this.task_finish_time = task_finish_time;
    }

    public int getTask_feedback() {
        return task_feedback;
    }

    public void setTask_feedback(int task_feedback) {
        this.task_feedback = task_feedback;
    }

    public String getTask_detail() {
        return task_detail;
    }

    public void setTask_detail(String task_detail) {
        this.task_detail = task_detail;
    }

    @Override
    public String toString() {
        // task_feedback is printed inside quotes even though it is an int, so log output shows it
        // like a string value.
        return "Task{" +
                "task_id=" + task_id +
                ", task_title='" + task_title + '\'' +
                ", task_initiator='" + task_initiator + '\'' +
                ", task_executor='" + task_executor + '\'' +
                ", task_state='" + task_state + '\'' +
                ", task_start_time=" + task_start_time +
                ", task_finish_time=" + task_finish_time +
                ", task_feedback='" + task_feedback + '\'' +
                ", task_detail='" + task_detail + '\'' +
                '}';
    }
}
