/*
 * Builds the settings screen as one ListView whose rows are addressed purely by position. There
 * are five fixed rows at the top, an optional shared-access block of sub-users, and eight rows
 * counted back from the end. onCreate builds the currency and language popups, the list adapter
 * and the click handlers; onCreateView attaches the handlers to a fresh ListView, and onStart
 * reloads the users and attaches the adapter. The adapter and both listeners map positions to
 * actions using mUsers and getCount(), so any row added or moved must change getCount,
 * getItemViewType, getView and the click listener together. User events from the event bus trigger
 * reloadUsers while the fragment is started.
 */
package ru.dalretra.android.fragments;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBusException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.EnterActivity;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.activities.ZenActivity;
import ru.dalretra.android.adapters.InstrumentsAdapter;
import ru.dalretra.android.controlaouth.DiffTask;
import ru.dalretra.android.controlaouth.OAuthUtils;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.holders.PopupListItemViewHolder;
import ru.dalretra.android.holders.PopupViewHolder;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.sms.SMSService;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.ConfirmListener;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.tableobjects.User;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@SuppressWarnings({"CanBeFinal", "WeakerAccess"})
public class SettingsFragment extends ZenFragment {

  // Request codes passed to requestPermissions and matched in onRequestPermissionsResult; the CSV
  // code leads to the export dialog and the JSON code to sendJsonDiff.
  private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_CSV = 0;
  private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_JSON = 1;

  // Popups opened from rows 0 and 1; built once in onCreate and reused on every click.
  private PopupViewHolder mCurrencyPopup;
  private PopupViewHolder mLanguagePopup;

  private ListView mList;
  private BaseAdapter mListAdapter;
  private AdapterView.OnItemClickListener mListClickListener;
  private AdapterView.OnItemLongClickListener mListLongClickListener;

  // Other users shown in the shared-access block, sorted by login. It is null when the current
  // user has a parent, which removes that block and the two extra rows from getCount.
  private ArrayList<User> mUsers;
  // Locale currently selected; drives the language row's detail text and the check mark in the
  // language popup.
  private String mLocaleId;

  // Paid-till value of the current user, captured once when the fragment is created.
  private Long mPaidTill;

