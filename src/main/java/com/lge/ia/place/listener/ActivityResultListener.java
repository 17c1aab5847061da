/*
 * Callback receiving a list of Activity results together with the ResultStatus of the request.
 */
package com.lge.ia.place.listener;

import com.lge.ia.place.type.Activity;
import com.lge.ia.place.type.ResultStatus;

import java.util.List;

public interface ActivityResultListener {
    void onResultActivities(List<Activity> activities, ResultStatus resultStatus);
}
