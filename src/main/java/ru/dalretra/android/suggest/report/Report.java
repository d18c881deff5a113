/*
 * Extends the base report into a tree of reports, one per period and then per group, and fills in
 * chart and auto-limit data. The constructor chooses a payee or a tag report creator from the
 * filter. calculateAutoLimit walks a group path inside one period and visits children before the
 * parent. For each report without a nonzero budget, it compares the same path over earlier
 * periods. calculateItems builds pie slices on the period-level report and bubbles on any report
 * with children, and it recurses through the children. The two sorted child lists are built on
 * first request and then reused, and mergeReport copies them between reports.
 */
package ru.dalretra.android.suggest.report;

import android.support.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.dalretra.android.suggest.Period;
import ru.dalretra.android.suggest.TagDynamics;
import ru.dalretra.android.suggest.report.payeereport.PayeeReportCreator;
import ru.dalretra.android.suggest.report.tagreport.TagReportCreator;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.TransactionFilter;
import ru.dalretra.android.widget.PieChart;

public class Report extends ru.dalretra.android.suggest.Report {
	/**
	 * Bubble sizes are rescaled into the range 1 to this value, so the largest bubble's value is
	 * eight times the smallest.
	 */
	private static final double MAX_RADIUS_RATE = 8.0;
	/**
	 * This is π/18 radians, ten degrees, the narrowest arc a slice highlight is drawn with.
	 */
	private static final double MIN_ANGLE = 0.17453292519943295;
	public BubbleChartItem[] bubbleItems;
	public TransactionFilter filter;
	public BigDecimal tagDynamicsMean;
	public BigDecimal tagDynamicsMax;
	public BigDecimal tagDynamicsDev;
	public BigDecimal tagMax;
	public PieChart.Item[] pieItems;
	public PieChart.Item pieItem;
	public int mAutolimitPeriod;

	private ArrayList<Report> mReportsSortedBySum;
	private ArrayList<Report> mReportsSortedById;

	public Report() {}

