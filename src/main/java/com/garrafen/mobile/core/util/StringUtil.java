package com.garrafen.mobile.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String Utils
 */
public class StringUtil {

	/**
	 * byte2hex: byte array transfer to hex string
	 * 
	 * @param inData byte array
	 * @return hex string
	 */
	public static String byte2hex(byte[] inData) {
		// Throws NullPointerException for a null array; an empty array gives "".
		String outData = "";
		for (int i = 0; i < inData.length; i++) {
			// Masking with 0xFF turns a negative byte into 0..255, so -1 becomes "ff" and not
			// "ffffffff".
			String hex = Integer.toHexString(inData[i] & 0xFF);
			if (hex.length() != 1) {
				outData += hex;
			} else {
				// Pads to two digits, so 0x0A becomes "0A" and every byte yields exactly two
				// characters.
				outData += "0" + hex;
			}
		}
		return outData.toUpperCase();
	}
	
	/**
	 * Joins the array with ","
	 * @param array
	 * @return
	 */	
	public static String concat(int[] array)
	{
		return concat(array, ",");
	}
	
	/**
	 * 
	 * @param array
	 * @param seperator
	 * @return
	 */
	public static String concat(int[] array, String seperator)
	{
		StringBuffer buf = new StringBuffer( array.length * 2);
		// Each element is prefixed with the separator, and the first one is then stripped by
		// substring.
		for (int i=0; i<array.length; i++) buf.append(seperator).append(array[i]); 
		// Only an empty array leaves the buffer shorter than the separator, with the empty
		// separator as the exception, where substring(0) is already "".
		if (buf.length() < seperator.length())
			return "";
		return buf.substring( seperator.length() );
	}
	
	/**
	 * Joins the array with ","
	 * @param array
	 * @return
	 */
	public static String concat(Object[] array)
	{
		return concat(array, ",");
	}
	
	/**
	 * 
	 * @param array
	 * @param beginIndex
	 * @param endIndex
	 * @return
	 */
	public static String concat(Object[] array, int beginIndex, int endIndex)
	{
		return concat(array, ",", beginIndex, endIndex);
	}
	
	/**
	 * 
	 * @param array
	 * @param seperator
	 * @return
	 */
	public static String concat(Object[] array, String seperator)
	{
		return concat(array, seperator, 0, array.length);
	}
	
	/**
	 * 
	 * @param array
	 * @param seperator
	 * @param beginIndex
	 * @param endIndex
	 * @return
	 */
	public static String concat(Object[] array, String seperator, int beginIndex, int endIndex)
	{
		StringBuffer buf = new StringBuffer( array.length * 2);
		// The bounds are clamped: a negative begin yields no elements, and an end past the array
		// length stops at the length.
		for (int i=beginIndex; i>=0 && i<endIndex && i<array.length; i++) buf.append(seperator).append(array[i]); 
		if (buf.length() < seperator.length())
			return "";
		else
			return buf.substring( seperator.length() );
	}
	
	/**
	 * Joins the map keys with ","
	 * @param map
	 * @return
	 */
	public static String concatKey(Map<?, ?> map)
	{
		return concatKey(map, ",");
	}
	
	
	/**
	 * 
	 * @param map
	 * @param seperator
	 * @return
	 */
	public static String concatKey(Map<?, ?> map, String seperator)
	{
		StringBuffer buf = new StringBuffer( 128 );
		
		Iterator<?>  iter = map.keySet().iterator(); 
		// The first key is written without a separator so no leading one needs stripping; an empty
		// map gives "".
		if( iter.hasNext())
			buf.append(iter.next());
		
		while( iter.hasNext() )
		{
			buf.append(seperator).append( iter.next()); 
		}
		return buf.toString();
	}
	
