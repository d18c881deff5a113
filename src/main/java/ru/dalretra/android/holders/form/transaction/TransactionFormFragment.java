/*
 * Drives a form that edits a money object, either an operation or a reminder. fillFields binds the
 * date line, comment line, repeat switch, frequency and weekday pickers and the step input from
 * the holder's view, and every other method relies on the fields it assigns. The step input and
 * the frequency picker both go through setStep, which keeps the number, the interval tag and two
 * pluralized labels in step. A touch counter lets the repeat switch react only to user toggles.
 * save writes the comment and the day back to the object and turns null or negative amounts into
 * zero. The nested LineViewHolder animates a hint label beside a row's text label, an OK button,
 * and the move of the hint text into the text label.
 */
package ru.dalretra.android.holders.form.transaction;

import android.content.res.ColorStateList;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;

import ru.dalretra.android.R;
import ru.dalretra.android.holders.ObjectTableViewHolder;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.MoneyOperation;
import ru.dalretra.android.tableobjects.Reminder;
import ru.dalretra.android.widget.DatePicker;
import ru.dalretra.android.widget.EditText;
import ru.dalretra.android.widget.TextView;

/**
 * Subclasses supply getState. save casts the edited object to MoneyOperation or else to Reminder,
 * so the object must be one of the two.
 */
public abstract class TransactionFormFragment extends ObjectTableViewHolder<MoneyObject> {
	/**
	 * Duration in milliseconds shared by the row animations; applyHintAnimated fades its labels in
	 * half of it.
	 */
	protected static final long ANIMATION_DURATION = 250L;
	protected static final Interpolator ANIMATION_INTERPOLATOR = new DecelerateInterpolator();
	
	public DatePicker date;
	public EditText comment;
	public ViewGroup weekdayPicker, frequencyPicker;
	public View weekdaySeparator, repeatOptionsContainer;
	public SwitchCompat repeatCheckBox;
	public EditText stepInput;
	public TextView stepTitleLabel, stepLabel;
	public ArrayAdapter<Account> accounts;
	public LineViewHolder dateLine, commentLine;
	/**
	 * Takes focus in hideSoftKeyboard so that no input field keeps focus after the keyboard
	 * closes.
	 */
	private View mHiddenFocus;

	/**
	 * Counts toggles the user has started, by a touch down on the switch or a click on its
	 * container. The checked-change listener uses up one per change, so setChecked calls made
	 * while the count is zero do not reach onRepeatCheckboxChanged.
	 */
	private int mCheckBoxTouchCount;
	public View repeatContainer;
	/**
	 * Run when the week item of the frequency picker is clicked, before the weekday picker is
	 * shown.
	 */
	private Runnable mOnWeekdayPickerOpenedListener;

	public abstract int getState();
	
	/*
	 * Методы, используемые для хранения списка счетов в адаптере
	 */

	public static ArrayAdapter<Account> getUserAccounts(final Set<String> included, boolean showPrivate) {
		ArrayList<Account> accounts = new ArrayList<>();

		for (Account account : Profile.accounts.values()) {
			if ((included != null && included.contains(account.id)) || (((account.archive == null || !account.archive) && (account.role == null || account.role.equals(Profile.getUser().lid) || (showPrivate && (account.hidden == null || !account.hidden))))))
				if (!account.hasType("debt"))
					accounts.add(account);
		}

		// getPosition reuses this comparator for its binary search, so the search matches the sort
		// order of the list.
		final Comparator<Account> comparator = new Comparator<Account>() {
			@Override
			public int compare(Account lhs, Account rhs) {
				return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
			}
		};

		Collections.sort(accounts, comparator);

		// getPosition searches by title, but different accounts can share a title and compare
		// equal. It checks the id of the hit and falls back to a linear scan on any mismatch, miss
		// or exception.
		return new ArrayAdapter<Account>(ZenUtils.getCurrentContext(), R.layout.popup_list_item, accounts) {
			@Override
			public int getPosition(Account item) {
				int position;

				if (item == null) {
					position = -1;

				} else {
					try {
						// A miss gives a negative insertion point, which the range check below
						// turns into -1.
						position = Collections.binarySearch(accounts, item, comparator);
						if (position < 0 || position >= accounts.size()) {
							position = -1;
						} else {
							Account account = accounts.get(position);
							if (!account.id.equals(item.id))
								position = -1;
						}

					} catch (Exception e) {
						position = -1;
					}

					// position enters at -1 and is raised before each comparison, so a match
					// leaves it equal to that index. For the list [A, B, C] and item B the scan
					// gives 0, then 1, and breaks. Without a match it ends at size-1 and the check
					// below resets it to -1. An empty list leaves -1.
					if (position < 0) {
						for (Account account : accounts) {
							position++;
							if (account.id.equals(item.id))
								break;
						}
						if (position >= 0 && !accounts.get(position).id.equals(item.id))
							position = -1;
					}
				}

				return position;
			}
		};
	}

