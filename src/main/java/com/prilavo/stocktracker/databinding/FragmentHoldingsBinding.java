/*
 * Holds typed references to the views of the R.layout.fragment_holdings layout, so callers reach
 * them as fields instead of repeated id lookups. An instance comes from inflate, which inflates
 * that layout and hands its root to bind, or from bind directly on a view that is already
 * inflated. bind looks up each id under the root in a fixed order and either passes every found
 * view to the private constructor or throws at the first id it cannot find, so an instance never
 * holds a null view. getRoot returns the LinearLayout root under which the fields were found.
 */
package com.prilavo.stocktracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavo.stocktracker.R;
import com.prilavo.stocktracker.ui.BenchmarkChartView;
import com.prilavo.stocktracker.ui.PnlCalendarView;
import com.prilavo.stocktracker.ui.PnlTrendView;
import com.prilavo.stocktracker.ui.SectorPieView;

public final class FragmentHoldingsBinding implements ViewBinding {
  /**
   * The view bind received, cast to LinearLayout; if the root passed to bind is any other view
   * type, that cast throws ClassCastException before an instance is built.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by R.id.benchmark_chart in bind. Like every public field here it is final and non-null
   * for the life of the binding, because bind throws rather than constructing when any lookup
   * comes back null.
   */
  @NonNull
  public final BenchmarkChartView benchmarkChart;

  /**
   * Each TextView field is filled from a generic lookup assigned to a TextView local, so a view
   * with the matching id that is not a TextView makes bind fail with ClassCastException.
   */
  @NonNull
  public final TextView btnCalMonth;

  @NonNull
  public final TextView btnCalYear;

  @NonNull
  public final TextView btnCostAverage;

  @NonNull
  public final TextView btnCostDiluted;

  @NonNull
  public final TextView btnCostFifo;

  /**
   * btnDetail1m through btnDetailAll are five separate lookups, one per id; removing one of those
   * ids from the layout makes bind throw, not leave a single field empty.
   */
  @NonNull
  public final TextView btnDetail1m;

  @NonNull
  public final TextView btnDetail1y;

  @NonNull
  public final TextView btnDetail3m;

  @NonNull
  public final TextView btnDetail6m;

  @NonNull
  public final TextView btnDetailAll;

  @NonNull
  public final TextView btnDetailSort;

  @NonNull
  public final TextView btnNav180d;

  @NonNull
  public final TextView btnNav30d;

  @NonNull
  public final TextView btnNav90d;

  @NonNull
  public final TextView btnNextPeriod;

  @NonNull
  public final TextView btnPrevPeriod;

  @NonNull
  public final TextView btnShowAmount;

  @NonNull
  public final TextView btnShowPct;

  @NonNull
  public final TextView btnTrend1y;

  @NonNull
  public final TextView btnTrend3m;

  @NonNull
  public final TextView btnTrend6m;

  @NonNull
  public final TextView btnTrendAll;

  /**
   * Typed as the custom PnlCalendarView, so the layout must declare the view with R.id.cal_grid as
   * that class or a subclass for the cast in bind to succeed.
   */
  @NonNull
  public final PnlCalendarView calGrid;

  @NonNull
  public final LinearLayout calWeekHeader;

  @NonNull
  public final LinearLayout cardBenchmark;

  @NonNull
  public final LinearLayout cardInvestmentDetail;

  @NonNull
  public final LinearLayout cardPortfolioHistory;

  @NonNull
  public final LinearLayout cardSector;

  @NonNull
  public final LinearLayout containerDetailRows;

  /**
   * Typed as plain View, so any view class carrying R.id.divider_pnl_breakdown satisfies bind;
   * callers get only View methods on it without casting.
   */
  @NonNull
  public final View dividerPnlBreakdown;

  /**
   * The only EditText field; as with the TextView fields, the view with R.id.et_detail_search must
   * be an EditText or a subclass of it.
   */
  @NonNull
  public final EditText etDetailSearch;

  @NonNull
  public final LinearLayout holdingsContainer;

  /**
   * navChart and trendChart share the PnlTrendView type but come from different ids,
   * R.id.nav_chart and R.id.trend_chart, so they are two distinct view instances.
   */
  @NonNull
  public final PnlTrendView navChart;

  @NonNull
  public final LinearLayout rowCostMethod;

  @NonNull
  public final LinearLayout rowPnlBreakdown;

