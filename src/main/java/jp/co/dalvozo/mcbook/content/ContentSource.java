/*
 * Abstract base for a book's content store, read entry by entry through relative paths. Subclasses
 * supply open, exists, disconnect and release. The shared flags record which marker entries
 * openSource found, and whether the source has been released. readBytes loads a whole entry on a
 * new thread through ByteLoader and blocks the caller until the load finishes.
 */
package jp.co.dalvozo.mcbook.content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.dalvozo.mcbook.MeclWrapper;

public abstract class ContentSource
{
	/**
	 * Gives the source the engine session; this class only stores the host.
	 */
	public interface Host {
		public abstract MeclWrapper getSession();
	}
	
	public final Host host;
	
	/**
	 * Set by openSource when a "mimetype" entry could be read.
	 */
	public boolean hasMimeType = false;
	/**
	 * Probed only when no mimetype entry was found.
	 */
	public boolean hasEpubCompatibility = false;
	/** Content that may open without the engine's content check. */
	public boolean allowUnverified = false;
	/** Set by release; the engine's file manager then reports no files. */
	public boolean closed = false;
	
	public ContentSource(Host host) {
		this.host = host;
	}
	
	/**
	 * Returns null when the entry can't be opened; when length is non-null, an implementation may
	 * store the entry's byte count in length[0].
	 */
	abstract public InputStream open(String path, int[] length);
	abstract public boolean isRemote();
	abstract public boolean exists(String path);
	abstract public void disconnect();
	abstract public void release();
	
	/**
	 * data and error are written on the worker thread and read by readBytes once its wait returns.
	 */
	public final class ByteLoader implements Runnable {
		byte[] data = null;
		Throwable error = null;
		
		private final String path;
		
		public ByteLoader(String path) {
			this.path = path;
		}
		
		@Override
		public final void run() {
			// readBytes holds this monitor until wait releases it, so the load cannot finish and
			// notify before the caller is waiting.
			synchronized (this) {
				InputStream in = null;
				ByteArrayOutputStream out = null;
				try {
					int[] length = { -1 };	// oneElementArray
					in = open(path, length);
					if (in != null) {
						out = new ByteArrayOutputStream();
						byte[] buffer = new byte[8192];
						// With a known length, reading stops after exactly that many bytes; for
						// 20000 it reads 8192, 8192, then 3616. With no length, it reads until
						// read returns 0 or -1.
						if (length[0] > 0) {
							int remaining = length[0];
							int r;
							while (remaining > 0 && (r = in.read(buffer, 0, Math.min(buffer.length, remaining))) > 0) {
								out.write(buffer, 0, r);
								remaining -= r;
							}
						} else {
							int r;
							while ((r = in.read(buffer, 0, buffer.length)) > 0) {
								out.write(buffer, 0, r);
							}
						}
						data = out.toByteArray();
					}
				} catch (IOException ex) {
					error = ex;
				} catch (OutOfMemoryError ex) {
					error = ex;
				} finally {
					try {
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
					} catch (IOException ex) {}
					// Called after every load; for HttpSource it closes the connection that open
					// just used.
					disconnect();
				}
				notify();
			}
		}
	}
	
	public final byte[] readBytes(String path) {
		ByteLoader loader = new ByteLoader(path);
		synchronized (loader) {
			// The thread starts while this thread holds the monitor, so run waits at its
			// synchronized block until wait releases it.
			new Thread(loader).start();
			try {
				loader.wait();
			} catch (InterruptedException ex) {}
		}
		
		// Running out of memory yields null. After an IOException, data is still null, because it
		// is only set after a full read.
		if (loader.error instanceof OutOfMemoryError) {
			return null;
		}
		
		return loader.data;
	}
	
}
