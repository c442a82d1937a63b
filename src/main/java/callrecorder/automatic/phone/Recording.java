/*
 * Plain data holder for one recorded call whose public fields other code fills and reads; only
 * mStarred and mIncoming get explicit defaults (false).
 */
package callrecorder.automatic.phone;

import android.net.Uri;

import java.io.File;

public class Recording
{
    public File mFile;
    public String mNumber;
    public String mName;
    public long mTimeStamp;
    public long mDuration;
    public String mContactId;
    public Uri mPhotoUri;
    public String mPath;
    public String mDateString;
    public String mDurationString;
    public boolean mStarred = false;
    public boolean mIncoming = false;
    public int mSeconds;
    public String mNote;
}
