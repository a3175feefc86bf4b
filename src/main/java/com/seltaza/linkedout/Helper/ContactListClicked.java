package com.seltaza.linkedout.Helper;

/**
 * Lets ContactListAdapter ask its screen to call the contact at a position.
 */
public interface ContactListClicked {
    void callNumber(int position);
}
