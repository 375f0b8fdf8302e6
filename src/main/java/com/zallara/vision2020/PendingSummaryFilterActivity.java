/*
 * Lets the user pick a terminal and a payee ID to filter pending summaries, then hands them back
 * to the calling activity as result extras. Starting values come from the saved instance state,
 * else the launching intent's extras, else empty strings. setParamTerminal and setParamPayeeId
 * store each value, show it and set its clear icon. The user's role in UserPermissions decides
 * which rows show and which dialog opens. Users with one terminal, and Carrier or Owner users with
 * one payee ID, get that value forced in. Applying can also store the choice as defaults in
 * AppSettings and logs analytics events.
 */
package com.zallara.vision2020;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallara.vision2020.dialogs.filter.FilterDialog;
import com.zallara.vision2020.dialogs.filter.MultiSelectDialog;
import com.zallara.vision2020.dialogs.filter.SingleSelectDialog;
import com.zallara.vision2020.dialogs.filter.TerminalSearchDialog;
import com.zallara.vision2020.dialogs.filter.TextBoxDialog;
import com.zallara.vision2020.models.UserRole;
import com.zallara.vision2020.permissions.UserPermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class PendingSummaryFilterActivity extends AppCompatActivity {

	private FirebaseAnalytics mFirebaseAnalytics;
	private Toolbar mToolbar;
	private ImageView mSortView;
	private ImageView mSearchView;

	/**
	 * Current filter values, written in this class only by the two setters and copied out under
	 * the same key names to the result intent and the saved state.
	 */
	public String mParamTerminalDesc;
	public String mParamPayeeId;
	public String mParamTerminalId;
	private ConstraintLayout mClApplyFilter;
	private ConstraintLayout mClSaveDefaults;
	private CheckBox mCbSaveDefaults;
	private ConstraintLayout mClResetFilter;
	private ConstraintLayout mClTerminal;
	private ConstraintLayout mClPayeeId;
	/**
	 * Holds this activity for the Toast in SaveDefaults.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pending_summary_filter);

		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		// The toolbar layout shows the title in its own TextView, so the built-in title is turned
		// off below.
		ImageView logoView = mToolbar.findViewById(R.id.actionbar_logo);
		logoView.setImageResource(R.drawable.uv_shield);

		TextView actionbarTextView = mToolbar.findViewById(R.id.actionbar_textview);
		actionbarTextView.setText(getSupportActionBar().getTitle());

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// The toolbar's sort and search icons are hidden on this screen.
		mSortView = findViewById(R.id.actionbar_sortview);
		mSortView.setVisibility(View.GONE);
		mSearchView = findViewById(R.id.actionbar_searchview);
		mSearchView.setVisibility(View.GONE);

		context = this;

		mClApplyFilter = findViewById(R.id.clApplyFilter);
		mClSaveDefaults = findViewById(R.id.clSaveDefaults);
		mCbSaveDefaults = findViewById(R.id.cbSaveDefaults);
		mClResetFilter = findViewById(R.id.clResetFilter);
		mClTerminal = findViewById(R.id.clTerminal);
		mClPayeeId = findViewById(R.id.clPayeeId);

		// setParams runs after the views are looked up because the setters write to the filter
		// text views, the clear icons and the checkbox.
		SetOnClickEvents();
		setParams(savedInstanceState);
		setPage();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes the screen without calling setResult, so the caller gets
		// RESULT_CANCELED. Every item is reported as handled.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return true;
	}

	private void setPage() {
		// The terminal row shows only for Employee and Agent roles. The payee row is always
		// visible.
		mClTerminal.setVisibility(Arrays.asList("Employee", "Agent").contains(UserPermissions.getUserRole()) ? View.VISIBLE : View.GONE);
	}

	private void setParams(Bundle savedInstanceState) {
		// Saved state wins over intent extras, so a recreated screen keeps the user's edits. A
		// missing key yields null, which the setters accept.
		Bundle bundle = savedInstanceState;
		if (bundle == null) {
			bundle = getIntent().getExtras();
		}

		if (bundle != null) {
			setParamTerminal(bundle.getString("mParamTerminalId"), bundle.getString("mParamTerminalDesc"), false);
			setParamPayeeId(bundle.getString("mParamPayeeId"), false);
		} else {
			setParamDefaults();
		}

		// The checkbox starts ticked when the loaded values already equal the stored defaults.
		mCbSaveDefaults.setChecked(SettingsMatchDefaults());
	}

	private void setParamDefaults() {
		// Both values are cleared to empty strings, though the setters may still force in a sole
		// terminal or payee.
		setParamTerminal("", "", false);
		setParamPayeeId("", false);

		mCbSaveDefaults.setChecked(SettingsMatchDefaults());
	}

	public void setParamTerminal(String mParamTerminalId, String mParamTerminalDesc, boolean updateSaveDefaults) {
		// Each terminal entry has the form "id,description". For example, a sole entry "T1,Main
		// Yard" yields id "T1" and description "Main Yard" and replaces whatever was passed in.
		if (UserPermissions.getTerminals().size() == 1) {
			String terminal = (String)(UserPermissions.getTerminals().toArray())[0];
			mParamTerminalId = terminal.split(",")[0];
			mParamTerminalDesc = terminal.split(",")[1];
		}

		this.mParamTerminalId = mParamTerminalId;
		this.mParamTerminalDesc = mParamTerminalDesc;
		TextView tvTerminal = findViewById(R.id.tvFilterTerminal);
		tvTerminal.setText(this.mParamTerminalDesc);

		// With one terminal, the clear icon is hidden because clearing would just refill it.
		// Otherwise it shows only when an id is set.
		if (UserPermissions.getTerminals().size() == 1) {
			findViewById(R.id.ivClearTerminal).setVisibility(View.GONE);
		} else {
			findViewById(R.id.ivClearTerminal).setVisibility(mParamTerminalId == null || mParamTerminalId.isEmpty() ? View.GONE : View.VISIBLE);
		}

		if (updateSaveDefaults) {
			mCbSaveDefaults.setChecked(SettingsMatchDefaults());
		}
	}

	public void setParamPayeeId(String mParamPayeeId, boolean updateSaveDefaults) {
		// A single ID of digits is zero-padded to eight digits, for example "1234" becomes
		// "00001234". Longer IDs keep their length. Any other value, such as a comma-separated list
		// from the multi-select dialog, is left as it is.
		if (mParamPayeeId != null && mParamPayeeId.matches("\\d{1,9}")) {
			mParamPayeeId = String.format("%08d", Integer.parseInt(mParamPayeeId));
		}

		// Only Carrier and Owner users get autofill. With a single payee ID it replaces even the
		// padded input.
		boolean activateAutofillPayees = UserRole.CARRIER.getLabel().equals(UserPermissions.getUserRole()) || UserRole.OWNER.getLabel().equals(UserPermissions.getUserRole());

		if (UserPermissions.getPayeeIds().size() == 1 && activateAutofillPayees) {
			mParamPayeeId = (String)(UserPermissions.getPayeeIds().toArray())[0];
		}

		this.mParamPayeeId = mParamPayeeId;
		TextView tvPayeeId = findViewById(R.id.tvFilterPayeeId);
		tvPayeeId.setText(this.mParamPayeeId);

		if (UserPermissions.getPayeeIds().size() == 1 && activateAutofillPayees) {
			findViewById(R.id.ivClearPayeeId).setVisibility(View.GONE);
		} else {
			findViewById(R.id.ivClearPayeeId).setVisibility(mParamPayeeId == null || mParamPayeeId.isEmpty() ? View.GONE : View.VISIBLE);
		}

		if (updateSaveDefaults) {
			mCbSaveDefaults.setChecked(SettingsMatchDefaults());
		}
	}

	/**
	 * Tapping the save-defaults row only toggles the checkbox. Nothing is written until the filter
	 * is applied.
	 */
	public void SetOnClickEvents() {
		mClApplyFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FilterPendingSummaries();
			}
		});

		mClSaveDefaults.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCbSaveDefaults.toggle();
			}
		});

		mClResetFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setParamDefaults();
			}
		});

		mClTerminal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OpenTerminalDialog();
			}
		});

		mClPayeeId.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OpenPayeeDialog();
			}
		});

		// Clearing passes true so the checkbox is checked again against the stored defaults.
		findViewById(R.id.ivClearTerminal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setParamTerminal("", "", true);
			}
		});

		findViewById(R.id.ivClearPayeeId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setParamPayeeId("", true);
			}
		});
	}

	/**
	 * Employees get a terminal search dialog, and Agents get a single-select list of their own
	 * terminals. Both callbacks receive the id first and the description second.
	 */
	public void OpenTerminalDialog() {
		DialogFragment modalFragment = null;

		if (UserPermissions.getUserRole().equals("Employee")) {
			modalFragment = new TerminalSearchDialog(new FilterDialog.CompoundFilterDialogListener() {
				@Override
				public void onFinishEditDialog(String... inputStr) {
					setParamTerminal(inputStr[0], inputStr[1], true);
				}
			}, "pendingSummary");
		} else if (UserPermissions.getUserRole().equals("Agent")) {
			Set<String> userTerminals = UserPermissions.getTerminals();

			ArrayList<String> terminalIds = new ArrayList<String>();
			ArrayList<String> terminalDescs = new ArrayList<String>();

			// Splits each "id,description" entry into two parallel lists, so index i of each list
			// refers to the same terminal.
			for (String terminal : userTerminals) {
				terminalIds.add(terminal.split(",")[0]);
				terminalDescs.add(terminal.split(",")[1]);
			}

			modalFragment = new SingleSelectDialog(new FilterDialog.CompoundFilterDialogListener() {
				@Override
				public void onFinishEditDialog(String... inputStr) {
					setParamTerminal(inputStr[0], inputStr[1], true);
				}
			}, terminalIds, terminalDescs);

			((SingleSelectDialog)modalFragment).setEnabled(UserPermissions.getTerminals().size() > 1);
		}

		// The dialog receives a placeholder label and the current terminal id as its preset value.
		Bundle bundle = new Bundle();
		bundle.putString("placeholder", "Terminal");
		bundle.putString("value", mParamTerminalId);
		modalFragment.setArguments(bundle);

		modalFragment.show(getSupportFragmentManager(), modalFragment.getTag());
	}

	public void OpenPayeeDialog() {
		DialogFragment modalFragment = null;

		if (Arrays.asList("Owner", "Carrier").contains(UserPermissions.getUserRole())) {
			// Payee IDs serve as both values and labels. The flag and setEnabled allow a change
			// only when the user has more than one ID.
			modalFragment = new MultiSelectDialog(new FilterDialog.SimpleFilterDialogListener() {
				@Override
				public void onFinishEditDialog(String inputText) {
					setParamPayeeId(inputText, true);
				}
			}, new ArrayList<>(UserPermissions.getPayeeIds()), new ArrayList<>(UserPermissions.getPayeeIds()), UserPermissions.getPayeeIds().size() > 1);
			((MultiSelectDialog)modalFragment).setEnabled(UserPermissions.getPayeeIds().size() > 1);
		} else if (Arrays.asList("Employee", "Agent").contains(UserPermissions.getUserRole())) {
			modalFragment = new TextBoxDialog(new FilterDialog.SimpleFilterDialogListener() {
				@Override
				public void onFinishEditDialog(String inputText) {
					setParamPayeeId(inputText, true);
				}
			});
		} else {
			// Other roles have no payee dialog; the tap does nothing.
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("title", "Payee ID");
		bundle.putString("placeholder", "Enter Payee ID");
		bundle.putString("value", mParamPayeeId);
		modalFragment.setArguments(bundle);

		modalFragment.show(getSupportFragmentManager(), modalFragment.getTag());
	}

	/**
	 * A null value never matches. A value with no stored default is compared with "", so an empty
	 * filter on a fresh install counts as matching. The terminal description is not compared.
	 */
	public boolean SettingsMatchDefaults() {
		if ((mParamTerminalId != null && mParamTerminalId.equals(AppSettings.getString(getString(R.string.param_terminal_pending), "")))
				&& (mParamPayeeId != null && mParamPayeeId.equals(AppSettings.getString(getString(R.string.param_payee_pending), "")))
				) {
			return true;
		}

		return false;
	}

	public void SaveDefaults() {
		// The description is stored next to the id, though only the id and payee are compared in
		// SettingsMatchDefaults.
		AppSettings.putString(getString(R.string.param_terminal_desc_pending), mParamTerminalDesc);
		AppSettings.putString(getString(R.string.param_terminal_pending), mParamTerminalId);

		AppSettings.putString(getString(R.string.param_payee_pending), mParamPayeeId);

		Bundle bundle = new Bundle();
		bundle.putString("view", "PendingSummaryFilter");
		mFirebaseAnalytics.logEvent("SaveDefaults", bundle);

		Toast.makeText(context, "Default settings have been saved.", Toast.LENGTH_LONG).show();
	}

	public void FilterPendingSummaries() {
		// Saving is skipped when the values already equal the defaults, so no repeat write, toast
		// or SaveDefaults event occurs.
		if (mCbSaveDefaults.isChecked() && !SettingsMatchDefaults()) {
			SaveDefaults();
		}

		// The extras use the same keys that setParams reads, so the result can be passed straight
		// back in when this screen is launched again.
		Intent intent = new Intent();

		intent.putExtra("mParamTerminalDesc", mParamTerminalDesc);
		intent.putExtra("mParamTerminalId", mParamTerminalId);
		intent.putExtra("mParamPayeeId", mParamPayeeId);

		Bundle bundle = new Bundle();
		bundle.putString("view", "PendingSummaryFilter");
		bundle.putString("terminalId",mParamTerminalId);
		bundle.putString("payeeId",mParamPayeeId);
		mFirebaseAnalytics.logEvent("ApplyFilter", bundle);

		// RESULT_OK with these extras is the only path that returns a filter to the caller.
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys match those read in setParams, which restores them after recreation.
		outState.putString("mParamTerminalDesc", mParamTerminalDesc);
		outState.putString("mParamTerminalId", mParamTerminalId);
		outState.putString("mParamPayeeId", mParamPayeeId);
	}
}
