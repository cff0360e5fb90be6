// Stand-in for the maker's promotion service SDK (not served by any registry): new-mark callbacks of
// the "Top apps" entry.
package com.service.promotion.model.topapps.listener;

public interface NewMarkStateListener {

	void showNewMark();

	void hideNewMark();
}
