package com.lanteza.util;

import java.io.File;

/**
 * Stands in for the media server's API: file helpers.
 */
public class FileUtils
{
	// Renames an existing file to the first free name beside it: name_1.ext, name_2.ext, ...
	public static void versionFile(File file)
	{
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		String ext = dot < 0 ? "" : name.substring(dot);
		File versioned;
		int version = 0;
		do
			versioned = new File(file.getAbsoluteFile().getParentFile(), base + "_" + (++version) + ext);
		while (versioned.exists());
		file.renameTo(versioned);
	}
}
