/*
 * Builds a tree of reports keyed by group objects. fetchData reads Transaction rows and then
 * ReminderMarker rows that match a SQL condition and takes each operation's income or outcome sum.
 * For each level it asks the Creator for a group until it returns null, and along the way it adds
 * to subreport totals and to each parent's max and min. fetchBudget reads Budget rows and adds
 * their amounts under month, parent tag group and tag nodes. Both methods report and swallow
 * exceptions, so a failure leaves a partly built tree.
 */
package ru.dalretra.android.suggest;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.suggest.report.tagreport.TagGroup;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Budget;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.MoneyOperation;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.ReminderMarker;
import ru.dalretra.android.tableobjects.Tag;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.android.tableobjects.TransactionFilter;

// Класс для построения простых иерархических отчетов

public class Report {
 /**
  * Holds only subreports that have received at least one included operation, or that were added
  * through put.
  */
 protected Map<Object, Report> mData = new HashMap<Object, Report>();
 /**
  * Holds subreports that were created but not yet included; get, getGroups and size do not see
  * them.
  */
 protected Map<Object, Report> mDelayed = new HashMap<Object, Report>();
 public BigDecimal total;
 public BigDecimal max;
 public BigDecimal min;
 public BigDecimal budgetDelta;
 public boolean budgetLock;
 public BigDecimal planned;
 protected Object mGroup;
 private Long mInstrumentId;
 /**
  * Set only by the two-argument constructor and used only on the root. fetchData throws on the
  * first operation with a sum if it is missing.
  */
 private Creator mCreator;

 public Report() {
 }

 public Report(Long instrumentId, Creator creator) {
  this();
  mCreator = creator;
  mInstrumentId = instrumentId;
 }

 public void fetchData(String condition, TransactionFilter filter) {
  Class[] CLASSES = new Class[]{Transaction.class, ReminderMarker.class};
  Cursor cursor = null;
  try {
   // getSum fills this array: index 0 is read for income and index 1 for anything else.
   BigDecimal[] sum = new BigDecimal[2];
   boolean income = filter != null && filter.type != null && filter.type.equals(MoneyObject.Direction.income);
   MoneyOperation object;
   for (Class<? extends MoneyOperation> className : CLASSES) {
    cursor = WorkWithDataBase.getDb().query(ObjectTable.getEscapedClassTable(className), ObjectTable.getColumns(className), condition, null, null, null, null);
    while (cursor.moveToNext()) {
     if (className == Transaction.class) object = new Transaction();
     else object = new ReminderMarker();
     object.fromCursor(cursor);
     object.getSum(mInstrumentId, filter, sum);
     // A null sum means the operation has nothing in the chosen direction, so it is skipped.
     BigDecimal operationSum = income ? sum[0] : sum[1];
     if (operationSum != null) {
      // Строим дерево
      Report parent = this;
      // The loop has no bound and stops only when the Creator returns a null group for a level.
      for (int level = 0; ; level++) {
       Object group = mCreator.groupForOperation(this, object, level);
       if (group == null) break;

       Report subreport = parent.mData.get(group);
       boolean fromDelayed = false;
       if (subreport == null) {
        // A group rejected earlier is reused from the delayed map, so its total keeps building.
        subreport = parent.mDelayed.get(group);
        fromDelayed = subreport != null;
       }
       // Если подотчета еще нет, создаем
       boolean created = false;
       if (subreport == null) {
        // Uses reflection, so every subclass needs a public no-argument constructor; the exception
        // is caught below. Subreports get the instrument but no Creator.
        subreport = getClass().getConstructor().newInstance();
        subreport.mInstrumentId = mInstrumentId;
        subreport.mGroup = group;
        created = true;
       }
       boolean good = mCreator.shouldIncludeOperationInSubreport(this, object, subreport);
       if (good) {
        if (subreport.total != null) {
         subreport.total = subreport.total.add(operationSum);
        } else {
         subreport.total = operationSum;
        }
        // max and min track running totals as children grow and are never recomputed. Example:
        // child A reaches 3, so min is 3; A then grows to 7 and min stays 3.
        if (parent.max != null) {
         if (parent.max.compareTo(subreport.total) < 0) parent.max = subreport.total;
        } else parent.max = subreport.total;

        if (parent.min != null) {
         if (parent.min.compareTo(subreport.total) > 0) parent.min = subreport.total;
        } else parent.min = subreport.total;
        // An included delayed subreport moves into mData and becomes visible.
        if (fromDelayed) parent.mDelayed.remove(group);
        if (created || fromDelayed)
         parent.put(group, subreport);
       } else if (created) {
        // Новый подотчет откладываем, пока в него не попадет операция
        parent.mDelayed.put(group, subreport);
       }
       // Runs for every level whether or not the operation was included, and it gets the subreport
       // even when that subreport is delayed.
       mCreator.processOperation(this, object, operationSum, good, subreport);
       // The walk descends even into a rejected subreport, so deeper levels hang under a delayed
       // node.
       parent = subreport;
      }
     }
    }
    // Nulling the cursor after closing stops the finally block from closing it a second time.
    cursor.close();
    cursor = null;
   }
  } catch (Exception e) {
   DalreTra.reportException(e);
  } finally {
   if (cursor != null) {
    cursor.close();
   }
  }
 }

