/*
 * A white View that stays fully transparent until a blink animation, loaded from a resource in the
 * constructor, runs. The listener raises the view to half opacity when the animation starts and
 * drops it back to transparent when the animation ends.
 */
package com.velderex.mobile.photobooth.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class BlinkingView extends View implements Animation.AnimationListener {
  private Animation anim;

  public BlinkingView(Context context) {
    this(context, null);
  }

  public BlinkingView(Context context, AttributeSet set) {
    this(context, set, 0);
  }

  public BlinkingView(Context context, AttributeSet set, int defStyle) {
    super(context, set, defStyle);

    setBackgroundColor(Color.WHITE);
    anim = AnimationUtils.loadAnimation(context, 2130771980);
    anim.setAnimationListener(this);
    setAlpha(0);
  }

  public void startBlinking() {
    // Set on each call, so the animation keeps repeating until stopBlinking clears it.
    anim.setRepeatCount(Animation.INFINITE);
    startAnimation(anim);
  }

  public void stopBlinking() {
    clearAnimation();
  }

  public void onAnimationEnd(Animation animation) {
    setAlpha(0);
    clearAnimation();
  }

  public void onAnimationRepeat(Animation animation) {
  }

  public void onAnimationStart(Animation animation) {
    setAlpha((float)0.5);
  }
}