	/*
	 * Методы ObjectTableViewHolder
	 */

	@Override
	public MoneyObject save() {
		// Reads the UI back into the object. Both amounts come out non-negative.
		object.comment = comment.getText().toString();

		if (object.income == null || object.income.signum() < 0)
			object.income = BigDecimal.ZERO;

		if (object.outcome == null || object.outcome.signum() < 0)
			object.outcome = BigDecimal.ZERO;

		// The picker's time goes through ZenDate.getDayWithOffset with offset 0 before it is
		// stored.
		Date date = ZenDate.getDayWithOffset(this.date.getDate().getTime(), 0);

		if (object instanceof MoneyOperation) {
			((MoneyOperation) object).date = date;
		} else {
			((Reminder) object).date = date;
		}

		return object;
	}

    @Override
    protected void fillFields() {

	    // The comment field and the date picker are the text labels of their line holders, so the
	    // layout must place an EditText and a DatePicker at text_label in those rows.
	    mHiddenFocus = view.findViewById(R.id.hidden_focus);
        commentLine = new LineViewHolder();
        commentLine.setView(view.findViewById(R.id.comment_line));
        comment = (EditText) commentLine.textLabel;

	    repeatOptionsContainer = view.findViewById(R.id.repeat_options_container);

        dateLine = new LineViewHolder();
        dateLine.setView(view.findViewById(R.id.date_line));
        date = (DatePicker) dateLine.textLabel;
		// Any date change hides the date line's hint through onDateChanged, which subclasses may
		// override.
		date.setListener(new DatePicker.EventListener() {
			@Override
			public void onDateChanged(Calendar date) {
				TransactionFormFragment.this.onDateChanged();
			}
		});

		frequencyPicker = (ViewGroup) view.findViewById(R.id.frequency_container);
		weekdayPicker = (ViewGroup) view.findViewById(R.id.weekday_container);
		// The weekday picker and its separator stay hidden until the week interval is chosen.
		weekdayPicker.setVisibility(View.GONE);

		weekdaySeparator = repeatOptionsContainer.findViewById(R.id.separator3);
		weekdaySeparator.setVisibility(View.GONE);

	    stepInput = (EditText) view.findViewById(R.id.step_input);
	    // The tag under the key step_input holds the current interval name. The text watcher reads
	    // it so that typing a number keeps the chosen interval.
	    stepInput.setTag(R.id.step_input, "day");
	    stepInput.addTextChangedListener(new TextWatcher() {
		    // Guards against re-entry, because setStep may call setText on this same field. Typing
		    // "01" gives step 1, setStep writes "1" since it differs, and the nested
		    // afterTextChanged is skipped.
		    private boolean mSelfCalled = false;

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }

		    @Override
		    public void afterTextChanged(Editable s) {
			    if (!mSelfCalled) {
				    mSelfCalled = true;
				    // Empty text gives step 0, which setStep keeps as empty text rather than
				    // writing "0".
				    setStep(s == null || s.length() == 0 ? 0 : Integer.valueOf(s.toString()), (String) stepInput.getTag(R.id.step_input));
				    mSelfCalled = false;
			    }
		    }
	    });

