/*
 * Offers a fixed list of main goals to choose from and, separately, scans SMS messages for senders
 * that Profile.getPhones() links to known companies. shouldStartInActivity builds the scan
 * FutureTask once and ties it to the activity's resume, where a completed SMS permission check
 * starts it on a new thread. Until the scan is done, callers get an already-run task holding
 * mSmsReadingPermitted. Afterwards they get the scan task itself, whose result tells whether any
 * SMS came from a known sender. Tapping a goal row sends its id to the API as mainGoal in the
 * background and ends the step through the inherited done.
 */
package ru.dalretra.android.fragments;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.util.Predicate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

import ru.dalretra.android.R;
import ru.dalretra.android.activities.WizardActivity;
import ru.dalretra.android.activities.ZenActivity;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.Cancellable;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Company;
import ru.dalretra.android.tableobjects.SMS;
import ru.dalretra.android.widget.TextView;

import rx.schedulers.Schedulers;

public class WizardChallengeFragment extends ZenFragment implements WizardActivity.WizardFragment {
    private static final String BASE_URL = "http://api.budget.example";

    /**
     * View types for the adapter: only position 0 is the header, and every other row is a goal
     * item.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    /**
     * Created on the first shouldStartInActivity call and reused by later calls, so the scan and
     * the resume listener are set up only once.
     */
    protected FutureTask<Boolean> mTask;
    /**
     * Before Android M, permissions are granted at install, so reading starts as permitted; on M
     * and later it becomes true only in the permission callback.
     */
    private boolean mSmsReadingPermitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

    @Override
    public FutureTask<Boolean> shouldStartInActivity(final WizardActivity activity) {

        if (mTask == null) {
            mTask = new FutureTask<>(new Callable<Boolean>() {
                // Set for any SMS whose sender is in the phone map, even when that sender adds no
                // company.
                private boolean mHasSms;

                @Override
                public Boolean call() throws Exception {
                    // Ищем СМС от известных компаний
                    final HashSet<Long> ids = new HashSet<>();
                    final ArrayList<Company> companies = new ArrayList<>();
                    // The Cancellable reports cancellation once companies holds COMPANY_COUNT + 1,
                    // that is 3, entries.
                    SMS.find(0, 0, new Cancellable() {
                        private static final int COMPANY_COUNT = 2;

                        @Override
                        public boolean isCancelled() {
                            return companies.size() >= COMPANY_COUNT + 1;
                        }
                    }, null, null, new Predicate<SMS>() {
                        @Override
                        public boolean apply(SMS sms) {
                            HashSet<Long> companyIds = Profile.getPhones().get(sms.sender);
                            if (companyIds != null) {
                                mHasSms = true;
                                // Senders linked to more than one company count as known but add
                                // no company.
                                if (companyIds.size() <= 1) {
                                    Long id = companyIds.iterator().next();
                                    // ids keeps each company once. The id is recorded only after
                                    // the Company constructor succeeds, so after a failed
                                    // construction a later SMS from that company tries again.
                                    if (!ids.contains(id))
                                        try {
                                            companies.add(new Company(id));
                                            ids.add(id);
                                        } catch (Exception ignored) {
                                        }
                                }
                            }
                            // Returns false for every message; the predicate's work is the
                            // bookkeeping above.
                            return false;
                        }
                    });

                    // Сохраняем найденные компании
                    Profile.setUserCompanies(companies);
                    return mHasSms;
                }
            });

            // The scan starts only on resume, after the SMS permission is granted. That callback also
            // marks reading as permitted.
            activity.addOnResumeListener(new Runnable() {
                @Override
                public void run() {
                    activity.checkPermission(ZenActivity.PERMISSION_SMS, new Callback() {
                        @Override
                        public void onCompleted(Object... arguments) {
                            mSmsReadingPermitted = true;
                            // Each resume whose permission check completes starts a new thread on
                            // the same FutureTask. A FutureTask runs its callable at most once, so
                            // later threads return without scanning again.
                            new Thread(mTask).start();
                        }
                    });
                }
            });
        }

        if (mTask.isDone())
            return mTask;
        else {
            // Run synchronously on the calling thread, so the returned task is already done and
            // get() returns the current permission flag without waiting.
            FutureTask task = new FutureTask<>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return mSmsReadingPermitted;
                }
            });
            task.run();
            return task;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_challenge_fragment, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // ID заголовка == "fake"
        ArrayList<Challenge> data = new ArrayList<>();
        // The first entry stands for the header. Its title id of -1 is never used, because
        // onBindViewHolder only sets text on item rows.
        data.add(new Challenge("fake", -1));
        data.add(new Challenge("goal", R.string.wizard_challenge_goal));
        data.add(new Challenge("emergency_fund", R.string.wizard_challenge_emergency_fund));
        data.add(new Challenge("debt", R.string.wizard_challenge_debt));
        data.add(new Challenge("control", R.string.wizard_challenge_control));
        data.add(new Challenge("effective", R.string.wizard_challenge_effective));
        data.add(new Challenge("where", R.string.wizard_challenge_where));
        data.add(new Challenge("company", R.string.wizard_challenge_company));
        data.add(new Challenge("other", R.string.wizard_challenge_other));
        recyclerView.setAdapter(new Adapter(data));
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));

        // When the scan task exists and has not finished, building the view waits for its result;
        // any exception from the scan is ignored here.
        if (mTask != null && !mTask.isDone() && !mTask.isCancelled()) {
            try {
                mTask.get();
            } catch (Exception ignored) {
            }
        }

        return view;
    }

    @Override
    public void done(final Object... arguments) {
        // arguments[0] must be a goal id String, as passed by ItemViewHolder's click listener.
        final String id = (String) arguments[0];

        // Sends a JSON body of the form {"mainGoal": id} on an IO thread; super.done runs straight
        // after subscribing, without waiting for the response.
        DalreTraAPI.json("/v8/user/", (DalreTraAPI.JsonBodyFactory) () -> {
            JSONObject json = new JSONObject();

            json.put("mainGoal", id);

            return json;
        }).subscribeOn(Schedulers.io())
                .subscribe(DalreTraAPI.EMPTY);

        super.done(arguments);
    }

    @Override
    public String getScreenName() {
        return "Визард выбор цели";
    }

    /**
     * One goal row: id is the value sent as mainGoal, and titleId is the string resource shown.
     */
    class Challenge {
        public String id;
        public int titleId;

        public Challenge(String id, int titleId) {
            this.id = id;
            this.titleId = titleId;
        }
    }

    class Adapter extends RecyclerView.Adapter {
        private ArrayList<Challenge> mData;

        Adapter(ArrayList<Challenge> data) {
            mData = data;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == TYPE_ITEM ?
                    new ItemViewHolder(ZenUtils.inflateLayout(R.layout.wizard_challenge_item, parent)) :
                    new HeaderViewHolder(ZenUtils.inflateLayout(R.layout.wizard_challenge_header, parent));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder)
                ((TextView) holder.itemView).setText(mData.get(position).titleId);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_HEADER : TYPE_ITEM;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            public TextView title, subtitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                // The medium Roboto font is loaded from assets each time a header holder is
                // created, and it is applied to the title only.
                Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto_medium.ttf");

                title = (TextView) itemView.findViewById(R.id.title);
                subtitle = (TextView) itemView.findViewById(R.id.subtitle);

                title.setTypeface(typeFace);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public ItemViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so it matches the row's current
                        // adapter position.
                        Object[] arguments = {mData.get(getAdapterPosition()).id};
                        done(arguments);
                    }
                });
            }
        }
    }
}
