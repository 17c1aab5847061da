/*
 * Parcelable postal address made of street, city, state, postal code and country, plus an optional
 * one-line simpleAddress. Setters turn null into "", but the five-argument constructor and of()
 * assign values directly, so those fields may hold null. toString() prefers simpleAddress, and
 * getSimpleAddress() fills it from the parts on demand. writeToParcel and CREATOR move six strings
 * in one fixed order.
 */
package com.lge.ia.place.type;

import android.os.Parcel;
import android.os.Parcelable;

import com.lge.ia.util.Log;

public class Address implements Parcelable{

	private static final String TAG = Address.class.getSimpleName();
	/**
	 * Defaults are "", so the isEmpty() calls on simpleAddress never see null, because it is
	 * changed only through setSimpleAddress.
	 */
	private String street="", city="", state="", code="", country="", simpleAddress="";
	public Address(){
		
	}
	public Address(String street, String city, String state, String code, String country){
		this.street = street;
		this.city = city;
		this.state = state;
		this.code = code;
		this.country = country;		
	}
	public static Address of(android.location.Address addr){
		Address address = new Address();
		address.country = addr.getCountryName();
		address.city = addr.getLocality();
		address.code = addr.getPostalCode();
		address.state = addr.getAdminArea();
		// A max index above 1 means at least three address lines, and the first one becomes the
		// street. Otherwise thoroughfare and feature name are joined with a space, for example
		// "Main St" and "12" give "Main St 12", and both null give "".
		if(addr.getMaxAddressLineIndex()>1) address.street = addr.getAddressLine(0);
		else{
			StringBuffer sb = new StringBuffer();
			if(addr.getThoroughfare()!=null) sb.append(addr.getThoroughfare());
			if(addr.getFeatureName()!=null){
				if(sb.length()>0) sb.append(" ");
				sb.append(addr.getFeatureName());
			}
			address.street = sb.toString();
		}
		Log.d(TAG, String.format("Source - country(%s) city(%s) code(%s) state(%s) thoroughfare(%s) feature(%s)"
				,addr.getCountryName(),addr.getLocality(),addr.getPostalCode(),addr.getAdminArea(),addr.getThoroughfare(),addr.getFeatureName()));
		
		for(int i = 0; i<addr.getMaxAddressLineIndex();i++){
			Log.d(TAG, String.format("Source - address(%d - %s)", i, addr.getAddressLine(i)));
		}
		Log.d(TAG, "Dest - "+address.toString());
		
		return address;
	}
	
	public String toString(){
		if(!simpleAddress.isEmpty()){
			return simpleAddress;
		}
		// Reached only when simpleAddress is empty, so the text after " - " is blank, for example
		// "Main St Springfield IL 62701 US - ". Null parts print as "null".
		return String.format("%s %s %s %s %s - %s",street,city,state,code,country,simpleAddress);
	}
	public Address(String addressString){
		this.setSimpleAddress(addressString);
	}
	public String getStreet() {
		return street;
	}
	public void setStreet(String street) {
		this.street = setNullToEmpty(street);
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = setNullToEmpty(city);
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = setNullToEmpty(state);
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = setNullToEmpty(code);
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = setNullToEmpty(country);
	}
	public String getSimpleAddress() {
		// Filled lazily with the first non-empty of street, city, state and country, then kept in
		// the field.
		if(simpleAddress.isEmpty()){
			// For example, street "" and city "Paris" give "Paris". The postal code is never used,
			// and a null country leaves the field "".
			if(street!=null && !street.isEmpty()) simpleAddress = street;
			else if(city!=null && !city.isEmpty()) simpleAddress = city;
			else if(state!=null && !state.isEmpty()) simpleAddress = state;
			else if(country!=null) simpleAddress = country;
		}
		return simpleAddress;
	}
	public void setSimpleAddress(String simpleAddress) {
		this.simpleAddress = setNullToEmpty(simpleAddress);
	}
	private String setNullToEmpty(String str){
		return str==null?"":str;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		parcel.writeString(street);
		parcel.writeString(city);
		parcel.writeString(state);
		parcel.writeString(code);
		parcel.writeString(country);
		// Write order must match the read order in createFromParcel.
		parcel.writeString(simpleAddress);
	}
	
	public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>(){		
		@Override
		public Address createFromParcel(Parcel parcel) {
			// Arguments are read in written order: street, city, state, code, country.
			Address addr = new Address(
					parcel.readString(),
					parcel.readString(),
					parcel.readString(),
					parcel.readString(),
					parcel.readString());			
			// The setter maps a null string from the parcel back to "".
			addr.setSimpleAddress(parcel.readString());			
			return addr;
		}
		@Override
		public Address[] newArray(int size) {
			return new Address[size];
		}
	};
	

}
