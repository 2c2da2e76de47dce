/*
 * Stand-in for the Lenovo pay SDK (a billing service that no registry serves): a payment request
 * that keeps the parameters and the dialog look it is given, for PaySDKApi to log.
 */
package com.lenovo.paysdk;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.LinkedHashMap;
import java.util.Map;

public class PayRequest {
	final Map<String, String> params = new LinkedHashMap<String, String>();
	String vipBgImage = null;
	Drawable okButton = null;
	Drawable cancelButton = null;

	public void addParam(String name, String value) {
		params.put(name, value);
	}

	public void setVipBgImageUI(String filename, ViewGroup.LayoutParams layoutParams) {
		vipBgImage = filename;
	}

	public void setOKButtonUI(RelativeLayout.LayoutParams layoutParams, Drawable drawable) {
		okButton = drawable;
	}

	public void setCancleButtonUI(RelativeLayout.LayoutParams layoutParams, Drawable drawable) {
		cancelButton = drawable;
	}
}