	public Report(TransactionFilter f, int period) {
		super(Profile.getUser().currency, f.groupByPayee ? new PayeeReportCreator() : new TagReportCreator());
		filter = f;
		mAutolimitPeriod = period;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends ru.dalretra.android.suggest.Report> T get(Object group) {
		// A Group that has a parent is stored under its parent's report, so the lookup first steps
		// into that parent. A null group returns the report itself, and a parent that is not found
		// returns null.
		Report parentObject = this;
		if (group instanceof Group && ((Group) group).parent != null)
			parentObject = (Report) mData.get(((Group) group).parent);
		return (T) (group != null && parentObject != null ? parentObject.mData.get(group) : parentObject);
	}

	public void fetchData(String kind) {
		super.fetchData(kind, filter);
	}

	public void fetchBudget(String kind) {
		super.fetchBudget(kind, filter, false);
	}

	/**
	 * months selects the period report, and groups is a path of nested groups under it; null means
	 * the period report itself.
	 */
	public void calculateAutoLimit(Period months, @Nullable Object[] groups) {
		Report report = (Report) get(months);
		if (report != null) {
			if (groups != null) {
				for (Object group : groups) {
					report = (Report) report.get(group);
					if (report == null) {
						return;
					}
				}
			}
			// Children are processed depth-first, each with the path extended by its own group,
			// before this report's own limit is considered.
			if (report.size() > 0) {
				for (Object group : report.getGroups()) {
					Object[] currentGroups;
					if (groups == null) {
						currentGroups = new Object[]{group};
					} else {
						currentGroups = new Object[groups.length + 1];
						System.arraycopy(groups, 0, currentGroups, 0, groups.length);
						currentGroups[groups.length] = group;
					}
					calculateAutoLimit(months, currentGroups);
				}
			}
			// The statistics are only computed for reports whose budget is missing or zero.
			if (report.getBudget() == null || report.getBudget().signum() == 0) {
				ArrayList<Double> list = new ArrayList<>();
				// For example, with mAutolimitPeriod 3 the offsets -1, -2 and -3 are read, so the
				// list always holds exactly that many values.
				for (int i = 1; i < report.mAutolimitPeriod + 1; i++) {
					Report reportPrev = (Report) get(months.periodWithOffset(-i));
					// The same group path is followed in the earlier period; if any step is
					// missing, the report becomes null and counts as 0 below.
					if (reportPrev != null && groups != null) {
						for (Object group: groups) {
							reportPrev = (Report) reportPrev.get(group);
							if (reportPrev == null) {
								break;
							}
						}
					}
					list.add((reportPrev == null || reportPrev.total == null) ? 0 : reportPrev.total.doubleValue());
				}
				double[] result = TagDynamics.getStatistics(list, null);
				// If mean, max and deviation are all zero, the previous values on the report are
				// left unchanged.
				if (!(result[0] == 0.0 && result[1] == 0.0 && result[2] == 0.0)) {
					report.tagDynamicsMean = new BigDecimal(result[0]);
					report.tagDynamicsMax = new BigDecimal(result[1]);
					report.tagDynamicsDev = new BigDecimal(result[2]);
				}
			}
		}
	}

	public void calculateItems() {
		// Pie slices are only built from the period level, because getPieChartItems recurses into
		// every child itself.
		if (getGroup() instanceof Period)
			getPieChartItems(0, null, 1, 0);
		if (size() > 0)
			getBubbleChartItems();
	}

	public ArrayList<Report> getReportsSortedBySum() {
		// The list is sorted by total, largest first, and is cached; later changes to mData are
		// not reflected.
		if (mReportsSortedBySum == null) {
			ArrayList<Report> reports = new ArrayList<>();
			for (ru.dalretra.android.suggest.Report r : mData.values()) {
				reports.add((Report) r);
			}
			Collections.sort(reports, new Comparator<Report>() {
				@Override
				public int compare(Report r1, Report r2) {
					return r2.total.compareTo(r1.total);
				}
			});
			mReportsSortedBySum = reports;
		}
		return mReportsSortedBySum;
	}

	public ArrayList<Report> getReportsSortedById() {
		// The list is sorted ascending by the children's Group id strings, and is cached like the
		// list sorted by sum.
		if (mReportsSortedById == null) {
			ArrayList<Report> reports = new ArrayList<>();
			for (ru.dalretra.android.suggest.Report r : mData.values()) {
				reports.add((Report) r);
			}
			Collections.sort(reports, new Comparator<Report>() {
				@Override
				public int compare(Report r1, Report r2) {
					Group t1 = (Group) r1.getGroup();
					Group t2 = (Group) r2.getGroup();
					return t1.id.compareTo(t2.id);
				}
			});
			mReportsSortedById = reports;
		}
		return mReportsSortedById;
	}

	public void mergeReport(Report report) {
		// Copies the totals, budget fields, statistics, pie items and cached lists; bubbleItems,
		// pieItem, mAutolimitPeriod and the child map stay as they were.
		filter = report.filter;
		budgetLock = report.budgetLock;
		budgetDelta = report.budgetDelta;
		tagDynamicsMean = report.tagDynamicsMean;
		tagDynamicsMax = report.tagDynamicsMax;
		tagDynamicsDev = report.tagDynamicsDev;
		total = report.total;
		planned = report.planned;
		pieItems = report.pieItems;
		mReportsSortedBySum = report.mReportsSortedBySum;
		mReportsSortedById = report.mReportsSortedById;
	}

	private void getBubbleChartItems() {
		ArrayList<BubbleChartItem> bubblesByValue;
		// Bubbles are kept in id order, while a second list holding the same objects is sorted by
		// value to assign colors and sizes.
		BubbleChartItem[] itemBubblesSource = new BubbleChartItem[size()];
		bubblesByValue = new ArrayList<>();
		double bubbleMin = Double.MAX_VALUE;
		double bubbleMax = -Double.MAX_VALUE;
		for (int i = 0; i < itemBubblesSource.length; i++) {
			Report report = getReportsSortedById().get(i);
			BubbleChartItem item = new BubbleChartItem();
			item.report = report;
			item.value = (report.total == null ? 0 : report.total.doubleValue());
			item.id = ((Group)report.getGroup()).id;
			itemBubblesSource[i] = item;
			bubblesByValue.add(item);
			bubbleMin = Math.min(bubbleMin, item.value);
			bubbleMax = Math.max(bubbleMax, item.value);
			// Builds the child's own pie and bubble data as part of the same pass.
			report.calculateItems();
		}
		Collections.sort(bubblesByValue, new Comparator<BubbleChartItem>() {
			@Override
			public int compare(BubbleChartItem lhs, BubbleChartItem rhs) {
				return rhs.value > lhs.value ? 1 : (rhs.value == lhs.value ? 0 : -1);
			}
		});
		// Colors follow rank by value, so the largest child gets palette color 0. Because both
		// lists hold the same objects, the rescaled values show up in bubbleItems.
		for (int i = 0; i < itemBubblesSource.length; i++) {
			BubbleChartItem item = bubblesByValue.get(i);
			item.color = PieChart.getColor(i);
			// This is a linear map from the minimum to 1 and the maximum to 8; totals 100, 300 and
			// 500 give 1, 4.5 and 8. If all totals are equal, every bubble gets 1.
			item.value = (bubbleMax == bubbleMin ? 1 : (MAX_RADIUS_RATE - 1) * (item.value - bubbleMin) / (bubbleMax - bubbleMin) + 1);
		}
		bubbleItems = itemBubblesSource;
	}

	/**
	 * Each child's slice spans 2π times its share of totalAmount; for example, 50 out of 200 gives
	 * π/2. Nested children reuse the parent's start angle and totalAmount, so they subdivide their
	 * parent's arc on an inner ring.
	 */
	private PieChart.Item[] getPieChartItems(double startAngle, BigDecimal totalAmount, float innerRadius, int color) {
		ArrayList<PieChart.Item> itemList = null;
		if (totalAmount == null)
			totalAmount = total;

		// A total smaller than 0.01 in magnitude yields no slices, and the result is null.
		if (totalAmount != null && Math.abs(totalAmount.doubleValue()) >= 0.01) {
			for (int i = 0; i < getReportsSortedBySum().size(); i++) {
				Report report = getReportsSortedBySum().get(i);
				if (itemList == null) {
					itemList = new ArrayList<>();
				}

				PieChart.Item item = new PieChart.Item();
				item.startAngle = startAngle;
				item.endAngle = PieChart.limitAngle(startAngle + 2 * Math.PI * report.total.doubleValue() / totalAmount.doubleValue());
				item.outerRadius = innerRadius;
				if (report.getGroup() instanceof Group)
					item.id = ((Group)report.getGroup()).id;

				// Leaf slices reach down to radius 0.75. A parent keeps half the gap, so at radius
				// 1 it ends at 0.875 and its children fill the ring from 0.875 to 0.75.
				if (report.getReportsSortedBySum().size() == 0) {
					item.innerRadius = 0.75f;
				} else {
					item.innerRadius = innerRadius - (innerRadius - 0.75f) / 2;
				}
				itemList.add(item);

				// pieItem is a separate highlight arc for the child. Top-level children take a
				// palette color by rank, and nested ones take the parent's color darkened by rank
				// + 1.
				report.pieItem = new PieChart.Item();
				report.pieItem.innerRadius = ZenUtils.applyDimension(3);
				report.pieItem.outerRadius = 1;
				if (innerRadius == 1)
					report.pieItem.color = PieChart.getColor(i);
				else
					report.pieItem.color = ZenUtils.getDarkenedColor(color, i + 1);
				// угол меньше минимального?
				if (Math.abs(startAngle - item.endAngle) < MIN_ANGLE) {
					// A narrow slice gets a highlight MIN_ANGLE wide, centred on the slice's
					// midpoint and clamped within 0 to 2π. For example, a slice from 1.0 to 1.05
					// gets an arc of about 0.938 to 1.112.
					double angleRadians = (item.endAngle + startAngle) / 2;
					if (angleRadians + MIN_ANGLE / 2 >= 2 * Math.PI) {
						angleRadians = 2 * Math.PI - MIN_ANGLE / 2;
					} else if (angleRadians - MIN_ANGLE / 2 < 0) {
						angleRadians = MIN_ANGLE / 2;
					}
					report.pieItem.startAngle = angleRadians - MIN_ANGLE / 2;
					report.pieItem.endAngle = angleRadians + MIN_ANGLE / 2;
				} else {
					report.pieItem.startAngle = item.startAngle;
					report.pieItem.endAngle = item.endAngle;
				}
				if (report.getReportsSortedBySum().size() != 0) {
					item.items = report.getPieChartItems(startAngle, totalAmount, item.innerRadius, report.pieItem.color);
				}
				// The next slice starts where this one ended.
				startAngle = item.endAngle;
			}
		}
		PieChart.Item[] itemsSource = (itemList == null ? null : itemList.toArray(new PieChart.Item[itemList.size()]));
		// Only the period-level report stores its slices in pieItems; the deeper levels are
		// reached through item.items.
		if (getGroup() != null && getGroup() instanceof Period)
			pieItems = itemsSource;
		return itemsSource;
	}
}
