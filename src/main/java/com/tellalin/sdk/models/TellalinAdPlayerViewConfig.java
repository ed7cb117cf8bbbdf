/*
 * Holds the options for the ad player view, covering the back button, skipping, skip confirmation
 * texts, muting, the incentive message and feedback collection. Every field starts at a default,
 * so a new instance is usable without setup, and each getter or setter only reads or writes one
 * field. @Keep stops code shrinkers from removing or renaming the class.
 */
package com.tellalin.sdk.models;

import android.support.annotation.Keep;

@Keep
public final class TellalinAdPlayerViewConfig
{

    /**
     * Public defaults, each used to initialise the matching field below and available to other
     * code for restoring a setting.
     */
    public static final boolean DEFAULT_BACK_BUTTON_DISABLED = false;
    public static final boolean DEFAULT_SHOULD_ALLOW_SKIP = true;
    public static final int DEFAULT_SKIP_TIME = 10;
    public static final String DEFAULT_SKIP_CONFIRM_MESSAGE = "Skipping this ad will earn you NO rewards. Are you sure?";
    public static final boolean DEFAULT_SHOULD_ALLOW_MUTE = true;
    public static final boolean DEFAULT_SHOULD_SKIP_CONFIRM = true;
    public static final String DEFAULT_YES_LABEL = "Yes";
    public static final String DEFAULT_NO_LABEL = "No";
    /**
     * The ## marker is stored verbatim; this class performs no substitution on it.
     */
    public static final String DEFAULT_SKIP_TIMER_MESSAGE = "You can skip in ## seconds";
    public static final String DEFAULT_INCENTIVE_MESSAGE = " more seconds only for your reward!";

    private boolean backButtonDisabled = DEFAULT_BACK_BUTTON_DISABLED;
    private boolean shouldAllowSkip = DEFAULT_SHOULD_ALLOW_SKIP;
    private int defaultSkipTime = DEFAULT_SKIP_TIME;
    private String skipConfirmMessage = DEFAULT_SKIP_CONFIRM_MESSAGE;
    private boolean shouldAllowMute = DEFAULT_SHOULD_ALLOW_MUTE;
    private boolean shouldSkipConfirm = DEFAULT_SHOULD_SKIP_CONFIRM;
    private String skipConfirmYesLabel = DEFAULT_YES_LABEL;
    private String skipConfirmNoLabel = DEFAULT_NO_LABEL;
    private String skipTimerMessage = DEFAULT_SKIP_TIMER_MESSAGE;
    private String incentiveMessage = DEFAULT_INCENTIVE_MESSAGE;
    /**
     * The only option without a DEFAULT_ constant; it starts true.
     */
    private boolean shouldCollectFeedback = true;

    /**
     * Has nothing to do, since every field already gets its default from its initialiser.
     */
    public TellalinAdPlayerViewConfig()
    {

    }

    public final int getDefaultSkipTime()
    {
        return defaultSkipTime;
    }

    public final String getIncentiveMessage()
    {
        return incentiveMessage;
    }

    public final boolean getShouldAllowMute()
    {
        return shouldAllowMute;
    }

    public final boolean getShouldAllowSkip()
    {
        return shouldAllowSkip;
    }

    public final boolean getShouldCollectFeedback()
    {
        return shouldCollectFeedback;
    }

    public final boolean getShouldSkipConfirm()
    {
        return shouldSkipConfirm;
    }

    public final String getSkipConfirmMessage()
    {
        return skipConfirmMessage;
    }

    public final String getSkipConfirmNoLabel()
    {
        return skipConfirmNoLabel;
    }

    public final String getSkipConfirmYesLabel()
    {
        return skipConfirmYesLabel;
    }

    public final String getSkipTimerMessage()
    {
        return skipTimerMessage;
    }

    public final boolean isBackButtonDisabled()
    {
        return backButtonDisabled;
    }

    public final void setBackButtonDisabled(boolean backButtonDisabled)
    {
        this.backButtonDisabled = backButtonDisabled;
    }

    /**
     * No range check: zero, negative or very large values are stored unchanged.
     */
    public final void setDefaultSkipTime(int defaultSkipTime)
    {
        this.defaultSkipTime = defaultSkipTime;
    }

    public final void setIncentiveMessage(String incentiveMessage)
    {
        this.incentiveMessage = incentiveMessage;
    }

    public final void setShouldAllowMute(boolean shouldAllowMute)
    {
        this.shouldAllowMute = shouldAllowMute;
    }

    public final void setShouldAllowSkip(boolean shouldAllowSkip)
    {
        this.shouldAllowSkip = shouldAllowSkip;
    }

    public final void setShouldCollectFeedback(boolean shouldCollectFeedback)
    {
        this.shouldCollectFeedback = shouldCollectFeedback;
    }

    public final void setShouldSkipConfirm(boolean shouldSkipConfirm)
    {
        this.shouldSkipConfirm = shouldSkipConfirm;
    }

    /**
     * Text setters keep null or empty strings as given, and the matching getters return exactly
     * that.
     */
    public final void setSkipConfirmMessage(String skipConfirmMessage)
    {
        this.skipConfirmMessage = skipConfirmMessage;
    }

    public final void setSkipConfirmNoLabel(String skipConfirmNoLabel)
    {
        this.skipConfirmNoLabel = skipConfirmNoLabel;
    }

    public final void setSkipConfirmYesLabel(String skipConfirmYesLabel)
    {
        this.skipConfirmYesLabel = skipConfirmYesLabel;
    }

    public final void setSkipTimerMessage(String skipTimerMessage)
    {
        this.skipTimerMessage = skipTimerMessage;
    }
}
