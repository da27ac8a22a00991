/*
 * Asks the user for a label for a new tracked address and reports the result to the hosting
 * activity. The host must implement OnAddNewTrackAddressListener; onAttach enforces this, so the
 * button handlers can cast the stored activity without checking. OK passes a non-blank label to
 * onAddTrackAddress, and Cancel calls onCancelAddTrackAddress.
 */
package com.valderix.tracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class ConfirmNewAddressDialog extends SherlockDialogFragment {

	public final static String CONFIRM_DIALOG_TAG = "CONFIM_DIALLOAG_TAG";
	
	public interface OnAddNewTrackAddressListener{
		void onAddTrackAddress(String label);
		void onCancelAddTrackAddress();
	}
	private Activity mActivity;
	private EditText label;
	static ConfirmNewAddressDialog newInstance() {
		return new ConfirmNewAddressDialog();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Failing here at attach time means the casts in both click handlers cannot throw later.
		if (!(activity instanceof OnAddNewTrackAddressListener)){
			throw  new ClassCastException("attached activity should implement AddNewTrackAddress");
			
		}
		mActivity = activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.confirm_new_dialog, null);
		// Kept in a field so that getLabel can read whatever text is in the box when OK is
		// pressed.
		label = (EditText) v.findViewById(R.id.confirm_map_dialog_label);
		return builder.setTitle("Add New Address")
				.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						OnAddNewTrackAddressListener  listener = (OnAddNewTrackAddressListener)mActivity;
						String labStr = getLabel();
						// A label of only spaces is rejected with a toast and the listener is not
						// called. A label that is accepted is passed on untrimmed, so " Home "
						// reaches the listener with its spaces.
						if (labStr == null || labStr.trim().length() == 0) {
							Toast.makeText(mActivity,"address label can not be empty.", Toast.LENGTH_SHORT).show();
							
						}else{
							listener.onAddTrackAddress(labStr);
						}

						
					}})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						OnAddNewTrackAddressListener  listener = (OnAddNewTrackAddressListener)mActivity;
						listener.onCancelAddTrackAddress();
					}})
				.setView(v).create();
	}
	
	private String getLabel() {
		return label.getText().toString();
	}

}
