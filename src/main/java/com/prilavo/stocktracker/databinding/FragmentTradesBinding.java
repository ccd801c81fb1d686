/*
 * Holds typed references to the views of the trades layout, so callers avoid repeated ID lookups.
 * Either inflate overload creates the layout and passes its root to bind. bind resolves five
 * required child views and builds the binding, or throws if any of them is absent. The fields are
 * final and are set once in the private constructor, so a binding reflects a single inflated view
 * tree.
 */
package com.prilavo.stocktracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prilavo.stocktracker.R;

public final class FragmentTradesBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView btnExportTax;

  @NonNull
  public final TextView btnToggleAll;

  @NonNull
  public final FloatingActionButton fabAdd;

  @NonNull
  public final LinearLayout tradeList;

  @NonNull
  public final TextView tvEmpty;

  private FragmentTradesBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView btnExportTax, @NonNull TextView btnToggleAll,
      @NonNull FloatingActionButton fabAdd, @NonNull LinearLayout tradeList,
      @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnExportTax = btnExportTax;
    this.btnToggleAll = btnToggleAll;
    this.fabAdd = fabAdd;
    this.tradeList = tradeList;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTradesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTradesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching happens separately below, so the
    // returned root is the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_trades, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTradesBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      id = R.id.btn_export_tax;
      TextView btnExportTax = ViewBindings.findChildViewById(rootView, id);
      if (btnExportTax == null) {
        break missingId;
      }

      id = R.id.btn_toggle_all;
      TextView btnToggleAll = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleAll == null) {
        break missingId;
      }

      id = R.id.fab_add;
      FloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, id);
      if (fabAdd == null) {
        break missingId;
      }

      id = R.id.trade_list;
      LinearLayout tradeList = ViewBindings.findChildViewById(rootView, id);
      if (tradeList == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      return new FragmentTradesBinding((CoordinatorLayout) rootView, btnExportTax, btnToggleAll,
          fabAdd, tradeList, tvEmpty);
    }
    // Converts the numeric ID to its resource name, so the exception message names the layout
    // entry instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
