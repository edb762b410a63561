package com.brilevio.android;

import com.torrivia.android.paymentgateway.PaymentApplication;

/**
 * Declares no members, so it behaves exactly like PaymentApplication.
 */
public class BaseApplication extends PaymentApplication {
	
}
