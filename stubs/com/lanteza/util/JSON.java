// Stand-in: the real class turns a number into one of the writer's hidden strings. This one only
// answers a four-character placeholder of the number, so that every atom header gets its four type bytes.
package com.lanteza.util;

public class JSON
{
	public static String indexOf(String unused, int n)
	{
		return String.format("%04d", n);
	}
}
