/*
 * Lets the user choose how the effect is triggered (touch, shake, or after a delay) and the delay
 * in seconds, and returns both to the caller. onCreate restores the previous choice from the
 * INITTYPE_SELECTED and INITTYPE_TIME_AMOUNT extras. clicked_OK, also reached through back, checks
 * the time and returns type codes 0 to 2.
 */
package com.torneto.crackscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

public class InitTypeActivity extends Activity{
	RadioGroup typeGroup;
	EditText timeInput;
	private int timeAmount;
	
	/**
	 * Maps radio ids to 0 touch, 1 shake and 2 time; any other id, including -1 when nothing is
	 * checked, becomes 1.
	 */
	private int radioIdToType(int checkedId) {
		switch (checkedId){
		case R.id.radio_ontouch:
			return 0;
		case R.id.radio_onshake:
			return 1;
		case R.id.radio_ontime:
			return 2;
		default: 
			return 1;
		}
	}
	
	/**
	 * Empty or non-numeric input gives -1, which the range check in clicked_OK rejects.
	 */
	private int parseTime (String input){
		try {
			return Integer.parseInt(input);
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}
	
	public void clicked_OK(View target) {
		int amount = parseTime(timeInput.getText().toString());
		// The accepted range is 3 to 120 inclusive. Input such as "2" or "abc" is replaced by 10
		// and a toast shows the range, but the result is still returned.
		if ((amount>120) || (amount < 3)) {
			amount = 10;
			String message = getResources().getString(R.string.incorrectTime_1) + " 3 - 120 s.";
			Toast.makeText(this,message, Toast.LENGTH_LONG).show();
		}
		
		Intent returnIntent = new Intent();
	    returnIntent.putExtra("INITTYPE_SELECTED", radioIdToType(typeGroup.getCheckedRadioButtonId()));
	    returnIntent.putExtra("INITTYPE_TIME_AMOUNT", amount);
	    setResult(RESULT_OK,returnIntent);    
	    finish();
	}
	
	@Override
	public void onBackPressed() {
		clicked_OK(null);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init_type);
		Bundle extras = getIntent().getExtras();
		timeAmount = extras.getInt("INITTYPE_TIME_AMOUNT");
		int type = extras.getInt("INITTYPE_SELECTED");
		typeGroup = findViewById(R.id.radioGroup1);
		// Codes outside 0 to 2 leave the group in the layout's default checked state.
		switch(type) {
		case 0:
			typeGroup.check(R.id.radio_ontouch);
			break;
		case 1:
			typeGroup.check(R.id.radio_onshake);
			break;
		case 2:
			typeGroup.check(R.id.radio_ontime);
			break;
		}
		
		timeInput = findViewById(R.id.et_inittype_time_amount);
		timeInput.setText(timeAmount + "");
		
		RadioButton button = findViewById(R.id.radio_onshake);
		final float scale = getResources().getDisplayMetrics().density;
		// Converts 10 dp to pixels with rounding; density 2.0 gives 20.5, truncated to 20 px,
		// which is added to each radio's left padding.
		int dpAsPixels = (int) (10*scale + 0.5f);
		button.setPadding(button.getPaddingLeft() + dpAsPixels, button.getPaddingTop(), button.getPaddingRight(), button.getPaddingBottom());
		button = findViewById(R.id.radio_ontime);
		button.setPadding(button.getPaddingLeft() + dpAsPixels, button.getPaddingTop(), button.getPaddingRight(), button.getPaddingBottom());
		button = findViewById(R.id.radio_ontouch);
		button.setPadding(button.getPaddingLeft() + dpAsPixels, button.getPaddingTop(), button.getPaddingRight(), button.getPaddingBottom());
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	
}
