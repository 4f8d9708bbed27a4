package com.talvazo.patch.util;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

public class StringUtils {
	/**
	 * Returns whether string s is null or empty string ("")
	 * @param s Input string that can be null or empty
	 * @return true if s is null or empty; otherwise false.
	 */
	public static boolean isNullOrEmpty(String s) {
		return (s == null || s.isEmpty());
	}
	
	/**
	 * Converts a null string to an empty string; otherwise returns the same
	 * string as the input parameter
	 * 
	 * @param s Input string that can be null or non-null.
	 * @return an empty string if s = null; otherwise s.
	 */
	public static String ensureNotNull(String s) {
		return (s == null? "" : s);		
	}
	
	/**
	 * Converts package name to path. This will simply convert all dot characters
	 * in the package name to path separator characters in the os. For example, a
	 * package name like 'foo.bar' should be converted to 'foo/bar' in Unix or
	 * 'foo\bar' in Windows. 
	 * 
	 * @param packageName Input package name such as foo.bar.
	 * @return The converted path to the package name.
	 */
	public static String packageNameToPath(String packageName) {
		return packageName.replace('.', File.separatorChar);
	}
	
	/**
	 * Concatenates the array of components together, using char separator to separate
	 * each individual component.<br/>
	 * <br/>
	 * If comps = {"a", "b", "c"} and separator = '-',
	 * then the result is "a-b-c".
	 * <br/>.
	 * If comps = {"a"} and separator = '-',
	 * then the result is "a".
	 * <br/>
	 * Note that this method can have any number of strings in the variable length
	 * argument list.
	 *
	 * @param separator The char that separates individual components.
	 * @param comps The array of string components.
	 */
	public static String concat(char separator, String... comps) {
		// The char becomes a one-character string, so both overloads join identically. For
		// example, '-' with {"a","b"} gives "a-b".
		return concat("" + separator, comps);
	}
	
