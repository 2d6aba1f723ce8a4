/*
 * Shows the account dashboard: onCreateView binds the views, shows the menu loader and calls
 * getData. getData always starts a home-state request, and may also start outage-status and
 * autopay requests depending on the "config" SharedPreferences and the current account. Every
 * response comes back through onTaskComplete, which uses the task id to pick a handler. The
 * home-state handler fills the balance, due-date, scheduled-payment, past-due/disconnect and link
 * areas, may start a statement-detail request, and plays a fall-down animation over the cards. The
 * homeStateCompleted and shouldAnimateOutageCard flags let the outage card animate after that
 * animation, whichever response arrives first.
 */
package com.dalviro.customerportalapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.ManageAutopayActivity;
import com.dalviro.customerportalapp.activity.PaymentActivity;
import com.dalviro.customerportalapp.activity.StatementDetailActivity;
import com.dalviro.customerportalapp.anim.ShowAnimator;
import com.dalviro.customerportalapp.anim.ViewAnimator;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.AccountDetail;
import com.dalviro.customerportalapp.model.customerportal.AccountStatus;
import com.dalviro.customerportalapp.model.customerportal.AutopayEnrollmentViewModel;
import com.dalviro.customerportalapp.model.customerportal.HomeState;
import com.dalviro.customerportalapp.model.customerportal.OutageStatusResponse;
import com.dalviro.customerportalapp.model.customerportal.StatementDetails;
import com.dalviro.customerportalapp.model.type.AccountStatusType;
import com.dalviro.customerportalapp.model.type.AutopaySource;
import com.dalviro.customerportalapp.model.type.BudgetType;
import com.dalviro.customerportalapp.model.type.OutageStatus;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.text.format.CurrencyFormatter;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends DefaultFragment {
    private static final String TAG = "DashboardFragment";
    /**
     * Task ids are handed to HttpTask.listener and matched in onTaskComplete, so each must stay
     * unique within this fragment or a response would reach the wrong handler.
     */
    private static final int TASK_GET_HOME_STATE = 6;
    private static final int TASK_GET_OUTAGE_STATUS = 7;
    private static final int TASK_GET_AUTOPAY_STATE = 8;
    private static final int TASK_GET_PAYMENT_STATE = 9;
    private static final int TASK_GET_STATEMENT_DETAIL = 10;
    private TextView tvBalance;
    private TextView tvDueDate;
    private TextView tvOnBudget;
    private TextView tvOnEft;
    private TextView tvSmallDollar;
    private TextView tvCreditBalance;
    private TextView tvScheduledPayments;
    private TextView tvCurrentBalanceTitle;
    private TextView tvOutageStatus;
    private TextView tvPendingPayments;
    private TextView tvDepositBalanceTitle;
    private TextView tvDepositBalanceAmount;
    private TextView tvStatementBalance;
    private TextView tvPrepayButton;
    private TextView tvSecondButton;
    private Button btnViewDetails;
    private CardView cardPayment;
    private CardView cardAccount;
    private CardView cardOutageStatus;
    private View cardLinks;
    private CardView cardActions;
    private Button btnAutopay;
    private Button btnMakePayment;
    private ImageView ivOutageStatus;
    private CardView cardPastDue;
    private TextView tvPastDueTitle;
    private TextView tvPastDueBalance;
    private TextView tvPastDueWarning;
    private TextView tvDisconnectWarning;
    private TextView tvDisconnectDate;
    private TextView tvSpa;
    private TextView tvReconnectFee;
    /**
     * Set when an outage response arrives before the home-state card animation has ended; the
     * animation-end listener clears it and plays the outage card animation then.
     */
    private boolean shouldAnimateOutageCard;
    /**
     * Becomes true only in the fall-down animation's onAnimationEnd, not when the home-state
     * response arrives, so an outage response during the animation is still deferred.
     */
    private boolean homeStateCompleted;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        setTitle(R.string.title_dashboard);
        tvBalance = rootView.findViewById(R.id.tv_balance);
        tvDueDate = rootView.findViewById(R.id.tv_payment_due_date);
        tvCreditBalance = rootView.findViewById(R.id.tv_credit_balance);
        btnViewDetails = rootView.findViewById(R.id.btn_view_details);
        tvScheduledPayments = rootView.findViewById(R.id.tv_scheduled_payments);
        tvOnBudget = rootView.findViewById(R.id.tv_on_budget);
        tvOnEft = rootView.findViewById(R.id.tv_on_eft);
        tvSmallDollar = rootView.findViewById(R.id.tv_small_dollar);
        tvCurrentBalanceTitle = rootView.findViewById(R.id.tv_current_balance_title);
        tvStatementBalance = rootView.findViewById(R.id.tv_statement_balance);
        tvPendingPayments = rootView.findViewById(R.id.tv_pending_payments);
        tvDepositBalanceTitle = rootView.findViewById(R.id.tv_deposit_balance);
        tvDepositBalanceAmount = rootView.findViewById(R.id.tv_deposit_balance_amount);
        cardAccount = rootView.findViewById(R.id.card_account_summary);
        cardPayment = rootView.findViewById(R.id.card_payment_activity);
        cardActions = rootView.findViewById(R.id.card_actions);
        btnAutopay = rootView.findViewById(R.id.btn_autopay);
        btnMakePayment = rootView.findViewById(R.id.btn_make_payment);
        cardOutageStatus = rootView.findViewById(R.id.card_outage_status);
        tvOutageStatus = rootView.findViewById(R.id.tv_outage_status);
        ivOutageStatus = rootView.findViewById(R.id.iv_outage_status);
        tvPrepayButton = rootView.findViewById(R.id.tv_prepay_link);
        tvSecondButton = rootView.findViewById(R.id.tv_second_link);
        cardLinks = rootView.findViewById(R.id.card_links);
        cardPastDue = rootView.findViewById(R.id.card_past_due);
        tvPastDueTitle = rootView.findViewById(R.id.tv_past_due_title);
        tvPastDueBalance = rootView.findViewById(R.id.tv_past_due_balance);
        tvPastDueWarning = rootView.findViewById(R.id.tv_past_due_warning);
        tvDisconnectWarning = rootView.findViewById(R.id.tv_disconnect_warning);
        tvDisconnectDate = rootView.findViewById(R.id.tv_disconnect_date);
        tvSpa = rootView.findViewById(R.id.tv_spa);
        tvReconnectFee = rootView.findViewById(R.id.tv_reconnect_fee);
        // Both flags are reset here, so a newly created view starts the outage/home-state ordering
        // from scratch instead of reusing state from an earlier view.
        shouldAnimateOutageCard = false;
        homeStateCompleted = false;
        showMenuLoader();
        getData();
        return rootView;
    }

    /**
     * Handles the response fetched when the make-payment button is clicked. The raw body bytes
     * become a String using the platform default charset and are passed as the "paymentState"
     * extra. Any exception shows the response error as a toast and is logged.
     */
    private void onGetPaymentState(HttpResponse response) {
        try {
            // The loader was shown by the click listener in getData and is hidden before anything
            // else, so it is also cleared on the error path.
            hideLoaderDialog();
            String formHtml = new String(response.getResponseBody());
            Intent intent = new Intent(getActivity(), PaymentActivity.class);
            intent.putExtra("paymentState", formHtml);
            startActivity(intent);
        } catch (Exception e) {
            response.displayErrorAsToast(getContext());
            Log.e(TAG, "Exception getting payment state", e);
        }
    }

    /**
     * The autopay button is only given a listener and made visible when the parsed source is not
     * NONE; otherwise it keeps whatever visibility the layout or getData gave it. Failures are
     * only logged as a warning, so the user sees no error.
     */
    private void onGetAutopayState(HttpResponse response) {
        try {
            AutopayEnrollmentViewModel autopayState = JSONUtil.toModel(AutopayEnrollmentViewModel.class, response.getBodyAsJsonObject());
            if (autopayState.getAutopaySource() != AutopaySource.NONE) {
                btnAutopay.setOnClickListener((View view) -> {
                    // The loader stays up while ManageAutopayActivity opens; onResume hides it
                    // when the user comes back to this fragment.
                    showLoaderDialog(R.string.info_getting_payment_info);
                    startActivity(new Intent(getActivity(), ManageAutopayActivity.class));
                });
                btnAutopay.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception getting autopay state", e);
        }
    }

    /**
     * A non-OK status or a detached fragment leaves the outage card as it is. A body without
     * "status" maps to GENERAL_ERROR, which no case handles, so the card is left unchanged there
     * as well; only HAS_OUTAGE and NO_OUTAGE change the card.
     */
    private void onGetOutageStatus(HttpResponse response) {
        ViewAnimator animator = new ShowAnimator(getContext(), R.anim.view_grow_y);
        if (!response.getResponseStatus().isOK()) {
            return;
        }

        Context context = getContext();
        if (context == null || !isAdded()) {
            return;
        }

        JSONObject body = response.optBodyAsJsonObject();
        OutageStatus outageStatus = body.has("status")
                ? JSONUtil.toModel(OutageStatusResponse.class, body).getStatus()
                : OutageStatus.GENERAL_ERROR;
        switch (outageStatus) {
            case HAS_OUTAGE:
                // Only the card's first child is recoloured, and only for an outage, so the
                // no-outage look comes from the layout.
                cardOutageStatus.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.colorOutage));
                tvOutageStatus.setText(R.string.title_outage_detected);
                ivOutageStatus.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.lightbulb_dim));
                // If the home-state animation has already finished, the card is shown now with the
                // grow animation. Otherwise it is left for the home-state animation listener to
                // reveal.
                if (homeStateCompleted) {
                    animator.animateView(cardOutageStatus);
                } else {
                    shouldAnimateOutageCard = true;
                }
                break;
            case NO_OUTAGE:
                ivOutageStatus.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.lightbulb));
                tvOutageStatus.setText(getString(R.string.subtitle_no_outage));
                if (homeStateCompleted) {
                    animator.animateView(cardOutageStatus);
                } else {
                    shouldAnimateOutageCard = true;
                }
                break;
        }
    }

    @Override
    public final void onResume() {
        hideLoaderDialog();
        super.onResume();
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse response) {
        // Responses that arrive after the fragment is detached are dropped, because the handlers
        // call getString, getResources and requireActivity, which need an attached fragment.
        if (!isAdded()) {
            return;
        }

        switch (taskId) {
            case TASK_GET_HOME_STATE:
                onGetHomeState(response);
                break;
            case TASK_GET_PAYMENT_STATE:
                onGetPaymentState(response);
                break;
            case TASK_GET_AUTOPAY_STATE:
                onGetAutopayState(response);
                break;
            case TASK_GET_OUTAGE_STATUS:
                onGetOutageStatus(response);
                break;
            case TASK_GET_STATEMENT_DETAIL:
                // Last case, so the missing break has no effect; an unknown task id is ignored.
                onGetStatementDetail(response);
        }
    }

    /**
     * Only a 200 response updates the view, overwriting the statement balance that onGetHomeState
     * set from the home state. Any other status is ignored silently, and only JSONException is
     * caught here.
     */
    private void onGetStatementDetail(HttpResponse response) {
        try {
            if (response.getResponseStatus().getCode() == HttpURLConnection.HTTP_OK) {
                StatementDetails curStatementDetail = JSONUtil.toModel(StatementDetails.class, response.getBodyAsJsonObject());
                CurrencyFormatter formatter = new CurrencyFormatter('$');
                tvStatementBalance.setText(formatter.format(curStatementDetail.getStatementAmount()));
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException on getting statement details", e);
        }
    }

    @Override
    protected final void getData() {
        SharedPreferences prefs = requireActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        boolean paymentsEnabled = prefs.getBoolean("sitePaymentsEnabled", true);
        boolean outageApiEnabled = prefs.getBoolean("outageApiEnabled", false);
        AccountDetail currentAccount = User.getInstance().getCurrentAccount();

        // Autopay state is only requested for accounts that pay by neither EFT nor any kind of
        // prepay, and only when payments are enabled.
        boolean autopayEnabled = paymentsEnabled && !currentAccount.isEft() &&
                !currentAccount.isPrepay() &&
                !currentAccount.isExternalPrepay();


        // Each route resource is formatted with the account name and the task reports back to
        // onTaskComplete with its id. The home-state request is the only one that always runs.
        HttpTask getHomeStateTask = new HttpTask(HttpRequestMethod.GET, getString(R.string.route_home_state, User.getInstance().getAccountName()))
                .listener(TASK_GET_HOME_STATE, this);
        getHomeStateTask.execute();

        if (outageApiEnabled) {
            HttpTask getOutageStatusTask = new HttpTask(HttpRequestMethod.GET, getString(R.string.route_outage_status, User.getInstance().getAccountName()))
                    .listener(TASK_GET_OUTAGE_STATUS, this);
            getOutageStatusTask.execute();
        }

        if (autopayEnabled) {
            HttpTask getAutopayStateTask = new HttpTask(HttpRequestMethod.GET, getString(R.string.route_autopay_enrollment, User.getInstance().getAccountName()))
                    .listener(TASK_GET_AUTOPAY_STATE, this);
            getAutopayStateTask.execute();
        }

        if (paymentsEnabled) {
            // Payment state is fetched on each click rather than up front, so every payment screen
            // opens with a fresh form body.
            btnMakePayment.setOnClickListener(view -> {
                showLoaderDialog(R.string.info_getting_payment_info);
                HttpTask getPaymentStateTask = new HttpTask(HttpRequestMethod.GET, getString(R.string.route_payment_state, User.getInstance().getAccountName()))
                        .listener(TASK_GET_PAYMENT_STATE, this);
                getPaymentStateTask.execute();
            });
        } else {
            // With payments disabled, the autopay button is hidden too, even though its state was
            // never requested.
            btnMakePayment.setVisibility(View.GONE);
            btnAutopay.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the menu loader first, whatever the outcome. A 303 or 401 opens the login dialog, a
     * 200 is parsed and rendered, and any other status shows a toast and a retry option.
     */
    private void onGetHomeState(HttpResponse response) {
        hideMenuLoader();
        switch (response.getResponseStatus().getCode()) {
            case HttpURLConnection.HTTP_SEE_OTHER:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                openLoginDialog();
                break;
            case HttpURLConnection.HTTP_OK:
                try {
                    HomeState homeState = JSONUtil.toModel(HomeState.class, response.getBodyAsJsonObject());
                    // The budget label appears only when a budget type is present; UNKNOWN still
                    // shows the generic on-budget text.
                    homeState.getBudgetType().ifPresent(budgetType -> {
                        tvOnBudget.setVisibility(View.VISIBLE);
                        switch (budgetType) {
                            case EVEN_PAY:
                                tvOnBudget.setText(R.string.info_on_even_pay);
                                break;
                            case LEVELIZED:
                                tvOnBudget.setText(R.string.info_on_levelized);
                                break;
                            case UNKNOWN:
                                tvOnBudget.setText(R.string.info_on_budget);
                                break;
                        }
                    });
                    AccountDetail currentAccount = User.getInstance().getCurrentAccount();
                    if (currentAccount.isEft()) {
                        tvOnEft.setVisibility(View.VISIBLE);
                    }
                    SharedPreferences sharedPrefs = requireActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
                    boolean isPrepay = currentAccount.isPrepay() || currentAccount.isExternalPrepay();
                    // Prepay accounts flip the sign unless "prepayCreditAsNegative" is set. For
                    // example, a prepay amount due of -40.0 with the pref off gives balance 40.0
                    // and shows the due date at the balance check below, while with the pref on it
                    // stays -40.0 and shows no payment due. Non-prepay accounts always use 1.0.
                    final double prepayFactor = isPrepay && !sharedPrefs.getBoolean("prepayCreditAsNegative", false)
                            ? -1.0
                            : 1.0;
                    final double balance = homeState.getAccountAmountDue() * prepayFactor;
                    final double processingBalance = homeState.getProcessingPaymentTotal();

                    final String statementFileName = homeState.getStatementFile();
                    // Statement details are only requested when the home state names a non-empty
                    // statement file.
                    if (statementFileName != null && !statementFileName.isEmpty()) {
                        HttpTask getStatementDetailsTask = new HttpTask(HttpRequestMethod.GET, getString(R.string.route_statement_detail_info, User.getInstance().getAccountName(), statementFileName))
                                .listener(TASK_GET_STATEMENT_DETAIL, this);
                        getStatementDetailsTask.execute();
                    }

                    final AccountStatus accountStatus = homeState.getAccountStatus();

                    // An in-work account shows the in-work text. Otherwise the due date comes from
                    // the account status when "useSpaDueDate" is on and a status exists, and from
                    // the home state in every other case.
                    String dueDateStr = homeState.isInWork()
                        ? getString(R.string.info_in_work)
                        : sharedPrefs.getBoolean("useSpaDueDate", false) && accountStatus != null
                            ? accountStatus.getDueDate()
                            : homeState.getDueDate();

                    if (accountStatus != null && accountStatus.isSpecialPaymentAgreement()) {
                        tvSpa.setVisibility(View.VISIBLE);
                    }

                    final int numScheduledPayments = homeState.getScheduledPaymentCount();

                    // The prepay label is added to the title only for isPrepay, not for external
                    // prepay, which gets an empty suffix.
                    tvCurrentBalanceTitle.setText(getString(R.string.info_current_balance,
                            currentAccount.isPrepay()
                                    ? getString(R.string.csa_prepay_label)
                                    : ""));

                    ViewAnimator animator = new ShowAnimator(getContext(), R.anim.view_fade_in);
                    animator.animateView(tvBalance);
                    animator.animateView(tvSmallDollar);
                    animator.animateView(tvCurrentBalanceTitle);
                    // The balance uses a formatter built with '\0' while the other amounts use
                    // '$', so the two formatters must not be swapped.
                    tvBalance.setText(new CurrencyFormatter('\0').format(balance));
                    CurrencyFormatter formatter = new CurrencyFormatter('$');
                    tvStatementBalance.setText(formatter.format(homeState.getStatementBalance()));

                    final double depositBalance = homeState.getDepositBalance();
                    // Deposit rows are shown only for a positive deposit; zero or negative leaves
                    // them as the layout sets them.
                    if (depositBalance > 0) {
                        tvDepositBalanceTitle.setVisibility(View.VISIBLE);
                        tvDepositBalanceAmount.setVisibility(View.VISIBLE);
                        tvDepositBalanceAmount.setText(formatter.format(depositBalance));
                    }

                    if (balance > 0) {
                        tvDueDate.setText(dueDateStr);
                    } else {
                        tvDueDate.setText(getString(R.string.info_no_payment_due));
                    }

                    // A negative amount due on a regular account reveals the credit message
                    // unchanged. For a prepay account a positive amount due turns the same view
                    // into a danger-coloured make-payment prompt with a shadow of the same colour.
                    if (homeState.getAccountAmountDue() < 0 && !isPrepay) {
                        animator.animateView(tvCreditBalance);
                    } else if (isPrepay && homeState.getAccountAmountDue() > 0) {
                        tvCreditBalance.setVisibility(View.VISIBLE);
                        tvCreditBalance.setText(R.string.prepay_make_payment_msg);
                        tvCreditBalance.setTextColor(ContextCompat.getColor(tvCreditBalance.getContext(), R.color.colorDanger));
                        tvCreditBalance.setTypeface(Typeface.DEFAULT);
                        tvCreditBalance.setShadowLayer(
                                5f,
                                0.1f,
                                0.1f,
                                ContextCompat.getColor(tvCreditBalance.getContext(), R.color.colorDanger)
                        );
                        animator.animateView(tvCreditBalance);
                    }
                    // Payments still processing are listed only when their total is positive.
                    if (processingBalance > 0) {
                        tvPendingPayments.setVisibility(View.VISIBLE);
                        tvPendingPayments.setText(getString(R.string.info_pending_payments, formatter.format(processingBalance)));
                    }

                    //@formatter:off
                    if (statementFileName != null && !currentAccount.isPrepay() && !statementFileName.isEmpty() && !homeState.isInWork()) {
                        // The statement-detail click opens only for non-prepay accounts with a
                        // non-empty statement file that are not in work; otherwise the button gets
                        // no listener from this method.
                        btnViewDetails.setOnClickListener(view -> {
                            showLoaderDialog(R.string.info_getting_current_statement);
                            Intent intent = new Intent(getActivity(), StatementDetailActivity.class);
                            intent.putExtra("statementFile", statementFileName);
                            startActivity(intent);
                        });
                    }

                    // The plural resource takes different arguments per count. Exactly one payment
                    // passes the total and the date; for example three payments pass (3, total)
                    // and never the date. Zero uses the separate no-payments string instead.
                    if (numScheduledPayments != 0) {
                        if (numScheduledPayments != 1) {
                            tvScheduledPayments.setText(getResources().
                                    getQuantityString(R.plurals.info_payment_scheduled,
                                            numScheduledPayments,
                                            numScheduledPayments,
                                            homeState.getScheduledPaymentTotal()));
                        } else {
                            tvScheduledPayments.setText(getResources().
                                    getQuantityString(R.plurals.info_payment_scheduled,
                                    numScheduledPayments,
                                    homeState.getScheduledPaymentTotal(),
                                    homeState.getScheduledPaymentDate()));
                        }
                    } else {
                        tvScheduledPayments.setText(R.string.info_no_payments_scheduled);
                    }

                    // Both optional links come from preferences with empty defaults. A link is
                    // shown only when its URL is non-empty, even if its text is empty.
                    String prepayLinkUrl = sharedPrefs.getString("prepayLinkUrl", "");
                    String prepayLinkText = sharedPrefs.getString("prepayLinkText", "");
                    String secondLinkUrl = sharedPrefs.getString("secondLinkUrl", "");
                    String secondLinkText = sharedPrefs.getString("secondLinkText", "");

                    if (!prepayLinkUrl.isEmpty()) {
                        tvPrepayButton.setText(prepayLinkText);
                        // The Uri is parsed once and captured by the listener, so a later
                        // preference change does not affect an already rendered link.
                        Uri prepayUri = Uri.parse(prepayLinkUrl);
                        tvPrepayButton.setOnClickListener(view -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(prepayUri);
                            startActivity(intent);
                        });

                        tvPrepayButton.setVisibility(View.VISIBLE);
                    }

                    if (!secondLinkUrl.isEmpty()) {
                        tvSecondButton.setText(secondLinkText);
                        Uri secondUri = Uri.parse(secondLinkUrl);
                        tvSecondButton.setOnClickListener(view -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(secondUri);
                            startActivity(intent);
                        });

                        tvSecondButton.setVisibility(View.VISIBLE);
                    }

                    // Views are gathered into a list and animated together at the end, so each
                    // card's visibility must be decided before it is added.
                    final ViewAnimator fallDown = new ShowAnimator(getContext(), R.anim.item_animation_fall_down);
                    List<View> animationViews = new ArrayList<>();

                    // Optional guards the null account status, so hasSpa is false when no status
                    // was sent.
                    final boolean hasSpa = Optional.ofNullable(homeState.getAccountStatus())
                            .map(AccountStatus::isSpecialPaymentAgreement)
                            .orElse(false);
                    // Past due needs the server flag and a positive amount, and is suppressed for
                    // special payment agreements and for prepay accounts.
                    final boolean pastDueDisplay = homeState.isShowPastDue() && homeState.getPastDue() > 0 && !hasSpa && !isPrepay;
                    // Disconnect needs the "showAccountStatus" pref, a disconnect date and a
                    // reconnection amount still uncovered by processing payments. For example,
                    // reconnection 100 with 60 processing leaves 40 and shows it; with 100
                    // processing the result is 0 and it is hidden. Special payment agreements
                    // suppress it.
                    final boolean disconnectDisplay = sharedPrefs.getBoolean("showAccountStatus", false) &&
                            accountStatus != null &&
                            accountStatus.getDisconnectDate() != null &&
                            accountStatus.getReconnectionAmount() - processingBalance > 0 &&
                            !hasSpa;
                    // Nonpay uses the same pref and uncovered-amount test but checks the
                    // DISCONNECT_NONPAY status and is not suppressed by a special payment
                    // agreement.
                    final boolean nonpayDisplay = sharedPrefs.getBoolean("showAccountStatus", false) &&
                            accountStatus != null &&
                            accountStatus.getAccountStatus() == AccountStatusType.DISCONNECT_NONPAY &&
                            accountStatus.getReconnectionAmount() - processingBalance > 0;

                    boolean disconnectDatePassed = false;
                    Date disconnectDate = null;
                    // The disconnect date is parsed as "MMM dd, yyyy" in the US locale. A null
                    // status, a null date or an unparseable string all land in the catch, leaving
                    // disconnectDate null and disconnectDatePassed false.
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                        disconnectDate = sdf.parse(accountStatus.getDisconnectDate());
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }

                    // A date counts as passed only when the disconnect notice is being shown and
                    // the parsed date is earlier than now.
                    if (disconnectDisplay && disconnectDate != null && disconnectDate.compareTo(Calendar.getInstance().getTime()) < 0) {
                        disconnectDatePassed = true;
                    }

                    // The card is hidden when none of the three notices applies. Otherwise it is
                    // set INVISIBLE and queued so the fall-down animation reveals it.
                    if (!pastDueDisplay && !disconnectDisplay && !nonpayDisplay) {
                        cardPastDue.setVisibility(View.GONE);
                    } else {
                        animationViews.add(cardPastDue);
                        cardPastDue.setVisibility(View.INVISIBLE);
                    }

                    if (pastDueDisplay) {
                        tvPastDueBalance.setText(getString(R.string.info_past_due_balance, homeState.getPastDue()));
                        tvPastDueBalance.setVisibility(View.VISIBLE);
                        tvPastDueWarning.setVisibility(View.VISIBLE);
                    }

                    // Nonpay wins over a disconnect notice for the title. Only prepay accounts get
                    // the detailed warning, whose first figure is the prepay balance plus
                    // processing payments.
                    if (nonpayDisplay) {
                        tvPastDueTitle.setText(R.string.title_disconnect_3);

                        if (isPrepay) {
                            tvDisconnectWarning.setText(getString(R.string.info_disconnect_prepay,
                                    accountStatus.getPrepayBalance() + homeState.getProcessingPaymentTotal(),
                                    accountStatus.getMinPrepayBalance(),
                                    accountStatus.getReconnectionAmount()));
                            tvDisconnectWarning.setVisibility(View.VISIBLE);
                        }
                    } else if (disconnectDisplay) {
                        // The title differs depending on whether the parsed disconnect date has
                        // already gone by.
                        if (disconnectDatePassed) {
                            tvPastDueTitle.setText(R.string.title_disconnect_2);
                        } else {
                            tvPastDueTitle.setText(R.string.title_disconnect);
                        }

                        tvDisconnectWarning.setText(getString(R.string.info_disconnect_warning));
                        tvDisconnectWarning.setVisibility(View.VISIBLE);

                        tvDisconnectDate.setText(getString(R.string.info_disconnect_date, accountStatus.getDisconnectDate()));
                        tvDisconnectDate.setVisibility(View.VISIBLE);
                    }

                    // The reconnect fee shows for any nonpay notice, or once the disconnect date
                    // has passed with a positive fee.
                    if (nonpayDisplay || (disconnectDatePassed && accountStatus.getReconnectionFee() != null && accountStatus.getReconnectionFee() > 0)) {
                        tvReconnectFee.setText(getString(R.string.info_reconnect_fee, accountStatus.getReconnectionFee()));
                        tvReconnectFee.setVisibility(View.VISIBLE);
                    }

                    // The account card is dropped for prepay accounts without EFT, deposit or
                    // budget; every other account has it queued for the animation.
                    if ((isPrepay || currentAccount.isExternalPrepay()) && !currentAccount.isEft() && homeState.getDepositBalance() <= 0 && !homeState.getBudgetType().isPresent()) {
                        cardAccount.setVisibility(View.GONE);
                    } else {
                        animationViews.add(cardAccount);
                    }

                    // The payment and action cards are always animated; the links card only when
                    // at least one link URL is set.
                    animationViews.add(cardPayment);
                    animationViews.add(cardActions);

                    if (!prepayLinkUrl.isEmpty() || !secondLinkUrl.isEmpty()) {
                        animationViews.add(cardLinks);
                    }

                    // On animation end the home state is marked complete, and a deferred outage
                    // card is revealed with the same fall-down animation. Clearing the flag first
                    // means it is not replayed.
                    fallDown.addAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            homeStateCompleted = true;
                            if (shouldAnimateOutageCard) {
                                shouldAnimateOutageCard = false;
                                fallDown.animateView(cardOutageStatus);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    }).animateMany(250, animationViews.toArray(new View[0]));
                    //@formatter:on
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException on getting home state", e);
                }
                break;
            default:
                // Any other status leaves the dashboard empty, shows the error as a toast and
                // offers a retry.
                response.displayErrorAsToast(getContext());
                showRetry();
                break;
        }
    }
}
