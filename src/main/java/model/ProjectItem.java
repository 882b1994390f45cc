package model;

/**
 * One cell of the all-projects grid: the ".bitapp" folder name, the project title, the cover
 * file name under blkImage ("" when there is none) and the modification time text.
 */
public class ProjectItem {
    public String fileName;
    public String title;
    public String imageName;
    public String timeText;
}
