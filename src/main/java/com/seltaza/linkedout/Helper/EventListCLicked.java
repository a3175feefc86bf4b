package com.seltaza.linkedout.Helper;

/**
 * Lets SearchEventAdapter report the position of a tapped event row.
 */
public interface EventListCLicked {
    void eventClicked(int position);
}
