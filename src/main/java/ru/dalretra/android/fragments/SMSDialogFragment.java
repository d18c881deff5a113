/*
 * Builds the SMS import dialog and starts an SMSParser from whichever option the user taps. Each
 * of the four buttons makes a new parser with the company id from the arguments and start-balance
 * correction turned on. It then starts parsing from a date offset from today and dismisses the
 * dialog at once. The week, month and period_all buttons use offsets of -7, -30 and -180; the
 * add-accounts button also uses -180 but sets accounts-only. All parsers share one listener that
 * reports progress, start, finish and error to the current activity's snackbar, and does nothing
 * when no activity is current.
 */
package ru.dalretra.android.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.sms.SMSParser;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.widget.TextView;

/**
 * Диалог настройки сканирования СМС
 */
public class SMSDialogFragment extends ZenFragment {

	/**
	 * Argument key for the company id; if the arguments or the key are missing, every button
	 * passes -1.
	 */
	public static final String COMPANY_ID = "COMPANY_ID";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sms_dialog_popup, container, false);


		final TextView weekPeriodButton = (TextView) view.findViewById(R.id.period_week);
		final TextView monthPeriodButton = (TextView) view.findViewById(R.id.period_month);
		// Despite its id, this button parses with an offset of -180 days.
		final TextView halfYearPeriodButton = (TextView) view.findViewById(R.id.period_all);

		TextView addAccountsButton = (TextView) view.findViewById(R.id.add_accounts_only);

		// A single listener serves every parser; each callback looks up the current activity
		// afresh, because the dialog is dismissed right after parsing starts.
		final SMSParser.OnStateChangedListener onStateChangedListener = new SMSParser.OnStateChangedListener() {
			@Override
			public void onProgressChanged(int current, int total) {
				// Returns early when no activity is current, so the progress string is not built
				// at all.
				if (DalreTra.getCurrentActivity() == null)
					return;

				String message = ZenUtils.getString(R.string.sms_parser_import_in_progress);

				// Example: current 3 and total 10 give the in-progress text, a space, then
				// sms_parsingProgress formatted with 3 and 10.
				message += " " + String.format(DalreTra.getCurrentActivity().getResources().getString(R.string.sms_parsingProgress), current, total);

				if (DalreTra.getCurrentActivity() != null) {
					DalreTra.getCurrentActivity().setSnackbarText(message);
				}
			}

			@Override
			public void onStart() {
				// Start, stop and error post their snackbar to the main thread; start and error
				// pass -2 as the first argument and stop passes 0.
				DalreTra.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (DalreTra.getCurrentActivity() != null) {
							DalreTra.getCurrentActivity().showSnackbar(-2, ZenUtils.getString(R.string.sms_parser_import_in_progress), true, null, null);
						}
					}
				});
			}

			@Override
			public void onStop() {
				DalreTra.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (DalreTra.getCurrentActivity() != null) {
							DalreTra.getCurrentActivity().showSnackbar(0, ZenUtils.getString(R.string.sms_parser_finished), true, null, null);
						}
					}
				});
			}

			@Override
			public void onError() {
				DalreTra.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (DalreTra.getCurrentActivity() != null) {
							DalreTra.getCurrentActivity().showSnackbar(-2, ZenUtils.getString(R.string.sms_parser_error), true, null, null);
						}
					}
				});
			}
		};

		weekPeriodButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Defaults to -1 when the fragment was created without arguments.
				Long companyId = -1L;
				if (getArguments() != null)
					companyId = getArguments().getLong(COMPANY_ID, -1L);

				// Each tap creates a fresh parser, with null as the first constructor argument and
				// the application context so no activity is held.
				SMSParser smsParser = new SMSParser(null, getActivity().getApplicationContext());
				smsParser.setAccountsOnly(false);
				smsParser.setCompanyId(companyId);
				smsParser.setStartBalanceCorrection(true);
				smsParser.setProgressListener(onStateChangedListener);
				// Passes today's date with an offset of -7 to ZenDate.getDayWithOffset as the
				// starting point.
				smsParser.parseSmsFromDate(ZenDate.getDayWithOffset(new Date(), -7));

				dismiss();
			}
		});

		monthPeriodButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Long companyId = -1L;
				if (getArguments() != null)
					companyId = getArguments().getLong(COMPANY_ID, -1L);

				SMSParser smsParser = new SMSParser(null, getActivity().getApplicationContext());
				smsParser.setAccountsOnly(false);
				smsParser.setCompanyId(companyId);
				smsParser.setStartBalanceCorrection(true);
				smsParser.setProgressListener(onStateChangedListener);
				smsParser.parseSmsFromDate(ZenDate.getDayWithOffset(new Date(), -30));
				dismiss();
			}
		});

		halfYearPeriodButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Long companyId = -1L;
				if (getArguments() != null)
					companyId = getArguments().getLong(COMPANY_ID, -1L);

				SMSParser smsParser = new SMSParser(null, getActivity().getApplicationContext());
				smsParser.setAccountsOnly(false);
				smsParser.setCompanyId(companyId);
				smsParser.setStartBalanceCorrection(true);
				smsParser.setProgressListener(onStateChangedListener);
				smsParser.parseSmsFromDate(ZenDate.getDayWithOffset(new Date(), -180));
				dismiss();
			}
		});

		addAccountsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Long companyId = -1L;
				if (getArguments() != null)
					companyId = getArguments().getLong(COMPANY_ID, -1L);

				SMSParser smsParser = new SMSParser(null, getActivity().getApplicationContext());
				// Differs from the period_all button only in setting accounts-only to true.
				smsParser.setAccountsOnly(true);
				smsParser.setCompanyId(companyId);
				smsParser.setStartBalanceCorrection(true);
				smsParser.setProgressListener(onStateChangedListener);
				smsParser.parseSmsFromDate(ZenDate.getDayWithOffset(new Date(), -180));
				dismiss();
			}
		});


		// Tapping the root view outside the buttons closes the dialog without starting any import.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		// getDialog can return null, so outside-touch cancelling is set only when a dialog exists.
		if (getDialog() != null)
			getDialog().setCanceledOnTouchOutside(true);

		return view;
	}


	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

}
