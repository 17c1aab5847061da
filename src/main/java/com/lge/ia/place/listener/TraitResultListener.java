/*
 * Callback receiving a list of Trait results with the ResultStatus of the request.
 */
package com.lge.ia.place.listener;

import com.lge.ia.place.type.ResultStatus;
import com.lge.ia.place.type.Trait;

import java.util.List;

public interface TraitResultListener {
    void onResultTraits(List<Trait> traits, ResultStatus resultStatus);
}
