/*
 * Plain data holder for one feedback record on a task: its text, an attachment string, who sent it
 * and the time value. A record's identity is its task ID together with feedback_time, so equals
 * and hashCode ignore text, attachment and sender.
 */
package com.android.shuguotalk_lib.xunjian;

/**
 * 任务反馈记录
 */

public class Task_Feedback {
    private long task_id;//	任务ID
    private String feedback_text;//	反馈信息
    private String feedback_image;//	附件
    private String feedback_initiator;//	发起人
    /**
     * Part of the record's identity with task_id; two records for one task with the same time
     * value compare equal even if their content differs.
     */
    private long feedback_time;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Task_Feedback that = (Task_Feedback) o;
        if(task_id!=that.task_id)return false;
        return feedback_time == that.feedback_time;

    }

    @Override
    public int hashCode() {
        int result = (int) (task_id ^ (task_id >>> 32));
        // Folds each long to an int, then multiplies the first by 31 and adds the second; e.g.
        // task_id 1 and time 2 give 31*1 + 2 = 33.
        result = 31 * result + (int) (feedback_time ^ (feedback_time >>> 32));
        return result;
    }

    public long getTask_id() {
        return task_id;
    }

    public void setTask_id(long task_id) {
        this.task_id = task_id;
    }

    public String getFeedback_text() {
        return feedback_text;
    }

    public void setFeedback_text(String feedback_text) {
        this.feedback_text = feedback_text;
    }

    public String getFeedback_image() {
        return feedback_image;
    }

    public void setFeedback_image(String feedback_image) {
        this.feedback_image = feedback_image;
    }

    public String getFeedback_initiator() {
        return feedback_initiator;
    }

    public void setFeedback_initiator(String feedback_initiator) {
        this.feedback_initiator = feedback_initiator;
    }

    public long getFeedback_time() {
        return feedback_time;
    }

    public void setFeedback_time(long feedback_time) {
        this.feedback_time = feedback_time;
    }

    @Override
    public String toString() {
        return "Task_Feedback{" +
                "task_id=" + task_id +
                ", feedback_text='" + feedback_text + '\'' +
                ", feedback_image='" + feedback_image + '\'' +
                ", feedback_initiator='" + feedback_initiator + '\'' +
                ", feedback_time=" + feedback_time +
                '}';
    }
}
