/*
 * Handles a scanned barcode of no known kind by offering a single button that shows the decoded
 * text in a short toast.
 */
package com.google.zxing.client.android.result;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.sina.vdun.R;

/**
 * Shows the content of unknown barcodes in a toast.
 */
public class DefaultResultHandler extends ResultHandler {

  public DefaultResultHandler(Activity activity, ParsedResult result, Result rawResult) {
    super(activity, result, rawResult);
  }

  @Override
  public int getButtonCount() {
    // There is one button, and the two methods below ignore the index, so any index gives the same
    // label and the same action.
    return 1;
  }

  @Override
  public int getButtonText(int index) {
	  return R.string.button_2;
  }

  @Override
  public void handleButtonPress(int index) {
	  Context mContext=getActivity();
	  Toast.makeText(mContext, getResult().getDisplayResult(), Toast.LENGTH_SHORT).show();
  }

@Override
public int getDisplayTitle() {
	return R.string.button_3;
}
}
