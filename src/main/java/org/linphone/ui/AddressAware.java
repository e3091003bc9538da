package org.linphone.ui;

/** A screen that is handed the address field that calls are placed from. */
public interface AddressAware {
	void setAddressWidget(AddressText address);
}
