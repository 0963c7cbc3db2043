package com.sollario.android.reader.framework.core;

/**
 * An image named by the settings: where it is downloaded from and the file name it is stored under.
 */
public class PS_Resource
{
	public String url;
	public String filePath;

	public PS_Resource(String url, String filePath)
	{
		this.url = url;
		this.filePath = filePath;
	}
}
