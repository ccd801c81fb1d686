/*
 * Gives typed, final references to the views of the fragment_quote layout, so callers reach each
 * view without repeating id lookups. The inflate overloads build the layout from the resource and
 * pass its root to bind. bind looks up every required id in a fixed order and then either returns
 * a new binding that holds all of them or throws on the first one it cannot find. An instance
 * holds only view references, each set once in the private constructor. The root passed to bind
 * must be a LinearLayout, because bind casts it to that type after the lookups succeed.
 */
package com.prilavo.stocktracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavo.stocktracker.R;
import com.prilavo.stocktracker.ui.CandleChartView;
import com.prilavo.stocktracker.ui.IntradayChartView;

/**
 * Implements ViewBinding, whose contract is getRoot. Every public field is final and non-null, and
 * bind throws rather than build a partial object, so a binding is either complete or never created
 * and a caller never has to null-check a view it reads from one.
 */
public final class FragmentQuoteBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. Its declared type is LinearLayout because bind casts
   * the root to that type before calling the constructor.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAlert;

  @NonNull
  public final TextView btnIndicatorBoll;

  @NonNull
  public final TextView btnIndicatorMa;

  @NonNull
  public final TextView btnIndicatorNone;

  @NonNull
  public final TextView btnSearch;

  /**
   * Declared as a LinearLayout rather than a TextView, matching the type that bind assigns the
   * btn_watchlist lookup to. If the layout element under that id is of another class, bind fails
   * with a ClassCastException.
   */
  @NonNull
  public final LinearLayout btnWatchlist;

  @NonNull
  public final LinearLayout candleCard;

  /**
   * Typed as the app's own CandleChartView, so code using this field can call that class's methods
   * directly without a cast.
   */
  @NonNull
  public final CandleChartView candleChart;

  @NonNull
  public final LinearLayout cardFundHoldings;

  @NonNull
  public final LinearLayout cardFundamentals;

  @NonNull
  public final LinearLayout cardNews;

  @NonNull
  public final LinearLayout crosshairDetail;

  /**
   * The only EditText among the fields, and so the only view here whose type supports editable
   * text input.
   */
  @NonNull
  public final EditText etTicker;

  @NonNull
  public final LinearLayout holdingsContainer;

  @NonNull
  public final LinearLayout indicatorLegend;

  @NonNull
  public final LinearLayout intradayCard;

  /**
   * Typed as IntradayChartView, the second custom chart class next to candleChart. Both come from
   * the same ui package.
   */
  @NonNull
  public final IntradayChartView intradayChart;

  @NonNull
  public final ImageView ivWatchlistHeart;

  @NonNull
  public final LinearLayout newsContainer;

  @NonNull
  public final LinearLayout suggestionList;

  @NonNull
  public final TextView tabCandle;

  @NonNull
  public final TextView tabDay;

  @NonNull
  public final TextView tabIntraday;

  @NonNull
  public final TextView tabMonth;

  @NonNull
  public final TextView tabQuarter;

  @NonNull
  public final TextView tabWeek;

  @NonNull
  public final TextView tabYear;

  @NonNull
  public final TextView tv52wHigh;

  @NonNull
  public final TextView tv52wLow;

  @NonNull
  public final TextView tvChange;

  @NonNull
  public final TextView tvCostLabel;

  @NonNull
  public final TextView tvCrossCandleDate;

  @NonNull
  public final TextView tvCrossChgPct;

  @NonNull
  public final TextView tvCrossClose;

  @NonNull
  public final TextView tvCrossHigh;

  @NonNull
  public final TextView tvCrossLow;

  @NonNull
  public final TextView tvDividendYield;

  @NonNull
  public final TextView tvEarningsBadge;

  @NonNull
  public final TextView tvEarningsDate;

  @NonNull
  public final TextView tvEps;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvMarketCap;

  @NonNull
  public final TextView tvMarketStatus;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPe;

  @NonNull
  public final TextView tvPrice;

  @NonNull
  public final TextView tvRtAmplitude;

  @NonNull
  public final TextView tvRtHigh;

  @NonNull
  public final TextView tvRtLow;

  @NonNull
  public final TextView tvRtOpen;

  @NonNull
  public final TextView tvRtPrev;

  @NonNull
  public final TextView tvRtVolume;

  @NonNull
  public final TextView tvSrc;

  @NonNull
  public final TextView tvTicker;

  @NonNull
  public final TextView tvUpdateTime;

  /**
   * Private, so bind is the only path that creates a binding, and bind passes each view only after
   * checking that its lookup found it. The parameters follow the same order as the call in bind.
   * Adding a view means changing the field, this list, the assignments and that call together.
   * Otherwise the code will not compile, or two arguments of the same type can be swapped without
   * any error.
   */
  private FragmentQuoteBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAlert,
      @NonNull TextView btnIndicatorBoll, @NonNull TextView btnIndicatorMa,
      @NonNull TextView btnIndicatorNone, @NonNull TextView btnSearch,
      @NonNull LinearLayout btnWatchlist, @NonNull LinearLayout candleCard,
      @NonNull CandleChartView candleChart, @NonNull LinearLayout cardFundHoldings,
      @NonNull LinearLayout cardFundamentals, @NonNull LinearLayout cardNews,
      @NonNull LinearLayout crosshairDetail, @NonNull EditText etTicker,
      @NonNull LinearLayout holdingsContainer, @NonNull LinearLayout indicatorLegend,
      @NonNull LinearLayout intradayCard, @NonNull IntradayChartView intradayChart,
      @NonNull ImageView ivWatchlistHeart, @NonNull LinearLayout newsContainer,
      @NonNull LinearLayout suggestionList, @NonNull TextView tabCandle, @NonNull TextView tabDay,
      @NonNull TextView tabIntraday, @NonNull TextView tabMonth, @NonNull TextView tabQuarter,
      @NonNull TextView tabWeek, @NonNull TextView tabYear, @NonNull TextView tv52wHigh,
      @NonNull TextView tv52wLow, @NonNull TextView tvChange, @NonNull TextView tvCostLabel,
      @NonNull TextView tvCrossCandleDate, @NonNull TextView tvCrossChgPct,
      @NonNull TextView tvCrossClose, @NonNull TextView tvCrossHigh, @NonNull TextView tvCrossLow,
      @NonNull TextView tvDividendYield, @NonNull TextView tvEarningsBadge,
      @NonNull TextView tvEarningsDate, @NonNull TextView tvEps, @NonNull TextView tvError,
      @NonNull TextView tvMarketCap, @NonNull TextView tvMarketStatus, @NonNull TextView tvName,
      @NonNull TextView tvPe, @NonNull TextView tvPrice, @NonNull TextView tvRtAmplitude,
      @NonNull TextView tvRtHigh, @NonNull TextView tvRtLow, @NonNull TextView tvRtOpen,
      @NonNull TextView tvRtPrev, @NonNull TextView tvRtVolume, @NonNull TextView tvSrc,
      @NonNull TextView tvTicker, @NonNull TextView tvUpdateTime) {
    // Plain assignments with no copying: each field points at the live view inside the inflated
    // hierarchy, so setting text or visibility through a field changes what is on screen.
    this.rootView = rootView;
    this.btnAlert = btnAlert;
    this.btnIndicatorBoll = btnIndicatorBoll;
    this.btnIndicatorMa = btnIndicatorMa;
    this.btnIndicatorNone = btnIndicatorNone;
    this.btnSearch = btnSearch;
    this.btnWatchlist = btnWatchlist;
    this.candleCard = candleCard;
    this.candleChart = candleChart;
    this.cardFundHoldings = cardFundHoldings;
    this.cardFundamentals = cardFundamentals;
    this.cardNews = cardNews;
    this.crosshairDetail = crosshairDetail;
    this.etTicker = etTicker;
    this.holdingsContainer = holdingsContainer;
    this.indicatorLegend = indicatorLegend;
    this.intradayCard = intradayCard;
    this.intradayChart = intradayChart;
    this.ivWatchlistHeart = ivWatchlistHeart;
    this.newsContainer = newsContainer;
    this.suggestionList = suggestionList;
    this.tabCandle = tabCandle;
    this.tabDay = tabDay;
    this.tabIntraday = tabIntraday;
    this.tabMonth = tabMonth;
    this.tabQuarter = tabQuarter;
    this.tabWeek = tabWeek;
    this.tabYear = tabYear;
    this.tv52wHigh = tv52wHigh;
    this.tv52wLow = tv52wLow;
    this.tvChange = tvChange;
    this.tvCostLabel = tvCostLabel;
    this.tvCrossCandleDate = tvCrossCandleDate;
    this.tvCrossChgPct = tvCrossChgPct;
    this.tvCrossClose = tvCrossClose;
    this.tvCrossHigh = tvCrossHigh;
    this.tvCrossLow = tvCrossLow;
    this.tvDividendYield = tvDividendYield;
    this.tvEarningsBadge = tvEarningsBadge;
    this.tvEarningsDate = tvEarningsDate;
    this.tvEps = tvEps;
    this.tvError = tvError;
    this.tvMarketCap = tvMarketCap;
    this.tvMarketStatus = tvMarketStatus;
    this.tvName = tvName;
    this.tvPe = tvPe;
    this.tvPrice = tvPrice;
    this.tvRtAmplitude = tvRtAmplitude;
    this.tvRtHigh = tvRtHigh;
    this.tvRtLow = tvRtLow;
    this.tvRtOpen = tvRtOpen;
    this.tvRtPrev = tvRtPrev;
    this.tvRtVolume = tvRtVolume;
    this.tvSrc = tvSrc;
    this.tvTicker = tvTicker;
    this.tvUpdateTime = tvUpdateTime;
  }

  /**
   * Narrows the interface's View return type to LinearLayout through a covariant override, so
   * callers can use layout-specific methods on the root without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Builds a detached hierarchy. With a null parent the inflater has no parent from which to
   * create layout params, so the root's layout_ attributes from the XML are ignored.
   */
  @NonNull
  public static FragmentQuoteBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to the three-argument form with no parent and no attachment. The caller must add
    // getRoot() to a container itself before the views can be shown.
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, is used even if attachToParent is false, because LayoutInflater needs
   * it to turn the root's layout_ attributes into layout params of the parent's type.
   */
  @NonNull
  public static FragmentQuoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here and attaches separately below. With true, LayoutInflater returns
    // the parent instead of the inflated root, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.fragment_quote, parent, false);
    // An attachToParent of true needs a non-null parent. With a null parent, addView is called on
    // null and throws NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // The lookups start from root, not from parent, so views elsewhere in the parent cannot be
    // picked up even after attachment.
    return bind(root);
  }

  /**
   * Each lookup goes through ViewBindings.findChildViewById, which searches the views below
   * rootView for the id and returns null when none matches. Every one of the 55 views is
   * null-checked and required, so a layout variant that lacks any of them cannot be bound.
   */
  @NonNull
  public static FragmentQuoteBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block, leaving its id for the error below.
    int id;
    // The order of the checks decides which id the error names when several are missing. If both
    // tab_day and tv_price are absent, the break at tab_day fires first and tv_price is never
    // looked up. The locals are declared inside the block, so they exist only on the path that
    // reaches the constructor call.
    missingId: {
      // id is assigned before each lookup rather than passed as a literal, so that at any break it
      // still holds the id that failed.
      id = R.id.btn_alert;
      TextView btnAlert = ViewBindings.findChildViewById(rootView, id);
      if (btnAlert == null) {
        break missingId;
      }

      id = R.id.btn_indicator_boll;
      TextView btnIndicatorBoll = ViewBindings.findChildViewById(rootView, id);
      if (btnIndicatorBoll == null) {
        break missingId;
      }

      id = R.id.btn_indicator_ma;
      TextView btnIndicatorMa = ViewBindings.findChildViewById(rootView, id);
      if (btnIndicatorMa == null) {
        break missingId;
      }

      id = R.id.btn_indicator_none;
      TextView btnIndicatorNone = ViewBindings.findChildViewById(rootView, id);
      if (btnIndicatorNone == null) {
        break missingId;
      }

      id = R.id.btn_search;
      TextView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btn_watchlist;
      LinearLayout btnWatchlist = ViewBindings.findChildViewById(rootView, id);
      if (btnWatchlist == null) {
        break missingId;
      }

      id = R.id.candle_card;
      LinearLayout candleCard = ViewBindings.findChildViewById(rootView, id);
      if (candleCard == null) {
        break missingId;
      }

      id = R.id.candle_chart;
      // The result of the generic lookup is checked against CandleChartView on assignment. If the
      // element under candle_chart is another class, a ClassCastException is thrown here instead
      // of the missing-view error.
      CandleChartView candleChart = ViewBindings.findChildViewById(rootView, id);
      if (candleChart == null) {
        break missingId;
      }

      id = R.id.card_fund_holdings;
      LinearLayout cardFundHoldings = ViewBindings.findChildViewById(rootView, id);
      if (cardFundHoldings == null) {
        break missingId;
      }

      id = R.id.card_fundamentals;
      LinearLayout cardFundamentals = ViewBindings.findChildViewById(rootView, id);
      if (cardFundamentals == null) {
        break missingId;
      }

      id = R.id.card_news;
      LinearLayout cardNews = ViewBindings.findChildViewById(rootView, id);
      if (cardNews == null) {
        break missingId;
      }

      id = R.id.crosshair_detail;
      LinearLayout crosshairDetail = ViewBindings.findChildViewById(rootView, id);
      if (crosshairDetail == null) {
        break missingId;
      }

      id = R.id.et_ticker;
      EditText etTicker = ViewBindings.findChildViewById(rootView, id);
      if (etTicker == null) {
        break missingId;
      }

      id = R.id.holdings_container;
      LinearLayout holdingsContainer = ViewBindings.findChildViewById(rootView, id);
      if (holdingsContainer == null) {
        break missingId;
      }

      id = R.id.indicator_legend;
      LinearLayout indicatorLegend = ViewBindings.findChildViewById(rootView, id);
      if (indicatorLegend == null) {
        break missingId;
      }

      id = R.id.intraday_card;
      LinearLayout intradayCard = ViewBindings.findChildViewById(rootView, id);
      if (intradayCard == null) {
        break missingId;
      }

      id = R.id.intraday_chart;
      // The same cast check as for candle_chart applies here, against IntradayChartView.
      IntradayChartView intradayChart = ViewBindings.findChildViewById(rootView, id);
      if (intradayChart == null) {
        break missingId;
      }

      id = R.id.iv_watchlist_heart;
      ImageView ivWatchlistHeart = ViewBindings.findChildViewById(rootView, id);
      if (ivWatchlistHeart == null) {
        break missingId;
      }

      id = R.id.news_container;
      LinearLayout newsContainer = ViewBindings.findChildViewById(rootView, id);
      if (newsContainer == null) {
        break missingId;
      }

      id = R.id.suggestion_list;
      LinearLayout suggestionList = ViewBindings.findChildViewById(rootView, id);
      if (suggestionList == null) {
        break missingId;
      }

      id = R.id.tab_candle;
      TextView tabCandle = ViewBindings.findChildViewById(rootView, id);
      if (tabCandle == null) {
        break missingId;
      }

      id = R.id.tab_day;
      TextView tabDay = ViewBindings.findChildViewById(rootView, id);
      if (tabDay == null) {
        break missingId;
      }

      id = R.id.tab_intraday;
      TextView tabIntraday = ViewBindings.findChildViewById(rootView, id);
      if (tabIntraday == null) {
        break missingId;
      }

      id = R.id.tab_month;
      TextView tabMonth = ViewBindings.findChildViewById(rootView, id);
      if (tabMonth == null) {
        break missingId;
      }

      id = R.id.tab_quarter;
      TextView tabQuarter = ViewBindings.findChildViewById(rootView, id);
      if (tabQuarter == null) {
        break missingId;
      }

      id = R.id.tab_week;
      TextView tabWeek = ViewBindings.findChildViewById(rootView, id);
      if (tabWeek == null) {
        break missingId;
      }

      id = R.id.tab_year;
      TextView tabYear = ViewBindings.findChildViewById(rootView, id);
      if (tabYear == null) {
        break missingId;
      }

      id = R.id.tv_52w_high;
      TextView tv52wHigh = ViewBindings.findChildViewById(rootView, id);
      if (tv52wHigh == null) {
        break missingId;
      }

      id = R.id.tv_52w_low;
      TextView tv52wLow = ViewBindings.findChildViewById(rootView, id);
      if (tv52wLow == null) {
        break missingId;
      }

      id = R.id.tv_change;
      TextView tvChange = ViewBindings.findChildViewById(rootView, id);
      if (tvChange == null) {
        break missingId;
      }

      id = R.id.tv_cost_label;
      TextView tvCostLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCostLabel == null) {
        break missingId;
      }

      id = R.id.tv_cross_candle_date;
      TextView tvCrossCandleDate = ViewBindings.findChildViewById(rootView, id);
      if (tvCrossCandleDate == null) {
        break missingId;
      }

      id = R.id.tv_cross_chg_pct;
      TextView tvCrossChgPct = ViewBindings.findChildViewById(rootView, id);
      if (tvCrossChgPct == null) {
        break missingId;
      }

      id = R.id.tv_cross_close;
      TextView tvCrossClose = ViewBindings.findChildViewById(rootView, id);
      if (tvCrossClose == null) {
        break missingId;
      }

      id = R.id.tv_cross_high;
      TextView tvCrossHigh = ViewBindings.findChildViewById(rootView, id);
      if (tvCrossHigh == null) {
        break missingId;
      }

      id = R.id.tv_cross_low;
      TextView tvCrossLow = ViewBindings.findChildViewById(rootView, id);
      if (tvCrossLow == null) {
        break missingId;
      }

      id = R.id.tv_dividend_yield;
      TextView tvDividendYield = ViewBindings.findChildViewById(rootView, id);
      if (tvDividendYield == null) {
        break missingId;
      }

      id = R.id.tv_earnings_badge;
      TextView tvEarningsBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvEarningsBadge == null) {
        break missingId;
      }

      id = R.id.tv_earnings_date;
      TextView tvEarningsDate = ViewBindings.findChildViewById(rootView, id);
      if (tvEarningsDate == null) {
        break missingId;
      }

      id = R.id.tv_eps;
      TextView tvEps = ViewBindings.findChildViewById(rootView, id);
      if (tvEps == null) {
        break missingId;
      }

      id = R.id.tv_error;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tv_market_cap;
      TextView tvMarketCap = ViewBindings.findChildViewById(rootView, id);
      if (tvMarketCap == null) {
        break missingId;
      }

      id = R.id.tv_market_status;
      TextView tvMarketStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMarketStatus == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_pe;
      TextView tvPe = ViewBindings.findChildViewById(rootView, id);
      if (tvPe == null) {
        break missingId;
      }

      id = R.id.tv_price;
      TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice == null) {
        break missingId;
      }

      id = R.id.tv_rt_amplitude;
      TextView tvRtAmplitude = ViewBindings.findChildViewById(rootView, id);
      if (tvRtAmplitude == null) {
        break missingId;
      }

      id = R.id.tv_rt_high;
      TextView tvRtHigh = ViewBindings.findChildViewById(rootView, id);
      if (tvRtHigh == null) {
        break missingId;
      }

      id = R.id.tv_rt_low;
      TextView tvRtLow = ViewBindings.findChildViewById(rootView, id);
      if (tvRtLow == null) {
        break missingId;
      }

      id = R.id.tv_rt_open;
      TextView tvRtOpen = ViewBindings.findChildViewById(rootView, id);
      if (tvRtOpen == null) {
        break missingId;
      }

      id = R.id.tv_rt_prev;
      TextView tvRtPrev = ViewBindings.findChildViewById(rootView, id);
      if (tvRtPrev == null) {
        break missingId;
      }

      id = R.id.tv_rt_volume;
      TextView tvRtVolume = ViewBindings.findChildViewById(rootView, id);
      if (tvRtVolume == null) {
        break missingId;
      }

      id = R.id.tv_src;
      TextView tvSrc = ViewBindings.findChildViewById(rootView, id);
      if (tvSrc == null) {
        break missingId;
      }

      id = R.id.tv_ticker;
      TextView tvTicker = ViewBindings.findChildViewById(rootView, id);
      if (tvTicker == null) {
        break missingId;
      }

      // This is the last lookup. Reaching the return below means every null check passed, so each
      // constructor argument is a non-null view of the expected type.
      id = R.id.tv_update_time;
      TextView tvUpdateTime = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateTime == null) {
        break missingId;
      }

      // The cast to LinearLayout happens only after all lookups succeed. A root of another type
      // therefore fails here with a ClassCastException, not with the missing-view
      // NullPointerException.
      return new FragmentQuoteBinding((LinearLayout) rootView, btnAlert, btnIndicatorBoll,
          btnIndicatorMa, btnIndicatorNone, btnSearch, btnWatchlist, candleCard, candleChart,
          cardFundHoldings, cardFundamentals, cardNews, crosshairDetail, etTicker, holdingsContainer,
          indicatorLegend, intradayCard, intradayChart, ivWatchlistHeart, newsContainer,
          suggestionList, tabCandle, tabDay, tabIntraday, tabMonth, tabQuarter, tabWeek, tabYear,
          tv52wHigh, tv52wLow, tvChange, tvCostLabel, tvCrossCandleDate, tvCrossChgPct,
          tvCrossClose, tvCrossHigh, tvCrossLow, tvDividendYield, tvEarningsBadge, tvEarningsDate,
          tvEps, tvError, tvMarketCap, tvMarketStatus, tvName, tvPe, tvPrice, tvRtAmplitude,
          tvRtHigh, tvRtLow, tvRtOpen, tvRtPrev, tvRtVolume, tvSrc, tvTicker, tvUpdateTime);
    }
    // For a missing btn_alert this gives "com.prilavo.stocktracker:id/btn_alert", the package,
    // type and entry of the id, which is more readable than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break, never by falling out of the block, because the block ends in a
    // return. Throwing here means callers never receive a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
