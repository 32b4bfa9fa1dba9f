package stubs.host;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Prefs;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.cms.CmsServer;

/**
 * Stands in for Android's system (activity manager) on a device starting the app from the
 * launcher, with Host. The start command: mvn -B test -Dtest=StartApp [-Dcms.url=http://host:port].
 * Without a URL it uses the app's own server setting (config_server, http://localhost:8080) and
 * starts the CMS stand-in there if nothing answers. It runs the app from Splash, taps through
 * onboarding to "Get started" as a new user would, and stops once the app has been idle for a few
 * seconds. Each screen is printed and saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String url = System.getProperty("cms.url");
		CmsServer server = null;
		if (url != null) {
			Prefs.setPref(ConfigDumpService.CMS_CONFIG.CONFIG_SERVER, url);
			Prefs.setPref(ConfigDumpService.CMS_CONFIG.CONTENT_SERVER, url);
		} else if (!answers(RuntimeEnvironment.getApplication().getString(R.string.config_server))) {
			server = new CmsServer(8080, new File("stubs/cms-data"));
		}
		Host host = new Host(3000);
		host.launch();
		String skip = RuntimeEnvironment.getApplication().getString(R.string.welcome_skip);
		String getStarted = RuntimeEnvironment.getApplication().getString(R.string.welcome_get_started_button);
		while (host.screen().contains(skip)) {
			host.click(skip);
		}
		if (host.screen().contains(getStarted)) {
			host.click(getStarted);
		}
		if (server != null) {
			server.stop();
		}
	}

	private static boolean answers(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(1000);
			connection.getResponseCode();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
