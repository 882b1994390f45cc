/*
 * Resolves names inside a project's iMakeFiles folder and opens, deletes or returns that folder.
 * The constructor creates the folder on first use. For a project named iMake, it also seeds the
 * folder and a sibling iMake.db by copying from one of two source directories under the base path.
 */
package imake.project;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import app.util.FileUtils;

public class ProjectFiles
{
	private final String directory;
	
	public ProjectFiles(String dir0, String project_name)
	{
		String dir = joinPath(dir0, project_name);
		this.directory = dir + "/iMakeFiles";
		File d = new File(directory);
		// Seeding runs only inside this branch, so a project whose folder already exists is never
		// overwritten.
		if (!d.exists())
		{
			d.mkdirs();
			if (project_name.equals("iMake"))
			{
				// With dir0 = /x, the source is /x/iMake/iMake/iMake.db, copied to
				// /x/iMake/iMake.db. If that source is absent, the other directory under /x is
				// used.
				File f = new File(dir0 +"/iMake/iMake/iMake.db");
				if (f.exists())
				{
					FileUtils.copyFile(dir0+"/iMake/iMake/iMake.db",dir+"/iMake.db");
					FileUtils.copyDirectory(dir0+"/iMake/iMake/iMakeFiles",directory,true);
				}
				else 
				{
					FileUtils.copyFile(dir0+"/BitMake/iMake.db",dir+"/iMake.db");
					FileUtils.copyDirectory(dir0+"/BitMake/iMakeFiles",directory,true);
				}
			}
		}		
	}
	
	/**
	 * Joins with one slash and does no normalising, so a path ending in a slash produces a double
	 * slash.
	 */
	public static String joinPath(String path, String child)
	{
		return path +"/"+child;
	}
	
	public boolean deleteFile(String name)
	{
		String fullpath = directory + "/" + name;
		return (new File(fullpath)).delete();
	}

	public File getDirectory()
	{
		return new File(this.directory);
	}
	
	public FileInputStream openInput(String name) throws FileNotFoundException
	{
		final String fullpath = directory + "/" + name;
		return new FileInputStream(fullpath);
	}
	
	public FileOutputStream openOutput(String name, int mode) throws FileNotFoundException
	{
		final String fullpath = directory + "/" + name;
		// Any mode other than Context.MODE_APPEND truncates an existing file.
		final boolean append = (mode==Context.MODE_APPEND);		
		return  new FileOutputStream(fullpath, append);
	}
}