 public void fetchBudget(String condition, TransactionFilter filter, boolean createGroups) {
  // Date bounds are added only when no condition is given. fromDate is inclusive and toDate
  // exclusive. In that case filter must not be null, because this line runs outside the try.
  condition = ZenUtils.joinPredicates(true, condition,
    condition == null && filter.fromDate != null ? "date >= '" + ZenDate.format("_yyyy_-_MM_-_dd_", filter.fromDate) + "'" : null,
    condition == null && filter.toDate != null ? "date < '" + ZenDate.format("_yyyy_-_MM_-_dd_", filter.toDate) + "'" : null);
  Cursor cursor = null;
  try {
   Report top = this;
   Budget budget = null;
   cursor = WorkWithDataBase.getDb().query(ObjectTable.getEscapedClassTable(Budget.class), ObjectTable.getColumns(Budget.class), condition, null, null, null, null);
   boolean first = cursor.moveToFirst();
   while (first) {
    // budget is reset to null at the end of each row, so every row gets a new Budget.
    if (budget == null) budget = new Budget();
    budget.fromCursor(cursor);
    boolean income = filter != null && filter.type == MoneyObject.Direction.income;
    boolean total = budget.total != null && budget.total;
    // Total budgets have no tag; budgets for all other rows are looked up in the profile.
    Tag tag = !total ? Profile.getTag(budget.tag) : null;
    // Пропускаем бюджеты неизвестных категорий и категорий без бюджета нужного направления
    boolean skip = (tag == null && budget.tag != null)
      || (tag != null && ((income && (tag.budgetIncome == null || !tag.budgetIncome))
      || (!income && (tag.budgetOutcome == null || !tag.budgetOutcome))));
    if (!skip) {
     BigDecimal sum;
     boolean lock;
     if (income) {
      sum = budget.income;
      lock = budget.incomeLock != null && budget.incomeLock;
     } else {
      sum = budget.outcome;
      lock = budget.outcomeLock != null && budget.outcomeLock;
     }
     if (sum == null) sum = BigDecimal.ZERO;
     // Zero sums are ignored unless the row is locked.
     if (lock || sum.signum() != 0) {
      // Budgets are grouped under the Month of their date, so finding an existing node depends on
      // Month's equals and hashCode.
      Month month = new Month(budget.date);
      Report last = top.get(month);
      // With createGroups false, only nodes that already exist, for example from fetchData,
      // receive amounts.
      if (last == null && createGroups) {
       last = getClass().getConstructor().newInstance();
       top.put(month, last);
      }
      if (last != null) {
       // A non-total row adds to the month delta unless the month is locked. A total row lands on
       // the month node itself at the end.
       if (!total) {
        if (!last.budgetLock) {
         if (last.budgetDelta != null)
          last.budgetDelta = last.budgetDelta.add(sum);
         else last.budgetDelta = sum;
        }
        Tag parent = tag != null ? tag.getParent() : null;
        if (parent != null) {
         TagGroup parentGroup = new TagGroup(parent);
         Report subreport = last.get(parentGroup);
         if (subreport == null && createGroups) {
          subreport = getClass().getConstructor().newInstance();
          last.put(parentGroup, subreport);
         }
         last = subreport;
         // A parent group accumulates only when its flag for the current direction is set.
         if (last != null && !last.budgetLock && (income && parentGroup.budgetIncome || !income && parentGroup.budgetOutcome)) {
          if (last.budgetDelta != null)
           last.budgetDelta = last.budgetDelta.add(sum);
          else last.budgetDelta = sum;
         }
        }
        if (last != null) {
         TagGroup tagGroup = new TagGroup(tag);
         Report subreport = last.get(tagGroup);
         if (subreport == null && createGroups) {
          subreport = getClass().getConstructor().newInstance();
          last.put(tagGroup, subreport);
         }
         last = subreport;
        }
       }
       if (last != null) {
        // The lock flag is overwritten by each row. A locked row, or a node with no delta yet,
        // replaces the delta; otherwise the sum is added. Example: a delta of 100 plus an unlocked
        // 50 gives 150, and a locked 80 then gives 80.
        last.budgetLock = lock;
        if (last.budgetDelta != null && !lock)
         last.budgetDelta = last.budgetDelta.add(sum);
        else last.budgetDelta = sum;
       }
      }
     }
    }
    first = cursor.moveToNext();
    budget = null;
   }
  } catch (Exception e) {
   DalreTra.reportException(e);
  } finally {
   if (cursor != null) {
    cursor.close();
   }
  }
 }

 public int size() {
  return mData.size();
 }

 public Object getGroup() {
  return mGroup;
 }

 public Set<Object> getGroups() {
  return mData.keySet();
 }

 public <T extends Report> Collection<T> getReports() {
  return (Collection<T>) mData.values();
 }

 public <T extends Report> T get(Object group) {
  return (T) mData.get(group);
 }

 public <T extends Report> T get(Object... path) {
  Report report = this;
  for (Object group : path) {
   // Stops at a null group or a missing level. The result is the node reached, or null if a level
   // was missing.
   if (group == null || report == null) break;
   report = report.get(group);
  }
  return (T) report;
 }

 public <T extends Report> T put(Object group, T subreport) {
  if (subreport != null) {
   // The first key a subreport is stored under becomes its group; the previous mapping is
   // returned.
   if (subreport.mGroup == null) subreport.mGroup = group;
  }
  return (T) mData.put(group, subreport);
 }

 public BigDecimal getBudget() {
  // Example: a delta of 100 and a planned 20 give 120 when unlocked and 100 when locked; with no
  // delta, planned alone is returned.
  BigDecimal budget = budgetDelta;
  if (!budgetLock && planned != null) {
   if (budget != null)
    budget = budget.add(planned);
   else budget = planned;
  }
  return budget;
 }

 /**
  * Callbacks that decide the grouping per level, whether an operation counts toward a subreport,
  * and any extra work per operation. Each receives the root report.
  */
 public interface Creator<T extends Report> {
  Object groupForOperation(T report, MoneyOperation object, int level);

  boolean shouldIncludeOperationInSubreport(T report, MoneyOperation object, T subreport);

  void processOperation(T report, MoneyOperation object, BigDecimal sum, boolean good, T subreport);
 }
}
