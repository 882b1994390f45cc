/*
 * Plain mutable holder of one project's settings, filled by ProjectFactory.createProject.
 */
package imake.project;

public class ProjectData
{
	public String name;	
	public int type;
	public String program;
	public String[] sensorNames;
	public String eventStatusJson;
	public int[] sensorIndices;
}
