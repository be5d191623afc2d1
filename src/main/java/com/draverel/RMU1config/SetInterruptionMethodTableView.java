/*
 * Lists the interruption methods from a string resource and lets the user pick one for the unit
 * chosen by selectedRmu in the shared Rmu1Status. A row's position is the stored method code. A
 * tap writes it to paramData for the main unit, or to XL slot selectedRmu - 1 for a sub-unit, then
 * pops the back stack. A row is highlighted when its position equals the stored code. Both the tap
 * and the highlight act only while mBTService is non-null.
 */
package com.draverel.RMU1config;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class SetInterruptionMethodTableView extends TableViewContainer implements AdapterView.OnItemClickListener
{
	private static final String TAG = SetInterruptionMethodTableView.class.getSimpleName();

	private InterruptionMethodListAdapter mAdapter;

	public SetInterruptionMethodTableView() {
		Log.d(TAG, "New SetInterruptionMethodTableView View");
	}

	public static SetInterruptionMethodTableView newInstance() {
		return new SetInterruptionMethodTableView();
	}

	@Override
	public final String getTAG() {
		return TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Set an adapter for ListFragment items
		mAdapter = new InterruptionMethodListAdapter(getContext());
		setListAdapter(mAdapter);

		// Register for item click update
		getListView().setOnItemClickListener(this);

		// The list is filled only after the adapter is attached and the click listener is
		// registered.
		mAdapter.updateData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reattaches the adapter created in onActivityCreated.
		setListAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (mBTService != null) {

			// Store the selected method for the selected RMU.
			if (MBP_STRUCTS.rmu1Status.selectedRmu == 0)
				MBP_STRUCTS.rmu1Status.paramData.interruptionMethod = (byte)position;
			else
				MBP_STRUCTS.rmu1Status.paramXlData.interruptionMethod[MBP_STRUCTS.rmu1Status.selectedRmu - 1] = (byte)position;

			if (getActivity() != null)
				getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public void updateUI() {
		super.setTitle("Set Interruption Method");

		// updateUI can run before onActivityCreated has created the adapter.
		if (mAdapter == null)
			return;

		mAdapter.updateData();
	}

	class InterruptionMethodListAdapter extends CustomListAdapter {

		class ViewHolder {
			TextView textView;
		}

		InterruptionMethodListAdapter(Context context) {

			this.configure(context);
		}

		@Override
		public void updateData() {

			// Clears first so that repeated calls don't duplicate rows.
			clearData();

			String[] options = getResources().getStringArray(R.array.interruption_methods);

			for (String option : options) {
				addItem("TABLE_KEY_ITEM", option);
			}

			notifyDataSetChanged();
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			getItemViewType(position);

			// A recycled row is bound again like a new one, so its text and highlight follow the data.
			View view = (convertView != null) ? convertView : mInflater.inflate(R.layout.item_row, parent, false);
			// A new holder is made on every call and set as the tag; nothing here reads the tag
			// back.
			ViewHolder holder = new ViewHolder();
			holder.textView = view.findViewById(R.id.text);

			holder.textView.setText(getText(position));

			// The current method is highlighted using the same position-to-code mapping as
			// onItemClick.
			if (mBTService != null) {

				// Highlight the currently selected method
				int color = R.color.white;
				int selectedMethod = MBP_STRUCTS.rmu1Status.selectedRmu == 0 ? MBP_STRUCTS.rmu1Status.paramData.interruptionMethod : MBP_STRUCTS.rmu1Status.paramXlData.interruptionMethod[MBP_STRUCTS.rmu1Status.selectedRmu - 1];
				if (position == selectedMethod) {
					color = R.color.tableViewCellSelected;
				}
				// No color is set while the fragment has no context, since ContextCompat.getColor
				// needs one.
				if (SetInterruptionMethodTableView.this.getContext() != null)
					view.setBackgroundColor(ContextCompat.getColor(SetInterruptionMethodTableView.this.getContext(),color));
			}
			view.setTag(holder);

			return view;
		}
	}
}
