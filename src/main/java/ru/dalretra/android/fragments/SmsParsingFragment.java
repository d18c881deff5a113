/*
 * Shows one SMS that the app tried to parse, with its sender, its text and a status line, and
 * offers the actions that fit its parse flags. The SMS, title and delegate travel in a sticky
 * Event: the argument constructor posts it, onCreate reads it into mEvent, and onCreateView binds
 * the views and hands the SMS to setSms. Reparse and skip pass no account to the delegate, connect
 * attaches a sync id to an existing account before reparsing, create opens an edit screen for a
 * new account, and send composes a support email. Every path to the delegate goes through
 * popDelegate, so the first one to run takes it and later ones find none.
 */
package ru.dalretra.android.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.EditActivity;
import ru.dalretra.android.holders.PopupListItemViewHolder;
import ru.dalretra.android.holders.PopupViewHolder;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Company;
import ru.dalretra.android.tableobjects.ForeignFormat;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.Phone;
import ru.dalretra.android.tableobjects.SMS;
import ru.dalretra.android.widget.TextView;

public class SmsParsingFragment extends ZenFragment {
    /**
     * Bundle of everything the fragment shows and reports to, posted as a sticky event so it
     * survives the fragment being rebuilt.
     */
    public static class Event extends ZenFragment.Event {
        public SMS sms;
        public String title;
        public Delegate delegate;
    }

    /**
     * Receiver of the result: onAccountSelected gets the chosen account, or null for a plain
     * reparse or skip, and onClosed is sent when the fragment goes away with no account chosen.
     */
    public interface Delegate {
        void onAccountSelected(SmsParsingFragment fragment, Account account);
        void onClosed(SmsParsingFragment fragment);
    }

    /**
     * Shared state for all the methods below: setSms rewrites its sms and popDelegate clears its
     * delegate, so both change while the fragment runs.
     */
    protected SmsParsingFragment.Event mEvent;

    protected TextView mSenderLabel;
    protected TextView mSmsLabel;
    protected TextView mStatusLabel;
    protected TextView mTitleLabel;

    protected View mSendButton;
    protected View mReparseButton;
    protected View mConnectButton;
    protected View mSkipButton;
    protected View mCreateButton;
    protected View mCloseButton;

    /**
     * Kept public and empty so the framework can recreate the fragment; onCreate then restores the
     * data from the event bus.
     */
    public SmsParsingFragment() {

    }

    /**
     * The lint check is silenced because the data does not depend on this constructor surviving
     * recreation.
     */
    @SuppressLint("ValidFragment")
    public SmsParsingFragment(SMS sms, String title, Delegate delegate) {
        super();

        // This constructor only posts the event; the field is filled in onCreate, which keeps the
        // data reachable when the framework rebuilds the fragment through the no-argument
        // constructor.
        SmsParsingFragment.Event event = new SmsParsingFragment.Event();
        event.sms = sms;
        event.title = title;
        event.delegate = delegate;
        DalreTra.getEventBus().postSticky(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The most recently posted sticky Event of this class is used, whichever instance posted
        // it. After the process was killed there is none: the restored dialog closes at once,
        // over an empty Event.
        mEvent = DalreTra.getEventBus().getStickyEvent(SmsParsingFragment.Event.class);
        if (mEvent == null) {
            mEvent = new SmsParsingFragment.Event();
            back();
        }
    }

    /**
     * If no action took the delegate before the fragment is destroyed, it still gets onClosed; if
     * one already did, popDelegate returns null and nothing is sent.
     */
    @Override
    public void onDestroy() {
        Delegate delegate = popDelegate();
        if (delegate != null) {
            delegate.onClosed(this);
        }
        super.onDestroy();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, since the container adds the returned view itself.
        View view = inflater.inflate(R.layout.sms_parsing_fragment, container, false);

        mSenderLabel = (TextView) view.findViewById(R.id.sender_label);
        mSmsLabel = (TextView) view.findViewById(R.id.sms_label);
        mStatusLabel = (TextView) view.findViewById(R.id.status_label);
        mTitleLabel = (TextView) view.findViewById(R.id.title_label);
        mTitleLabel.setText(mEvent.title);

        mSendButton = view.findViewById(R.id.sms_send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessageToDevelopers();
            }
        });