  /**
   * scrollAnalysis and scrollContent are both ScrollView fields found by separate ids; bind checks
   * the id and the type of each one, not how they are arranged.
   */
  @NonNull
  public final ScrollView scrollAnalysis;

  @NonNull
  public final ScrollView scrollContent;

  @NonNull
  public final SectorPieView sectorPie;

  @NonNull
  public final TextView tabAnalysis;

  @NonNull
  public final TextView tabHoldings;

  @NonNull
  public final PnlTrendView trendChart;

  @NonNull
  public final TextView tvCalPeriodTitle;

  @NonNull
  public final TextView tvCalTotalPct;

  @NonNull
  public final TextView tvCalTotalPnl;

  @NonNull
  public final TextView tvCostLabel;

  @NonNull
  public final TextView tvDetailDateRange;

  @NonNull
  public final TextView tvDetailRealized;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvLoseDays;

  @NonNull
  public final TextView tvMaxDay;

  @NonNull
  public final TextView tvPeriodLabel;

  @NonNull
  public final TextView tvRealizedPnl;

  @NonNull
  public final TextView tvTodayPnl;

  @NonNull
  public final TextView tvTotalCost;

  @NonNull
  public final TextView tvTotalPnl;

  @NonNull
  public final TextView tvTotalValue;

  @NonNull
  public final TextView tvUnrealizedPnl;

  @NonNull
  public final TextView tvWinDays;

  @NonNull
  public final TextView tvWinRate;

