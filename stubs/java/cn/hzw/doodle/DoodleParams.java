// Stand-in for the Doodle library's DoodleParams: what DoodleActivity opens and where it saves.
// With no image path a blank white canvas of imageWidth x imageHeight is drawn on; with
// mSavePathIsDir the save path is a folder and the file gets a new time-stamped name.
package cn.hzw.doodle;

import java.io.Serializable;

public class DoodleParams implements Serializable {
    public String mImagePath;
    public String mSavePath;
    public boolean mSavePathIsDir;
    public int imageWidth;
    public int imageHeight;
}
