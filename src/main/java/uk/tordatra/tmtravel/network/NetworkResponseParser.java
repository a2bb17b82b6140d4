/*
 * Turns JSON bodies from the bus service into lists of app beans. Every method expects a top-level
 * object whose "results" array holds one entry per bean, and reads each field with getString, so
 * numbers arrive as their string form. The parser keeps no state between calls. On a JSONException
 * most methods print the trace and return whatever they built before the failure, while
 * getBusDetails and getRoutePolyline return null instead. getCategoryNumber maps update category
 * names to the integers stored with each UpdateBean.
 */
package uk.tordatra.tmtravel.network;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.tordatra.tmtravel.beans.BusDetailsBean;
import uk.tordatra.tmtravel.beans.DepartureBean;
import uk.tordatra.tmtravel.beans.FinalTimetableBean;
import uk.tordatra.tmtravel.beans.RouteBean;
import uk.tordatra.tmtravel.beans.ServiceBean;
import uk.tordatra.tmtravel.beans.StopBean;
import uk.tordatra.tmtravel.beans.TimetableOptionsBean;
import uk.tordatra.tmtravel.beans.UpdateBean;

public class NetworkResponseParser {

	public NetworkResponseParser(){

	}

	/**
	 * Fields are copied one to one from each results entry; a missing key or a non-object entry
	 * throws JSONException, which discards every bean parsed so far.
	 */
	public ArrayList<BusDetailsBean> getBusDetails(String Response){
		ArrayList<BusDetailsBean> beanList = new ArrayList<BusDetailsBean>();
		JSONObject busDetailObject;
		try {
			busDetailObject = new JSONObject(Response);
			JSONArray jsonArray = busDetailObject.getJSONArray("results");
			for(int i = 0;i<jsonArray.length();i++){
				BusDetailsBean bean = new BusDetailsBean();
				JSONObject jasonObject = jsonArray.getJSONObject(i);
				String latitude = jasonObject.getString("latitude");
				String longitude = jasonObject.getString("longitude");
				String bearing = jasonObject.getString("bearing");
				String registration = jasonObject.getString("registration");
				String line = jasonObject.getString("line");
				String journeyDestination  = jasonObject.getString("journeyDestination");
				String serviceDestination  = jasonObject.getString("serviceDestination");
				String location = jasonObject.getString("location");
				String service = jasonObject.getString("serviceCode");
				String journey = jasonObject.getString("journeyCode");
				// The delay arrives as text and is converted to an Integer, so "-3" becomes -3;
				// text that is not a whole number throws NumberFormatException, which the
				// JSONException catch does not cover.
				Integer delay = Integer.valueOf(jasonObject.getString("delay"));
				String timeStamp = jasonObject.getString("timestamp");

				bean.setLatitude(latitude);
				bean.setLongitude(longitude);
				bean.setBearing(bearing);
				bean.setRegistration(registration);
				bean.setLine(line);
				bean.setDelay(delay);
				bean.setJourneyDestination(journeyDestination);
				bean.setServiceDestination(serviceDestination);
				bean.setLocation(location);
				bean.setService(service);
				bean.setJourney(journey);
				bean.setTimestamp(timeStamp);

				beanList.add(bean);
			}		
			// Reached on success; an empty results array gives an empty list, not null.
			return beanList;
		} catch (JSONException e1) {
			// Any JSONException yields null, so callers must tell null apart from an empty list.
			beanList = null;
		}
		return beanList;
	}

