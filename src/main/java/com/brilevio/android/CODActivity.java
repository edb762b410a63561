/*
 * Runs a two-panel cash-on-delivery purchase: the subscription panel lists packages as checkboxes,
 * all checked at first, and the shipping panel collects the address. Toggling a checkbox or
 * changing the duration spinner recalculates the charges through getCalculatedCOD. Continue
 * collects the checked package ids into packagebuilder and switches to the shipping panel.
 * Purchase copies the form into user and stores it, validates it, then calls
 * server.requestPurchaseCOD on a background thread. The result comes back to
 * postalRegister_handler as message 0 for success or 1 for failure. Purchase depends on Continue
 * having filled packagebuilder first.
 */
package com.brilevio.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brilevio.android.base.BaseActivity;
import com.brilevio.android.base.DataHelper;
import com.brilevio.android.base.R;
import com.brilevio.android.base.User;

import java.util.ArrayList;

public class CODActivity extends BaseActivity {

	private EditText fullName, emailId, mobileNo, addressLine1, addressLine2,pinCode;

	private AutoCompleteTextView city;

	private TextView subscriptionCharges, codCharges, totalCharges;

	private LinearLayout packageLyt;

	private Spinner state, country, subscriptionDuration;

	private Button purchaseBtn, continueBtn, cancelBtn;

	private User user;

	private ProgressDialog codProgressDialog;
	
	private String[] cityList;
	
	/**
	 * Parallel to packageList: checkBox[i] stands for package id packageList[i].
	 */
	private CheckBox checkBox[];
	
	private String[] packageList,packageName;

	private View subscriptionDetailsView, shippingDetailsView;

	/**
	 * Ids of the checked packages, rebuilt from checkbox state on every getPackagesSelected call.
	 */
	private ArrayList<String> packageSelected;

	/**
	 * Comma-joined selected ids written by Continue and read by the purchase thread.
	 */
	private StringBuilder packagebuilder;
	String pkgName;

	/**
	 * Starts at 1; the duration listener replaces it with the spinner position plus one, so
	 * position 2 gives 3 months.
	 */
	int months = 1;

