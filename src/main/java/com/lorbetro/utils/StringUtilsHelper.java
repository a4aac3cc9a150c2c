/*
 * A string is null-or-empty only when it is null or has length zero; a string of spaces counts as
 * non-empty.
 */
package com.lorbetro.utils;

public class StringUtilsHelper
{
	public static boolean isNullOrEmpty(String value)
	{
		return value == null || value.length() == 0;
	}
}
