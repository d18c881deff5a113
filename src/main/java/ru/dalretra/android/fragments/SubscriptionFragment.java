/*
 * Shows a popup with a list of subscription products, fetches them through SubscriptionManager if
 * none are cached, and starts a purchase when a product row is tapped. Callers pass the cancel
 * flag and a listener through a sticky SubscriptionEvent on the app event bus, which onCreate
 * reads back. The list always has a header row first and a help row last, with either the products
 * or a single loading or error row between them. Purchase results come back through
 * onPurchaseCompleted, which notifies the listener, shows a toast and closes the popup when the
 * payment succeeded.
 */
package ru.dalretra.android.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.helpshift.support.Support;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.billing.IabResult;
import ru.dalretra.android.billing.SkuDetails;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.SubscriptionManager;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.User;
import ru.dalretra.android.widget.ProgressDialog;
import ru.dalretra.android.widget.TextView;

/**
 * Acts as its own list click handler, and its inner Adapter reads mProducts and mSpinnerIsShow
 * directly, so those fields drive what every row shows.
 */
public class SubscriptionFragment extends PopupFragment implements AdapterView.OnItemClickListener {

  /**
   * Any SKU containing this text, case-insensitively, gets a per-month price of "0" instead of a
   * computed one.
   */
  private static final String FOREVER_PRODUCT_ID = "10yearssubscription";

  /**
   * Copied from the sticky event in onCreate; it decides whether the close button is shown.
   */
  private boolean mCanBeCancelled = false;
  private ArrayList<SubscriptionManager.AvailableProduct> mProducts;
  private ListView mSubscriptionList;
  private Adapter mAdapter;
  private ProgressDialog mProgressDialog;
  /**
   * Reference count for the progress dialog: the first increment creates it and the decrement back
   * to zero dismisses it.
   */
  private int mProgressDialogCount = 0;
  private View mCloseButton;
  /**
   * Starts false and is set to true by hideSpinnerIfNeeded when the product fetch callback
   * returns. While it is true and mProducts is still null, the middle row shows a connection error
   * instead of the spinner.
   */
  private boolean mSpinnerIsShow = false;
  /**
   * Copied from the sticky event in onCreate; it may stay null, and every call on it is guarded.
   */
  private OnSubscriptionPurchaseListener mPurchaseListener = null;

  /**
   * onSubscriptionPurchaseCancelled has an empty default, so subclasses only have to implement the
   * need and complete callbacks.
   */
  public abstract static class OnSubscriptionPurchaseListener {
    public void onSubscriptionPurchaseCancelled() {
    }

    public abstract void onSubscriptionPurchaseNeed(boolean purchaseNeed);

    public abstract void onSubscriptionPurchaseComplete(Long paidTill);
  }

  /**
   * Always tells the listener whether payment is needed, based on Profile.isPaid, and only shows
   * the popup when it is. Example: for a paid user the listener gets false and nothing is shown.
   */
  public void showInFragmentIfNeeded(Fragment fragment, boolean animate, boolean cancelable, OnSubscriptionPurchaseListener listener) {
    boolean purchaseNeed = !Profile.isPaid();
    if (listener != null) {
      listener.onSubscriptionPurchaseNeed(purchaseNeed);
    }
    if (purchaseNeed) {
      showInFragment(fragment, animate, cancelable, listener);
    }
  }

  /**
   * The event has to be posted before the fragment is shown, because onCreate reads it from the
   * bus rather than from arguments.
   */
  public void showInFragment(Fragment fragment, boolean animate, boolean cancelable, OnSubscriptionPurchaseListener listener) {
    SubscriptionEvent event = new SubscriptionEvent();
    event.canBeCancelled = cancelable;
    event.listener = listener;

    // преждем чем показать фрагмент
    // сделаем доступную информацию видимой
    DalreTra.getEventBus().postSticky(event);

    showInFragment(fragment, animate ? 1 : 0, cancelable);
  }

  /**
   * Same as showInFragment, but attaches the popup through a FragmentManager and container id, and
   * maps the animate flag to 1 or 0.
   */
  public void show(FragmentManager fm, int id, boolean animate, boolean cancelable, OnSubscriptionPurchaseListener listener) {
    SubscriptionEvent event = new SubscriptionEvent();
    event.canBeCancelled = cancelable;
    event.listener = listener;

    // преждем чем показать фрагмент
    // сделаем доступную информацию видимой
    DalreTra.getEventBus().postSticky(event);

    show(fm, id, animate ? 1 : 0, cancelable);
  }

