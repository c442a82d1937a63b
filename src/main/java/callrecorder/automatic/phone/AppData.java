/*
 * Lazily created single shared holder for in-memory app state: recordings split into incoming,
 * outgoing and starred lists, three lists of strings, and notes keyed by string.
 */
package callrecorder.automatic.phone;

import java.util.ArrayList;
import java.util.HashMap;

public class AppData {
	ArrayList<String> mBackupList;
	static AppData mAppData;
	
	public ArrayList<Recording> mIncomingCalls;
	public ArrayList<Recording> mOutGoingCalls;
	public ArrayList<Recording> mStarredCalls;
	
	public ArrayList<String> mExcluded;
	public ArrayList<String> mIncluded;
	public ArrayList<String> mSpecific;
	public HashMap<String, String> mNotes;

	/**
	 * Only mNotes is created here; every list field stays null until other code assigns it.
	 */
	private AppData() {
		mNotes = new HashMap<String, String>();			
	}
	
	public static AppData getInstance() {
		if (mAppData == null) {
			mAppData = new AppData();
		}
		return mAppData;
	}
}
