/*
 * Stores NotificationStatus tasks: it saves them, lists all as an optional list or lists them per
 * RegionType, updates one task's integer status or string data by id, and removes or resets tasks
 * per type.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;

public interface TaskStore {
    void removeTasksFor(RegionType type);
    void saveTask(NotificationStatus task);
    Option<List<NotificationStatus>> getTasks();
    void updateTaskStatus(String taskId, int status);
    void updateTaskData(String taskId, String data);
    List<NotificationStatus> getTasksFor(RegionType type);
    void resetTasksFor(RegionType type);
}
