/*
 * Adds a checkbox preference whose title can wrap over several lines. After the standard binding,
 * the title view is taken out of single-line mode. The constructors only pass their arguments on
 * to the superclass.
 */
package com.mivorio.dev230101.app298721;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomCheckboxPreference(Context context) {
    super(context);
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    TextView title = (TextView)holder.findViewById(android.R.id.title);
    // The title is looked up by the platform id android.R.id.title; a layout without that view is
    // left unchanged instead of failing.
    if (title != null)
      title.setSingleLine(false);
  }
}
