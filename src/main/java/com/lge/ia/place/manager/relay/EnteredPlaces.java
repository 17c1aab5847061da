package com.lge.ia.place.manager.relay;

import com.lge.ia.place.type.Place;

import java.util.Collection;

public interface EnteredPlaces {
	/**
	 * 장소를 추가하고 저장한다.
	 * 기기 부팅과 geofence 등록 시 지난번에 저장된 enteredPlace 들과 실제 geofence 리스너에 notify 된 장소가 정말 entered 상태인지 확인하기 위해 활용한다. 
	 * @param p 추가할 장소
	 */
	void addPlace(Place p);
	
	Place removePlace(String id);
	
	boolean isEntered(String id);
	
	Collection<Place> getEnteredPlaces();
	
	void clear();
	
	/**
	 * Flag read by the relay: places re-reported while it is false, outside the just-booted
	 * window, are stored again.
	 */
	Boolean isBooted();
	void setBooted(boolean isBooted);
}
