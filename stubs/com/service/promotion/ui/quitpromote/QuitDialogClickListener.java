// Stand-in for the maker's promotion service SDK (not served by any registry): quit dialog clicks.
package com.service.promotion.ui.quitpromote;

public interface QuitDialogClickListener {

	void onRightBtnClick();

	void onMiddleReserveClick();

	void onLeftBtnClick();

	void onCenterAdsReserveClick();
}