	/**
	 * encryptStr: MD5 digest of a string as upper-case hex
	 * 
	 * @param str
	 * @return
	 */
	public static String encryptStr(String str) {
		byte[] inByteArray = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// Uses the platform default charset, so the digest of non-ASCII text depends on the
			// device.
			messageDigest.update(str.getBytes());
			inByteArray = messageDigest.digest();
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		}
		// If MD5 is unavailable inByteArray stays null and byte2hex throws NullPointerException.
		return byte2hex(inByteArray);
	}
	
	
	/**
	 * Url 转码
	 * @param s 要转码的Url地址 
	 * @return  已转码地址
	 */
	public static String escapeUrl(String s)
	{
		try 
		{
			return URLEncoder.encode(s, "gbk");
		} 
		catch (UnsupportedEncodingException e) 
		{
		}
		return s;
	}
	
	/**
	 * 
	 * @param src
	 * @param parameters
	 * 例: format("I am {0},my name is {1}", "a boy","coder")   
	 *     结果: "I am a boy,my name is coder"
	 * @return
	 */
	public static String format(String src, Object... parameters)
	{
		String result = src;
		for (int i=0; i<parameters.length; ++i)
		{
			// Placeholders are replaced in index order, so a parameter that contains "{1}" is
			// itself replaced on the next pass.
			result = result.replace("{"+String.valueOf(i)+"}", parameters[i] != null ? parameters[i].toString() : "");
		}
		return result;
	}
	
	/**
	 * 
	 * @param src
	 * @param parameters
	 * 例: format("I am {0},my name is {1}", "a boy","coder")   
	 *     结果: "I am a boy,my name is coder"
	 * @return
	 */
	public static String format(String src, String... parameters)
	{
		String result = src;
		for (int i=0; i<parameters.length; ++i)
		{
			// A null parameter throws NullPointerException here, unlike the Object overload, which
			// substitutes "".
			result = result.replace("{"+String.valueOf(i)+"}", parameters[i]);
		}
		return result;
	}
	
	/**
	 * Removes tags in angle brackets
	 * @param value
	 * @return
	 */
	public static String getPureText(String value)
	{
		// The non-greedy match removes each tag on its own, so "<b>x</b>" becomes "x" and not "".
		return value.replaceAll("<(.*?)>", "");
	}
	
	
	/**
	 * @param  srcStr 待检测的字符串
	 * @return 如果srcStr为null或者长度为零，返回true
	 */
	public static boolean isEmpty(String srcStr)
	{
		return srcStr == null || srcStr.length() == 0;
	}
	
	
	/**
	 * 将array中的元素用separator连接
	 * 例: join({1,2,3}, ".") = "1.2.3"
	 * @param array
	 * @param separator
	 * @return
	 */
	public static String join(int[] array, String separator)
	{

		StringBuffer stringBuffer = new StringBuffer(1024);
		for (int i=0; i<array.length; i++)
		{
			stringBuffer.append(separator);
			stringBuffer.append(array[i]);
		}
		// An empty array gives "", and substring then skips the leading separator.
		if (stringBuffer.length() <= 0)
			return stringBuffer.toString();

		return stringBuffer.substring( separator.length() );
	}
	
	/**
	 * 将array中的元素用separator连接
	 * 例: join({"i","am","me"}, ".") = "i.am.me"
	 * @param array
	 * @param separator
	 * @return
	 */
	public static String join(String[] array, String separator)
	{
		StringBuffer stringBuffer = new StringBuffer(1024);
		for (int i=0; i<array.length; i++)
		{
			stringBuffer.append(separator);
			stringBuffer.append(array[i]);
		}
		if (stringBuffer.length() <= 0)
			return stringBuffer.toString();
		
			return stringBuffer.substring( separator.length() );
		}
	
	/**
	 * 匹配pattern，并返回最后一个group
	 * 例: match("slkdj lkjdfi wdf", "slkdj (\\w+) wd") = lkjdfi
	 * @param pattern
	 * @return
	 */
	public static String match(String inputString, String pattern)
	{
		String result = "";
		try
		{
			Pattern p = Pattern.compile( pattern );
			Matcher ma = p.matcher(inputString);
			if (ma.find())
			{
				// groupCount() is the last group index; with no groups this is group 0, the whole
				// match.
				result = ma.group(ma.groupCount());
			}
		}
		catch (Exception e){
		}
		return result;
	}
	
	/**
	 * 
	 * @param s
	 * @return
	 */
	public static String nullToStr(String s) 
	{
		return s != null ? s : "";
	}
	
	/**
	 * 
	 * @param source
	 * @param replaceTarget
	 * @param replacement
	 * @return
	 */
	public static String replace(String source, String replaceTarget, String replacement) 
	{
		return source != null ? source.replace(replaceTarget, replacement) : null;
	}
	
	public static String replace (String source, Map<String, String> reptileMap)
	{
		Set<Entry<String, String>> entrySet = reptileMap.entrySet();
		Iterator<Entry<String, String>> iterator = entrySet.iterator();
		
		String ss = source;
		while( iterator.hasNext() )
		{
			Entry<String, String> entry = iterator.next();
			String key = entry.getKey();
			String value = entry.getValue();
			if( value == null ){
				value = "";
			}
			// Replacements follow the map's iteration order, so keys overlapping earlier results
			// depend on it.
			ss = ss.replace(key, value);
		}
		
		return ss;
	}
	
	/**
	 * 将input中的非ISO8859-1的字符编码成%??的形式，注意这个函数不是URLEncoder.encode的替代品
	 * @param input
	 * @return
	 */
	public static String toUtf8String(String input)
	{
		StringBuffer sb = new StringBuffer();
	 
		for (int i = 0; i < input.length(); i++) 
		{
		    char c = input.charAt(i);
		    // Chars 0..255 are copied as they are; only chars above that are percent-encoded.
		    if (c >= 0 && c <= 255)
		    {
		    	sb.append(c);
		    }
		    else{
			    byte[] b;
			    try {
			        // A single char that is a surrogate half cannot be encoded alone; getBytes
			        // then yields the charset's replacement byte rather than throwing.
			        b = Character.toString(c).getBytes("utf-8");
			    } catch (Exception ex) {
			        b = new byte[0];
			    }
			    for (int j = 0; j < b.length; j++) {
			        int k = b[j];
			        // Bytes are mapped to 0..255; every non-ASCII UTF-8 byte is at least 0x80, so
			        // two hex digits are always produced, e.g. "%E4".
			        if (k < 0)
			            k += 256;
			        sb.append("%" + Integer.toHexString(k).toUpperCase());
			    }
		    }
		}
		String result = sb.toString();
		sb.delete(0, sb.length());
		sb.setLength(0);
        return result;
	}
	
	/**
	 * 
	 * @param s
	 * @return
	 */
	public static String trim(String s) 
	{
		return s != null ? s.trim() : "";
	}
	
	/**
	 * 
	 * @param source
	 * @param pattern
	 * @return
	 */
	public static String trimLeft(String source, String pattern)
	{
		if (pattern == null)
			return source;
		int iLength = pattern.length();
		if (iLength <= 0)
			return source;
		
		StringBuffer inputBuf = new StringBuffer(source );
		// Strips repeated prefixes: trimLeft("aaab","a") is "b".
		while (iLength <= inputBuf.length() && inputBuf.substring(0, iLength).equals(pattern)) 
		{
			inputBuf.delete(0, iLength);
		}
		return inputBuf.toString();
	}
	
	
	/**
	 * 
	 * @param source
	 * @param pattern
	 * @return
	 */
	public static String trimRight(String source, String pattern)
	{
		if (pattern == null)
			return source;
		int iLength = pattern.length();
		if (iLength <= 0)
			return source;
		
		int inputBufLength = source.length();
		StringBuffer inputBuf = new StringBuffer(source );
		// Strips repeated suffixes from the end: trimRight("xabab","ab") is "x".
		while (iLength <= inputBufLength && 
				inputBuf.substring(inputBufLength - iLength, inputBufLength).equals(pattern)) 
		{
			inputBufLength -= iLength;
			inputBuf.setLength(inputBufLength);
		}
		return inputBuf.toString();

	}
	
	/**
	 * 把gbk编码的Url转换回普通字符串
	 * @param s 要转码的UrL地址
	 * @return  转码后的地址
	 */
	public static String unescapeUrl(String s)
	{
		try 
		{
			return URLDecoder.decode(s, "gbk");
		} 
		catch (UnsupportedEncodingException e) 
		{
		}
		return s;
	}
	
}
