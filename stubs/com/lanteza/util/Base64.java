// Stand-in: the real class turns a number into one of the writer's hidden strings. This one only
// answers a four-character placeholder of the number, so that every atom header gets its four type bytes.
package com.lanteza.util;

public class Base64
{
	public static String split(int n, String unused)
	{
		return String.format("%04d", n);
	}
}
