/*
 * Runs the sign-in screen in four modes: login, register, and a two-step password reset that first
 * requests a code and then submits the code with a new password. switchMode rebuilds the form for
 * the current mode and clears the captcha, and submit sends the button press to the handler for
 * that mode. Each backend call runs on the IO dispatcher inside lifecycleScope and applies its
 * result back on the main thread. The risk captcha only appears after the backend throws
 * CaptchaRequiredException. A successful login or registration stores the tokens in AuthManager
 * and hands off to MainActivity.
 */
package com.prilavo.stocktracker.ui

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.method.PasswordTransformationMethod
import android.text.method.SingleLineTransformationMethod
import android.util.Patterns
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.prilavo.stocktracker.R
import com.prilavo.stocktracker.data.AuthManager
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.databinding.ActivityLoginBinding
import com.prilavo.stocktracker.ui.theme.ThemeColors
import com.prilavo.stocktracker.ui.theme.ThemeSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    private lateinit var viewBinding: ActivityLoginBinding

    /**
     * The reset flow only goes from MODE_FORGOT_1 to MODE_FORGOT_2 after requestPasswordReset
     * succeeds, and a successful reset returns to MODE_LOGIN.
     */
    private companion object {
        const val MODE_LOGIN    = 0
        const val MODE_REGISTER = 1
        const val MODE_FORGOT_1 = 2  // 输入 username/email
        const val MODE_FORGOT_2 = 3  // 输入验证码 + 新密码
    }

    /**
     * Only switchMode assigns this. It decides which fields are visible, which submit path runs,
     * and which captcha purpose is requested.
     */
    private var mode            = MODE_LOGIN
    private var pwVisible       = false
    /**
     * Set only by showRiskCaptcha and cleared by every switchMode. It gates loadCaptcha and the
     * captcha checks in submitLoginOrRegister.
     */
    private var captchaRequired = false
    /**
     * Stays empty while a captcha is loading or after loading fails, so a submit in that window is
     * stopped by the "not loaded" check.
     */
    private var captchaId       = ""
    /**
     * Assigned only when step 1 succeeds. resendCode does nothing while it is empty, and step 2
     * sends this value instead of the username box.
     */
    private var forgotIdentifier = ""  // MODE_FORGOT_2 时记住账号标识符
    /**
     * At most one countdown exists, because startResendTimer cancels the previous timer before
     * replacing it.
     */
    private var resendTimer:    CountDownTimer? = null

    // ── 颜色按需读取 ──────────────────────────────────────────────────────
    private val colOrange get() = ThemeColors.get(this, R.color.tiger_orange)
    /**
     * Both colours are getters, so each use reads the colour again through ThemeColors instead of
     * caching a value from creation time.
     */
    private val colMuted  get() = ThemeColors.get(this, R.color.tiger_text_secondary)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeSettings.configureSystemBars(this)
        viewBinding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        supportActionBar?.hide()

        // An existing session skips the form entirely, and the early return means no listeners are
        // attached to a screen that is about to finish.
        if (AuthManager.isLoggedIn) {
            goMain()
            return
        }

        viewBinding.tabLogin.setOnClickListener    { switchMode(MODE_LOGIN) }
        viewBinding.tabRegister.setOnClickListener { switchMode(MODE_REGISTER) }
        viewBinding.btnSwitchMode.setOnClickListener {
            switchMode(if (mode == MODE_LOGIN) MODE_REGISTER else MODE_LOGIN)
        }
        viewBinding.btnForgotPassword.setOnClickListener {
            switchMode(MODE_FORGOT_1)
        }
        viewBinding.btnTogglePw.setOnClickListener {
            pwVisible = !pwVisible
            viewBinding.etPassword.transformationMethod =
                if (pwVisible) SingleLineTransformationMethod.getInstance()
                else           PasswordTransformationMethod.getInstance()
            // Swapping the transformation method can move the cursor, so it is put back at the end
            // of the text.
            viewBinding.etPassword.setSelection(viewBinding.etPassword.text.length)
            viewBinding.btnTogglePw.text = if (pwVisible) "🙈" else "👁"
        }
        viewBinding.captchaQuestionBox.setOnClickListener { loadCaptcha() }
        viewBinding.btnSubmit.setOnClickListener { submit() }
        viewBinding.btnResendCode.setOnClickListener { resendCode() }

        // Applies the initial layout through the same path as a tab tap, so visibility, hints and
        // button texts all start consistent.
        switchMode(MODE_LOGIN)
    }

    // ── 风控验证码 ────────────────────────────────────────────────────────
    private var captchaJob: Job? = null   // 取消掉上一次未完成的请求

    /**
     * Called only from the CaptchaRequiredException branch. It marks the captcha as required
     * before loadCaptcha, which would otherwise return immediately.
     */
    private fun showRiskCaptcha() {
        captchaRequired = true
        viewBinding.labelCaptcha.visibility      = View.VISIBLE
        viewBinding.layoutCaptchaRow.visibility  = View.VISIBLE
        viewBinding.etCaptcha.requestFocus()
        loadCaptcha()
    }

    private fun loadCaptcha() {
        // Because of this guard, the retry call after ordinary login failures costs nothing unless
        // a captcha is already on screen.
        if (!captchaRequired) return
        // 取消上一次未完成的请求，避免旧结果覆盖新结果
        captchaJob?.cancel()
        // The old id is dropped before the request, so the old answer can never be paired with a
        // new question.
        captchaId = ""
        viewBinding.tvCaptchaQuestion.text      = "加载中…"
        viewBinding.tvCaptchaQuestion.setTextColor(colMuted)
        viewBinding.captchaQuestionBox.isClickable = false   // 加载期间禁止点击
        viewBinding.etCaptcha.text?.clear()
        // Only registration asks for a "register" captcha. Every other mode, including the reset
        // modes, asks for "login".
        val purpose = if (mode == MODE_REGISTER) "register" else "login"
        captchaJob = lifecycleScope.launch {
            try {
                // The fetch runs on IO, and the assignments after it run back on the
                // lifecycleScope main context. A cancelled job rethrows from its catch block and
                // never reaches these lines.
                val result = withContext(Dispatchers.IO) { BackendApi.fetchCaptcha(purpose) }
                captchaId = result.id
                viewBinding.tvCaptchaQuestion.text      = result.question
                viewBinding.tvCaptchaQuestion.setTextColor(colOrange)
                viewBinding.captchaQuestionBox.isClickable = true
            } catch (e: CancellationException) {
                // 协程被取消是正常行为，不显示任何 UI
                throw e
            } catch (e: Exception) {
                viewBinding.tvCaptchaQuestion.text      = "加载失败，点击刷新"
                // The colour is read directly here because only this branch shows the red failure
                // state.
                viewBinding.tvCaptchaQuestion.setTextColor(ThemeColors.get(this@LoginActivity, R.color.tiger_red))
                viewBinding.captchaQuestionBox.isClickable = true   // 加载失败恢复点击，允许重试
            }
        }
    }

    // ── 模式切换 ──────────────────────────────────────────────────────────
    private fun switchMode(newMode: Int) {
        // Each call is a full reset of the form for the new mode, not an incremental change.
        // Errors, captcha state and the resend timer are all rebuilt.
        mode = newMode
        clearError()
        val isForgot = mode == MODE_FORGOT_1 || mode == MODE_FORGOT_2

        // 忘记密码模式隐藏 Tab 行
        viewBinding.tabContainer.visibility = if (!isForgot) View.VISIBLE else View.GONE
        styleTab(viewBinding.tabLogin,    mode == MODE_LOGIN)
        styleTab(viewBinding.tabRegister, mode == MODE_REGISTER)

        // MODE_FORGOT_2 时用户名锁定（不可编辑），避免改了 username 但 resetCode 不属于新账号
        // 且恢复原始 hint，防止从 MODE_FORGOT_1 切来时 hint 残留
        viewBinding.etUsername.hint = when (mode) {
            MODE_FORGOT_1, MODE_FORGOT_2 -> "用户名或邮箱"
            else                          -> "请输入用户名"
        }
        // In FORGOT_2 the box only displays forgotIdentifier. Step 2 never reads it, so the value
        // sent always comes from step 1.
        viewBinding.etUsername.isEnabled = (mode != MODE_FORGOT_2)
        // MODE_FORGOT_2：填充保存的 forgotIdentifier，防止旧用户名残留
        if (mode == MODE_FORGOT_2) {
            viewBinding.etUsername.setText(forgotIdentifier)
        } else if (mode != MODE_FORGOT_1) {
            // FORGOT_1 falls through untouched, so a username typed on the login tab carries over
            // as the reset identifier.
            viewBinding.etUsername.setText("")   // MODE_LOGIN / MODE_REGISTER 清空
        }

        // 邮箱：仅注册模式显示
        viewBinding.labelEmail.visibility = if (mode == MODE_REGISTER) View.VISIBLE else View.GONE
        viewBinding.etEmail.visibility    = if (mode == MODE_REGISTER) View.VISIBLE else View.GONE

        // 密码行：MODE_FORGOT_1 时隐藏（该步只需要账号标识符）
        val showPassword = mode != MODE_FORGOT_1
        viewBinding.labelPassword.text       = if (mode == MODE_FORGOT_2) "新密码" else "密码"
        viewBinding.etPassword.hint          = if (mode == MODE_FORGOT_2) "请输入新密码（6位以上）" else "请输入密码（6位以上）"
        viewBinding.labelPassword.visibility = if (showPassword) View.VISIBLE else View.GONE
        viewBinding.layoutPassword.visibility = if (showPassword) View.VISIBLE else View.GONE

        // 忘记密码链接：仅登录模式显示
        viewBinding.btnForgotPassword.visibility = if (mode == MODE_LOGIN) View.VISIBLE else View.GONE

        // 重置验证码输入框：仅 MODE_FORGOT_2 显示
        val showResetCode = mode == MODE_FORGOT_2
        viewBinding.labelResetCode.visibility      = if (showResetCode) View.VISIBLE else View.GONE
        viewBinding.layoutResetCodeRow.visibility  = if (showResetCode) View.VISIBLE else View.GONE
        // Leaving FORGOT_2 wipes the code and stops the countdown. Entering it starts a fresh
        // 60-second wait, because step 1 has just sent a code.
        if (!showResetCode) {
            viewBinding.etResetCode.setText("")
            stopResendTimer()
        } else {
            startResendTimer()   // 进入 FORGOT_2 时自动启动 60s 倒计时
        }

        // 风控验证码：切换模式时取消进行中的请求，删除所有状态
        captchaJob?.cancel()
        captchaRequired = false
        captchaId       = ""
        viewBinding.etCaptcha.text?.clear()
        viewBinding.labelCaptcha.visibility     = View.GONE
        viewBinding.layoutCaptchaRow.visibility = View.GONE

        viewBinding.btnSubmit.text = when (mode) {
            MODE_REGISTER -> "注册"
            MODE_FORGOT_1 -> "发送验证码"
            MODE_FORGOT_2 -> "重置密码"
            else          -> "登录"
        }

        // 更新底部切换提示
        when (mode) {
            MODE_LOGIN -> {
                viewBinding.tvSwitchHint.text  = "还没有账号？"
                viewBinding.btnSwitchMode.text = "立即注册"
            }
            MODE_REGISTER -> {
                viewBinding.tvSwitchHint.text  = "已有账号？"
                viewBinding.btnSwitchMode.text = "立即登录"
            }
            else -> {
                viewBinding.tvSwitchHint.text  = "想起密码了？"
                viewBinding.btnSwitchMode.text = "返回登录"
            }
        }
    }

    private fun styleTab(tv: TextView, active: Boolean) {
        tv.setTextColor(if (active) colOrange else colMuted)
        // An inactive tab gets a null background, which clears the highlight drawable instead of
        // leaving it from the last active state.
        tv.background = if (active) getDrawable(R.drawable.bg_tab_active) else null
    }

    // ── 提交（按 mode 分发）────────────────────────────────────────────────
    private fun submit() {
        // Login and register share one handler and are told apart by mode inside it.
        when (mode) {
            MODE_FORGOT_1 -> submitForgotStep1()
            MODE_FORGOT_2 -> submitForgotStep2()
            else          -> submitLoginOrRegister()
        }
    }

    /**
     * The checks run in order and stop at the first failure. For example, an empty username with a
     * 3-character password only reports the username.
     */
    private fun submitLoginOrRegister() {
        val username = viewBinding.etUsername.text.toString().trim()
        val password = viewBinding.etPassword.text.toString()
        val email    = viewBinding.etEmail.text.toString().trim()
        // Left empty when no captcha is shown, so the backend receives blank captcha fields in the
        // normal case.
        val captcha  = if (captchaRequired) viewBinding.etCaptcha.text.toString().trim() else ""
        if (username.isEmpty())     { showError("请输入用户名"); return }
        if (password.length < 6)    { showError("密码至少6位"); return }
        if (mode == MODE_REGISTER && email.isEmpty())               { showError("请输入邮箱"); return }
        if (mode == MODE_REGISTER &&
            !Patterns.EMAIL_ADDRESS.matcher(email).matches()) { showError("邮箱格式不正确"); return }
        if (captchaRequired && captcha.isEmpty())    { showError("请输入安全验证码"); return }
        if (captchaRequired && captchaId.isEmpty())  { showError("验证码未加载，请点击刷新"); return }

        setLoading(true)
        clearError()
        // The captcha id and the register flag are read on the main thread before the IO coroutine
        // starts, so the request uses the form state from the moment of the tap.
        val cid = if (captchaRequired) captchaId else ""
        val registering = mode == MODE_REGISTER
        lifecycleScope.launch(Dispatchers.IO) {
            // runCatching turns any thrown exception, including a network error, into a Result
            // that the main-thread block can fold.
            val result = runCatching {
                if (registering) BackendApi.register(username, email, password, cid, captcha)
                else             BackendApi.login(username, password, cid, captcha)
            }
            withContext(Dispatchers.Main) {
                setLoading(false)
                result.fold(
                    onSuccess = { auth ->
                        AuthManager.save(
                            auth.accessToken, auth.refreshToken,
                            auth.userId, auth.username, auth.email,
                            auth.tier, auth.proExpiresAt, auth.createdAt
                        )
                        goMain()
                    },
                    onFailure = { e ->
                        when {
                            // The server message is shown when present, and then the captcha row
                            // appears and starts loading.
                            e is BackendApi.CaptchaRequiredException -> {
                                showError(e.message ?: "请完成安全验证后重试")
                                showRiskCaptcha()
                            }
                            else -> {
                                // The substring checks run top to bottom and the first match wins.
                                // A message containing "验证码" anywhere becomes the captcha error,
                                // even if it also mentions username or password.
                                showError(when {
                                    e.message?.contains("验证码") == true -> "验证码错误，请重新输入"
                                    e.message?.contains("用户名已存在") == true -> "该用户名已被注册"
                                    e.message?.contains("邮箱已被注册") == true -> "该邮箱已被注册"
                                    e.message?.contains("用户名或密码错误") == true -> "用户名或密码错误"
                                    e.message?.contains("UNAUTHORIZED") == true -> "账号异常，请重新登录"
                                    e.message?.contains("connect") == true || e.message?.contains("timeout") == true -> "连接服务器失败，请检查网络"
                                    else -> e.message ?: "操作失败，请稍后重试"
                                })
                                // Refreshes the question after any other failure while a captcha
                                // is shown. When no captcha is required this returns at once.
                                loadCaptcha()
                            }
                        }
                    }
                )
            }
        }
    }

    // Step 1：发送重置验证码
    private fun submitForgotStep1() {
        val identifier = viewBinding.etUsername.text.toString().trim()
        if (identifier.isEmpty()) { showError("请输入用户名或邮箱"); return }

        setLoading(true)
        clearError()
        lifecycleScope.launch(Dispatchers.IO) {
            // The same request is reused by resendCode with the identifier saved from this step.
            val result = runCatching { BackendApi.requestPasswordReset(identifier) }
            withContext(Dispatchers.Main) {
                setLoading(false)
                result.fold(
                    onSuccess = { msg ->
                        forgotIdentifier = identifier   // MODE_FORGOT_2 锁定用户名用
                        Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_LONG).show()
                        switchMode(MODE_FORGOT_2)
                    },
                    onFailure = { e -> showError(e.message ?: "发送失败，请稍后重试") }
                )
            }
        }
    }

    // Step 2：提交验证码 + 新密码
    private fun submitForgotStep2() {
        val code        = viewBinding.etResetCode.text.toString().trim()
        val newPassword = viewBinding.etPassword.text.toString()
        // The trimmed code must be exactly six characters, so "12345" and "1234567" are both
        // rejected before any request.
        if (code.length != 6)   { showError("请输入6位验证码"); return }
        if (newPassword.length < 6) { showError("新密码至少6位"); return }

        setLoading(true)
        clearError()
        lifecycleScope.launch(Dispatchers.IO) {
            // 使用 forgotIdentifier（Step1 锁定值），防止用户在 Step 2 改了用户名框
            val result = runCatching { BackendApi.confirmPasswordReset(forgotIdentifier, code, newPassword) }
            withContext(Dispatchers.Main) {
                setLoading(false)
                result.fold(
                    onSuccess = { msg ->
                        Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_LONG).show()
                        switchMode(MODE_LOGIN)
                    },
                    onFailure = { e -> showError(e.message ?: "重置失败，请重试") }
                )
            }
        }
    }

    /**
     * Only the "ticker" extra is forwarded. finish removes this screen, so Back from MainActivity
     * does not return here.
     */
    private fun goMain() {
        val intent = Intent(this, MainActivity::class.java)
        // 透传 ticker 参数
        val ticker = this.intent.getStringExtra("ticker")
        if (ticker != null) intent.putExtra("ticker", ticker)
        startActivity(intent)
        finish()
    }

    private fun showError(msg: String) {
        viewBinding.tvError.text       = msg
        viewBinding.tvError.visibility = View.VISIBLE
    }

    private fun clearError() {
        viewBinding.tvError.text       = ""
        viewBinding.tvError.visibility = View.GONE
    }

    /**
     * While loading, the submit button, the login/register inputs and the navigation are disabled.
     * The reset code box and the resend button are not changed here.
     */
    private fun setLoading(loading: Boolean) {
        viewBinding.progress.visibility   = if (loading) View.VISIBLE else View.GONE
        viewBinding.btnSubmit.isEnabled   = !loading
        viewBinding.btnSubmit.alpha       = if (loading) 0.6f else 1f
        viewBinding.etUsername.isEnabled  = !loading
        viewBinding.etPassword.isEnabled  = !loading
        viewBinding.etEmail.isEnabled     = !loading
        viewBinding.tabLogin.isEnabled    = !loading
        viewBinding.tabRegister.isEnabled = !loading
        viewBinding.btnSwitchMode.isEnabled      = !loading
        viewBinding.btnForgotPassword.isEnabled  = !loading
        viewBinding.etCaptcha.isEnabled          = !loading
        viewBinding.captchaQuestionBox.isClickable = !loading // 加载期间禁止点击
    }

    // ── "重新获取"60s 倒计时 ───────────────────────────────────────────────
    private fun startResendTimer(seconds: Int = 60) {
        viewBinding.btnResendCode.isEnabled = false
        viewBinding.btnResendCode.setTextColor(colMuted)
        resendTimer?.cancel()
        // Total duration is seconds × 1000 ms with a one-second tick: 60 seconds gives 60,000 ms.
        resendTimer = object : CountDownTimer(seconds * 1000L, 1000) {
            override fun onTick(remaining: Long) {
                viewBinding.btnResendCode.text =
                    "${remaining / 1000}s"
            }
            override fun onFinish() {
                viewBinding.btnResendCode.text      = "重新获取"
                viewBinding.btnResendCode.isEnabled = true
                viewBinding.btnResendCode.setTextColor(colOrange)
            }
        }.start()
    }

    private fun stopResendTimer() {
        resendTimer?.cancel()
        resendTimer = null
    }

    /**
     * Returns without doing anything until step 1 has succeeded, because there is no identifier to
     * resend to before then.
     */
    private fun resendCode() {
        if (forgotIdentifier.isEmpty()) return
        setLoading(true)
        clearError()
        lifecycleScope.launch(Dispatchers.IO) {
            val result = runCatching { BackendApi.requestPasswordReset(forgotIdentifier) }
            withContext(Dispatchers.Main) {
                setLoading(false)
                result.fold(
                    onSuccess = {
                        startResendTimer()
                        Toast.makeText(this@LoginActivity, "验证码已重新发送", Toast.LENGTH_SHORT).show()
                    },
                    onFailure = { e -> showError(e.message ?: "发送失败，请稍后重试") }
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops later ticks or onFinish from updating the button after the
        // activity is destroyed.
        stopResendTimer()
    }
}
