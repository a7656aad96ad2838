/*
 * String helpers for the config client: null and blank checks, boolean parsing, stripping and
 * adding prefixes, rendering primitive, wrapper-array and Map values as text, and expanding a
 * separated key into one key per prefix level. valueOf by class dispatches on the type and
 * recurses into array elements, while valueOf by type name loads each candidate class in turn and
 * hands it to valueOf by class.
 */
package kd.bos.config.client.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.util.ClassUtils;

/**
 * 字符串工具类
 *
 */
public class StringUtils {
	private static Logger logger = Logger.getLogger(StringUtils.class);

	public static boolean isEmpty(String string) {
		return isNull(string) || isBlank(string);
	}

	public static boolean isNotEmpty(String string) {
		return !isEmpty(string);
	}

	public static String getEmpty() {
		return "";
	}

	public static boolean isNull(String string) {
		return string == null;
	}

	public static boolean isNotNull(String string) {
		return !isNull(string);
	}

	/**
	 * A whitespace-only string counts as blank, so isEmpty and toBoolean treat " " like null.
	 */
	public static boolean isBlank(String string) {
		return isNotNull(string) && string.trim().length() == 0;
	}

	public static String trim(String string) {
		if (isNull(string)) {
			return getEmpty();
		}
		return string.trim();
	}

	/**
	 * Only true, y, yes and 1, in any case, give true; every other value, including null and
	 * blank, gives false.
	 */
	public static Boolean toBoolean(String value) {
		if (isEmpty(value)) {
			return false;
		}
		return "true".equalsIgnoreCase(value) || "y".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)
				|| "1".equalsIgnoreCase(value);
	}

	/**
	 * Strips everything up to and including the last occurrence of prefix: prefix "get" and
	 * "getName" give "name" when camelFirstLetter is set. A value without the prefix comes back
	 * unchanged, and a one-character remainder is not lowercased.
	 */
	public static String dropString(String prefix, String value, boolean camelFirstLetter) {
		if (isEmpty(value)) {
			return value;
		}

		String newValue = null;
		int preIndex = value.lastIndexOf(prefix);
		if (preIndex >= 0) {
			newValue = value.substring(preIndex + prefix.length());
		} else {
			return value;
		}

		if (isNotEmpty(newValue) && newValue.length() > 1 && camelFirstLetter) {
			return Character.toLowerCase(newValue.charAt(0)) + newValue.substring(1);
		}

		return newValue;
	}

	/**
	 * Example: prefix "set", value "name" and capitalFirstLetter give "setName"; a null or blank
	 * value comes back as is, without the prefix.
	 */
	public static String buildString(String prefix, String value, boolean capitalFirstLetter) {
		if (isEmpty(value)) {
			return value;
		}

		String newValue = value;
		if (capitalFirstLetter) {
			newValue = Character.toUpperCase(value.charAt(0)) + value.substring(1);
		}

		return prefix + newValue;
	}

	/**
	 * Types other than primitives, wrappers, wrapper arrays and Maps fall back to toString, so
	 * value must be non-null for them.
	 */
	public static String valueOf(Class<?> type, Object value) {
		// 判断基本类型
		if (ClassUtils.isPrimitiveOrWrapper(type)) {
			return primitiveOrWrapper(value);
		}
		// 判断包装类型数组
		if (ClassUtils.isPrimitiveWrapperArray(type)) {
			return primitiveWrapperArray(value, type);
		}
		if (Map.class.isAssignableFrom(type)) {
			return assignableFrom(value);
		}
		return value.toString();
	}

	private static String primitiveOrWrapper(Object value) {
		if (value != null) {
			String result = String.valueOf(value);
			// Any value that prints as true or false becomes "1" or "0", so Boolean.TRUE gives
			// "1"; a null value gives an empty string.
			if ("true".equalsIgnoreCase(result)) {
				return "1";
			} else if ("false".equalsIgnoreCase(result)) {
				return "0";
			} else {
				return value.toString();
			}
		}
		return "";
	}

	private static String primitiveWrapperArray(Object value, Class<?> type) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		Object[] array = (Object[]) value;
		if (array == null) {
			return sb.append("]").toString();
		}
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			// Each element goes back through valueOf with the array's component type, so
			// Integer[]{1,2} gives "[1,2]" and a null array gives "[]".
			Class<?> componentType = type.getComponentType();
			sb.append(StringUtils.valueOf(componentType, array[i]));
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Entries are written as key:value, separated by commas, inside braces and in the map's
	 * iteration order, so {a=1,b=2} gives "{a:1,b:2}"; a null map gives "{}".
	 */
	private static String assignableFrom(Object value) {

		Map result = (Map) value;
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		if (result == null) {
			return sb.append("}").toString();
		}
		Iterator itor = result.entrySet().iterator();
		int i = 0;
		while (itor.hasNext()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) itor.next();
			if (i++ > 0) {
				sb.append(",");
			}
			sb.append(entry.getKey()).append(":").append(entry.getValue());
		}
		sb.append("}");
		return sb.toString();
	}

	public static <T> T cast(Class<?> type, String value) {
		return null;
	}

	/**
	 * type may list several class names separated by "/"; the first one that loads decides the
	 * result, and each one that fails is logged and skipped. Null is returned if none loads or
	 * type is empty.
	 */
	public static String valueOf(String type, Object value) {

		if (isNotEmpty(type)) {
			String[] types = type.split("/");
			for (int i = 0; i < types.length; i++) {
				try {
					Class<?> clazz = ClassUtils.getDefaultClassLoader().loadClass(types[i]);
					return valueOf(clazz, value);
				} catch (Exception e) {
					logger.error("无法加载类型 type:" + types[i], e);
				}
			}
		}
		return null;
	}

	/**
	 * 将字符串按分隔符拆分，生成各级前缀与末段组成的键列表
	 * 
	 * @param value
	 * @param spliter
	 * @return
	 */
	public static List<String> getSubKey(String value, String spliter) {
		List<String> result = new ArrayList<String>();
		if (isNotEmpty(value)) {
			int index = value.lastIndexOf(spliter);
			String key = value;
			if (index > 0) {
				key = value.substring(index + spliter.length());
			}
			// Pattern.quote makes the splitter literal. Example with "a.b.c" and ".": key is "c",
			// and the prefixes a, a.b and a.b.c give "a.c", "a.b.c" and "a.b.c.c".
			String[] values = value.split(Pattern.quote(spliter));
			StringBuilder pre = new StringBuilder();
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					pre.append(spliter);
				}
				pre.append(values[i]);
				String preString = pre.toString();
				// A prefix that already ends with the splitter, which happens with empty segments
				// as in "a..b", gets the key appended directly so the splitter is not doubled.
				if (!preString.endsWith(spliter)) {
					result.add(preString + spliter + key);
				} else {
					result.add(preString + key);
				}
			}
		}
		return result;
	}
}