  /**
   * Private so that bind is the only place an instance is made, and bind calls it only after every
   * lookup has returned a non-null view. Many parameters share the TextView type, so a swap of two
   * arguments at the call in bind still compiles and silently wires the wrong view to a field; the
   * argument order there must track this list.
   */
  private FragmentHoldingsBinding(@NonNull LinearLayout rootView,
      @NonNull BenchmarkChartView benchmarkChart, @NonNull TextView btnCalMonth,
      @NonNull TextView btnCalYear, @NonNull TextView btnCostAverage,
      @NonNull TextView btnCostDiluted, @NonNull TextView btnCostFifo,
      @NonNull TextView btnDetail1m, @NonNull TextView btnDetail1y, @NonNull TextView btnDetail3m,
      @NonNull TextView btnDetail6m, @NonNull TextView btnDetailAll, @NonNull TextView btnDetailSort,
      @NonNull TextView btnNav180d, @NonNull TextView btnNav30d, @NonNull TextView btnNav90d,
      @NonNull TextView btnNextPeriod, @NonNull TextView btnPrevPeriod,
      @NonNull TextView btnShowAmount, @NonNull TextView btnShowPct, @NonNull TextView btnTrend1y,
      @NonNull TextView btnTrend3m, @NonNull TextView btnTrend6m, @NonNull TextView btnTrendAll,
      @NonNull PnlCalendarView calGrid, @NonNull LinearLayout calWeekHeader,
      @NonNull LinearLayout cardBenchmark, @NonNull LinearLayout cardInvestmentDetail,
      @NonNull LinearLayout cardPortfolioHistory, @NonNull LinearLayout cardSector,
      @NonNull LinearLayout containerDetailRows, @NonNull View dividerPnlBreakdown,
      @NonNull EditText etDetailSearch, @NonNull LinearLayout holdingsContainer,
      @NonNull PnlTrendView navChart, @NonNull LinearLayout rowCostMethod,
      @NonNull LinearLayout rowPnlBreakdown, @NonNull ScrollView scrollAnalysis,
      @NonNull ScrollView scrollContent, @NonNull SectorPieView sectorPie,
      @NonNull TextView tabAnalysis, @NonNull TextView tabHoldings, @NonNull PnlTrendView trendChart,
      @NonNull TextView tvCalPeriodTitle, @NonNull TextView tvCalTotalPct,
      @NonNull TextView tvCalTotalPnl, @NonNull TextView tvCostLabel,
      @NonNull TextView tvDetailDateRange, @NonNull TextView tvDetailRealized,
      @NonNull TextView tvEmpty, @NonNull TextView tvLoseDays, @NonNull TextView tvMaxDay,
      @NonNull TextView tvPeriodLabel, @NonNull TextView tvRealizedPnl,
      @NonNull TextView tvTodayPnl, @NonNull TextView tvTotalCost, @NonNull TextView tvTotalPnl,
      @NonNull TextView tvTotalValue, @NonNull TextView tvUnrealizedPnl,
      @NonNull TextView tvWinDays, @NonNull TextView tvWinRate) {
    // Stores each argument unchanged in its same-named field; there is no validation here, since
    // bind has already rejected nulls.
    this.rootView = rootView;
    this.benchmarkChart = benchmarkChart;
    this.btnCalMonth = btnCalMonth;
    this.btnCalYear = btnCalYear;
    this.btnCostAverage = btnCostAverage;
    this.btnCostDiluted = btnCostDiluted;
    this.btnCostFifo = btnCostFifo;
    this.btnDetail1m = btnDetail1m;
    this.btnDetail1y = btnDetail1y;
    this.btnDetail3m = btnDetail3m;
    this.btnDetail6m = btnDetail6m;
    this.btnDetailAll = btnDetailAll;
    this.btnDetailSort = btnDetailSort;
    this.btnNav180d = btnNav180d;
    this.btnNav30d = btnNav30d;
    this.btnNav90d = btnNav90d;
    this.btnNextPeriod = btnNextPeriod;
    this.btnPrevPeriod = btnPrevPeriod;
    this.btnShowAmount = btnShowAmount;
    this.btnShowPct = btnShowPct;
    this.btnTrend1y = btnTrend1y;
    this.btnTrend3m = btnTrend3m;
    this.btnTrend6m = btnTrend6m;
    this.btnTrendAll = btnTrendAll;
    this.calGrid = calGrid;
    this.calWeekHeader = calWeekHeader;
    this.cardBenchmark = cardBenchmark;
    this.cardInvestmentDetail = cardInvestmentDetail;
    this.cardPortfolioHistory = cardPortfolioHistory;
    this.cardSector = cardSector;
    this.containerDetailRows = containerDetailRows;
    this.dividerPnlBreakdown = dividerPnlBreakdown;
    this.etDetailSearch = etDetailSearch;
    this.holdingsContainer = holdingsContainer;
    this.navChart = navChart;
    this.rowCostMethod = rowCostMethod;
    this.rowPnlBreakdown = rowPnlBreakdown;
    this.scrollAnalysis = scrollAnalysis;
    this.scrollContent = scrollContent;
    this.sectorPie = sectorPie;
    this.tabAnalysis = tabAnalysis;
    this.tabHoldings = tabHoldings;
    this.trendChart = trendChart;
    this.tvCalPeriodTitle = tvCalPeriodTitle;
    this.tvCalTotalPct = tvCalTotalPct;
    this.tvCalTotalPnl = tvCalTotalPnl;
    this.tvCostLabel = tvCostLabel;
    this.tvDetailDateRange = tvDetailDateRange;
    this.tvDetailRealized = tvDetailRealized;
    this.tvEmpty = tvEmpty;
    this.tvLoseDays = tvLoseDays;
    this.tvMaxDay = tvMaxDay;
    this.tvPeriodLabel = tvPeriodLabel;
    this.tvRealizedPnl = tvRealizedPnl;
    this.tvTodayPnl = tvTodayPnl;
    this.tvTotalCost = tvTotalCost;
    this.tvTotalPnl = tvTotalPnl;
    this.tvTotalValue = tvTotalValue;
    this.tvUnrealizedPnl = tvUnrealizedPnl;
    this.tvWinDays = tvWinDays;
    this.tvWinRate = tvWinRate;
  }

