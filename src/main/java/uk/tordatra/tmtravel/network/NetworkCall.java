/*
 * Runs one server request per started intent on the IntentService worker thread. The endpoint is
 * chosen by the method string of the request bean held in the shared Singleton, not by the intent
 * itself. Each branch fetches a body through NetworkConnection.getHitResponse and treats any of
 * four exception-name strings as a failed download. A good body goes to NetworkResponseParser, and
 * the parsed beans go to the bean's NetworkResponse listener. The update_version branch also
 * compares the server version with the one in DbHelper and, when they differ, stores new updates
 * before notifying.
 */
package uk.tordatra.tmtravel.network;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import uk.tordatra.tmtravel.beans.BusDetailsBean;
import uk.tordatra.tmtravel.beans.DepartureBean;
import uk.tordatra.tmtravel.beans.RequestBean;
import uk.tordatra.tmtravel.beans.RouteBean;
import uk.tordatra.tmtravel.beans.UpdateBean;
import uk.tordatra.tmtravel.callbacks.NetworkResponse;
import uk.tordatra.tmtravel.database.DbHelper;
import uk.tordatra.tmtravel.utils.Singleton;

public class NetworkCall extends IntentService
{
	/**
	 * Replaced on every handled intent, so these fields carry data only within a single
	 * onHandleIntent call.
	 */
	private RequestBean requestBean;
	private NetworkResponse networkResponse;
	private NetworkResponseParser parser;

