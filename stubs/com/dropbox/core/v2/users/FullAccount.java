// Stand-in for the Dropbox SDK (see README): the linked account, by its display name.
package com.dropbox.core.v2.users;

public class FullAccount {
    private final Name mName;

    public FullAccount(String displayName) {
        mName = new Name(displayName);
    }

    public Name getName() {
        return mName;
    }

    public static class Name {
        private final String mDisplayName;

        Name(String displayName) {
            mDisplayName = displayName;
        }

        public String getDisplayName() {
            return mDisplayName;
        }
    }
}
