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

import com.google.android.material.button.MaterialButton;
import com.prilavo.stocktracker.R;

/**
 * Holds typed handles to the add/edit trade dialog's views. btnBuy and btnSell are MaterialButtons
 * because the dialog sets their stroke colour. A successful bind fills every field.
 */
public final class DialogAddTradeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnBuy;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnConfirm;

  @NonNull
  public final MaterialButton btnSell;

  @NonNull
  public final EditText etCommission;

  @NonNull
  public final EditText etPlatformFee;

  @NonNull
  public final EditText etPrice;

  @NonNull
  public final EditText etShares;

  @NonNull
  public final EditText etTicker;

  @NonNull
  public final LinearLayout suggestionList;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvTitle;

  private DialogAddTradeBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnBuy,
      @NonNull TextView btnCancel, @NonNull TextView btnConfirm, @NonNull MaterialButton btnSell,
      @NonNull EditText etCommission, @NonNull EditText etPlatformFee, @NonNull EditText etPrice,
      @NonNull EditText etShares, @NonNull EditText etTicker, @NonNull LinearLayout suggestionList,
      @NonNull TextView tvDate, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBuy = btnBuy;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.btnSell = btnSell;
    this.etCommission = etCommission;
    this.etPlatformFee = etPlatformFee;
    this.etPrice = etPrice;
    this.etShares = etShares;
    this.etTicker = etTicker;
    this.suggestionList = suggestionList;
    this.tvDate = tvDate;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddTradeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddTradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach false lets the parent supply the root's layout params while
    // still returning the inflated root rather than the parent.
    View root = inflater.inflate(R.layout.dialog_add_trade, parent, false);
    // If attachToParent is true and parent is null, this throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddTradeBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      id = R.id.btn_buy;
      MaterialButton btnBuy = ViewBindings.findChildViewById(rootView, id);
      if (btnBuy == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.btn_sell;
      MaterialButton btnSell = ViewBindings.findChildViewById(rootView, id);
      if (btnSell == null) {
        break missingId;
      }

      id = R.id.et_commission;
      EditText etCommission = ViewBindings.findChildViewById(rootView, id);
      if (etCommission == null) {
        break missingId;
      }

      id = R.id.et_platform_fee;
      EditText etPlatformFee = ViewBindings.findChildViewById(rootView, id);
      if (etPlatformFee == null) {
        break missingId;
      }

      id = R.id.et_price;
      EditText etPrice = ViewBindings.findChildViewById(rootView, id);
      if (etPrice == null) {
        break missingId;
      }

      id = R.id.et_shares;
      EditText etShares = ViewBindings.findChildViewById(rootView, id);
      if (etShares == null) {
        break missingId;
      }

      id = R.id.et_ticker;
      EditText etTicker = ViewBindings.findChildViewById(rootView, id);
      if (etTicker == null) {
        break missingId;
      }

      id = R.id.suggestion_list;
      LinearLayout suggestionList = ViewBindings.findChildViewById(rootView, id);
      if (suggestionList == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ScrollView; any other root type throws
      // ClassCastException here.
      return new DialogAddTradeBinding((ScrollView) rootView, btnBuy, btnCancel, btnConfirm,
          btnSell, etCommission, etPlatformFee, etPrice, etShares, etTicker, suggestionList, tvDate,
          tvTitle);
    }
    // id still holds the first lookup that failed, so only that view is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