  public View getCloseButton() {
    return mCloseButton;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // установим переданные юзером параметры
    SubscriptionEvent event = DalreTra.getEventBus().getStickyEvent(SubscriptionEvent.class);
    // If no event was posted, the defaults stay in place: the popup cannot be cancelled and has no
    // listener.
    if (event != null) {
      mPurchaseListener = event.listener;
      mCanBeCancelled = event.canBeCancelled;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Builds the list in code and places it with the inflated header inside the popup container
    // created by the parent class.
    PopupViewGroup root = (PopupViewGroup) super.onCreateView(inflater, container, savedInstanceState);

    mAdapter = new Adapter();
    mSubscriptionList = new ListView(getLastActivity());
    mSubscriptionList.setAdapter(mAdapter);
    mSubscriptionList.setOnItemClickListener(this);
    mSubscriptionList.setClickable(true);
    mSubscriptionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    mSubscriptionList.setDividerHeight(0);
    mSubscriptionList.setScrollingCacheEnabled(false);
    mSubscriptionList.setOverScrollMode(View.OVER_SCROLL_NEVER);
    mSubscriptionList.setVerticalFadingEdgeEnabled(false);
    mSubscriptionList.setHorizontalFadingEdgeEnabled(false);

    // контент
    View header = inflater.inflate(R.layout.subscription_list_header, root, false);
    mCloseButton = header.findViewById(R.id.close_button);
    // With no close button, a non-cancellable popup can only be closed by a successful purchase in
    // onPurchaseCompleted.
    mCloseButton.setVisibility(!mCanBeCancelled ? View.GONE : View.VISIBLE);
    mCloseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The popup is hidden before the listener hears about the cancellation.
        hide(1);

        if (mPurchaseListener != null) {
          mPurchaseListener.onSubscriptionPurchaseCancelled();
        }
      }
    });

    // The container is given both views as fields and also as children.
    root.contentView = mSubscriptionList;
    root.headerView = header;
    // добавим содержимое в контейнер
    root.addView(mSubscriptionList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    root.addView(header);


    return root;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clears the listeners and references tied to the destroyed view. layoutListView checks
    // mSubscriptionList for null, so a late fetch callback skips the redraw.
    mSubscriptionList.setOnItemClickListener(null);
    mSubscriptionList = null;
    mCloseButton.setOnClickListener(null);
    mCloseButton = null;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Takes the cached list first and starts a fetch only when there is none. The callback stores
    // whatever list it receives, which may still be null, and then triggers a redraw.
    mProducts = SubscriptionManager.getAvailableProducts();
    if (mProducts == null) {
      showSpinnerIfNeeded();
      // While the fetch runs, the middle row shows the spinner because mSpinnerIsShow is false.
      SubscriptionManager.getAvailableProducts(new SubscriptionManager.OnProductsFetchedListener() {
        @Override
        public void onProductsFetched(IabResult result, ArrayList<SubscriptionManager.AvailableProduct> products) {
          mProducts = products;
          hideSpinnerIfNeeded();
        }
      });
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public String getScreenName() {
    return "Подписки";
  }

  /**
   * Показывает диалог ожидания
   */
  private void showProgressDialog() {
    // Nested calls reuse one dialog. It cannot be cancelled by the user, so only
    // hideProgressDialog removes it.
    mProgressDialogCount++;
    if (mProgressDialogCount == 1) {
      mProgressDialog = new ProgressDialog(getLastActivity());
      mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      mProgressDialog.setCancelable(false);
      mProgressDialog.show();
    }
  }

  /**
   * Убирает диалог ожидания
   */
  private void hideProgressDialog() {
    // Each call must match an earlier showProgressDialog; if the count is already zero, it drops
    // to -1, skips the dismiss and is reset to 0 below.
    mProgressDialogCount--;
    if (mProgressDialogCount == 0) {
      mProgressDialog.dismiss();
      mProgressDialog = null;
    }
    if (mProgressDialogCount < 0) {
      mProgressDialogCount = 0;
    }
  }

  /**
   * Убирает спинер
   */
  private void hideSpinnerIfNeeded() {
    // Runs once per fetch, flipping the flag and redrawing the list so the middle row changes from
    // spinner to products or error.
    if (!mSpinnerIsShow) {
      mSpinnerIsShow = true;
      layoutListView();
    }
  }

  /**
   * Показывает спинер
   */
  private void showSpinnerIfNeeded() {
    // Resets the flag so the middle row shows the spinner again while a new fetch is running.
    if (mSpinnerIsShow) {
      mSpinnerIsShow = false;
      layoutListView();
    }
  }

  /**
   * Иногда таблицу надо перерисовывать в ручную...
   */
  private void layoutListView() {
    // Refreshes the adapter rows, then posts a layout request on the fragment's root view so it
    // runs after the list has handled the change.
    if (mSubscriptionList != null && mAdapter != null) {
      mAdapter.notifyDataSetChanged();
      mSubscriptionList.post(new Runnable() {
        @Override
        public void run() {
          if (getView() != null) {
            getView().requestLayout();
          }
        }
      });
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The row positions follow the adapter layout: 0 is the header, getCount()-1 is the help row,
    // and everything in between is a product.
    if (position == 0) {
      // нажали на "Варианты подписки: ", ничего не делаем
    } else if (position == mAdapter.getCount() - 1) {
      // нажали на "Не хочу платить - у меня ошибка!", отсылаем юзера в Helpshift
      if (getLastActivity() instanceof MainActivity) {
        // The flag is set before the help screen opens, and only when the host is MainActivity.
        MainActivity.skipPIN = true;
      }

      HashMap<String, Object> meta = new HashMap<>();
      meta.put("conversationPrefillText", ZenUtils.getString(R.string.subscriptionList_notWantToPay));
      // Below API 14 the help row does nothing except set the flag above.
      if (Build.VERSION.SDK_INT >= 14) {
        Support.showConversation(getLastActivity(), meta);
      }
    } else if (mProgressDialogCount <= 0) {
      // нажлии по варианту подписок
      SubscriptionManager.AvailableProduct product = (SubscriptionManager.AvailableProduct) mAdapter.getItem(position);
      // A product tap only goes through when mProgressDialogCount is zero or less, so taps during
      // a running purchase are ignored. getItem returns null for the placeholder row, so tapping
      // it does nothing.
      if (product != null) {
        showProgressDialog();
        SubscriptionManager.purchase(product, new SubscriptionManager.OnProductsPurchasedListener() {
          @Override
          public void onProductsPurchased(IabResult result, SubscriptionManager.AvailableProduct product, Long paidTill) {
            onPurchaseCompleted(result, paidTill);
          }
        });
      }
    }
  }

  /*
   * Окончание процесса покупки
   * result - результат покупки
   * paidTill - статус
   */
  public void onPurchaseCompleted(IabResult result, Long paidTill) {
    // Every result first balances the showProgressDialog call made in onItemClick.
    hideProgressDialog();
    // A null paidTill means no payment was made. The two codes handled here exit quietly or with
    // their own message; every other code shows a generic error toast.
    if (paidTill == null) {
      // Ушли от оплаты
      if (result.getResponse() == 7) {
        // товар уже куплен
        Toast.makeText(getLastActivity(), R.string.subscriptionList_alreadyPaid, Toast.LENGTH_LONG).show();
        return;
      }
      if (result.getResponse() == -1005) {
        // Отменил сам - игнорируем
        return;
      }
      Toast.makeText(getLastActivity(), R.string.subscriptionList_paymentErrorMessage, Toast.LENGTH_LONG).show();
    } else {
      // Оплатил

      if (mPurchaseListener != null) {
        // The listener is notified before the popup hides and the success toast is shown.
        mPurchaseListener.onSubscriptionPurchaseComplete(paidTill);
      }

      hide(1);
      Toast.makeText(getLastActivity(), R.string.subscriptionList_paidMessage, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Row layout: position 0 is the header, the last position is the help row, and the rows in
   * between map to mProducts[position-1]. When there are no products yet, a single placeholder row
   * takes their place.
   */
  private class Adapter extends BaseAdapter {
    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }

    @Override
    public boolean isEnabled(int position) {
      // With no products, positions 0 and 1 are disabled, leaving only the help row at 2
      // clickable; with products, only the header is disabled.
      return position > (mProducts == null ? 1 : 0);
    }

    @Override
    public int getCount() {
      // Example: 3 products give 5 rows, and a null list gives 3 rows, so the count is never below
      // 3.
      return 2 + (mProducts == null ? 1 : mProducts.size());
    }

    @Override
    public Object getItem(int position) {
      // Example with 3 products: positions 1 to 3 return products 0 to 2, while 0 and 4 return
      // null.
      return position == 0 || position == getCount() - 1 || mProducts == null ? null : mProducts.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public boolean isEmpty() {
      return getCount() == 0;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public int getViewTypeCount() {
      return 2;
    }

    @Override
    public int getItemViewType(int position) {
      // Type 0 is used for the header, help and placeholder rows, type 1 for product rows,
      // matching the two layouts inflated in getView.
      return position == 0 || position == getCount() - 1 || mProducts == null ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Above API 19 the recycled view is dropped, so each row is inflated fresh.
      if (Build.VERSION.SDK_INT > 19) {
        convertView = null;
      }

      SubscriptionViewHolder holder;
      // A null product chooses the plain row layout; product rows use the product layout with a
      // sum label.
      SubscriptionManager.AvailableProduct item = (SubscriptionManager.AvailableProduct) getItem(position);
      SkuDetails product = item != null ? item.product : null;
      if (convertView == null) {
        convertView = ZenUtils.inflateLayout(product == null ? R.layout.subscription_list_item : R.layout.subscription_list_item_product, parent);
        holder = new SubscriptionViewHolder(convertView);

        // The row's minimum width is set to the current width of the list.
        convertView.setMinimumWidth(parent.getWidth());

        convertView.setTag(holder);
      } else
        holder = (SubscriptionViewHolder) convertView.getTag();

      if (product == null) {
        if (position == 0) {
          // Варианты подписки
          holder.textLabel.setText(null);
          holder.detailTextLabel.setTextColor(ZenUtils.getColorStateList(R.color.black));
          holder.detailTextLabel.setText(ZenUtils.getString(R.string.subscriptionList_advantages));
          holder.spinner.setVisibility(View.GONE);
        } else if (position == getCount() - 1) {
          // У меня ошибка! Не хочу ничего покупать!
          User user = Profile.getUser();
          assert user != null;

          // The help row is hidden entirely for users with a test subscription.
          holder.setVisible(!user.hasTestSubscription());
          holder.textLabel.setText(ZenUtils.getString(R.string.subscriptionList_notReadyToPay));
          holder.detailTextLabel.setTextColor(ZenUtils.getColorStateList(R.color.black));
          holder.detailTextLabel.setText(ZenUtils.getString(R.string.subscriptionList_notReadyToPayDetails));
          holder.spinner.setVisibility(View.GONE);
        } else if (mSpinnerIsShow) {
          // Ошибка получения подписок
          holder.textLabel.setText(null);
          holder.detailTextLabel.setText(ZenUtils.getString(R.string.subscriptionList_connectionErrorMessage));
          holder.detailTextLabel.setTextColor(ZenUtils.getColorStateList(R.color.red));
          holder.spinner.setVisibility(View.GONE);
        } else {
          holder.textLabel.setText(null);
          holder.detailTextLabel.setText(null);
          holder.spinner.setVisibility(View.VISIBLE);
        }
      } else {
        // Counts as rubles if the currency code is RUB or the price currency text starts with
        // "руб" or "rub" in any case; rubles are shown with 0 decimals, other currencies with 2.
        boolean isRuble = product.getCurrencyCode().equalsIgnoreCase("RUB")
            || product.getPriceCurrency().toLowerCase().startsWith("руб")
            || product.getPriceCurrency().toLowerCase().startsWith("rub");
        int count = item.count;
        // count is the number of months: a yearly product multiplies it by 12, so count 1 with
        // period "year" becomes 12.
        if (item.period != null && item.period.equalsIgnoreCase("year")) count *= 12;

        SpannableStringBuilder title = new SpannableStringBuilder("");

        String titleLocalized;
        // Uses the title for the device language, or the "en" title when that language has no
        // entry.
        if (item.title.containsKey(Locale.getDefault().getLanguage()))
          titleLocalized = item.title.get(Locale.getDefault().getLanguage());
        else titleLocalized = item.title.get("en");

        title.append(new SpannableString(titleLocalized));

        // The sale text appears only when the replaced product is strictly more expensive than
        // this one.
        boolean hasRedPrice = item.replacedProduct != null && item.replacedProduct.getPriceAmount().compareTo(item.product.getPriceAmount()) > 0;
        if (hasRedPrice) {
          SpannableString timesString = new SpannableString(ZenUtils.getFormattedSum(item.replacedProduct.getPriceAmount()) + "\u00A0" + item.replacedProduct.getPriceCurrency());
          timesString.setSpan(new StrikethroughSpan(), 0, timesString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

          // Example: replaced price 1500 and current price 1000 give a red "500 RUB", followed by
          // "(1500 RUB)" with a strikethrough.
          SpannableString discountString = new SpannableString(
              ZenUtils.getFormattedSum(item.replacedProduct.getPriceAmount().subtract(product.getPriceAmount()))
                  + "\u00A0"
                  + product.getPriceCurrency()
                  + "\u00A0"
          );//преобразование с неразрывными пробелами
          discountString.setSpan(new ForegroundColorSpan(ZenUtils.getColor(R.color.red)), 0, discountString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

          title.append(TextUtils.concat(
              ZenUtils.getString(R.string.sale_message),
              discountString,
              "(", timesString, ")"));
        }

        holder.detailTextLabel.setText(title);
        // The monthly price is the total divided by the number of months, rounded up. Example:
        // 1000 RUB for a year gives 1000/12 = 83.33, which is shown as 84 with scale 0.
        String sum = !ZenUtils.containsIgnoreCase(product.getSku(), FOREVER_PRODUCT_ID) ?
            ZenUtils.getFormattedSum(product.getPriceAmount().divide(new BigDecimal(count), (isRuble ? 0 : 2), RoundingMode.UP), null, true) : "0";
        holder.textLabel.setText(sum + " " + product.getPriceCurrency() + " / " + ZenUtils.getString(R.string.subscriptionList_month));

        holder.sumLabel.setTextColor(ContextCompat.getColor(getContext(), hasRedPrice ? R.color.red : R.color.black));
        if (Build.VERSION.SDK_INT < 16)
          holder.sumLabel.setBackgroundDrawable(ZenUtils.getDrawable(hasRedPrice ? R.drawable.subscription_list_item_sum_background_red : R.drawable.subscription_list_item_sum_background));
        else
          holder.sumLabel.setBackground(ZenUtils.getDrawable(hasRedPrice ? R.drawable.subscription_list_item_sum_background_red : R.drawable.subscription_list_item_sum_background));
        // Dividing by 1 only sets the scale and rounds up, so the full price uses the same number
        // of decimals as the monthly price.
        holder.sumLabel.setText(ZenUtils.getFormattedSum(product.getPriceAmount().divide(new BigDecimal(1), (isRuble ? 0 : 2), RoundingMode.UP), null, true) + " " + product.getPriceCurrency());
      }

      return convertView;
    }
  }

  /**
   * Caches the row's subviews; each lookup is null when the inflated layout lacks that id.
   */
  private class SubscriptionViewHolder {
    public TextView sumLabel;
    public TextView textLabel;
    public TextView detailTextLabel;
    public ProgressWheel spinner;
    private final View mView;

    public SubscriptionViewHolder(View view) {
      mView = view;

      sumLabel = (TextView) view.findViewById(R.id.sum_label);
      textLabel = (TextView) view.findViewById(R.id.text_label);
      detailTextLabel = (TextView) view.findViewById(R.id.detail_text_label);
      spinner = (ProgressWheel) view.findViewById(R.id.spinner);
    }

    /**
     * Hides the whole row with GONE so it takes up no space.
     */
    void setVisible(boolean visible) {
      mView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Carries the listener and cancel flag from show or showInFragment to onCreate through the
   * sticky event bus.
   */
  private static class SubscriptionEvent {
    public OnSubscriptionPurchaseListener listener;
    public boolean canBeCancelled;
  }
}
