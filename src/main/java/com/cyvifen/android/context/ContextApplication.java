/*
 * Holds app-wide state: one OperationsBD, created when the process starts and closed on low memory
 * or termination, and the HTTP server address, kept in the private "monitor_setting" preferences
 * under the key HTTP. getHttpServer returns its argument unless it is null or empty. setHttpServer
 * writes only non-empty values, so a blank address never replaces a stored one.
 */
package com.cyvifen.android.context;

import android.app.Application;
import android.content.SharedPreferences;

import com.cyvifen.android.db.OperationsBD;

public class ContextApplication extends Application {

	public final static  String APP_PREFERENCES ="monitor_setting";
	public final static  String HTTP ="HTTP";
	private OperationsBD operationsBD;

	@Override
	public void onCreate() {
		super.onCreate();
		operationsBD =new OperationsBD(this);
	}

	public OperationsBD getOperationsBD() {
		return operationsBD;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		operationsBD.close();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		operationsBD.close();
	}


public String getHttpServer(String http){
	String res=http;
	// Falls back to the stored address, or stores and returns the default one
	if ((res==null)|| (res.equals("")) )
	{
		SharedPreferences sPref = getSharedPreferences(APP_PREFERENCES,MODE_PRIVATE);
		if (sPref.contains(HTTP))
		{
			// The fallback here is never used, because contains() has just confirmed the key
			// exists.
			res=sPref.getString(HTTP,"https://server.example");
		} else {
			res="https://server.example";
			setHttpServer(res);
		}
	}
return res;
}

	public void setHttpServer(String http){
		if ((http!=null) && !(http.equals(""))) {
			SharedPreferences sPref = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
			SharedPreferences.Editor edit = sPref.edit();
			edit.putString(HTTP, http);
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background, so a later getHttpServer call already sees the new value.
			edit.apply();
		}
	}

}