        mReparseButton = view.findViewById(R.id.sms_reparse_button);
        mReparseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a null account through reparseSms, leaving the choice of what to do next
                // to the delegate.
                reparseSms(null);
            }
        });

        mConnectButton = view.findViewById(R.id.sms_connect_button);
        mConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectWithAccount();
            }
        });

        mSkipButton = view.findViewById(R.id.sms_skip_button);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does the same thing as the reparse button: the delegate receives a null account.
                reparseSms(null);
            }
        });

        mCreateButton = view.findViewById(R.id.sms_create_button);
        mCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewAccount();
            }
        });

        mCloseButton = view.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        // Must run after every view above has been looked up, because setSms changes their text
        // and visibility.
        setSms(mEvent.sms);

        return view;
    }

    /**
     * Closing is left to the delegate while it is still held; the default back behaviour runs only
     * once the delegate has been taken, for example on the second back press or when onCreate
     * found no event.
     */
    @Override
    public void back() {
        Delegate delegate = popDelegate();
        if (delegate != null) {
            delegate.onClosed(this);
        } else {
            super.back();
        }
    }

    @Override
    public boolean shouldDisableMenu() {
        return true;
    }

    public SMS getSms() {
        return mEvent.sms;
    }

    /**
     * Chooses which buttons and status text to show from the SMS flags; the skip and close buttons
     * are never touched here, so they keep their layout visibility.
     */
    protected void setSms(SMS sms) {
        mEvent.sms = sms;
        // With no SMS every action button and the sender line are hidden, leaving only the title
        // and whatever the layout shows for skip and close.
        if (mEvent.sms == null) {
            mSmsLabel.setText(null);
            mSenderLabel.setVisibility(View.GONE);

            mReparseButton.setVisibility(View.GONE);
            mSendButton.setVisibility(View.GONE);
            mConnectButton.setVisibility(View.GONE);
            mCreateButton.setVisibility(View.GONE);
            mStatusLabel.setVisibility(View.GONE);
        } else {
            mSenderLabel.setText(mEvent.sms.sender);
            mSmsLabel.setText(mEvent.sms.text);

            // status flags: 1 - sender known, 2 - format known, 4 - account found, 8 - parsing disabled
            if (sms.parsed == 1 || (sms.checkFlag(SMS.FLAG_ACCOUNT_OK) && !sms.checkFlag(SMS.FLAG_ACCOUNT_DISABLED))) {

                // Parsed, or matched to an enabled account: only reparse is offered.
                mReparseButton.setVisibility(View.VISIBLE);
                mSendButton.setVisibility(View.GONE);
                mConnectButton.setVisibility(View.GONE);
                mCreateButton.setVisibility(View.GONE);
                mStatusLabel.setVisibility(View.GONE);

            } else if (sms.checkFlag(SMS.FLAG_FORMAT_OK) && sms.checkFlag(SMS.FLAG_SENDER_OK)) {

                // Sender and format are known but the account is missing or has parsing disabled.
                // For example, with only the sender and format flags set, the label reads no
                // account, and connect or create appear only if the SMS carries the matching
                // sync-id map.
                if (!sms.checkFlag(SMS.FLAG_ACCOUNT_OK) || sms.checkFlag(SMS.FLAG_ACCOUNT_DISABLED)) {
                    mReparseButton.setVisibility(View.GONE);
                    mSendButton.setVisibility(View.GONE);
                    mStatusLabel.setVisibility(View.VISIBLE);

                    if (sms.syncIdByCompany != null) {
                        mCreateButton.setVisibility(View.VISIBLE);
                    } else {
                        mCreateButton.setVisibility(View.GONE);
                    }

                    if (sms.syncIdByAccount != null) {
                        mConnectButton.setVisibility(View.VISIBLE);
                    } else {
                        mConnectButton.setVisibility(View.GONE);
                    }

                    if (!sms.checkFlag(SMS.FLAG_ACCOUNT_OK)) {
                        mStatusLabel.setText(R.string.sms_noAccount);
                    } else if (sms.checkFlag(SMS.FLAG_ACCOUNT_DISABLED)) {
                        mStatusLabel.setText(R.string.sms_parsingDisabled);
                    }
                }

            } else {
                // Sender or format is unknown, so reparsing and reporting to support are offered;
                // the label names the sender as missing first and falls back to the format only
                // when the sender is known.
                mReparseButton.setVisibility(View.VISIBLE);
                mSendButton.setVisibility(View.VISIBLE);
                mConnectButton.setVisibility(View.GONE);
                mCreateButton.setVisibility(View.GONE);
                mStatusLabel.setVisibility(View.VISIBLE);

                if (!sms.checkFlag(SMS.FLAG_SENDER_OK)) {
                    mStatusLabel.setText(R.string.sms_noSender);
                } else if (!sms.checkFlag(SMS.FLAG_FORMAT_OK)) {
                    mStatusLabel.setText(R.string.sms_noFormat);
                }
            }
        }
    }

    /**
     * Takes the delegate before calling it, so after one selection the later back and onDestroy
     * calls send no onClosed.
     */
    protected void reparseSms(Account account) {
        Delegate delegate = popDelegate();
        if (delegate != null) {
            delegate.onAccountSelected(this, account);
        }
    }

    /**
     * Builds a support email from the current SMS, the app version, the user id and the counts of
     * stored phones and formats.
     */
    protected void sendMessageToDevelopers() {
        SMS sms = mEvent.sms;
        String counts = "";
        try {
            // Produces "/<phones>.<formats>", for example "/12.40"; if counting throws, the error
            // is reported and the suffix stays empty so the email is still built.
            counts = "/" + String.valueOf(ObjectTable.count(Phone.class, null, null)) + "." +
                    String.valueOf(ObjectTable.count(ForeignFormat.class, null, null));
        } catch (Exception e) {
            DalreTra.reportException(e);
        }

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example", ""});
        // The subject comes out as the status text followed by " [<version>.<user lid><counts>]",
        // for example " [2.1.57/12.40]".
        i.putExtra(Intent.EXTRA_SUBJECT, getString(sms.getStatusText()) + " [" + DalreTra.getVersionName() + "." + Profile.getUser().lid + counts + "]");
        String text = getString(R.string.sms_mail);
        // Parsed and status are joined with no separator, so parsed 0 with status 3 gives
        // "03.<timestamp>.<transaction>".
        String debugInfo = "" + sms.parsed + sms.status + "." + sms.timestamp + "." + sms.transaction;

        // The mail template is filled with four values: sender, text, debug info and an empty
        // fourth value.
        i.putExtra(Intent.EXTRA_TEXT, String.format(text, sms.sender, sms.text, debugInfo, ""));
        try {
            i = Intent.createChooser(i, getString(R.string.sms_sendSms));
            // The chooser is started from the last activity with a new-task flag; if no app can
            // take it, a short toast is shown instead.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getLastActivity().startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getLastActivity(), getString(R.string.error_noApps), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers the accounts named in syncIdByAccount; picking one stores its sync id on that
     * account, saves it and then reparses with it.
     */
    protected void connectWithAccount() {
        final ArrayList<Account> accounts = new ArrayList<>();
        final ArrayList<String> syncIds = new ArrayList<>();
        // Keys are account identifiers and values are sync ids; both lists get an entry only after
        // the Account is built, so an entry that throws is skipped and the two lists stay aligned
        // by position.
        for (Map.Entry<String, String> entry : mEvent.sms.syncIdByAccount.entrySet()) {
            try {
                Account account = new Account(entry.getKey());
                accounts.add(account);
                syncIds.add(entry.getValue());
            } catch (Exception e) {
                DalreTra.reportException(e);
            }
        }

        // If no account could be built, the button does nothing.
        if (accounts.size() != 0) {
            ZenUtils.popup(mConnectButton, new PopupViewHolder() {
                @Override
                protected int getLayout() {
                    return R.layout.popup;
                }

                @Override
                protected void fillFields() {
                    ((TextView) view.findViewById(R.id.title_label)).setText(R.string.smsParsing_selectAccount);

                    ListView listView = (ListView) view.findViewById(R.id.list_view);
                    listView.setAdapter(new BaseAdapter() {
                        @Override
                        public int getCount() {
                            return accounts.size();
                        }

                        @Override
                        public Object getItem(int position) {
                            return null;
                        }

                        @Override
                        public long getItemId(int position) {
                            return 0;
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            PopupListItemViewHolder holder = ViewHolder.getViewHolder(PopupListItemViewHolder.class, convertView, parent);
                            holder.textLabel.setText(accounts.get(position).title);
                            return holder.view;
                        }
                    });

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The popup is closed first, before any save or callback runs.
                            dismiss();

                            final Account account = accounts.get(position);
                            final String syncId = syncIds.get(position);
                            try {
                                // A null sync id means there is nothing to attach, so the account
                                // goes to the delegate without being saved.
                                if (syncId != null){
                                    account.addSyncId(syncId);
                                    // An account without a company takes the company from the SMS
                                    // before it is saved.
                                    if (account.company == null) {
                                        account.company = mEvent.sms.company;
                                    }

                                    // Reparsing waits for the save callback, so the delegate
                                    // receives the account only after it has been stored.
                                    account.save(new Callback() {
                                        @Override
                                        public void onCompleted(Object... arguments) {
                                            reparseSms(account);
                                        }
                                    });
                                } else {
                                    reparseSms(account);
                                }
                            } catch (Exception e) {
                                DalreTra.reportException(e);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Starts the edit screen for a new card account tied to one company from syncIdByCompany,
     * asking the user to pick when there are several; once it is saved, the SMS is reparsed with
     * that account.
     */
    protected void createNewAccount() {
        try{
            final ArrayList<Company> companies = new ArrayList<>();
            final ArrayList<String> syncIds = new ArrayList<>();
            // Company ids map to sync ids; as in connectWithAccount, a company that fails to load
            // is reported and left out of both lists.
            for (Map.Entry<Long, String> entry : mEvent.sms.syncIdByCompany.entrySet()) {
                try {
                    Company company = new Company(entry.getKey());
                    companies.add(company);
                    syncIds.add(entry.getValue());
                } catch (Exception e) {
                    DalreTra.reportException(e);
                }
            }

            if (companies.size() != 0) {

                final EditAccountFragment.EditEvent event = new EditAccountFragment.EditEvent();
                event.object = new Account();
                event.object.type = "ccard";
                // The currency is read as the "instrument" value of the first parsed data row, and
                // stays null when the SMS has no data.
                event.object.instrument = (mEvent.sms.data != null && mEvent.sms.data.size() > 0) ? mEvent.sms.data.get(0).getAsLong("instrument") : null;
                // Only a save leads anywhere: the saved account goes to reparseSms, while a delete
                // is ignored.
                event.delegate = new EditFragment.OnObjectChangedListener<Account>() {
                    @Override
                    public void onObjectSaved(Account object) {
                        reparseSms(object);
                    }

                    @Override
                    public void onObjectDeleted(Account object) {
                    }
                };

                // With two or more companies the user picks one from a popup; with exactly one it
                // is used directly, and with none nothing happens.
                if (companies.size() > 1) {
                    ZenUtils.popup(mCreateButton, new PopupViewHolder() {
                        @Override
                        protected int getLayout() {
                            return R.layout.popup;
                        }

                        @Override
                        protected void fillFields() {
                            ((TextView) view.findViewById(R.id.title_label)).setText(R.string.smsParsing_selectCompany);

                            ListView listView = (ListView) view.findViewById(R.id.list_view);
                            listView.setAdapter(new BaseAdapter() {
                                @Override
                                public int getCount() {
                                    return companies.size();
                                }

                                @Override
                                public Object getItem(int position) {
                                    return null;
                                }

                                @Override
                                public long getItemId(int position) {
                                    return 0;
                                }

                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    PopupListItemViewHolder holder = ViewHolder.getViewHolder(PopupListItemViewHolder.class, convertView, parent);
                                    holder.textLabel.setText(companies.get(position).title);
                                    return holder.view;
                                }
                            });

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    dismiss();

                                    event.company = companies.get(position);
                                    event.object.company = event.company.lid;
                                    // The sync id is found from the picked company's place in the
                                    // list, which pairs it with the id it was read with.
                                    event.object.addSyncId(syncIds.get(companies.indexOf(event.company)));

                                    // The edit screen is launched for a result from the last
                                    // activity; the outcome comes back through the event's
                                    // delegate.
                                    getLastActivity().startActivityForResult(EditActivity.getIntent(getLastActivity(), event), EditActivity.REQUEST_CODE);
                                }
                            });
                        }
                    });

                } else {
                    event.company = companies.get(0);
                    event.object.company = event.company.lid;
                    event.object.addSyncId(syncIds.get(0));

                    getLastActivity().startActivityForResult(EditActivity.getIntent(getLastActivity(), event), EditActivity.REQUEST_CODE);
                }
            }
        } catch (Exception e) {
            DalreTra.reportException(e);
        }
    }

    /**
     * Returns the delegate and clears it in the event, so only the first caller among back,
     * onDestroy and reparseSms reaches it.
     */
    private Delegate popDelegate() {
        Delegate delegate = mEvent.delegate;
        mEvent.delegate = null;
        return delegate;
    }

}