  // Called on the main thread by the event bus. It ignores every event code except User.EVENT_CODE
  // and skips reloading while the fragment is not started, since onStart reloads anyway.
  public void onEventMainThread(DalreTra.Event e) {
    if (e.code == User.EVENT_CODE && isStarted()) reloadUsers();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(getResources().getString(R.string.screen_settings));

    // A registration failure is swallowed so the screen still builds; onDestroy unregisters.
    try {
      DalreTra.getEventBus().register(this);
    } catch (EventBusException ignored) {
    }

    mPaidTill = Profile.getUser().paidTill;

    mLocaleId = ZenUtils.getLocaleId();
    mCurrencyPopup = new PopupViewHolder() {

      // Created with the popup and kept across openings, so link only has to move the selection.
      private final InstrumentsAdapter mAdapter = new InstrumentsAdapter();

      @Override
      protected void fillFields() {
        super.fillFields();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Instrument instrument = (Instrument) mAdapter.getItem(position);
            // Picking an instrument passes its lid to setCurrency, which saves it as the user's
            // currency, syncs and dismisses this popup.
            setCurrency(instrument.lid);
          }
        });
      }

      @Override
      public void link(Object dismissable) {
        super.link(dismissable);
        // Each time the popup is linked, it highlights and scrolls to the current user's
        // instrument, so the current currency is visible on open.
        int position = mAdapter.getItemPosition(Profile.getUser().getInstrument());
        mAdapter.setSelection(position);
        listView.setSelection(position);
      }
    };

    mLanguagePopup = new PopupViewHolder() {

      private final String[] mLocaleIds = new String[]{"ru_RU", "en_US", "uk_UA"};

      private BaseAdapter mAdapter;

      @Override
      protected void fillFields() {
        super.fillFields();
        // Created only on the first fillFields, so repeated openings reuse one adapter. getItem
        // and getItemId are not used; rows are read from mLocaleIds by position.
        if (mAdapter == null) mAdapter = new BaseAdapter() {

          @Override
          public int getCount() {
            return mLocaleIds.length;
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
          public View getView(int position, View view, ViewGroup parent) {
            String localeId = mLocaleIds[position];

            PopupListItemViewHolder holder = ViewHolder.getViewHolder(PopupListItemViewHolder.class, view, parent);
            holder.textLabel.setText(getDisplayLanguage(localeId));
            // The check mark follows the fragment's mLocaleId field, not the stored setting.
            holder.setSelected(mLocaleId.equals(localeId));

            return holder.view;
          }
        };

        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mLocaleId = mLocaleIds[position];

            // Casts the hosting activity to MainActivity and carries its current menu position in
            // an extra for the new MainActivity.
            MainActivity activity = (MainActivity) getLastActivity();
            Intent mainActivity = new Intent(activity, MainActivity.class);
            mainActivity
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivity.putExtra("mainActivity.menuSelectedIndex",
                activity.getSelectedMenuItemPosition());

            // Static flag set before the restart, so it is already in place when the new
            // MainActivity starts.
            MainActivity.skipPIN = true;

            // commit writes synchronously, so the language is stored before the current activity
            // finishes and the new one starts.
            DalreTra.getSettings().edit().putString("language", mLocaleId)
                .commit();
            // The current activity is finished and a fresh MainActivity is started with NEW_TASK
            // and CLEAR_TOP; then a LocaleEvent is posted on the bus.
            DalreTra.getCurrentActivity().finish();
            DalreTra.getCurrentActivity().startActivity(mainActivity);
            DalreTra.getEventBus().post(new ZenUtils.LocaleEvent());
          }
        });
      }
    };

    mListAdapter = new BaseAdapter() {

      @Override
      public int getCount() {
        // Fourteen rows exist without users: five fixed top rows, position 5, and eight tail rows.
        // A user list adds one row per user plus an add-user row and one more separator; for 3
        // users the count is 14 + 3 + 2 = 19.
        int actionCount = 14;
        return mUsers == null ? actionCount
            : actionCount + mUsers.size() + 2;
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
      public boolean areAllItemsEnabled() {
        return false;
      }

      @Override
      public boolean isEnabled(int position) {
        // Only plain and detail rows respond to clicks; separators and the shared-access header do
        // not.
        return getItemViewType(position) < 2 || getItemViewType(position) == 4;
      }

      @Override
      public int getViewTypeCount() {
        return 4;
      }

      // 0 - plain row, 1 - row with detail text, 2 - separator header, 3 - shared access header
      @Override
      public int getItemViewType(int position) {
        if (position < 0 || position >= getCount()) return -1;

        // Separators are counted from the end so they keep their place as the user block grows:
        // with 3 users (count 19) they fall at 17, 15 and 10. Without users, count - 9 is 5, so
        // position 5 becomes a plain separator before the header check can claim it.
        if (position == getCount() - 2 ||
            position == getCount() - 4 ||
            position == getCount() - 9) return 2;

        if (position == 5) return 3;

        if (position == 0 || position == 1) return 1;

        return 0;
      }

      @Override
      public View getView(int position, View view, ViewGroup parent) {
        switch (getItemViewType(position)) {
          case 0:
          case 1:
          case 4:
          default:
            // Views are recycled, so the switch is hidden and its listener cleared first. Clearing
            // before setChecked keeps a recycled row's old listener from firing when its state is
            // set.
            RowViewHolder holder = ViewHolder.getViewHolder(RowViewHolder.class, view, parent);
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setOnCheckedChangeListener(null);
            // The top separator is drawn only when the previous row is a header, for example
            // position 6 under the shared-access header at 5; row 0 never gets one.
            holder.separatorTop.setVisibility(
                (position == 0 || getItemViewType(position - 1) <= 1 || getItemViewType(position - 1) == 4) ? View.GONE : View.VISIBLE
            );

            // Tail rows are matched by offset from getCount before the top rows are checked, so
            // their labels stay right whatever the number of users.
            if (position == getCount() - 1) {
              holder.textLabel.setText(R.string.settings_exit);
              holder.detailTextLabel.setText(null);
            } else if (position == getCount() - 3) {
              holder.textLabel.setText(R.string.export_in_csv);
              holder.detailTextLabel.setText(null);
            } else if (position == getCount() - 6) {
              holder.detailTextLabel.setText(null);
              holder.textLabel.setText(R.string.settings_facebookGroup);
            } else if (position == getCount() - 7) {
              holder.detailTextLabel.setText(null);
              holder.textLabel.setText(R.string.settings_vkGroup);
            } else if (position == getCount() - 8) {
              holder.detailTextLabel.setText(null);
              holder.textLabel.setText(R.string.settings_botTelegram);
            } else if (position == getCount() - 5) {
              holder.detailTextLabel.setText(null);
              holder.textLabel.setText(R.string.settings_store);
            } else if (position == 0 || position == 1) {
              if (position == 0) {
                holder.textLabel.setText(R.string.settings_currency);
                // Detail text shows the title of the instrument found for the user's currency id.
                Instrument instrument = Profile.getInstrument(Profile.getUser().currency);
                holder.detailTextLabel.setText(instrument.getTitle());
              } else {
                holder.textLabel.setText(R.string.settings_language);
                holder.detailTextLabel.setText(getDisplayLanguage(mLocaleId));
              }
            } else {
              holder.detailTextLabel.setText(null);
              if (position == 2) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // Turning SMS recognition on also asks the activity for the SMS permission;
                // turning it off only clears the setting.
                holder.checkBox.setChecked(SMSService.isEnabled());
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                  @Override
                  public void onCheckedChanged(CompoundButton buttonView,
                                               boolean isChecked) {
                    SMSService.setEnabled(isChecked);
                    if (isChecked)
                      getLastActivity().checkPermission(ZenActivity.PERMISSION_SMS, null);
                  }
                });
                holder.textLabel.setText(R.string.settings_recognizeSms);
              } else if (position == 3) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // Shown as on only when a PIN is stored and its use is enabled, so an enabled flag
                // with an empty PIN reads as off.
                holder.checkBox.setChecked(DalreTra.getPin().length() > 0 && DalreTra.getPinUsed());
                holder.checkBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                      @Override
                      public void onCheckedChanged(CompoundButton buttonView,
                                                   boolean isChecked) {
                        setPinEnabled(isChecked);
                      }
                    });
                holder.textLabel.setText(R.string.settings_usePinCode);
              } else if (position == 4) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(DalreTra.getSettings().getBoolean("FAB_MODE_LONG_CLICK", false));
                holder.checkBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                      @Override
                      public void onCheckedChanged(CompoundButton buttonView,
                                                   boolean isChecked) {
                        DalreTra.getSettings().edit().putBoolean("FAB_MODE_LONG_CLICK", isChecked).commit();
                      }
                    });
                holder.textLabel.setText(R.string.fab_mode_long_click);
              } else if (position == mUsers.size() + 6) {
                holder.textLabel.setText(R.string.settings_addUser);
              } else {
                holder.textLabel.setText(mUsers.get(position - 6).login);
              }
            }

            return holder.getView();

          case 2:
          case 3:
            HeaderViewHolder headerViewHolder = ViewHolder
                .getViewHolder(HeaderViewHolder.class, view, parent);
            // Only position 5 gets a title, and only when there is a user list; separators render
            // with empty text.
            if (mUsers != null && position == 5) {
              headerViewHolder.textLabel.setText(R.string.settings_sharedAccess);
            } else {
              headerViewHolder.textLabel.setText(null);
            }
            return headerViewHolder.getView();
        }
      }
    };

    mListClickListener = (parent, view, position, id) -> {
      // Headers and separators are ignored here as well as in isEnabled.
      if (mListAdapter.getItemViewType(position) > 1 && mListAdapter.getItemViewType(position) != 4)
        return;

      if (position == mListAdapter.getCount() - 1) {
          // Before logout, the entity tables are checked off the main thread for unsynced changes.
          // A failed check counts as no unsynced data, so the plain confirmation is shown.
          hasNotSynchronizedData()
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .onErrorReturn(err -> false)
              .subscribe(hasNotSyncData -> {
                ZenUtils.confirm(
                    R.string.settings_exit,
                    hasNotSyncData ? R.string.settings_confirmExitWithoutSaving : R.string.settings_confirmExit,
                    new ConfirmListener() {

                      @Override
                      public void onYes() {
                        // Logout happens first; then EnterActivity starts with NEW_TASK and
                        // CLEAR_TOP, and the current activity finishes.
                        DalreTra.logout();
                        Intent startActivity = new Intent(
                            getLastActivity(),
                            EnterActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getLastActivity().startActivity(startActivity);
                        getLastActivity().finish();
                      }

                      @Override
                      public void onNo() {
                      }
                    });
              });
      } else if (position == mListAdapter.getCount() - 3) {
        // Without write access, the permission is requested and the export continues in
        // onRequestPermissionsResult; otherwise the CSV dialog opens at once.
        if (!ZenUtils
            .checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_CSV);
        } else {
          showExportDialog();
        }
      }else if (position == mListAdapter.getCount() - 6) {
        try {
          // The app-specific URI is tried first; any failure to start it falls back to the web
          // page.
          getLastActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000")));
        } catch (Exception e) {
          getLastActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/example.page")));
        }
      } else if (position == mListAdapter.getCount() - 7) {
        try {
          // Same app-first, web-fallback order as the Facebook row.
          getLastActivity().startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("vkontakte://profile/-10000000")));
        } catch (Exception e) {
          getLastActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/example_group")));
        }
      } else if (position == mListAdapter.getCount() - 8) {
        // A start code is fetched from the server first and appended to the bot link; a server
        // error only shows an alert.
        DalreTraAPI.botCode()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(code -> {
              try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_VIEW);
                sendIntent.setData(Uri.parse("https://telegram.me/example_bot?start=" + code));
                // Pinning the Telegram package opens that app directly; if it is missing, the
                // ActivityNotFoundException branch opens the same link in any handler.
                sendIntent.setPackage("org.telegram.messenger");
                getLastActivity().startActivity(sendIntent);
              } catch (ActivityNotFoundException e) {
                getLastActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://telegram.me/example_bot?start=" + code)));
              }
            }, error -> {
              ZenUtils.alert(null, getString(R.string.addUser_serverError));
            });


      } else if (position == mListAdapter.getCount() - 5) {
        try {
          // The store link is tried first; if no activity handles the market scheme, the Play web
          // page opens.
          getLastActivity().startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("market://details?id=ru.dalretra.android")));
        } catch (android.content.ActivityNotFoundException anfe) {
          getLastActivity().startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("https://play.google.com/store/apps/details?id=ru.dalretra.android")));
        }
      } else if (position == 0) {
        ZenUtils.popup(view, mCurrencyPopup);
      } else if (position == 1) {
        ZenUtils.popup(view, mLanguagePopup);
      } else if (position == 2) {
        ((CompoundButton) view.findViewById(R.id.switcher)).toggle();
      } else if (position == 3) {
        // Rows 2 and 4 toggle their switch, which fires the listener set in getView. The PIN row
        // instead calls setPinEnabled with the negation of the state its switch shows.
        setPinEnabled(DalreTra.getPin().length() <= 0 || !DalreTra.getPinUsed());
      } else if (position == 4) {
        ((CompoundButton) view.findViewById(R.id.switcher)).toggle();
      } else if (position == mUsers.size() + 6) {
        showAddUserDialog();
      } else {
        // Any other clickable position is a user row. After confirmation the user is deleted; only
        // on success is it synced and removed from the profile map, and the list is rebuilt either
        // way.
        final User user = mUsers.get(position - 6);
        ZenUtils.confirm(
            R.string.settings_removeUserTitle,
            R.string.settings_removeUserMessage,
            new ConfirmListener() {

              @Override
              public void onYes() {
                user.delete(new Callback() {

                  @Override
                  public void onCompleted(Object... arguments) {
                    DalreTraAPI.sync(null);
                    Profile.getUsers().remove(user.lid);
                    reloadUsers();
                  }

                  @Override
                  public void onError(Throwable error) {
                    reloadUsers();
                  }
                });
              }

              @Override
              public void onNo() {
              }
            });
      }
    };

    mListLongClickListener = (parent, v, position, id) -> {
      // A long press on the export row sends the JSON diff instead of opening the CSV dialog,
      // behind the same permission check with its own request code.
      if (position == mListAdapter.getCount() - 3) {
        if (!ZenUtils
            .checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_JSON);
        } else {
          sendJsonDiff();
        }
      }
      // Returns true for every row, so a long press never also triggers the click handler.
      return true;
    };
  }

  // Emits true if any entity table has rows changed after the last client sync
  private Observable<Boolean> hasNotSynchronizedData() {
    // Runs one LIMIT 1 query per entity table, with the last client timestamp as the bound
    // argument, and stops at the first table that has a newer changed value. Each cursor is closed
    // before the next query, and the last one in finally.
    return Observable.create(emitter -> {
      Cursor cursor = null;
      long lastClientTimestamp = OAuthUtils.getLastClientTimestamp();
      try {
        for (String entityName : DiffTask.getEntityNames().values()) {
          String rawQuery = String.format("SELECT changed FROM `%s` WHERE changed > ? LIMIT 1", entityName);
          if (cursor != null) {
            cursor.close();
          }
          cursor = WorkWithDataBase.getDb().rawQuery(rawQuery, new String[]{String.valueOf(lastClientTimestamp)});
          if (cursor.moveToFirst()) {
            emitter.onNext(true);
            emitter.onCompleted();
            return;
          }
        }
        emitter.onNext(false);
        emitter.onCompleted();
      } catch (Exception e) {
        // Failures are reported and passed on through onError; the exit flow turns them into
        // false.
        DalreTra.reportException(e);
        emitter.onError(e);
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    });
  }

  private void sendJsonDiff() {
    // The toast reuses the CSV-started text.
    Toast.makeText(getActivity(), ZenUtils.getString(R.string.export_in_csv_started), Toast.LENGTH_SHORT).show();
    // diff produces a file on the io scheduler. It is attached to a send intent addressed to
    // support, with a subject built from the version name, login and lid, each left blank when
    // there is no current user.
    DalreTraAPI.diff(null)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(file -> {
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("vnd.android.cursor.dir/email");
          String to[] = {"support@app.example"};
          intent.putExtra(Intent.EXTRA_EMAIL, to);
          User user = Profile.getUser();
          intent.putExtra(Intent.EXTRA_SUBJECT, "SyncLog [a" + DalreTra.getVersionName() + "." + (user != null ? user.login : "") + "."
                  + (user != null ? user.lid : "") + "] ");
          intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
          try {
            Intent chooserIntent = Intent.createChooser(intent, ZenUtils.getString(R.string.zenPlugin_reportError));
            // NEW_TASK lets the chooser start from ZenUtils.getCurrentContext(), which need not be
            // an Activity.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ZenUtils.getCurrentContext().startActivity(chooserIntent);
          } catch (android.content.ActivityNotFoundException ex) {
            ZenUtils.warning(R.string.error_noApps);
          }
        }, error -> {
          ZenUtils.warning(R.string.export_in_csv_export_error);
        });
  }

  private void showExportDialog() {
    final ExportInCsvDialogFragment fragment = new ExportInCsvDialogFragment();
    fragment.setShowsDialog(true);
    fragment.setCancelable(true);
    final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
    try {
      // Showing is handed to addOnResumeListener instead of calling show directly; if that
      // registration throws, a long toast reports an export error.
      addOnResumeListener(new Runnable() {
        @Override
        public void run() {
          fragment.show(fragmentManager, null);
        }
      });
    } catch (Exception e) {
      Toast.makeText(getActivity(), ZenUtils.getString(R.string.export_in_csv_export_error),
          Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_CSV:
        // Only the first grant result is checked; a denial leaves the screen unchanged.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          showExportDialog();
        }
        break;
      case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_JSON:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          sendJsonDiff();
        }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.list_fragment, container, false);

    mList = (ListView) view.findViewById(R.id.list_view);
    // Listeners built in onCreate are attached to each new ListView; the adapter is attached
    // later, in onStart.
    mList.setOnItemClickListener(mListClickListener);
    mList.setOnItemLongClickListener(mListLongClickListener);

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Only the click listener is cleared and the list reference dropped; the adapter and listeners
    // stay for the next onCreateView.
    mList.setOnItemClickListener(null);
    mList = null;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Users are reloaded before the adapter is set, so the first layout already has the right
    // count. The adapter is set only on a ListView that has none, as after a new view.
    reloadUsers();
    if (mList.getAdapter() == null) mList.setAdapter(mListAdapter);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Matches the registration in onCreate.
    DalreTra.getEventBus().unregister(this);
  }

  @Override
  public String getScreenName() {
    return "Настройки";
  }

  public void showAddUserDialog() {
    AddUserFragment popup = new AddUserFragment();
    popup.setOnUserRegisteredCallback(new Callback() {

      @Override
      public void onCompleted(Object... arguments) {
        // The callback expects the new User as its first argument; a null user only triggers a
        // reload.
        User user = (User) arguments[0];
        if (user != null) Profile.getUsers().put(user.lid, user);
        reloadUsers();
      }
    });
    popup.showInFragment(this, 1, true);
  }

  private void reloadUsers() {
    ArrayList<User> users = null;

    // Only a user with no parent gets the shared-access list; for others mUsers becomes null.
    if (Profile.getUser().parent == null) {
      users = new ArrayList<>();
      for (User user : Profile.getUsers().values())
        if (user != Profile.getUser() && !user.lid.equals(Profile.getUser().lid)) users.add(user);
      Collections.sort(users, new Comparator<User>() {

        @Override
        public int compare(User lhs, User rhs) {
          // Sorted by login ignoring case, which fixes the order of the user rows from position 6.
          return lhs.login.compareToIgnoreCase(rhs.login);
        }
      });
    }

    mUsers = users;

    // Guards against calls that arrive before onCreate assigns the adapter.
    if (mListAdapter != null) mListAdapter.notifyDataSetChanged();
  }

  private void setPinEnabled(boolean enabled) {
    // The stored PIN is cleared in both directions, so the PIN switch reads as off until a new one
    // is stored; enabling also calls showPin on the hosting MainActivity.
    DalreTra.setPinUsed(enabled);
    DalreTra.setPin(null);
    if (enabled) {
      MainActivity mainActivity = (MainActivity) getLastActivity();
      mainActivity.showPin();
    }
  }

  private void setCurrency(Long currencyId) {
    // Saves the currency on the user, syncs, redraws the list so row 0 shows the new title, and
    // closes the popup.
    Profile.getUser().setCurrency(currencyId);
    DalreTraAPI.sync(null);
    mListAdapter.notifyDataSetChanged();
    if (mCurrencyPopup != null) mCurrencyPopup.dismiss();
  }

  private String getDisplayLanguage(String localeId) {
    // Any id other than ru_RU and uk_UA, including en_US, maps to the English label.
    switch (localeId) {
      case "ru_RU":
        return getString(R.string.language_ru);
      case "uk_UA":
        return getString(R.string.language_uk);
      default:
        return getString(R.string.language_en);
    }
  }

  // Holds the views of one settings row; fillFields looks them up in settings_list_item.
  public static class RowViewHolder extends ViewHolder {

    public TextView textLabel;
    public TextView detailTextLabel;
    public CompoundButton checkBox;
    public View separatorTop;
    public View separatorBottom;

    @Override
    protected int getLayout() {
      return R.layout.settings_list_item;
    }

    @Override
    protected void fillFields() {
      textLabel = (TextView) view.findViewById(R.id.text_label);
      detailTextLabel = (TextView) view.findViewById(R.id.detail_text_label);
      checkBox = (CompoundButton) view.findViewById(R.id.switcher);
      separatorTop = view.findViewById(R.id.separator1);
      separatorBottom = view.findViewById(R.id.separator2);
    }
  }

  // Holds the single label of a header or separator row from settings_list_header.
  public static class HeaderViewHolder extends ViewHolder {

    public TextView textLabel;

    @Override
    protected int getLayout() {
      return R.layout.settings_list_header;
    }

    @Override
    protected void fillFields() {
      textLabel = (TextView) view.findViewById(R.id.text_label);
    }
  }
}