	/**
	 * Concatenates the array of components together, using the separator string to separate
	 * each individual component.<br/>
	 * <br/>
	 * If comps = {"a", "b", "c"} and separator = "##",
	 * then the result is "a##b##c".
	 * <br/>.
	 * If comps = {"a"} and separator = ##,
	 * then the result is "a".
	 * <br/>
	 * Note that this method can have any number of strings in the variable length
	 * argument list.
	 * <br/>
	 * Note that to use the variable length argument list feature of java, the first
	 * argument has to have a different type. In this case, the String variable argument
	 * is the last argument always.
	 *
	 * @param separator The string that separates individual components.
	 * @param comps The array of string components.
	 */
	public static String concat(String separator, String... comps) {
		// Needs at least one component; an empty argument list fails here on comps[0]. A null
		// first component also throws, while a later null one is appended as "null".
		StringBuilder sb = new StringBuilder(comps[0]);
		
		for (var i = 1; i < comps.length; i++) {
			var comp = comps[i];
			sb.append(separator);
			sb.append(comp);
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns the file name without the extension. For example, if the
	 * input filename is foo.txt, then the result will be foo. If there
	 * is no extension, the method does nothing. If there are multiple
	 * dot separators, it will take the string before the last dot.
	 * <br/><br/>
	 * If the only dot is the first character, the method will not trim
	 * anything.
	 * @param fileName The file name to be stripped.
	 * @return fileName minus the extension.
	 */
	public static String stripExtension(String fileName) {
		String result = fileName;
		int dotIndex = fileName.lastIndexOf('.');
		
		// Only a dot after the first character counts, so ".bashrc" is returned unchanged.
		// "a.b.txt" becomes "a.b".
		if (dotIndex > 0) {
			// is valid
			result = fileName.substring(0, dotIndex);
		}
		
		return result;		
	}
	
	/**
	 * Returns the extension of the file name, which includes the '.'. For
	 * example, if the file name is foo.txt, it will return .txt.
	 * <br/><br/>
	 * If no extension is found, it will return "".
	 * 
	 * @param fileName File name to get the extension from.
	 * @return The extension of fileName, which includes the '.'
	 */
	public static String getExtension(String fileName) {
		String result = fileName;
		int dotIndex = fileName.lastIndexOf('.');
		
		// Uses the same rule as stripExtension, so stripExtension(f) + getExtension(f) rebuilds f.
		// For example, ".bashrc" gives "" and "foo." gives ".".
		if (dotIndex > 0) {
			// is valid
			return fileName.substring(dotIndex);
		}
		
		return "";
	}
	
	/**
	 * Returns whether the child string is contained in the String array children.
	 * The comparison is case-insentive.
	 * @param children The children to check for.
	 * @param child The item to check against the children array.
	 * @return Whether child is in children array ignoring case.
	 */
	public static boolean contains(String[] children, String child) {
		
		// Delegates so the array and collection forms share one comparison rule.
		return StringUtils.contains(Arrays.asList(children), child);
		
	}
	
	/**
	 * Returns whether the child string is contained in the collection children.
	 * The comparison is case-insentive.
	 * @param children The children to check for.
	 * @param child The item to check against the children collection.
	 * @return Whether child is in children collection ignoring case.
	 */
	public static boolean contains(Collection<String> children, String child) {
		for (String s : children) {
			// Called on each element, so a null element throws. A null child never matches and
			// gives false.
			if (s.equalsIgnoreCase(child)) {
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * Returns whether child argument starts with any string in prefixes when ignoring case.
	 */
	public static boolean startsWithIgnoreCase(Collection<String> prefixes, String child) {
	
		for (String prefix : prefixes) {
			// Argument order matters: child is the tested string and prefix the prefix. An empty
			// prefixes collection gives false, and an empty prefix matches every child.
			if (StringUtils.startsWithIgnoreCase(child, prefix)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns whether the s argument startsWith prefix argument when ignoring case.
	 *
	 * @param s Input string.
	 * @param prefix Prefix string that is compared against the s.
	 * @return Whether string s starts with prefix ignoring case.
	 */
	public static boolean startsWithIgnoreCase(String s, String prefix) {
		// Both sides are lowered with the default locale, so they are converted by the same rules.
		// An empty prefix always matches.
		if (s.toLowerCase().startsWith(prefix.toLowerCase())) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns whether the s argument endsWith suffix argument when ignoring case.
	 *
	 * @param s Input string.
	 * @param suffix Suffix string that is compared against the s.
	 * @return Whether string s ends with suffix ignoring case.
	 */
	public static boolean endsWithIgnoreCase(String s, String suffix) {
		if (s.toLowerCase().endsWith(suffix.toLowerCase())) {
			return true;
		}
		
		return false;
	}	
	
	/**
	 * Converts null argument to a "" string object.
	 * 
	 * TODO: Obsolete this method and use ensureNotNull instead.
	 *
	 * @param s Input string.
	 * @return "" if input string is null; otherwise, the sames string.
	 */
	public static String toString(String s) {
		return (s == null)? "" : s;
	}

	/**
	 * Returns the count occurrence of the char c in the string s. The number
	 * of the occurrence is 1-based. If the i-th occurrence of the character 
	 * is not found, return -1
	 * @param s The string to search in.
	 * @param c The character to search for.
	 * @param count The 1-based number of the occurrence.
	 * @return The index of the occurrence, or -1 if not found.
	 */
	public static int indexOf(String s, char c, int count) {
		// Delegates so a char search counts occurrences exactly like a one-character substring.
		return indexOf(s, "" + c, count);
	}
	
	/**
	 * Returns the count occurrence of the String subs in the string s. The number
	 * of the occurrence is 1-based. If the i-th occurrence of the char subs
	 * is not found, return -1
	 * @param s The string to search in.
	 * @param subs The substring to search for.
	 * @param count The 1-based number of the occurrence.
	 * @return The index of the occurrence, or -1 if not found.
	 */
	public static int indexOf(String s, String subs, int count) {
		int result = 0;
		
		// A count of zero or less skips the loop and returns 0, not -1. Matches may overlap
		// because each search restarts one past the previous match: "aaa" with "aa" and count 2
		// gives 0, then 1.
		for (int i = 0; i < count; i++) {
			// the first search starts at the beginning, later ones after the previous match
			result = s.indexOf(subs, i == 0 ? 0 : result + 1);
			if (result < 0) {
				return -1;
			}
		}
		
		return result;
	}
}
