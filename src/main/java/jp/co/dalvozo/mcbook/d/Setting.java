/*
 * Read and write access to one stored value of type T.
 */
package jp.co.dalvozo.mcbook.d;

public interface Setting<T> {
	void setValue(T value);
	T getValue();
}
