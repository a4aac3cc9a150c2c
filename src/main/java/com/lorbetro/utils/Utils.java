package com.lorbetro.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils
{
	private static final int BUFFER_SIZE = 1024;

	/** Copies the input to the output until the input ends. */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException
	{
		byte[] bytes = new byte[BUFFER_SIZE];
		int count;
		while ((count = is.read(bytes, 0, BUFFER_SIZE)) != -1)
			os.write(bytes, 0, count);
	}
}
