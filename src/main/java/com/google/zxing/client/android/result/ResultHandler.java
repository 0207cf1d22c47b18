package com.google.zxing.client.android.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * What the scanner does with one decoded code: its title, its buttons and what they do.
 */
public abstract class ResultHandler {
  private final Activity activity;
  private final ParsedResult result;

  protected ResultHandler(Activity activity, ParsedResult result, Result rawResult) {
    this.activity = activity;
    this.result = result;
  }

  public Activity getActivity() {
    return activity;
  }

  public ParsedResult getResult() {
    return result;
  }

  public abstract int getButtonCount();

  public abstract int getButtonText(int index);

  public abstract void handleButtonPress(int index);

  public abstract int getDisplayTitle();
}
