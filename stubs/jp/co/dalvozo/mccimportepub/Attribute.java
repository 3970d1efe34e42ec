/*
 * Stand-in for the native EPUB import library's attribute record (mccimportepub): a plain
 * name/value pair handed to the import calls.
 */
package jp.co.dalvozo.mccimportepub;

public final class Attribute {
	public String name;
	public String value;

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/** Flattens to name/value pairs ([n0, v0, n1, v1, ...]); null for null. */
	public static String[] toStrings(Attribute[] attrs) {
		if (attrs == null) {
			return null;
		}
		String[] result = new String[attrs.length * 2];
		for (int i = 0; i < attrs.length; i++) {
			result[i * 2] = attrs[i].name;
			result[i * 2 + 1] = attrs[i].value;
		}
		return result;
	}
}
