/*
 * Content source reading entries from a local zip archive at the URI's path. open and exists open
 * the ZipFile lazily and share it. release closes it, and a later open or exists reopens it.
 */
package jp.co.dalvozo.mcbook.content;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ZipSource extends ContentSource
{
	private ZipFile zipFile = null;
	private URI uri = null;
	
	public ZipSource(Host host, URI uri) {
		super(host);
		this.uri = uri;
	}
	
	@Override
	public final InputStream open(String path, int[] length)
	{
		try {
			if (zipFile == null) {
				// An archive that can't be opened throws IOException, and the method returns null.
				zipFile = new ZipFile(uri.getPath());
			}
			if (zipFile == null) {
				return null;
			}
			
			ZipEntry entry = zipFile.getEntry(path);
			if (entry == null) {
				return null;
			}
			
			InputStream in = zipFile.getInputStream(entry);
			if (length != null) {
				// getSize gives -1 when the size is unknown, and ByteLoader then reads to the end
				// of the stream.
				length[0] = (int)entry.getSize();
			}
			return in;
		} catch (IOException ex) {}
		
		return null;
	}
	
	@Override
	public final boolean isRemote()
	{
		return false;
	}
	
	@Override
	public final boolean exists(String path)
	{
		try {
			if (zipFile == null) {
				zipFile = new ZipFile(uri.getPath());
			}
			if (zipFile != null && zipFile.getEntry(path) != null) {
				return true;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	@Override
	public final void disconnect() {}
	
	@Override
	public final void release()
	{
		// Besides the flag, the archive is closed and cleared, so a later read would open it
		// again.
		closed = true;
		if (zipFile != null) {
			try {
				zipFile.close();
			} catch (IOException ex) {}
			zipFile = null;
		}
	}
}
