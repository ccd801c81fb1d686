/*
 * Binds the ten required child views of the watchlist layout to typed final fields on a
 * LinearLayout root, following an inflate-then-bind path. Inflation creates the view tree, bind
 * resolves each child by ID in a fixed order, and the private constructor stores them. Lookup
 * stops at the first missing view and throws an exception naming it, so a returned binding never
 * holds a null field. Callers reach the root through getRoot and the children through the public
 * fields.
 */
package com.prilavo.stocktracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavo.stocktracker.R;

public final class FragmentWatchlistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAddWatchlist;

  @NonNull
  public final TextView btnSearchCancel;

  @NonNull
  public final TextView btnSearchConfirm;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final LinearLayout searchBar;

  @NonNull
  public final LinearLayout suggestionList;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final LinearLayout watchlistContainer;

  private FragmentWatchlistBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnAddWatchlist, @NonNull TextView btnSearchCancel,
      @NonNull TextView btnSearchConfirm, @NonNull EditText etSearch,
      @NonNull LinearLayout searchBar, @NonNull LinearLayout suggestionList,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView tvCount, @NonNull TextView tvEmpty,
      @NonNull LinearLayout watchlistContainer) {
    this.rootView = rootView;
    this.btnAddWatchlist = btnAddWatchlist;
    this.btnSearchCancel = btnSearchCancel;
    this.btnSearchConfirm = btnSearchConfirm;
    this.etSearch = etSearch;
    this.searchBar = searchBar;
    this.suggestionList = suggestionList;
    this.swipeRefresh = swipeRefresh;
    this.tvCount = tvCount;
    this.tvEmpty = tvEmpty;
    this.watchlistContainer = watchlistContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWatchlistBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the root is inflated standalone without
    // container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWatchlistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params. Attaching is done on the
    // next line instead of by the inflater, so the value handed to bind is the layout's own root
    // and never the parent.
    View root = inflater.inflate(R.layout.fragment_watchlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWatchlistBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      id = R.id.btn_add_watchlist;
      TextView btnAddWatchlist = ViewBindings.findChildViewById(rootView, id);
      if (btnAddWatchlist == null) {
        break missingId;
      }

      id = R.id.btn_search_cancel;
      TextView btnSearchCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchCancel == null) {
        break missingId;
      }

      id = R.id.btn_search_confirm;
      TextView btnSearchConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchConfirm == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.search_bar;
      LinearLayout searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.suggestion_list;
      LinearLayout suggestionList = ViewBindings.findChildViewById(rootView, id);
      if (suggestionList == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tv_count;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.watchlist_container;
      LinearLayout watchlistContainer = ViewBindings.findChildViewById(rootView, id);
      if (watchlistContainer == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned views. Several parameters share a type, so a
      // swapped argument would still compile but bind the wrong view; the order must match the
      // constructor.
      return new FragmentWatchlistBinding((LinearLayout) rootView, btnAddWatchlist, btnSearchCancel,
          btnSearchConfirm, etSearch, searchBar, suggestionList, swipeRefresh, tvCount, tvEmpty,
          watchlistContainer);
    }
    // Turns the integer ID into its full resource name, of the form package:id/entry, so the
    // message identifies which layout entry is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