	    // Clicking either label moves focus to the number input.
	    View.OnClickListener onStepBlockClicked = new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    ZenUtils.focusView(stepInput);
		    }
	    };

	    stepTitleLabel = (TextView) view.findViewById(R.id.step_title_label);
	    stepTitleLabel.setEnabled(true);
	    stepTitleLabel.setOnClickListener(onStepBlockClicked);
	    stepLabel = (TextView) view.findViewById(R.id.step_label);
	    stepLabel.setEnabled(true);
	    stepLabel.setOnClickListener(onStepBlockClicked);
	    // The form starts at every 1 day.
	    setStep(1, "day");

	    // The weekday picker allows several selections and the frequency picker allows one.
	    // initPickerView selects the first child of each.
	    initPickerView(weekdayPicker, false, null);
	    // Maps the clicked item's id to an interval, with any unknown id giving day, and keeps the
	    // typed number, or 1 if the field is empty.
	    initPickerView(frequencyPicker, true, new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    if (mOnWeekdayPickerOpenedListener != null && v.getId() == R.id.week_picker)
				    mOnWeekdayPickerOpenedListener.run();

			    weekdayPicker.setVisibility(v.getId() == R.id.week_picker ? View.VISIBLE : View.GONE);
			    weekdaySeparator.setVisibility(weekdayPicker.getVisibility());

			    String interval;
			    if (v.getId() == R.id.year_picker)
				    interval = "year";
			    else if (v.getId() == R.id.month_picker)
				    interval = "month";
			    else if (v.getId() == R.id.week_picker)
				    interval = "week";
			    else
				    interval = "day";

			    int i = stepInput.getText() == null || stepInput.getText().length() == 0 ? 1 : Integer.parseInt(stepInput.getText().toString());
			    setStep(i, interval);
		    }
	    });

		repeatCheckBox = (SwitchCompat) view.findViewById(R.id.repeat_checkbox);
	    // Returning false lets the switch still handle the touch itself. Only the touch down is
	    // counted.
	    repeatCheckBox.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
			    if (event.getAction() == MotionEvent.ACTION_DOWN) {
				    mCheckBoxTouchCount += 1;
			    }
			    return false;
		    }
	    });
	    repeatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    // Changes that no user action accounted for are ignored. The count never drops
			    // below zero.
			    if (mCheckBoxTouchCount > 0) {
				    mCheckBoxTouchCount = Math.max(0, mCheckBoxTouchCount - 1);
				    TransactionFormFragment.this.onRepeatCheckboxChanged();
			    }
		    }
	    });
	    repeatContainer = view.findViewById(R.id.repeat_container);
	    // The container counts the toggle before setChecked, so the listener treats the change as
	    // the user's.
	    repeatContainer.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    mCheckBoxTouchCount += 1;
			    repeatCheckBox.setChecked(!repeatCheckBox.isChecked());
		    }
	    });
    }

	@Override
	public void update() {
	}

	/**
	 * Uses the focused view, or the root if none has focus, to close the keyboard, then parks
	 * focus on the hidden view.
	 */
	public void hideSoftKeyboard() {
		View view = getView().findFocus();
		if (view == null)
			view = getView();

		ZenUtils.hideSoftKeyboard(view);

		mHiddenFocus.requestFocus();
	}

	public void onOpen() {
	}

	public void onClose() {
	}

	/**
	 * A null interval means day. Step 0 clears the text, and the text is written only when it
	 * differs, so the watcher does not fire needlessly. Any exception, for example from the
	 * resource lookup, is swallowed, and the labels may then be left as they were while the text
	 * and tag have already changed.
	 */
	public void setStep(int step, String interval) {
	    if (interval == null)
		    interval = "day";

		try {
			String currStr;

			if (step == 0)
				currStr = null;
			else
				currStr = String.valueOf(step);

			if (!ZenUtils.objectEqual(currStr, stepInput.getText() == null || stepInput.getText().length() == 0 ? null : stepInput.getText().toString()))
				stepInput.setText(currStr);

			stepInput.setTag(R.id.step_input, interval);
			// Plural arrays are found by name. Step 3 with week reads interval_week_plurals for
			// the count 3 and every_week_plurals for the title.
			stepLabel.setText(ZenUtils.getLocalizedCountString(step, ZenUtils.getResourceId(R.array.class, "interval_" + interval + "_plurals")).toLowerCase());
			stepTitleLabel.setText(ZenUtils.getString(R.string.editTransaction_repeat) + " " + ZenUtils.getLocalizedCountString(step, ZenUtils.getResourceId(R.array.class, "every_" + interval + "_plurals")));

		} catch (Exception e) {
		}
	}

	public void setOnWeekdayPickerOpenedListener(Runnable onWeekdayPickerOpenedListener) {
		this.mOnWeekdayPickerOpenedListener = onWeekdayPickerOpenedListener;
	}
	
	public Runnable getOnWeekdayPickerOpenedListener() {
		return mOnWeekdayPickerOpenedListener;
	}

	/**
	 * Shows or hides the repeat options. When they are shown, the scroll is posted so it runs
	 * after layout gives the label a height. The label's bottom-left point is converted into root
	 * coordinates, and the root view must be a ScrollView.
	 */
	protected void onRepeatCheckboxChanged() {
		repeatOptionsContainer.setVisibility(repeatCheckBox.isChecked() ? View.VISIBLE : View.GONE);
		if (repeatCheckBox.isChecked()) {
			repeatOptionsContainer.post(new Runnable() {
				@Override
				public void run() {
					int[] point = {0, stepTitleLabel.getHeight()};
					ZenUtils.convertPoint(point, stepTitleLabel, view);
					((ScrollView) view).smoothScrollTo(point[0], point[1]);
				}
			});
		}
	}

	/**
	 * A click on a selected item does nothing in single-choice mode. In multi-choice mode it is
	 * ignored if that item is the only selection. A click on an unselected item in single-choice
	 * mode first clears its siblings. The callback runs after the toggle.
	 */
	private void initPickerView(View ppicker, final boolean singleChoice, final View.OnClickListener onItemClickListener) {
		final ViewGroup picker = (ViewGroup) ppicker;

		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View w) {
				if (w.isSelected()) {
					if (singleChoice)
						return;

					int tot = 0;

					// не даём снять выбор с последнего выбранного элемента
					for (int i = 0; i < picker.getChildCount(); i++) {
						View v = picker.getChildAt(i);
						if (v.isSelected()) {
							if (++tot > 1)
								break;
						}
						
						if (picker.getChildCount() - 1 == i)
							return;
					}

				} else if (singleChoice) {
					for (int i = 0; i < picker.getChildCount(); i++)
						if (picker.getChildAt(i) != w)
							picker.getChildAt(i).setSelected(false);
				}
				w.setSelected(w.isSelected() ? false : true);

				if (onItemClickListener != null)
					onItemClickListener.onClick(w);
			}
		};

		// Only the first child is selected here. The others keep whatever state the layout gave
		// them.
		for (int i = 0; i < picker.getChildCount(); i++) {
			if (i == 0)
				picker.getChildAt(i).setSelected(true);

			picker.getChildAt(i).setOnClickListener(listener);
		}
	}

    /**
     * Holds one form row: an icon, a text label, a right-side hint label, an OK button and two
     * separators. Hiding the hint can bring up the OK button, and hiding the button brings the
     * hint back if it has text. getLayout returns 0, and the outer form gives each row its view
     * through setView.
     */
    public static class LineViewHolder extends ViewHolder {
        /**
         * These widths are computed once, when the class loads, from the display of the current
         * context. A 1080-pixel display gives a hint width of 360.
         */
        private static final int DISPLAY_WIDTH = ZenUtils.getCurrentContext().getResources().getDisplayMetrics().widthPixels;
        private static final int HINT_LABEL_START_OFFSET = ZenUtils.applyDimension(20);
        private static final int HINT_LABEL_WIDTH = DISPLAY_WIDTH / 3;
        public ImageView imageView;
        public android.widget.TextView textLabel, hintLabel, okButton;
        public View verticalSeparator;
        /**
         * mHintVisible holds the requested state and is set before any animation ends.
         */
        private boolean mOkButtonVisible = false, mHintVisible;
        /**
         * When true, an animated hide of the hint is followed by an animated show of the OK
         * button.
         */
        public boolean mEnableOkButton = false;
        private Runnable mOnHintAppliedListener;

        @Override
        protected int getLayout() {
            return 0;
        }

        @Override
        protected void fillFields() {
            imageView = (ImageView) view.findViewById(R.id.image_view);
            textLabel = (android.widget.TextView) view.findViewById(R.id.text_label);
            hintLabel = (android.widget.TextView) view.findViewById(R.id.hint_label);
            okButton = (TextView) view.findViewById(R.id.ok_button);

            // The hint starts empty and zero-wide. A click copies its text into the text label.
            if (hintLabel != null) {
	            hintLabel.setText(null);
	            hintLabel.getLayoutParams().width = 0;

	            hintLabel.requestLayout();

	            hintLabel.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
			            applyHintAnimated(null);
		            }
	            });
            }

            separator = view.findViewById(R.id.separator2);
            verticalSeparator = view.findViewById(R.id.separator1);
        }

        /**
         * Does nothing if the button is already in the requested state. Otherwise it fades and
         * slides the button over HINT_LABEL_START_OFFSET pixels and applies the final state when
         * the animation ends, or at once if not animated.
         */
        public void setOkButtonVisible(boolean visible, boolean animated) {
            if (isOkButtonVisible() != visible) {
                mOkButtonVisible = visible;
	            final boolean v = visible;

                if (animated) {
                    Animation.AnimationListener listener = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
	                        verticalSeparator.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
	                        if (!v) {
		                        if (hintLabel.getText() != null && !hintLabel.getText().equals(""))
			                        setHintLabelVisible(true, true);

		                        okButton.setVisibility(View.GONE);

	                        } else {
		                        okButton.setVisibility(View.VISIBLE);
		                        // Measures and lays out the text label right away so it narrows at
		                        // once. A 1080 display and a 144-wide button leave 936.
		                        textLabel.measure(View.MeasureSpec.makeMeasureSpec(DISPLAY_WIDTH - okButton.getLayoutParams().width, View.MeasureSpec.EXACTLY),
				                        View.MeasureSpec.makeMeasureSpec(textLabel.getHeight(), View.MeasureSpec.EXACTLY));
		                        textLabel.layout(0, textLabel.getTop(), DISPLAY_WIDTH - okButton.getLayoutParams().width, textLabel.getBottom());
	                        }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    };

                    AlphaAnimation alpha = new AlphaAnimation(visible ? 0.0f : 1.0f, !visible ? 0.0f : 1.0f);
                    alpha.setDuration(ANIMATION_DURATION);
                    alpha.setInterpolator(ANIMATION_INTERPOLATOR);

                    TranslateAnimation translate = new TranslateAnimation(!visible ? 0 : HINT_LABEL_START_OFFSET, !visible ? HINT_LABEL_START_OFFSET : 0, 0, 0);

                    AnimationSet set = new AnimationSet(true);
                    set.setDuration(ANIMATION_DURATION);
                    set.setInterpolator(ANIMATION_INTERPOLATOR);
                    set.addAnimation(translate);
                    set.addAnimation(alpha);
                    set.setAnimationListener(listener);

	                okButton.startAnimation(set);

                } else {
                    if (!visible) {
                        if (hintLabel.getText() != null && !hintLabel.getText().equals(""))
                            setHintLabelVisible(true, true);

                        okButton.setVisibility(View.GONE);

                    } else {
	                    okButton.setVisibility(View.VISIBLE);
	                    textLabel.measure(View.MeasureSpec.makeMeasureSpec(DISPLAY_WIDTH - okButton.getLayoutParams().width, View.MeasureSpec.EXACTLY),
			                    View.MeasureSpec.makeMeasureSpec(textLabel.getHeight(), View.MeasureSpec.EXACTLY));
	                    textLabel.layout(0, textLabel.getTop(), DISPLAY_WIDTH - okButton.getLayoutParams().width, textLabel.getBottom());
                    }
                }
            }
        }

        public boolean isOkButtonVisible() {
            return mOkButtonVisible;
        }

        public boolean isHintLabelVisible() {
            return mHintVisible;
        }

        /**
         * Visibility changes before the animation so the hint can be seen fading. The width is set
         * at the end. A hidden hint becomes INVISIBLE, not GONE.
         */
        public void setHintLabelVisible(final boolean visible, boolean animated) {

        	// только если текущее состояние не соответствует запрошенному
        	if (isHintLabelVisible() != visible) {
            	mHintVisible = visible;
        		
                if (visible) {
	                verticalSeparator.setVisibility(View.VISIBLE);
	                hintLabel.setVisibility(View.VISIBLE);
                } else {
	                verticalSeparator.setVisibility(View.GONE);
	                hintLabel.setVisibility(View.INVISIBLE);
                }

                if (animated) {
                    Animation.AnimationListener listener = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            hintLabel.getLayoutParams().width = mHintVisible ? HINT_LABEL_WIDTH : 0;
                            hintLabel.requestLayout();

                            if (mEnableOkButton && !visible)
                                setOkButtonVisible(true, true);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    };

                    AlphaAnimation alpha = new AlphaAnimation(visible ? 0.0f : 1.0f, !visible ? 0.0f : 1.0f);
                    alpha.setDuration(ANIMATION_DURATION);
                    alpha.setInterpolator(ANIMATION_INTERPOLATOR);

                    // Slides the hint and its separator between mOldX and mNewX and resizes the
                    // text label to fill the space on the left. On a 1080 display, showing the
                    // hint moves it from 720 plus the offset to 720, and hiding it does the
                    // reverse.
                    Animation translate = new Animation() {
	                    private boolean mFirstCalled = true;
	                    private int mOldX, mNewX, mX;

                    	{
		                    mOldX = DISPLAY_WIDTH - HINT_LABEL_WIDTH + (!visible ? 0 : HINT_LABEL_START_OFFSET);
		                    mNewX = DISPLAY_WIDTH - HINT_LABEL_WIDTH + (!visible ? HINT_LABEL_START_OFFSET : 0);
			                mX = mOldX;
	                    }

	                    @Override
	                    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
	                    	// On the first frame the hint is forced to full width and placed at
	                    	// mOldX, because before this it may be zero-wide.
	                    	if (mFirstCalled) {
	                    		mFirstCalled = false;

	                    		if (hintLabel.getLayoutParams().width != HINT_LABEL_WIDTH) {
			                        hintLabel.getLayoutParams().width = HINT_LABEL_WIDTH;
			                        hintLabel.measure(View.MeasureSpec.makeMeasureSpec(HINT_LABEL_WIDTH, View.MeasureSpec.EXACTLY),
					                        View.MeasureSpec.makeMeasureSpec(hintLabel.getHeight(), View.MeasureSpec.EXACTLY));
	                    		}

			                    hintLabel.layout(mOldX, hintLabel.getTop(), mOldX + HINT_LABEL_WIDTH, hintLabel.getBottom());
					            verticalSeparator.layout(mOldX, verticalSeparator.getTop(), mOldX + verticalSeparator.getLayoutParams().width, verticalSeparator.getBottom());
	                    	}

		                    // Views are moved by the change since the last frame, kept in mX, and
		                    // frames that would not move them are skipped.
		                    int x = mOldX + (int) ((mNewX - mOldX) * interpolatedTime);
		                    if (mX == x)
		                    	return;

		                    hintLabel.offsetLeftAndRight(x - mX);
		                    verticalSeparator.offsetLeftAndRight(x - mX);

		                    textLabel.measure(View.MeasureSpec.makeMeasureSpec(x, View.MeasureSpec.EXACTLY),
				                    View.MeasureSpec.makeMeasureSpec(textLabel.getHeight(), View.MeasureSpec.EXACTLY));
		                    textLabel.layout(0, textLabel.getTop(), x, textLabel.getBottom());

		                    mX = x;
	                    }
                    };

                    AnimationSet set = new AnimationSet(true);
                    set.setDuration(ANIMATION_DURATION);
                    set.setInterpolator(ANIMATION_INTERPOLATOR);
                    set.addAnimation(translate);
                    set.addAnimation(alpha);
                    set.setAnimationListener(listener);

                    hintLabel.startAnimation(set);
	                // The separator only fades and does not slide.
	                verticalSeparator.startAnimation(alpha);

                } else {
                    hintLabel.getLayoutParams().width = visible ? HINT_LABEL_WIDTH : 0;
                    hintLabel.requestLayout();
                }
            }
        }

        public Runnable getOnHintAppliedListener() {
            return mOnHintAppliedListener;
        }

        public void setOnHintAppliedListener(Runnable onHintAppliedListener) {
            this.mOnHintAppliedListener = onHintAppliedListener;
        }

	    /**
	     * The new label takes over the old one's id, layout params, visibility and selection, is
	     * detached from any parent and added to this row. The field switches last because the
	     * copying reads the old label. The row view must be a ViewGroup.
	     */
	    public void setTextLabel(android.widget.TextView textLabel) {
	    	textLabel.setId(this.textLabel.getId());
		    textLabel.setLayoutParams(this.textLabel.getLayoutParams());
		    textLabel.setVisibility(this.textLabel.getVisibility());
		    textLabel.setSelected(this.textLabel.isSelected());

		    if (textLabel.getParent() != null)
			    ((ViewGroup) textLabel.getParent()).removeView(textLabel);

		    ((ViewGroup) view).removeView(this.textLabel);
		    ((ViewGroup) view).addView(textLabel);
		    view.requestLayout();

		    this.textLabel = textLabel;
	    }

        /**
         * Grows the hint leftward from its right edge to almost the full width while the text
         * label and separator fade, so the hint text appears to become the text. At the end the
         * text is copied over and the hint's colour and zero width are restored. mHintVisible
         * drops to false at once.
         */
        public void applyHintAnimated(final Runnable callback) {
            final ColorStateList c = hintLabel.getTextColors();

            Animation.AnimationListener listener = new Animation.AnimationListener() {
	            // Ensures the end handling runs only once.
	            private boolean mDone;
	            
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
	                if (mDone)
		                return;

	                mDone = true;

	                textLabel.setText(hintLabel.getText());
                    textLabel.setVisibility(View.VISIBLE);

                    hintLabel.setTextColor(c);
                    hintLabel.getLayoutParams().width = 0;
                    hintLabel.requestLayout();

                    // Posted so the callbacks run after the layout request takes effect.
                    hintLabel.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null)
                                callback.run();

                            if (mOnHintAppliedListener != null)
                                mOnHintAppliedListener.run();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };

            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
            alpha.setDuration(ANIMATION_DURATION / 2);
            alpha.setInterpolator(ANIMATION_INTERPOLATOR);

            Animation translate = new Animation() {
                private int mOldWidth = hintLabel.getLayoutParams().width;
	            // Display width minus the padding difference, so that the hint text lines up with
	            // the text label's text. Paddings of 48 and 16 on a 1080 display give 1048.
	            private int mNewWidth = DISPLAY_WIDTH - (textLabel.getPaddingLeft() - hintLabel.getPaddingLeft());
	            private int mWidth = mOldWidth;

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                    int width = mOldWidth + (int) ((mNewWidth - mOldWidth) * interpolatedTime);
                    if (mWidth == width)
                        return;

                    mWidth = width;

                    hintLabel.getLayoutParams().width = mWidth;
                    hintLabel.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
		                    View.MeasureSpec.makeMeasureSpec(hintLabel.getHeight(), View.MeasureSpec.EXACTLY));
                    // The right edge stays fixed and the left edge moves as the width grows.
                    hintLabel.layout(hintLabel.getRight() - width, hintLabel.getTop(), hintLabel.getRight(), hintLabel.getBottom());
                }
            };

            translate.setDuration(ANIMATION_DURATION);
            translate.setInterpolator(ANIMATION_INTERPOLATOR);
            translate.setAnimationListener(listener);

			verticalSeparator.setVisibility(View.GONE);
            verticalSeparator.startAnimation(alpha);

            textLabel.setVisibility(View.INVISIBLE);
            textLabel.startAnimation(alpha);

            // During the move the hint takes a colour from the text label's colour list, with
            // black as the fallback.
            hintLabel.setTextColor(textLabel.getTextColors().getColorForState(null, ZenUtils.getColor(R.color.black)));
            hintLabel.startAnimation(translate);

            mHintVisible = false;
        }
    }

	/**
	 * Hides the date line's hint with animation. Subclasses may override this to react to the new
	 * date.
	 */
	protected void onDateChanged() {
		dateLine.setHintLabelVisible(false, true);
	}
}
