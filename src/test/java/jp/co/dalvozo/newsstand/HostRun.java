/*
 * Runs the host app by hand on a real catalog rather than asserting anything: it reads the catalog
 * file, book folder and optional content id from system properties, serves the folder through a
 * LoopbackFileServer and stores its port as the server URL. LauncherActivity is started on the
 * catalog and polled until it starts a viewer for result, finishes, or twenty seconds pass. The
 * recorded viewer intent is then handed unchanged to the reader's MainActivity, and the outcome of
 * each step is printed. The server is stopped in the finally block however the run ends.
 */
package jp.co.dalvozo.newsstand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import jp.co.dalvozo.mcbook.MainActivity;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.main.LauncherActivity;
import jp.co.dalvozo.server.LoopbackFileServer;

/**
 * Starts the host app on a catalog data file, with the catalog's paths served from a folder by
 * the loopback server, and the viewer on the record it opens:
 * <pre>mvn test -Dtest=HostRun -Dcatalog=/path/catalog.json -Dbooks=/path/folder [-Did=contentId]</pre>
 * Without -Did the catalog's first record is opened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostRun {

	@Test
	public void run() throws Exception {
		final String catalog = System.getProperty("catalog");
		final String books = System.getProperty("books");
		// Both paths are required; the id may be absent, and it is then passed to the launcher as
		// null.
		if( catalog == null || books == null )
			throw new IllegalArgumentException("give -Dcatalog=<catalog.json> -Dbooks=<folder with the catalog's paths>");
		// Made absolute so a relative folder given on the command line resolves against the
		// working directory.
		final LoopbackFileServer server = new LoopbackFileServer(new File(books).getAbsoluteFile());
		try {
			final Context context = RuntimeEnvironment.getApplication();
			context.getSharedPreferences(AppPreferences.NAME, Context.MODE_PRIVATE).edit()
					.putString(AppPreferences.KEY_SERVER_URL, "http://127.0.0.1:" + server.start() + "/").commit();
			final Intent intent = new Intent(context, LauncherActivity.class)
					.putExtra(LauncherActivity.EXTRA_CATALOG, new File(catalog).getAbsolutePath())
					.putExtra(LauncherActivity.EXTRA_CONTENT_ID, System.getProperty("id"));
			final Activity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
			final ShadowActivity shadow = Shadows.shadowOf(launcher);
			final long end = System.currentTimeMillis() + 20000L;
			// Each pass advances the looper by 50 ms of looper time and sleeps 10 ms of real time
			// so background downloads can progress.
			while( shadow.peekNextStartedActivityForResult() == null && !launcher.isFinishing() && System.currentTimeMillis() < end ) {
				Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(10);
			}
			// A timeout without a viewer is reported like a finished launcher, printing its result
			// code and returning without failing the test.
			if( launcher.isFinishing() || shadow.peekNextStartedActivityForResult() == null ) {
				System.out.println("host finished with " + shadow.getResultCode() + ", no viewer started");
				return;
			}
			final Intent viewer = shadow.getNextStartedActivityForResult().intent;
			System.out.println("host started the viewer on " + viewer.getData() + " for "
					+ viewer.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID"));
			// The viewer intent keeps its data URI and extras, so the reader opens exactly what
			// the host chose.
			final Activity reader = Robolectric.buildActivity(MainActivity.class, viewer).setup().get();
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			System.out.println("viewer " + (reader.isFinishing() ? "finished with " + Shadows.shadowOf(reader).getResultCode() : "running"));
		} finally {
			server.stop();
		}
	}
}
