package jp.co.dalvozo.common.task;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.co.dalvozo.common.download.FileDownloadCallback;
import jp.co.dalvozo.common.model.ServerConfig;

/**
 * Downloads one file with HTTP GET into a local folder. The parameter pair holds the path
 * relative to the server's base URL and the local file name. The callback runs once on the main
 * thread, also after a cancel.
 */
public class DownloadTask extends AsyncTask<Pair<String,String>, Void, Integer> {

	/** The connection or the file could not be read or written. */
	public static final int ERROR_IO = -1;
	/** The task was cancelled. */
	public static final int ERROR_CANCELLED = -2;

	private final ServerConfig config;
	private final String destDir;
	private final FileDownloadCallback callback;
	private File destFile = null;

	public DownloadTask(ServerConfig config, String destDir, FileDownloadCallback callback) {
		this.config = config;
		this.destDir = destDir;
		this.callback = callback;
	}

	@SafeVarargs
	@Override
	protected final Integer doInBackground(Pair<String,String>... params) {
		final Pair<String,String> param = params[0];
		final File dir = new File(destDir);
		final File file = new File(dir, param.second);
		// The data goes to a temporary file first, so a broken download never leaves a file
		// under the final name.
		final File partFile = new File(dir, param.second + ".part");
		HttpURLConnection connection = null;
		try {
			URL url = new URL(config.getBaseUrl() + param.first);
			// The configured port applies only when the URL names none.
			if( url.getPort() == -1 && config.getPort() > 0 ) {
				url = new URL(url.getProtocol(), url.getHost(), config.getPort(), url.getFile());
			}
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("GET");
			if( !TextUtils.isEmpty(config.getUser()) ) {
				final String password = (config.getPassword() != null) ? config.getPassword() : "";
				final byte[] token = (config.getUser() + ":" + password).getBytes(StandardCharsets.UTF_8);
				connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(token, Base64.NO_WRAP));
			}
			final int status = connection.getResponseCode();
			if( status != HttpURLConnection.HTTP_OK ) return status;
			if( !dir.isDirectory() && !dir.mkdirs() ) return ERROR_IO;
			try( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile) ) {
				final byte[] buffer = new byte[8192];
				int length;
				while( (length = in.read(buffer)) != -1 ) {
					if( isCancelled() ) break;
					out.write(buffer, 0, length);
				}
			}
			if( isCancelled() ) {
				partFile.delete();
				return ERROR_CANCELLED;
			}
			file.delete();
			if( !partFile.renameTo(file) ) return ERROR_IO;
			destFile = file;
			return 0;
		} catch( IOException e ) {
			partFile.delete();
			return ERROR_IO;
		} finally {
			if( connection != null ) connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		callback.onDownloaded(result, (result == 0) ? destFile.getAbsolutePath() : null);
	}

	@Override
	protected void onCancelled(Integer result) {
		callback.onDownloaded(ERROR_CANCELLED, null);
	}
}
