/*
 * Checkbox preference whose title can wrap over several lines: after the support library binds the
 * row, it finds the title TextView by the platform id and turns off single-line mode.
 */
package syvito.somaligabay;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {

        // The superclass binds first and fills in the title view, so the change below is applied
        // after binding.
        super.onBindViewHolder(holder);

        TextView titleView =
                (TextView) holder.findViewById(android.R.id.title);

        // Rows whose layout has no view with this id stay as the superclass bound them.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
