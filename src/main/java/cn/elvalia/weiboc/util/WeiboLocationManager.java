/*
 * Supplies map positions for the app. The current position is a fixed point whose city is filled
 * in by reverse geocoding through the shared API client, and nearby and keyword searches go
 * through that same client. A saved position and a GPS on/off flag are kept in the application's
 * shared preferences. A separate path turns coordinates into an address string with Android's
 * Geocoder.
 */
package cn.elvalia.weiboc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.util.Log;

import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.data.Address;
import cn.elvalia.weiboc.data.Position;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import bravelio.WeiboException;
import org.json.JSONException;

public class WeiboLocationManager {
	/**
	 * 获取当前的位置
	 * 
	 * @return
	 */
	public Position getCurrentPosition() {
		//mock
		Position p = new Position("116.3136", "39.9824");
		
		try {
			//mock
			Address waddress = geoToPosition(116.3136, 39.9824);
			p.setCity(waddress.getCity());
		} catch (Exception e) {
			// If the lookup fails, the error is only logged and the fixed position is returned
			// without a city.
			Log.e(WeiboLocationManager.class.getSimpleName(), e.getMessage(), e);
		}

		return p;
	}
	
	/**
	 * 获得p附近的地点
	 * 
	 * @param p
	 * @return
	 * @throws WeiboException
	 * @throws JSONException
	 */
	public List<Position> getNearByPositions(Position p) throws WeiboException,
			JSONException {
		// Coordinates are held as strings, so a non-numeric stored value throws
		// NumberFormatException here, which is not among the declared exceptions.
		double lot = Double.parseDouble(p.getLongitude());
		double lat = Double.parseDouble(p.getLatitude());

		List<Position> postions = WeiboConApplication.mApi.getNearByPostition(lot, lat, p.getCity());

		return postions;
	}

	/**
	 * 搜索附近keyword的地点
	 * 
	 * @param keyWord
	 * @return
	 * @throws WeiboException
	 * @throws JSONException
	 */
	public List<Position> getSearchedPosition(String keyWord,
			double longtitute, double latitude) throws WeiboException,
			JSONException {
		// The API is called with latitude before longitude, the reverse of this method's parameter
		// order.
		List<Position> postions = WeiboConApplication.mApi
				.searchPostions(keyWord, latitude, longtitute);

		return postions;
	}

	/**
	 * 经纬度转地址
	 * 
	 * @param longitude
	 * @param latitude
	 * @return
	 * @throws JSONException
	 * @throws WeiboException
	 */
	public Address geoToPosition(double longitude, double latitude)
			throws WeiboException, JSONException {
		// The API takes latitude first; the result is wrapped in the app's own Address type.
		bravelio.Address waddress = WeiboConApplication.mApi.getGeoAdress(latitude, longitude);

		return new Address(waddress);
	}
	
	public void initPosition() {
		// These are the same defaults getPosition falls back to, so reads give the same point
		// before and after this call until another position is saved.
		Position p = new Position("118.773097", "32.060288");
		savePosition(p);
	}

	public Position getPosition() {
		String gps_longitude = WeiboConApplication.mPref.getString(
				"gps_longitude", "118.773097");
		String gps_latitude = WeiboConApplication.mPref.getString(
				"gps_latitude", "32.060288");

		Position p = new Position(gps_longitude, gps_latitude);

		return p;
	}

	public void savePosition(Position p) {
		String gps_latitude = p.getLatitude();
		String gps_longitude = p.getLongitude();

		SharedPreferences.Editor editor = WeiboConApplication.mPref.edit();
		editor.putString("gps_longitude", gps_longitude);
		editor.putString("gps_latitude", gps_latitude);
		// Both keys are written in one commit, so a later read sees either both new values or
		// neither.
		editor.commit();
	}
	
	public void setGPSStatus(boolean turner) {
		SharedPreferences.Editor editor = WeiboConApplication.mPref.edit();
		editor.putBoolean("gps_turner", turner);
		editor.commit();
	}
	
	public boolean getGPSStatus() {
		// The flag reads as off until setGPSStatus has stored a value.
		boolean turner = WeiboConApplication.mPref.getBoolean(
				"gps_turner", false);
		
		return turner;
	}
	
	public List<Position> getDrinkeryLocations(double longtitute, double latitude) throws WeiboException,
		JSONException{
		
		// A nearby search with a fixed keyword.
		return getSearchedPosition("酒店", longtitute, latitude);
	}
	
	public String getAddressByLatlong(Context context, double longtitute, double latitude) throws IOException{
		Geocoder ge = new Geocoder(context,Locale.CHINA);
		// Geocoder.getFromLocation takes latitude first, then longitude; the 1 asks for at most
		// one result.
		// An empty or null list means no address was found; the answer is then empty.
		List<android.location.Address> found = ge.getFromLocation(latitude, longtitute, 1);
		if (found == null || found.isEmpty())
			return "";
		android.location.Address address = found.get(0);
		String addressMessage = "";
		// Address lines are joined with no separator; when there are no lines the maximum index is
		// -1, so the result is empty.
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			addressMessage += address.getAddressLine(i);
		}
		return addressMessage;
	}
}