  /**
   * Satisfies the ViewBinding contract with the same object that was passed to bind, narrowed to
   * LinearLayout so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHoldingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the inflated root has no parent to build LayoutParams
    // from and its layout_ attributes are not turned into params until some caller adds it to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHoldingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, even when the caller asked to attach. With true,
    // LayoutInflater would return the parent rather than the new root, and bind would then look up
    // ids under the wrong view; attaching by hand afterwards keeps root pointing at the inflated
    // layout. A non-null parent still supplies LayoutParams for the root here.
    View root = inflater.inflate(R.layout.fragment_holdings, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent: with null, this call is made on a null
      // reference and throws NullPointerException before bind runs.
      parent.addView(root);
    }
    // Returns the binding for the freshly inflated root; if the layout lacks any expected id, bind
    // throws and no binding reaches the caller.
    return bind(root);
  }

  /**
   * Works on any view tree, not only one produced by inflate, as long as its root is a
   * LinearLayout and every expected id exists under it with a compatible type.
   */
  @NonNull
  public static FragmentHoldingsBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id kept for the error below.
    int id;
    // Every local found inside this block is scoped to it, so the only way out that does not
    // return is a break, and control then falls to the error code after the block. For example, if
    // R.id.tv_empty is absent, the lookups before it succeed, id is set to R.id.tv_empty, the null
    // check breaks out, and the later lookups and the constructor never run.
    missingId: {
      id = R.id.benchmark_chart;
      // The first lookup; the ids are tried in the order of the fields, so when several views are
      // missing only the earliest in that order is reported.
      BenchmarkChartView benchmarkChart = ViewBindings.findChildViewById(rootView, id);
      if (benchmarkChart == null) {
        break missingId;
      }

      id = R.id.btn_cal_month;
      // If R.id.btn_cal_month resolves to a view that is not a TextView, the assignment to this
      // TextView local throws ClassCastException rather than taking the null path to the
      // missing-view error.
      TextView btnCalMonth = ViewBindings.findChildViewById(rootView, id);
      if (btnCalMonth == null) {
        break missingId;
      }

      id = R.id.btn_cal_year;
      TextView btnCalYear = ViewBindings.findChildViewById(rootView, id);
      if (btnCalYear == null) {
        break missingId;
      }

      id = R.id.btn_cost_average;
      TextView btnCostAverage = ViewBindings.findChildViewById(rootView, id);
      if (btnCostAverage == null) {
        break missingId;
      }

      id = R.id.btn_cost_diluted;
      TextView btnCostDiluted = ViewBindings.findChildViewById(rootView, id);
      if (btnCostDiluted == null) {
        break missingId;
      }

      id = R.id.btn_cost_fifo;
      TextView btnCostFifo = ViewBindings.findChildViewById(rootView, id);
      if (btnCostFifo == null) {
        break missingId;
      }

      id = R.id.btn_detail_1m;
      TextView btnDetail1m = ViewBindings.findChildViewById(rootView, id);
      if (btnDetail1m == null) {
        break missingId;
      }

      id = R.id.btn_detail_1y;
      TextView btnDetail1y = ViewBindings.findChildViewById(rootView, id);
      if (btnDetail1y == null) {
        break missingId;
      }

      id = R.id.btn_detail_3m;
      TextView btnDetail3m = ViewBindings.findChildViewById(rootView, id);
      if (btnDetail3m == null) {
        break missingId;
      }

      id = R.id.btn_detail_6m;
      TextView btnDetail6m = ViewBindings.findChildViewById(rootView, id);
      if (btnDetail6m == null) {
        break missingId;
      }

      id = R.id.btn_detail_all;
      TextView btnDetailAll = ViewBindings.findChildViewById(rootView, id);
      if (btnDetailAll == null) {
        break missingId;
      }

      id = R.id.btn_detail_sort;
      TextView btnDetailSort = ViewBindings.findChildViewById(rootView, id);
      if (btnDetailSort == null) {
        break missingId;
      }

      id = R.id.btn_nav_180d;
      TextView btnNav180d = ViewBindings.findChildViewById(rootView, id);
      if (btnNav180d == null) {
        break missingId;
      }

      id = R.id.btn_nav_30d;
      TextView btnNav30d = ViewBindings.findChildViewById(rootView, id);
      if (btnNav30d == null) {
        break missingId;
      }

      id = R.id.btn_nav_90d;
      TextView btnNav90d = ViewBindings.findChildViewById(rootView, id);
      if (btnNav90d == null) {
        break missingId;
      }

      id = R.id.btn_next_period;
      TextView btnNextPeriod = ViewBindings.findChildViewById(rootView, id);
      if (btnNextPeriod == null) {
        break missingId;
      }

      id = R.id.btn_prev_period;
      TextView btnPrevPeriod = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevPeriod == null) {
        break missingId;
      }

      id = R.id.btn_show_amount;
      TextView btnShowAmount = ViewBindings.findChildViewById(rootView, id);
      if (btnShowAmount == null) {
        break missingId;
      }

      id = R.id.btn_show_pct;
      TextView btnShowPct = ViewBindings.findChildViewById(rootView, id);
      if (btnShowPct == null) {
        break missingId;
      }

      id = R.id.btn_trend_1y;
      TextView btnTrend1y = ViewBindings.findChildViewById(rootView, id);
      if (btnTrend1y == null) {
        break missingId;
      }

      id = R.id.btn_trend_3m;
      TextView btnTrend3m = ViewBindings.findChildViewById(rootView, id);
      if (btnTrend3m == null) {
        break missingId;
      }

