/*
 * Callback receiving a list of Category results with the ResultStatus of the request.
 */
package com.lge.ia.place.listener;

import com.lge.ia.place.type.Category;
import com.lge.ia.place.type.ResultStatus;

import java.util.List;

public interface CategoryResultListener {
    void onResultPlaces(List<Category> categories, ResultStatus resultStatus);
}
