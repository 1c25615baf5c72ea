// Stand-in for the old support library's TintSpinner, which no served version holds: the served
// AppCompatSpinner under the old name.
package android.support.v7.internal.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;

public class TintSpinner extends AppCompatSpinner {
	public TintSpinner(Context context) {
		super(context);
	}
}
