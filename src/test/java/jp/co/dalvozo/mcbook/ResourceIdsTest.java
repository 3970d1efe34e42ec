/*
 * This test checks that the built R resource numbers match the literal numbers pinned in
 * ResourceIds. It walks R's nested classes by reflection and maps each type name to its
 * ResourceIds class. For every int field with the same name in both, it asserts equal values, and
 * also the same value in a second R class loaded by name. Fields with no pinned counterpart are
 * skipped, and the final count must be positive so the test cannot pass while checking nothing.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The screens look resources up by the literal numbers in ResourceIds: the built R must agree. */
public class ResourceIdsTest {
	/**
	 * Keys are the simple names of R's nested classes; types not listed here are not checked.
	 */
	private static final Map<String, Class<?>> TYPES = new HashMap<>();
	static {
		TYPES.put("string", ResourceIds.StringId.class);
		TYPES.put("dimen", ResourceIds.DimenId.class);
		TYPES.put("drawable", ResourceIds.DrawableId.class);
		TYPES.put("layout", ResourceIds.LayoutId.class);
		TYPES.put("id", ResourceIds.ViewId.class);
		TYPES.put("style", ResourceIds.StyleId.class);
		TYPES.put("anim", ResourceIds.AnimId.class);
		TYPES.put("color", ResourceIds.ColorId.class);
		TYPES.put("raw", ResourceIds.RawId.class);
		TYPES.put("attr", ResourceIds.AttrId.class);
	}

	@Test
	public void everyDefinedResourceHasItsResourceIdsNumber() throws Exception {
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			Class<?> ids = TYPES.get(type.getSimpleName());
			if (ids == null) {
				continue;
			}
			for (Field field : type.getFields()) {
				// Skips non-int fields, such as styleable int arrays.
				if (field.getType() != int.class) {
					continue;
				}
				Field pinned;
				try {
					pinned = ids.getField(field.getName());
				} catch (NoSuchFieldException e) {
					continue;
				}
				assertEquals(type.getSimpleName() + "/" + field.getName(), pinned.getInt(null), field.getInt(null));
				// The second R class is loaded by name through R's class loader and must hold the
				// same number.
				assertEquals(field.getInt(null), jp.ractive.gtrmagazine.R.class.getClassLoader()
						.loadClass("jp.ractive.gtrmagazine.R$" + type.getSimpleName()).getField(field.getName()).getInt(null));
				checked++;
			}
		}
		assertTrue(checked > 0);
	}
}
