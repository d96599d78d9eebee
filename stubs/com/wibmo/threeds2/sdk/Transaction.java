/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk;

import android.app.Activity;
import com.wibmo.threeds2.sdk.cfg.ChallengeParameters;
import com.wibmo.threeds2.sdk.pojo.AuthenticationRequestParameters;

/**
 * One 3DS2 transaction. doChallenge shows no ACS page: it keeps the challenge and its receiver, so
 * that whoever acts as the cardholder ends the challenge through the receiver.
 */
public class Transaction {
    private final AuthenticationRequestParameters authenticationRequestParameters;
    private ChallengeParameters challengeParameters;
    private ChallengeStatusReceiver challengeStatusReceiver;
    private boolean closed;

    public Transaction(AuthenticationRequestParameters authenticationRequestParameters) {
        this.authenticationRequestParameters = authenticationRequestParameters;
    }

    public AuthenticationRequestParameters getAuthenticationRequestParameters() {
        return authenticationRequestParameters;
    }

    public void doChallenge(Activity activity, ChallengeParameters challengeParameters,
                            ChallengeStatusReceiver receiver, int timeOutMinutes) {
        if (closed) {
            throw new IllegalStateException("Transaction is closed");
        }
        this.challengeParameters = challengeParameters;
        this.challengeStatusReceiver = receiver;
    }

    public ChallengeParameters getChallengeParameters() {
        return challengeParameters;
    }

    public ChallengeStatusReceiver getChallengeStatusReceiver() {
        return challengeStatusReceiver;
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
