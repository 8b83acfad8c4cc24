/*
 * Checkbox preference whose title may wrap onto several lines instead of being cut to one; its
 * constructors pass straight through to CheckBoxPreference, so it can be inflated from XML or
 * built in code.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import android.content.Context;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;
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

        // allow the title to wrap on several lines
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // The bound layout may have no view with android.R.id.title, and then the title is left as
        // it is.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
