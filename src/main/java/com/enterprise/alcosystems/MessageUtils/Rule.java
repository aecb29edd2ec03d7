/*
 * Describes one transition of a message state machine. When the processor is in mFromState and the
 * incoming message equals mIfMessage, the optional action runs and the processor moves to
 * mThenGoToState. applyState invokes the action before changing state and returns whatever
 * setState reports. A rule that does not match returns false and leaves the processor untouched.
 * Response messages are only stored and exposed for callers to use.
 */
package com.enterprise.alcosystems.MessageUtils;

import android.content.res.Resources;

import com.enterprise.alcosystems.MessageUtils.interfaces.IAction;

import java.util.Arrays;

public class Rule {

    private final IBACMessage mIfMessage;
    private final IAction mAndExecuteAction;
    private final IBACMessage[] mResponseMessages;
    private final MessageProcessorStates mFromState;
    /**
     * Protected, unlike the other fields, so subclasses can read the target state.
     */
    protected final MessageProcessorStates mThenGoToState;

    public Rule(final MessageProcessorStates fromState, final IBACMessage ifMessage, final MessageProcessorStates thenGoToState, final IAction executeAction, final IBACMessage... responseMessage) {
        mIfMessage = ifMessage;
        mThenGoToState = thenGoToState;
        mFromState = fromState;
        // The varargs array is kept as passed: with no responses it is empty, and an explicit null
        // is accepted, which toString prints as "null".
        mResponseMessages = responseMessage;
        mAndExecuteAction = executeAction;
    }

    public IBACMessage[] getResponseMessages() {
        return mResponseMessages;
    }

    public IBACMessage getMessage() {
        return mIfMessage;
    }

    public String getUserMessage(final Resources resources) {
        return mIfMessage.getDescription(resources);
    }

    public boolean isMatch(final MessageProcessor processor, final IBACMessage msg) {
        // The state is compared first; mIfMessage.equals decides what counts as the same message,
        // so a template such as UTCMessage can match many frames.
        return processor.getState().equals(mFromState) && mIfMessage.equals(msg);
    }

    public boolean applyState(final MessageProcessor processor, final IBACMessage msg) {
        // Goes through isMatch so that a subclass override, as in SuccessRule, changes which
        // messages trigger the action.
        if (isMatch(processor, msg)) {
            if (mAndExecuteAction != null) {
                mAndExecuteAction.invoke(msg);
            }
            return processor.setState(mThenGoToState);
        }

        return false;
    }

    @Override
    public String toString() {
        return new StringBuilder("Rule")
                .append("{mThenGoToState=").append(mThenGoToState)
                .append(", mFromState=").append(mFromState)
                .append(", mIfMessage=").append(mIfMessage)
                .append(", mResponseMessages=").append(mResponseMessages == null ? "null" : Arrays.asList(mResponseMessages).toString())
                .append(", mAndExecuteAction=").append(mAndExecuteAction)
                .append('}').toString();
    }
}
