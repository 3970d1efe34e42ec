/*
 * Accumulates text in a file encoded as UTF-16LE and reads it back as a string. The constructor
 * creates any missing parent directories, truncates the file and wraps its stream in a buffered
 * writer. getFile and toString flush that writer first, so the file holds everything written so
 * far.
 */
package jp.co.dalvozo.epub;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.channels.FileChannel;
import jp.co.dalvozo.mcbook.content.AppUtils;

public final class Utf16FileBuffer {
	int length = 0;
	final Writer writer;
    final FileChannel channel;
    String content = "";
    private final File file;
    private final FileOutputStream stream;

    public final File getFile() {
    	try {
			// Flush errors are ignored, so the file may lack buffered text if writing failed.
			writer.flush();
		} catch (IOException e) {
		}
        return file;
    }

    Utf16FileBuffer(File file) throws FileNotFoundException, UnsupportedEncodingException {
        this.file = file;
        
        File parentDir = this.file.getParentFile();
        if (parentDir != null) {
        	parentDir.mkdirs();
        }
        
        stream = new FileOutputStream(this.file, false);
        channel = stream.getChannel();
        writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-16LE"));
    }

    @Override
    public final String toString() {
    	
		try {
			writer.flush();
		} catch (IOException e) {
		}
    	
        FileInputStream fileInputStream = null;
        FileChannel fileChannel = null;
        String str = null;
        try {
            fileInputStream = new FileInputStream(this.file);
            fileChannel = fileInputStream.getChannel();
            // The whole file goes into one array sized from the channel. The loop stops when a
            // read returns 0 or less, which happens once the array is full.
            int size = (int) fileChannel.size();
            byte[] bArr = new byte[size];
            int i = 0;
            while (true) {
                int read = fileInputStream.read(bArr, i, size - i);
                if (read <= 0) {
                    break;
                }
                i += read;
            }
            // Returns null if opening or reading the file throws.
            str = new String(bArr, "UTF-16LE");
        } catch (IOException e) {
        } finally {
            AppUtils.closeQuietly(fileInputStream);
            AppUtils.closeQuietly(fileChannel);
        }
        return str;
    }
}
