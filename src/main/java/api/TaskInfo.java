package api;

import com.android.shuguotalk_lib.Task.UserTaskInfo;

/**
 * A supervision task of the portal: the talk module's own task record (tb_task), under the name
 * the portal uses.
 */
public class TaskInfo extends UserTaskInfo {
}