	/**
	 * Builds one polyline per key: every key of every results object must map to an array of
	 * points with latitude and longitude. For results [{"A":[p1,p2],"B":[p3]}] the outer list
	 * holds two inner lists, [p1,p2] and [p3], and the key names are discarded.
	 */
	public ArrayList<ArrayList<RouteBean>> getRoutePolyline(String response){
		ArrayList<ArrayList<RouteBean>> superBeanList = new ArrayList<ArrayList<RouteBean>>();
		JSONObject resultObject;
		JSONArray resultArrayObject;
		try {
			resultArrayObject = new JSONObject(response).getJSONArray("results");
			Log.e("","result array length = "+resultArrayObject.length());

			for(int i = 0;i<resultArrayObject.length();i++){
				resultObject = resultArrayObject.getJSONObject(i);
				Iterator<String> iterator = resultObject.keys();
				while(iterator.hasNext()){
					ArrayList<RouteBean> beanList = new ArrayList<RouteBean>();
					JSONArray routeCodeArray = resultObject.getJSONArray(iterator.next());
					for(int j = 0;j<routeCodeArray.length();j++){
						JSONObject latLonObject = routeCodeArray.getJSONObject(j);
						RouteBean routeBean = new RouteBean();
						routeBean.setLatitude(latLonObject.getString("latitude"));
						routeBean.setLongitude(latLonObject.getString("longitude"));
						beanList.add(routeBean);
					}
					superBeanList.add(beanList);
				}
			}
			return superBeanList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after a JSONException, so malformed input gives null rather than the
		// partial list.
		return null;
	}

	/**
	 * Each loop pass overwrites version, so the last results entry wins; for
	 * [{"updates":"3"},{"updates":"4"}] it returns "4". An empty array returns null.
	 */
	public String getUpdateVersion(String response){
		JSONArray versionArray;
		String version = null;
		try {
			versionArray = new JSONObject(response).getJSONArray("results");
			for(int i = 0;i<versionArray.length();i++){
				version = versionArray.getJSONObject(i).getString("updates");
			}
			return version;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// On a JSONException this returns the value from the last entry read before the failure,
		// or null if none was read.
		return version;
	}

	/**
	 * Builds one UpdateBean per results entry and keeps the category both as its name and as the
	 * number from getCategoryNumber.
	 */
	public ArrayList<UpdateBean> getNewUpdate(String respone){
		ArrayList<UpdateBean> beanList = new ArrayList<>();
		JSONArray updateArray;
		try {
			updateArray = new JSONObject(respone).getJSONArray("results");
			for(int i = 0;i<updateArray.length();i++){
				JSONObject object = updateArray.getJSONObject(i);
				UpdateBean bean = new UpdateBean();
				// The id comes as text and is parsed with Integer.parseInt, whose
				// NumberFormatException is not a JSONException.
				bean.setId(Integer.parseInt(object.getString("id")));
				bean.setTitle(object.getString("title"));
				bean.setBody(object.getString("body"));
				bean.setDate(object.getString("date"));
				String category = object.getString("category");
				bean.setCategoryName(category);
				bean.setCategory(getCategoryNumber(category));

				beanList.add(bean);
			}
			return beanList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// On failure the list holds every bean completed before the bad entry, and NetworkCall
		// inserts that list as it is.
		return beanList;
	}

	/**
	 * One DepartureBean per results entry, with all five fields kept as strings, id included.
	 */
	public ArrayList<DepartureBean> getDepartureBean(String response){
		ArrayList<DepartureBean> beanList = new ArrayList<>();
		JSONArray departureArray;
		try {
			departureArray = new JSONObject(response).getJSONArray("results");
			for(int i = 0;i<departureArray.length();i++){
				JSONObject object = departureArray.getJSONObject(i);
				DepartureBean bean = new DepartureBean();
				bean.setId(object.getString("id"));
				bean.setDeparture(object.getString("departure"));
				bean.setLine(object.getString("line"));
				bean.setDestination(object.getString("destination"));
				bean.setBus(object.getString("bus"));

				beanList.add(bean);
			}
			return beanList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return beanList;
	}

	/**
	 * Each entry's name becomes the option text and its id is stored as the selected day value.
	 */
	public ArrayList<TimetableOptionsBean> getServiceDay(String response){
		ArrayList<TimetableOptionsBean> optionBeanList = new ArrayList<>();
		JSONArray serviceDayArray;
		try {
			serviceDayArray = new JSONObject(response).getJSONArray("results");
			for(int i = 0;i<serviceDayArray.length();i++){
				JSONObject object = serviceDayArray.getJSONObject(i);
				TimetableOptionsBean optionBean = new TimetableOptionsBean();
				optionBean.setOptions(object.getString("name"));
				optionBean.setSelectedDay(object.getString("id"));
				optionBeanList.add(optionBean);
			}
			return optionBeanList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return optionBeanList;
	}

	/**
	 * Emits one option per direction of every results entry, each tagged with the given day. The
	 * first direction of an entry is labelled towards its destination and any later one towards
	 * its origin, so directions ["out","in"] with origin A and destination B give "Towards B" then
	 * "Towards A".
	 */
	public ArrayList<TimetableOptionsBean> getServiceDirection(String response,String selectedDay){
		ArrayList<TimetableOptionsBean> optionBeanList = new ArrayList<>();
		JSONArray serviceDayArray;
		try {
			serviceDayArray = new JSONObject(response).getJSONArray("results");
			for(int i = 0;i<serviceDayArray.length();i++){
				JSONObject object = serviceDayArray.getJSONObject(i);
				JSONArray directionArray = object.getJSONArray("directions");
				String direction[] = new String[directionArray.length()];
				String origin = object.getString("origin");
				String destination = object.getString("destination");

				for(int j=0;j<direction.length;j++){
					direction[j] = directionArray.getString(j);
					TimetableOptionsBean bean = new TimetableOptionsBean();
					bean.setSelectedDirection(direction[j]);
					if(j==0)
						bean.setSelectedDayRowText("Towards "+destination);
					else
						bean.setSelectedDayRowText("Towards "+origin);
					bean.setSelectedDay(selectedDay);

					optionBeanList.add(bean);
				}
			}
			return optionBeanList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return optionBeanList;
	}

	/**
	 * Copies the caller's day and direction into each bean, so every departure option carries the
	 * whole selection made so far.
	 */
	public ArrayList<TimetableOptionsBean> getServiceDeparture(String response,String selectedDay,String selectedDirection){
		ArrayList<TimetableOptionsBean> optionBeanList = new ArrayList<>();
		JSONArray serviceDepartureArray;
		try {
			serviceDepartureArray = new JSONObject(response).getJSONArray("results");
			for(int i= 0;i<serviceDepartureArray.length();i++){
				JSONObject object = serviceDepartureArray.getJSONObject(i);
				TimetableOptionsBean bean = new TimetableOptionsBean();
				bean.setSelectedDay(selectedDay);
				bean.setSelectedDirection(selectedDirection);
				bean.setDepartureCode(object.getString("code"));
				bean.setDepartureName(object.getString("name"));

				optionBeanList.add(bean);
			}
			return optionBeanList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return optionBeanList;
	}

	/**
	 * One step further than getServiceDeparture: each bean carries the day, the direction and the
	 * chosen departure code, plus this entry's arrival code and name.
	 */
	public ArrayList<TimetableOptionsBean> getServiceArrival(String response,String selectedDay,String selectedDirection,String selectedDeparture){
		ArrayList<TimetableOptionsBean> optionBeanList = new ArrayList<>();
		JSONArray serviceArrivalArray;
		try {
			serviceArrivalArray = new JSONObject(response).getJSONArray("results");
			for(int i= 0;i<serviceArrivalArray.length();i++){
				JSONObject object = serviceArrivalArray.getJSONObject(i);
				TimetableOptionsBean bean = new TimetableOptionsBean();
				bean.setSelectedDay(selectedDay);
				bean.setSelectedDirection(selectedDirection);
				bean.setDepartureCode(selectedDeparture);
				bean.setArrivalCode(object.getString("code"));
				bean.setArrivalName(object.getString("name"));
				Log.e("","selected arrival = "+bean.getArrivalCode());
				optionBeanList.add(bean);
			}
			Log.e("","optionbean list = "+optionBeanList.size());
			return optionBeanList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return optionBeanList;
	}

	/**
	 * Each row keeps days, arrival, departure and notes as the raw strings from the server.
	 */
	public ArrayList<FinalTimetableBean> getFinalTimeTable(String response){
		ArrayList<FinalTimetableBean> finalBeanList = new ArrayList<>();
		JSONArray serviceArrivalArray;
		try {
			serviceArrivalArray = new JSONObject(response).getJSONArray("results");
			for(int i= 0;i<serviceArrivalArray.length();i++){
				JSONObject object = serviceArrivalArray.getJSONObject(i);
				FinalTimetableBean bean = new FinalTimetableBean();
				bean.setDays(object.getString("days"));
				bean.setArrivals(object.getString("arrival"));  
				bean.setDeparture(object.getString("departure"));
				bean.setNotes(object.getString("notes"));
				finalBeanList.add(bean);
			}
			return finalBeanList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return finalBeanList;

	}

	/**
	 * Reads only the first results entry; index 0 holds its tnds value and index 1 its updates
	 * value. The array always has length 2, and a slot not reached before a JSONException stays
	 * null, so a missing "updates" key leaves versions[1] null.
	 */
	public String[] getVersion(String response){
		String versions[] = new String[2];
		JSONObject versionSubObject;
		try {
			versionSubObject = new JSONObject(response).getJSONArray("results").getJSONObject(0);
			versions[0] = versionSubObject.getString("tnds");
			versions[1] = versionSubObject.getString("updates");
			return versions;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return versions;
	}

	/**
	 * Each entry becomes a ServiceBean with code, line, description, destination and origin; a
	 * failing entry ends the loop, and the beans before it are returned.
	 */
	public ArrayList<ServiceBean> getUpdatedService(String response){
		ArrayList<ServiceBean> beanList = new ArrayList<>();
		JSONArray arrayObject;
		JSONObject subServiceObject;

		try {
			arrayObject = new JSONObject(response).getJSONArray("results");
			for(int i = 0;i<arrayObject.length();i++){
				subServiceObject = arrayObject.getJSONObject(i);
				ServiceBean bean = new ServiceBean();
				bean.setCode(subServiceObject.getString("code"));
				bean.setLine(subServiceObject.getString("line"));
				bean.setDescription(subServiceObject.getString("description"));
				bean.setDestination(subServiceObject.getString("destination"));
				bean.setOrigin(subServiceObject.getString("origin"));

				beanList.add(bean);
			}
			return beanList;
		}catch (JSONException jasonException){
			jasonException.printStackTrace();
		}
		return beanList;
	}

	/**
	 * Same pattern for stops: the "lines" key is stored through setLine, and the coordinates and
	 * bearing stay strings.
	 */
	public ArrayList<StopBean> getUpdatedStop(String response){
		ArrayList<StopBean> beanList = new ArrayList<>();
		JSONArray arrayObject;
		JSONObject subServiceObject;

		try {
			arrayObject = new JSONObject(response).getJSONArray("results");
			for(int i = 0;i<arrayObject.length();i++){
				subServiceObject = arrayObject.getJSONObject(i);
				StopBean bean = new StopBean();
				bean.setAtco_code(subServiceObject.getString("atco_code"));
				bean.setName(subServiceObject.getString("name"));
				bean.setLocality(subServiceObject.getString("locality"));
				bean.setBearing(subServiceObject.getString("bearing"));
				bean.setLine(subServiceObject.getString("lines"));
				bean.setLatitude(subServiceObject.getString("latitude"));
				bean.setLongitude(subServiceObject.getString("longitude"));

				beanList.add(bean);
			}
			return beanList;
		}catch (JSONException jasonException){
			jasonException.printStackTrace();
		}
		return beanList;
	}


	/**
	 * Names map to 1 through 7 in the order listed, and any other name falls back to 1, the same
	 * as "alert", so "weather" gives 1. A null category throws NullPointerException, as any switch
	 * on a null String does.
	 */
	public int getCategoryNumber(String category){
		int cat = 1 ;

		switch (category){
			case "alert":
				cat = 1;
				break;
			case "bus":
				cat = 2;
				break;
			case "diversion":
				cat = 3;
				break;
			case "marker":
				cat = 4;
				break;
			case "route":
				cat = 5;
				break;
			case "stop":
				cat = 6;
				break;
			case "time":
				cat = 7;
				break;
		}

		return cat;
	}
}