      id = R.id.btn_trend_6m;
      TextView btnTrend6m = ViewBindings.findChildViewById(rootView, id);
      if (btnTrend6m == null) {
        break missingId;
      }

      id = R.id.btn_trend_all;
      TextView btnTrendAll = ViewBindings.findChildViewById(rootView, id);
      if (btnTrendAll == null) {
        break missingId;
      }

      id = R.id.cal_grid;
      // The same lookup and null check apply to the custom chart and calendar views; a type
      // mismatch surfaces as ClassCastException here, separate from the missing-id error.
      PnlCalendarView calGrid = ViewBindings.findChildViewById(rootView, id);
      if (calGrid == null) {
        break missingId;
      }

      id = R.id.cal_week_header;
      LinearLayout calWeekHeader = ViewBindings.findChildViewById(rootView, id);
      if (calWeekHeader == null) {
        break missingId;
      }

      id = R.id.card_benchmark;
      LinearLayout cardBenchmark = ViewBindings.findChildViewById(rootView, id);
      if (cardBenchmark == null) {
        break missingId;
      }

      id = R.id.card_investment_detail;
      LinearLayout cardInvestmentDetail = ViewBindings.findChildViewById(rootView, id);
      if (cardInvestmentDetail == null) {
        break missingId;
      }

      id = R.id.card_portfolio_history;
      LinearLayout cardPortfolioHistory = ViewBindings.findChildViewById(rootView, id);
      if (cardPortfolioHistory == null) {
        break missingId;
      }

      id = R.id.card_sector;
      LinearLayout cardSector = ViewBindings.findChildViewById(rootView, id);
      if (cardSector == null) {
        break missingId;
      }

      id = R.id.container_detail_rows;
      LinearLayout containerDetailRows = ViewBindings.findChildViewById(rootView, id);
      if (containerDetailRows == null) {
        break missingId;
      }

      id = R.id.divider_pnl_breakdown;
      // Any view type passes here since the local is a plain View; only the absence of the id
      // triggers the break.
      View dividerPnlBreakdown = ViewBindings.findChildViewById(rootView, id);
      if (dividerPnlBreakdown == null) {
        break missingId;
      }

      id = R.id.et_detail_search;
      // The id must name an EditText or a subclass; a plain TextView with this id would throw
      // ClassCastException at this assignment.
      EditText etDetailSearch = ViewBindings.findChildViewById(rootView, id);
      if (etDetailSearch == null) {
        break missingId;
      }

      id = R.id.holdings_container;
      LinearLayout holdingsContainer = ViewBindings.findChildViewById(rootView, id);
      if (holdingsContainer == null) {
        break missingId;
      }

      id = R.id.nav_chart;
      PnlTrendView navChart = ViewBindings.findChildViewById(rootView, id);
      if (navChart == null) {
        break missingId;
      }

      id = R.id.row_cost_method;
      LinearLayout rowCostMethod = ViewBindings.findChildViewById(rootView, id);
      if (rowCostMethod == null) {
        break missingId;
      }

      id = R.id.row_pnl_breakdown;
      LinearLayout rowPnlBreakdown = ViewBindings.findChildViewById(rootView, id);
      if (rowPnlBreakdown == null) {
        break missingId;
      }

      id = R.id.scroll_analysis;
      // Both ScrollView lookups rely on the same rule; id is overwritten before each lookup, so
      // after a break it always names the one that failed.
      ScrollView scrollAnalysis = ViewBindings.findChildViewById(rootView, id);
      if (scrollAnalysis == null) {
        break missingId;
      }

