/*
 * Sets the inherited field a to dir plus "/iMake.db" once the super constructor has run.
 */
package imake.project;

import android.content.Context;

import org.scratchjr.android.a_2;

public class ProjectDatabase extends a_2
{
	public ProjectDatabase(Context context, String dir)
	{
		super(context);
		this.a = dir+"/iMake.db";
	}

}