	// Handler to update ui from another thread
   Handler postalRegister_handler = new Handler() {
	   
		// Runs on the thread that created the handler, the main thread here, so the background
		// purchase thread can hand its result to the UI. The progress dialog is dismissed before
		// either result dialog is shown.
		@Override
		public void handleMessage(Message msg) {
			if (codProgressDialog != null && codProgressDialog.isShowing()) {
				codProgressDialog.dismiss();
			}
			switch (msg.what) {
			case 0:
			 // Success clears the selection; pressing OK on either result dialog closes the
			 // activity.
			 packageSelected.clear();
			 new AlertDialog.Builder(dialogTheme)
			 .setMessage("Thank you for your purchase. We have initiated the process and you will soon receive your Promo Code to unlock the Premium features.")
			 .setTitle("Thank you!!" )
			 .setCancelable(true)
			 .setNeutralButton(android.R.string.ok,new DialogInterface.OnClickListener()
				    {
			      public void onClick(DialogInterface dialog, int whichButton)
			      {
			        dialog.dismiss();
			        finish();
			      }
			     }).show();
				
				break;
			case 1:
				 new AlertDialog.Builder(dialogTheme)
				 .setMessage("Purchase failed .")
				 .setTitle("Please try again !" )
				 .setCancelable(true)
				 .setNeutralButton(android.R.string.ok,new DialogInterface.OnClickListener()
					    {
				      public void onClick(DialogInterface dialog, int whichButton)
				      {
				        dialog.dismiss();
				        finish();
				      }
				     }).show();
				
				break;

			default:
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set initial layout
		setContentView(R.layout.userdetail);
		
		pkgName =getIntent().getStringExtra("pkg");

		// initialize all the views from userdetail.xml
		initializeViews();

	}
	
	
	/**
	 * Gets the count of the package selected by the member.
	 * @return
	 */
	public  int getPackagesSelected()
	{
		
		// Clears the list before refilling it, so repeated calls never pile up duplicates. For
		// example, with three boxes where only the first and third are checked, the list becomes
		// [id0, id2] and 2 is returned. With no checkboxes built, the list is left as it was.
		if (checkBox != null && packageSelected!=null)
        {
           packageSelected.clear();
           for (int i=0;i<packageList.length;i++)
            {
                if (checkBox[i].isChecked())
                {
                
                	packageSelected.add(packageList[i]);

                }
            }
        }
		
		return packageSelected.size();
		
	}
	
	private void initializeViews() {

		subscriptionDetailsView = findViewById(R.id.showpriceLayout);
		shippingDetailsView = findViewById(R.id.captureDetails);
		 packageLyt=(LinearLayout)findViewById(R.id.cod_chargesLyt);
		purchaseBtn = (Button) findViewById(R.id.btn_PurChase);
		continueBtn = (Button) findViewById(R.id.btn_continue);
		cancelBtn = (Button) findViewById(R.id.btn_cancelPurchase);

		fullName = (EditText) findViewById(R.id.postal_fullName);
		emailId = (EditText) findViewById(R.id.postal_Email);
		addressLine1 = (EditText) findViewById(R.id.postal_addressline1);
		addressLine2 = (EditText) findViewById(R.id.postal_addressline2);
		mobileNo = (EditText) findViewById(R.id.postal_mobileNo);
		pinCode = (EditText) findViewById(R.id.postal_pincode);

		subscriptionCharges = (TextView) findViewById(R.id.sub_Charges);
		subscriptionCharges.setText("300");
		codCharges = (TextView) findViewById(R.id.cod_charges);
		codCharges.setText("Free");

		totalCharges = (TextView) findViewById(R.id.total_charges);
		totalCharges.setText("INR 300");

		// Auto complete for city name.
		city = (AutoCompleteTextView) findViewById(R.id.city_auto);
		cityList = getResources().getStringArray(R.array.city_array);
		ArrayAdapter<String> cityListAdapter = new ArrayAdapter<String>(
				getApplicationContext(),
				android.R.layout.simple_dropdown_item_1line, cityList);
		city.setAdapter(cityListAdapter);
		
		// Add the list of package names and package ids in to array.
	    packageList=getResources().getStringArray(R.array.package_id);
	    packageName=getResources().getStringArray(R.array.package_name);
		packageSelected = new ArrayList<String>();
		
		// Checkboxes are built only when both arrays are non-empty. packageName is read at the
		// same index, so it needs at least as many entries as packageList.
		if(packageList!=null && packageList.length != 0 && packageName.length != 0)
		{
			LinearLayout checkBoxLyt=new LinearLayout(this);
			LinearLayout.LayoutParams checkBoxLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			checkBoxLayoutParams.setMargins(8, 2, 8, 8);
			checkBoxLyt.setLayoutParams(checkBoxLayoutParams);
			checkBoxLyt.setOrientation(LinearLayout.VERTICAL);
			checkBoxLyt.setBackgroundResource(R.drawable.package_border);
			checkBox=new CheckBox[packageList.length];
			for(int i=0;i<packageList.length;i++)
			{
				checkBox[i] = new CheckBox(this);
				checkBox[i].setText(packageName[i]);
				// Ids are offset by the number of names; with 3 names the boxes get ids 3, 4 and
				// 5.
				checkBox[i].setId(packageName.length+i);
				checkBox[i].setChecked(true);
				checkBox[i].setTextColor(Color.WHITE);
				checkBox[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						
					   // Each toggle recomputes the subscription, COD and total labels from the
					   // current checkbox state.
					   getCalculatedCOD();
					   
					}
				});
				
				checkBoxLyt.addView(checkBox[i]);
			}
			packageLyt.addView(checkBoxLyt);
		}
		
		state = (Spinner) findViewById(R.id.postal_state);
		country = (Spinner) findViewById(R.id.postal_country);
		subscriptionDuration = (Spinner) findViewById(R.id.sp_Duration);
		subscriptionDuration.setSelection(2);

		// Retrieve the stored user information .
		user = getUserDetails();

		if (user != null) {
			fullName.setText(user.getName());
			emailId.setText(user.getEmailId());
			mobileNo.setText(user.getMobileNumber());
			city.setText(user.getCity());
			// Selects the first state whose text matches the stored one, ignoring case. If none
			// matches, the spinner keeps its default selection.
			for(int i=0;i<state.getAdapter().getCount();i++){
				if(state.getAdapter().getItem(i).toString().equalsIgnoreCase(user.getState())){
					state.setSelection(i);
					break;
				}
			}
			// Country is always reset to the first entry, whatever was stored.
			country.setSelection(0);
			pinCode.setText(user.getPinCode());
			addressLine1.setText(user.getAddrLine1());
			addressLine2.setText(user.getAddrLine2());
		}

		// Continue button action.
		continueBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				
				// Manage the packages selected.
				
				if(getPackagesSelected()!=0)
				{
					// A fresh builder on each press, so ids picked earlier don't linger. The
					// selection ["a", "b"] becomes "a,b," with a trailing comma.
					packagebuilder =new StringBuilder();
					for(int i=0;i<packageSelected.size();i++)
					{
						packagebuilder.append(packageSelected.get(i)+",");
					}
					
					// The shipping panel only appears when at least one package is selected.
					subscriptionDetailsView.setVisibility(View.GONE);
					shippingDetailsView.setVisibility(View.VISIBLE);
				}
				else
				{
					Toast.makeText(CODActivity.this,"Please select the package", Toast.LENGTH_LONG).show();
				}
				
			}
		});

		// Cancel button action.
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		// Purchase button action.
		purchaseBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Runs first, so user is non-null and holds the current form text. The details are
				// stored even if the checks below fail.
				saveUserDetails();
				try {
					// Every field except the mobile number must be non-empty.
					if (user.getName().length() != 0
							&& user.getEmailId().length() != 0
							&& user.getAddrLine1().length() != 0
							&& user.getAddrLine2().length() != 0
							&& user.getCity().length() != 0
							&& user.getPinCode().length() != 0
							&& user.getState().length() != 0
							&& user.getCountry().length() != 0) {
						if (validateEmail(user.getEmailId())) {
							if (isOnline()) {
								// Show the progress dialog and make the post
								// request.
								codProgressDialog = ProgressDialog
										.show(CODActivity.this,
												"Cash On Delivery",
												"Please wait submiting your address details.");
								codProgressDialog.show();
								// The network call runs off the UI thread. Its boolean result
								// reaches the UI only through the handler messages.
								new Thread() {
									public void run() {
										boolean status = server
												.requestPurchaseCOD(user,packagebuilder.toString(), months);

										if (status) {
											postalRegister_handler.sendEmptyMessage(0);
										} else {
											postalRegister_handler.sendEmptyMessage(1);
										}
									}
								}.start();
							} else {
								showConnectionSettingsView();
							}
						} else {
							new AlertDialog.Builder(dialogTheme)
									.setMessage("Please enter email address correctly.")
									.setTitle("Details" )
									.setCancelable(true)
									.setNeutralButton(android.R.string.ok,new DialogInterface.OnClickListener()
										    {
										      public void onClick(DialogInterface dialog, int whichButton)
										      {
										        dialog.dismiss();
										      }
										     }).show();
						}
					} else {
						new AlertDialog.Builder(dialogTheme)
								.setMessage("Please fill the details correctly.")
								.setTitle("Details" )
								.setCancelable(true)
								.setNeutralButton(android.R.string.ok,new DialogInterface.OnClickListener()
									    {
									      public void onClick(DialogInterface dialog, int whichButton)
									      {
									        dialog.dismiss();
									      }
									     }).show();
					}
				} catch (Exception e) {
					
					// Any exception posts the failure message, which the main thread handles
					// later. Its failure dialog, which closes the activity on OK, is then shown
					// along with this one.
					postalRegister_handler.sendEmptyMessage(1);
					
					new AlertDialog.Builder(dialogTheme)
					.setMessage("Something has gone terribly wrong. Please contact our support team. We apologize for inconvenience.")
					.setTitle("Oops!!" )
					.setCancelable(true)
					.setNeutralButton(android.R.string.ok,new DialogInterface.OnClickListener()
						    {
						      public void onClick(DialogInterface dialog, int whichButton)
						      {
						        dialog.dismiss();
						      }
						     }).show();
				}
			}
		});

		// subscription duration change listener.
		subscriptionDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View v, int pos,
					long id) {
				// Spinner positions are zero-based, so position 0 means 1 month.
				months = pos + 1;
				getCalculatedCOD();
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

	}
	
	/**
	 * Subscription charge is the monthly charge times the number of selected packages times the
	 * months. For example, 2 packages for 3 months gives the monthly charge times 6. COD is shown
	 * as Free for any duration other than 1 month, and as COD_CHARGES for exactly 1.
	 */
	void getCalculatedCOD() {
		
		if (months != 1) {
			subscriptionCharges.setText(""+(getMonthlySubscriptionCharges() * getPackagesSelected() *months));
			codCharges.setText("Free");
		} else {
			subscriptionCharges.setText(""+(getMonthlySubscriptionCharges() * getPackagesSelected() * months));
			codCharges.setText(String.valueOf(COD_CHARGES));
		}

		// The package count is recomputed here by another call to getPackagesSelected. The total
		// comes from getTotalCharges with the same months and count.
		int totalAmount = getTotalCharges(months,getPackagesSelected());

		totalCharges.setText("INR " + totalAmount);
	}

	/**
	 * Creates the User the first time if none was stored, then overwrites every field from the
	 * form and persists it.
	 */
	private void saveUserDetails() {
		if (user == null) {
			user = new User();
		}
		DataHelper helper = new DataHelper(CODActivity.this);
		try {

			user.setName(fullName.getText().toString());
			user.setEmailId(emailId.getText().toString());
			user.setAddrLine1(addressLine1.getText().toString());
			user.setAddrLine2(addressLine2.getText().toString());
			user.setMobileNumber(mobileNo.getText().toString());
			user.setCity(city.getText().toString());
			user.setState(state.getSelectedItem().toString());
			user.setCountry(country.getSelectedItem().toString());
			user.setPinCode(pinCode.getText().toString());
			helper.createOrUpdateUser(user);

		} finally {
			// The helper is closed in finally, so the database is closed even when saving throws.
			helper.closeDB();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the progress dialog from outliving the activity's window.
		if (codProgressDialog != null && codProgressDialog.isShowing()) {
			codProgressDialog.dismiss();
		}
	}

	@Override
	public void onBackPressed() {

		// From the subscription panel, back leaves the activity. From the shipping panel, it saves
		// the typed details and returns to the package list.
		if (subscriptionDetailsView.getVisibility() == View.VISIBLE) {
			super.onBackPressed();
		} else {
			saveUserDetails();
			subscriptionDetailsView.setVisibility(View.VISIBLE);
			shippingDetailsView.setVisibility(View.GONE);
		}
	}
}