      id = R.id.scroll_content;
      ScrollView scrollContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollContent == null) {
        break missingId;
      }

      id = R.id.sector_pie;
      SectorPieView sectorPie = ViewBindings.findChildViewById(rootView, id);
      if (sectorPie == null) {
        break missingId;
      }

      id = R.id.tab_analysis;
      TextView tabAnalysis = ViewBindings.findChildViewById(rootView, id);
      if (tabAnalysis == null) {
        break missingId;
      }

      id = R.id.tab_holdings;
      TextView tabHoldings = ViewBindings.findChildViewById(rootView, id);
      if (tabHoldings == null) {
        break missingId;
      }

      id = R.id.trend_chart;
      PnlTrendView trendChart = ViewBindings.findChildViewById(rootView, id);
      if (trendChart == null) {
        break missingId;
      }

      id = R.id.tv_cal_period_title;
      TextView tvCalPeriodTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCalPeriodTitle == null) {
        break missingId;
      }

      id = R.id.tv_cal_total_pct;
      TextView tvCalTotalPct = ViewBindings.findChildViewById(rootView, id);
      if (tvCalTotalPct == null) {
        break missingId;
      }

      id = R.id.tv_cal_total_pnl;
      TextView tvCalTotalPnl = ViewBindings.findChildViewById(rootView, id);
      if (tvCalTotalPnl == null) {
        break missingId;
      }

      id = R.id.tv_cost_label;
      TextView tvCostLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCostLabel == null) {
        break missingId;
      }

      id = R.id.tv_detail_date_range;
      TextView tvDetailDateRange = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailDateRange == null) {
        break missingId;
      }

      id = R.id.tv_detail_realized;
      TextView tvDetailRealized = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailRealized == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_lose_days;
      TextView tvLoseDays = ViewBindings.findChildViewById(rootView, id);
      if (tvLoseDays == null) {
        break missingId;
      }

      id = R.id.tv_max_day;
      TextView tvMaxDay = ViewBindings.findChildViewById(rootView, id);
      if (tvMaxDay == null) {
        break missingId;
      }

      id = R.id.tv_period_label;
      TextView tvPeriodLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvPeriodLabel == null) {
        break missingId;
      }

      id = R.id.tv_realized_pnl;
      TextView tvRealizedPnl = ViewBindings.findChildViewById(rootView, id);
      if (tvRealizedPnl == null) {
        break missingId;
      }

      id = R.id.tv_today_pnl;
      TextView tvTodayPnl = ViewBindings.findChildViewById(rootView, id);
      if (tvTodayPnl == null) {
        break missingId;
      }

      id = R.id.tv_total_cost;
      TextView tvTotalCost = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalCost == null) {
        break missingId;
      }

      id = R.id.tv_total_pnl;
      TextView tvTotalPnl = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalPnl == null) {
        break missingId;
      }

      id = R.id.tv_total_value;
      TextView tvTotalValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalValue == null) {
        break missingId;
      }

      id = R.id.tv_unrealized_pnl;
      TextView tvUnrealizedPnl = ViewBindings.findChildViewById(rootView, id);
      if (tvUnrealizedPnl == null) {
        break missingId;
      }

      id = R.id.tv_win_days;
      TextView tvWinDays = ViewBindings.findChildViewById(rootView, id);
      if (tvWinDays == null) {
        break missingId;
      }

      id = R.id.tv_win_rate;
      // Last lookup; reaching the return below means all the ids were found, so the constructor
      // receives only non-null views.
      TextView tvWinRate = ViewBindings.findChildViewById(rootView, id);
      if (tvWinRate == null) {
        break missingId;
      }

      // The cast to LinearLayout is the single check on the root itself; a root of another type
      // throws ClassCastException here even after all the child lookups succeeded.
      return new FragmentHoldingsBinding((LinearLayout) rootView, benchmarkChart, btnCalMonth,
          btnCalYear, btnCostAverage, btnCostDiluted, btnCostFifo, btnDetail1m, btnDetail1y,
          btnDetail3m, btnDetail6m, btnDetailAll, btnDetailSort, btnNav180d, btnNav30d, btnNav90d,
          btnNextPeriod, btnPrevPeriod, btnShowAmount, btnShowPct, btnTrend1y, btnTrend3m,
          btnTrend6m, btnTrendAll, calGrid, calWeekHeader, cardBenchmark, cardInvestmentDetail,
          cardPortfolioHistory, cardSector, containerDetailRows, dividerPnlBreakdown,
          etDetailSearch, holdingsContainer, navChart, rowCostMethod, rowPnlBreakdown,
          scrollAnalysis, scrollContent, sectorPie, tabAnalysis, tabHoldings, trendChart,
          tvCalPeriodTitle, tvCalTotalPct, tvCalTotalPnl, tvCostLabel, tvDetailDateRange,
          tvDetailRealized, tvEmpty, tvLoseDays, tvMaxDay, tvPeriodLabel, tvRealizedPnl,
          tvTodayPnl, tvTotalCost, tvTotalPnl, tvTotalValue, tvUnrealizedPnl, tvWinDays, tvWinRate);
    }
    // Turns the failing numeric id into its resource name, of the form package:type/entry, so the
    // message names the view rather than a bare integer. getResourceName throws
    // Resources.NotFoundException instead if the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers therefore see a NullPointerException carrying the missing view's resource name,
    // never a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
