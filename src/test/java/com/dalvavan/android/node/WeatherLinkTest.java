package com.dalvavan.android.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.AppTest;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Prefs;
import com.google.gson.JsonObject;

import org.junit.Test;

import stubs.weather.WeatherServer;

public class WeatherLinkTest extends AppTest {

	/**
	 * Climbs to the row's layout. The title must sit inside such a row, or the climb fails.
	 */
	private static TextView subtitle(View titleView) {
		while (titleView.getId() != R.id.node_base_listview_style_one_layout) {
			titleView = (View) titleView.getParent();
		}
		return (TextView) titleView.findViewById(R.id.node_base_listview_style_one_subtitle);
	}

	@Test
	public void weatherRowShowsTheStandInsForecastForItsPlaceAndNoneWithoutAPlace() throws Exception {
		// Port 0 lets the server take any free port, so the URL is read back from it.
		WeatherServer weather = new WeatherServer(0);
		// Set before launch, so the app asks this server for forecasts.
		Prefs.setPref(ConfigDumpService.CMS_CONFIG.WEATHER_SERVER, weather.getUrl());
		try {
			host.launch();
			onboard();
			// "Out and about": a weather link with a place, one without, and two Twitter links.
			BaseActivity.startWithNodeId(host.top(), 39, false);
			host.waitFor("Weather at sea", 30000);
			// The same place and the current time in seconds give the forecast the app should get.
			// Daily data[0] is today.
			JsonObject today = weather.forecast(45.5017, -73.5540, System.currentTimeMillis() / 1000)
					.getAsJsonObject("daily").getAsJsonArray("data").get(0).getAsJsonObject();
			// Temperatures print as doubles, so a high of 21 shows as "21.0°".
			String forecast = today.get("summary").getAsString() + " " + today.get("temperatureHigh").getAsDouble()
					+ "° / " + today.get("temperatureLow").getAsDouble() + "°";
			// Shown when WeatherService's broadcast comes, without leaving the screen.
			host.waitFor(forecast, 30000);
			assertEquals(forecast, subtitle(host.find("Weather on the quay")).getText().toString());
			// Without a place the service gets no forecast, and the row keeps its title alone.
			assertFalse(subtitle(host.find("Weather at sea")).isShown());
		} finally {
			// Stopped even when an assertion fails, so the port is freed.
			weather.stop();
		}
	}
}
