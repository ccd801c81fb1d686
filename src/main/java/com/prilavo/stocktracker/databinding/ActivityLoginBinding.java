package com.prilavo.stocktracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavo.stocktracker.R;

/**
 * Holds typed handles to the login screen's views, shared by its login, register and
 * forgot-password modes. A successful bind fills every one of them, so none is ever null.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView btnForgotPassword;

  @NonNull
  public final TextView btnResendCode;

  @NonNull
  public final TextView btnSubmit;

  @NonNull
  public final TextView btnSwitchMode;

  @NonNull
  public final TextView btnTogglePw;

  @NonNull
  public final LinearLayout captchaQuestionBox;

  @NonNull
  public final EditText etCaptcha;

  @NonNull
  public final EditText etEmail;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etResetCode;

  @NonNull
  public final EditText etUsername;

  @NonNull
  public final TextView labelCaptcha;

  @NonNull
  public final TextView labelEmail;

  @NonNull
  public final TextView labelPassword;

  @NonNull
  public final TextView labelResetCode;

  @NonNull
  public final LinearLayout layoutCaptchaRow;

  @NonNull
  public final LinearLayout layoutPassword;

  @NonNull
  public final LinearLayout layoutResetCodeRow;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final LinearLayout tabContainer;

  @NonNull
  public final TextView tabLogin;

  @NonNull
  public final TextView tabRegister;

  @NonNull
  public final TextView tvCaptchaQuestion;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvSwitchHint;

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull TextView btnForgotPassword,
      @NonNull TextView btnResendCode, @NonNull TextView btnSubmit, @NonNull TextView btnSwitchMode,
      @NonNull TextView btnTogglePw, @NonNull LinearLayout captchaQuestionBox,
      @NonNull EditText etCaptcha, @NonNull EditText etEmail, @NonNull EditText etPassword,
      @NonNull EditText etResetCode, @NonNull EditText etUsername, @NonNull TextView labelCaptcha,
      @NonNull TextView labelEmail, @NonNull TextView labelPassword,
      @NonNull TextView labelResetCode, @NonNull LinearLayout layoutCaptchaRow,
      @NonNull LinearLayout layoutPassword, @NonNull LinearLayout layoutResetCodeRow,
      @NonNull ProgressBar progress, @NonNull LinearLayout tabContainer, @NonNull TextView tabLogin,
      @NonNull TextView tabRegister, @NonNull TextView tvCaptchaQuestion, @NonNull TextView tvError,
      @NonNull TextView tvSwitchHint) {
    this.rootView = rootView;
    this.btnForgotPassword = btnForgotPassword;
    this.btnResendCode = btnResendCode;
    this.btnSubmit = btnSubmit;
    this.btnSwitchMode = btnSwitchMode;
    this.btnTogglePw = btnTogglePw;
    this.captchaQuestionBox = captchaQuestionBox;
    this.etCaptcha = etCaptcha;
    this.etEmail = etEmail;
    this.etPassword = etPassword;
    this.etResetCode = etResetCode;
    this.etUsername = etUsername;
    this.labelCaptcha = labelCaptcha;
    this.labelEmail = labelEmail;
    this.labelPassword = labelPassword;
    this.labelResetCode = labelResetCode;
    this.layoutCaptchaRow = layoutCaptchaRow;
    this.layoutPassword = layoutPassword;
    this.layoutResetCodeRow = layoutResetCodeRow;
    this.progress = progress;
    this.tabContainer = tabContainer;
    this.tabLogin = tabLogin;
    this.tabRegister = tabRegister;
    this.tvCaptchaQuestion = tvCaptchaQuestion;
    this.tvError = tvError;
    this.tvSwitchHint = tvSwitchHint;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach false lets the parent supply the root's layout params while
    // still returning the inflated root rather than the parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // If attachToParent is true and parent is null, this throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      id = R.id.btn_forgot_password;
      TextView btnForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnForgotPassword == null) {
        break missingId;
      }

      id = R.id.btn_resend_code;
      TextView btnResendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnResendCode == null) {
        break missingId;
      }

      id = R.id.btn_submit;
      TextView btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.btn_switch_mode;
      TextView btnSwitchMode = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchMode == null) {
        break missingId;
      }

      id = R.id.btn_toggle_pw;
      TextView btnTogglePw = ViewBindings.findChildViewById(rootView, id);
      if (btnTogglePw == null) {
        break missingId;
      }

      id = R.id.captcha_question_box;
      LinearLayout captchaQuestionBox = ViewBindings.findChildViewById(rootView, id);
      if (captchaQuestionBox == null) {
        break missingId;
      }

      id = R.id.et_captcha;
      EditText etCaptcha = ViewBindings.findChildViewById(rootView, id);
      if (etCaptcha == null) {
        break missingId;
      }

      id = R.id.et_email;
      EditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.et_password;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.et_reset_code;
      EditText etResetCode = ViewBindings.findChildViewById(rootView, id);
      if (etResetCode == null) {
        break missingId;
      }

      id = R.id.et_username;
      EditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.label_captcha;
      TextView labelCaptcha = ViewBindings.findChildViewById(rootView, id);
      if (labelCaptcha == null) {
        break missingId;
      }

      id = R.id.label_email;
      TextView labelEmail = ViewBindings.findChildViewById(rootView, id);
      if (labelEmail == null) {
        break missingId;
      }

      id = R.id.label_password;
      TextView labelPassword = ViewBindings.findChildViewById(rootView, id);
      if (labelPassword == null) {
        break missingId;
      }

      id = R.id.label_reset_code;
      TextView labelResetCode = ViewBindings.findChildViewById(rootView, id);
      if (labelResetCode == null) {
        break missingId;
      }

      id = R.id.layout_captcha_row;
      LinearLayout layoutCaptchaRow = ViewBindings.findChildViewById(rootView, id);
      if (layoutCaptchaRow == null) {
        break missingId;
      }

      id = R.id.layout_password;
      LinearLayout layoutPassword = ViewBindings.findChildViewById(rootView, id);
      if (layoutPassword == null) {
        break missingId;
      }

      id = R.id.layout_reset_code_row;
      LinearLayout layoutResetCodeRow = ViewBindings.findChildViewById(rootView, id);
      if (layoutResetCodeRow == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.tab_container;
      LinearLayout tabContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabContainer == null) {
        break missingId;
      }

      id = R.id.tab_login;
      TextView tabLogin = ViewBindings.findChildViewById(rootView, id);
      if (tabLogin == null) {
        break missingId;
      }

      id = R.id.tab_register;
      TextView tabRegister = ViewBindings.findChildViewById(rootView, id);
      if (tabRegister == null) {
        break missingId;
      }

      id = R.id.tv_captcha_question;
      TextView tvCaptchaQuestion = ViewBindings.findChildViewById(rootView, id);
      if (tvCaptchaQuestion == null) {
        break missingId;
      }

      id = R.id.tv_error;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tv_switch_hint;
      TextView tvSwitchHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSwitchHint == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ScrollView; any other root type throws
      // ClassCastException here.
      return new ActivityLoginBinding((ScrollView) rootView, btnForgotPassword, btnResendCode,
          btnSubmit, btnSwitchMode, btnTogglePw, captchaQuestionBox, etCaptcha, etEmail, etPassword,
          etResetCode, etUsername, labelCaptcha, labelEmail, labelPassword, labelResetCode,
          layoutCaptchaRow, layoutPassword, layoutResetCodeRow, progress, tabContainer, tabLogin,
          tabRegister, tvCaptchaQuestion, tvError, tvSwitchHint);
    }
    // id still holds the first lookup that failed, so only that view is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
