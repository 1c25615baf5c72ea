package com.tornerix.moveapps;

import android.view.View;
import android.widget.AdapterView;

class DisableBloatwareFragmentSectionClosure implements AdapterView.OnItemClickListener {
	final DisableBloatware.FragmentSection section;

	DisableBloatwareFragmentSectionClosure(DisableBloatware.FragmentSection section) {
		this.section = section;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		HPInfo temp_pi = (HPInfo) parent.getAdapter().getItem(position);
		DisableBloatware.openDetails(temp_pi.pname, section.getActivity());
	}
}
