/*
 * Helpers for reading named cursor columns, building content URIs under a fixed provider
 * authority, and packing int arrays into bytes for storage.
 */
package jp.co.dalvozo.mcbook.database;

import android.database.Cursor;
import android.net.Uri;

final class CursorUtils
{
	public static Uri buildProviderUri(String tableName)
	{
		return Uri.parse("content://jp.co.dalvozo.mcbook.provider/" + tableName);
	}
	
	public static String getString(Cursor cursor, String columnName)
	{
		// getColumnIndex returns -1 for an unknown column, which these getters turn into null or
		// -1; a stored -1 reads the same as a missing column.
		int columnIndex = cursor.getColumnIndex(columnName);
		
		if (columnIndex >= 0) {
			return cursor.getString(columnIndex);
		}
		
		return null;
	}
	
	public static int getInt(Cursor cursor, String columnName)
	{
		int columnIndex = cursor.getColumnIndex(columnName);
		
		if (columnIndex >= 0) {
			return cursor.getInt(columnIndex);
		}
		
		return -1;
	}
	
	public static long getLong(Cursor cursor, String columnName)
	{
		int columnIndex = cursor.getColumnIndex(columnName);
		
		if (columnIndex >= 0) {
			return cursor.getLong(columnIndex);
		}
		
		return -1;
	}
	
	public static byte[] getBlob(Cursor cursor, String columnName)
	{
		int columnIndex = cursor.getColumnIndex(columnName);
		
		if (columnIndex >= 0) {
			return cursor.getBlob(columnIndex);
		}
		
		return null;
	}
	
	public static byte[] toByteArray(int[] array)
	{
		if (array == null)
		{
			return null;
		}
		
		final int length = array.length;
		byte[] result = new byte[length];
		
		for (int i = 0; i < length; i++)
		{
			// Keeps only the low 8 bits of each int.
			result[i] = (byte) array[i];
		}
		
		return result;
	}
	
	public static int[] toIntArray(byte[] array)
	{
		if (array == null)
		{
			return null;
		}
		
		final int length = array.length;
		int[] result = new int[length];
		
		for (int i = 0; i < length; i++)
		{
			// Sign-extends, so a value packed from 200 comes back as -56; only values in -128..127
			// survive the round trip.
			result[i] = array[i];
		}
		
		return result;
	}
}