	public NetworkCall() {
		// IntentService uses this name for its worker thread.
		super("NetWorkCall");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The request is read when the intent is handled, not when it was sent, so it is whatever
		// bean the singleton holds at that moment; the listener comes from that same bean.
		requestBean = Singleton.getSingleton().getRequestBean();
		networkResponse = requestBean.getNetworkResponse();
		parser = new NetworkResponseParser();

		// Chooses the branch; a tag that matches none does nothing, and a null tag throws
		// NullPointerException at the first equals.
		String tag = requestBean.getMethod();

		Log.e("","network tag = "+tag);

		if(tag.equals("busLocation")){
			String response = NetworkConnection.getHitResponse("https://www.busapp.example/api/v2/buses/tmtl/");
			// getHitResponse signals failure by returning one of these four names instead of a
			// body; the match ignores case, and every other string is treated as JSON to parse.
			if(!response.equalsIgnoreCase("UnsupportedEncodingException") &&
					!response.equalsIgnoreCase("ClientProtocolException") &&
					!response.equalsIgnoreCase("NetworkError")&&
					!response.equalsIgnoreCase("ParseException")){
				ArrayList<BusDetailsBean> beanList = parser.getBusDetails(response);
				// getBusDetails returns null for malformed JSON, and that null is passed to the
				// listener as is.
				networkResponse.response(beanList,tag);
			}else{
				Log.e("","response error = "+response);
				networkResponse.error("Failed to download bus positions. Check your network connection and try again.");
			}
		}else if(tag.equals("busUpdate")){
			// Same download as busLocation, but a failure here is only logged and the listener
			// gets no error callback.
			String response = NetworkConnection.getHitResponse("https://www.busapp.example/api/v2/buses/tmtl/");
			if(!response.equalsIgnoreCase("UnsupportedEncodingException") &&
					!response.equalsIgnoreCase("ClientProtocolException") &&
					!response.equalsIgnoreCase("NetworkError")&&
					!response.equalsIgnoreCase("ParseException")){
				ArrayList<BusDetailsBean> beanList = parser.getBusDetails(response);
				networkResponse.response(beanList,tag);
			}else{
				Log.e("","response error = "+response);
			}
		}else if(tag.equals("routeCode") || tag.equals("trackRoute")){
			Log.i("DEV",tag);
			// The bean's route code forms the last path segment; for code X the request ends in
			// X/.
			String response = NetworkConnection.getHitResponse("https://www.busapp.example/api/v2/service-route/tmtl/"+requestBean.getRouteCode()+"/");
			if(!response.equalsIgnoreCase("UnsupportedEncodingException") &&
					!response.equalsIgnoreCase("ClientProtocolException") &&
					!response.equalsIgnoreCase("NetworkError")&&
					!response.equalsIgnoreCase("ParseException")){
				ArrayList<ArrayList<RouteBean>> routeBeanList = parser.getRoutePolyline(response);
				// The line label is the only value read from the intent's extras; it is null when
				// the sender set none.
				String line = intent.getStringExtra("Line");
				Log.e("",requestBean.getRouteCode()+" - "+line+" = "+requestBean.isStarred());

				// Both tags share the download and parse; only the listener method differs.
				if(tag.equals("routeCode")){
					networkResponse.routeCodeResponse(routeBeanList,requestBean.getRouteCode(),line,requestBean.isStarred());
				}else if(tag.equals("trackRoute")){
					networkResponse.routeTrackResponse(routeBeanList, requestBean.getRouteCode(),line,requestBean.isStarred());
				}
			}else{
				Log.e("DEV","response error = "+response);
				networkResponse.error("Failed to download route. Check your network connection and try again.");
			}


		}else if(tag.equals("track_bus")){
			Log.e("","route url = "+requestBean.getTrackBusUrl());
			// Unlike the other branches, this URL is taken whole from the request bean.
			String response = NetworkConnection.getHitResponse(requestBean.getTrackBusUrl());
			if(!response.equalsIgnoreCase("UnsupportedEncodingException") &&
					!response.equalsIgnoreCase("ClientProtocolException") &&
					!response.equalsIgnoreCase("NetworkError")&&
					!response.equalsIgnoreCase("ParseException")){
				ArrayList<ArrayList<RouteBean>> routeBeanList = parser.getRoutePolyline(response);
				networkResponse.onTrackBusResponse(routeBeanList,tag);
			}else{
				Log.e("","response error = "+response);
				networkResponse.error("Failed to download journey route. Check your network connection and try again.");
			}
		}else if(tag.equals("view_departure")){
			String atco_code = requestBean.getAtco_code();
			Log.e("","network call code = "+atco_code);
			// The stop's ATCO code from the bean forms the last path segment.
			String response = NetworkConnection.getHitResponse("https://www.busapp.example/api/v2/departures/tmtl/"+atco_code+"/");
			if(!response.equalsIgnoreCase("UnsupportedEncodingException") &&
					!response.equalsIgnoreCase("ClientProtocolException") &&
					!response.equalsIgnoreCase("NetworkError")&&
					!response.equalsIgnoreCase("ParseException")){
				ArrayList<DepartureBean> departureList = parser.getDepartureBean(response);
				networkResponse.onDepartureResponse(departureList);
			}else{
				Log.e("","response error = "+response);
				networkResponse.error("Failed to download departures. Check your network connection and try again.");
			}
		}else if(tag.equals("update_version")){
			String response = NetworkConnection.getHitResponse("https://www.busapp.example/api/v2/version/tmtl/");
			if(!response.equalsIgnoreCase("UnsupportedEncodingException") &&
					!response.equalsIgnoreCase("ClientProtocolException") &&
					!response.equalsIgnoreCase("NetworkError")&&
					!response.equalsIgnoreCase("ParseException")){
				String version = parser.getUpdateVersion(response);
				// The stored version read here decides whether the updates endpoint is fetched at
				// all.
				DbHelper helper = new DbHelper(getBaseContext());
				String update_version = helper.getUpdateVersion();
				String updatesResponse;
				ArrayList<UpdateBean> beanList;

				// A null version ends without any callback; a failed download calls error.
				if(version!=null){
					// The comparison uses the server string before spaces are removed; when equal
					// there is no second download and the listener just gets the same version
					// back.
					if(version.equals(update_version)){
						networkResponse.onVersionResponse(version);
					}else{
						// Example: server "5" against stored "4" downloads the updates, inserts
						// them, records "5" and then calls onVersionResponse("5").
						version = version.replaceAll(" ","");
						// The order is: store the new updates, then record the version, then
						// notify the listener. A failed updates download records nothing.
						updatesResponse = NetworkConnection.getHitResponse("https://www.busapp.example/api/v2/updates/tmtl/");
						if(!updatesResponse.equalsIgnoreCase("UnsupportedEncodingException") &&
								!updatesResponse.equalsIgnoreCase("ClientProtocolException") &&
								!updatesResponse.equalsIgnoreCase("NetworkError")&&
								!updatesResponse.equalsIgnoreCase("ParseException")){
							beanList = parser.getNewUpdate(updatesResponse);
							helper.insertUpdate(beanList);
							helper.updateTimeStamp(version,"'updates'");
							networkResponse.onVersionResponse(version);
						}else{
							Log.e("","response error = "+updatesResponse);
							networkResponse.error("Failed to download updates. Check your network connection and try again.");
						}

					}
				}
			}else{
				// The version request itself failed; this is reached before DbHelper is created.
				Log.e("","response error = "+response);
				networkResponse.error("Failed to download updates. Check your network connection and try again.");
			}
		}
	}
}
